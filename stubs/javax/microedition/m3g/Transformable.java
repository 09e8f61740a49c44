/*
 * Stand-in for JSR-184 (M3G): translation, orientation and scale are kept and composed as in
 * M3G (T R S). See README.md, "Stand-ins".
 */
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {
    private final float[] translation = new float[3];
    private final float[] orientation = {0, 0, 0, 1};
    private final float[] scale = {1, 1, 1};
    private final Transform transform = new Transform();

    public void setTranslation(float tx, float ty, float tz) {
        translation[0] = tx;
        translation[1] = ty;
        translation[2] = tz;
    }

    /**
     * A zero axis with a nonzero angle is stored without the IllegalArgumentException M3G throws;
     * composing then skips the rotation.
     */
    public void setOrientation(float angle, float ax, float ay, float az) {
        orientation[0] = angle;
        orientation[1] = ax;
        orientation[2] = ay;
        orientation[3] = az;
    }

    public void setScale(float sx, float sy, float sz) {
        scale[0] = sx;
        scale[1] = sy;
        scale[2] = sz;
    }

    public void setTransform(Transform t) {
        if (t == null) {
            transform.setIdentity();
        } else {
            transform.set(t);
        }
    }

    public void getCompositeTransform(Transform t) {
        t.setIdentity();
        t.postTranslate(translation[0], translation[1], translation[2]);
        t.postRotate(orientation[0], orientation[1], orientation[2], orientation[3]);
        t.postScale(scale[0], scale[1], scale[2]);
        t.postMultiply(transform);
    }
}
