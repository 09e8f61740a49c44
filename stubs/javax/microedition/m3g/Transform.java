/*
 * Stand-in for JSR-184 (M3G): a 4x4 row-major matrix with the operations the game calls.
 * See README.md, "Stand-ins".
 */
package javax.microedition.m3g;

public class Transform {
    private final float[] m = new float[16];

    public Transform() {
        setIdentity();
    }

    public void setIdentity() {
        for (int i = 0; i < 16; i++) {
            m[i] = (i % 5 == 0) ? 1.0f : 0.0f;
        }
    }

    public void set(Transform other) {
        System.arraycopy(other.m, 0, m, 0, 16);
    }

    /** The 16 elements, row by row. */
    public void set(float[] matrix) {
        System.arraycopy(matrix, 0, m, 0, 16);
    }

    public void postMultiply(Transform other) {
        float[] r = new float[16];
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                float s = 0;
                for (int k = 0; k < 4; k++) {
                    s += m[i * 4 + k] * other.m[k * 4 + j];
                }
                r[i * 4 + j] = s;
            }
        }
        System.arraycopy(r, 0, m, 0, 16);
    }

    public void postTranslate(float tx, float ty, float tz) {
        Transform t = new Transform();
        t.m[3] = tx;
        t.m[7] = ty;
        t.m[11] = tz;
        postMultiply(t);
    }

    public void postScale(float sx, float sy, float sz) {
        Transform t = new Transform();
        t.m[0] = sx;
        t.m[5] = sy;
        t.m[10] = sz;
        postMultiply(t);
    }

    /** Rotation of angle degrees about the axis (ax, ay, az); a zero angle leaves the matrix. */
    public void postRotate(float angle, float ax, float ay, float az) {
        float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        // A zero axis with a nonzero angle is ignored here, unlike M3G, which throws
        // IllegalArgumentException.
        if (angle == 0 || len == 0) {
            return;
        }
        ax /= len;
        ay /= len;
        az /= len;
        float c = (float) Math.cos(Math.toRadians(angle));
        float s = (float) Math.sin(Math.toRadians(angle));
        float t = 1 - c;
        Transform r = new Transform();
        r.m[0] = t * ax * ax + c;
        r.m[1] = t * ax * ay - s * az;
        r.m[2] = t * ax * az + s * ay;
        r.m[4] = t * ax * ay + s * az;
        r.m[5] = t * ay * ay + c;
        r.m[6] = t * ay * az - s * ax;
        r.m[8] = t * ax * az - s * ay;
        r.m[9] = t * ay * az + s * ax;
        r.m[10] = t * az * az + c;
        postMultiply(r);
    }

    /** Multiplies each 4-component column vector held in vectors by this matrix. */
    public void transform(float[] vectors) {
        // Leftover elements beyond whole groups of four stay unchanged here, unlike M3G, which
        // throws IllegalArgumentException when the length is not a multiple of four.
        for (int v = 0; v + 3 < vectors.length; v += 4) {
            float[] r = new float[4];
            for (int i = 0; i < 4; i++) {
                r[i] = m[i * 4] * vectors[v] + m[i * 4 + 1] * vectors[v + 1] + m[i * 4 + 2] * vectors[v + 2]
                        + m[i * 4 + 3] * vectors[v + 3];
            }
            System.arraycopy(r, 0, vectors, v, 4);
        }
    }
}
