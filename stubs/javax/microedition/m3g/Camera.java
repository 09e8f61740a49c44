/*
 * Stand-in for JSR-184 (M3G): a camera node that keeps its perspective. See README.md,
 * "Stand-ins".
 */
package javax.microedition.m3g;

public class Camera extends Node {
    private final float[] perspective = {60, 1, 1, 1000};

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        perspective[0] = fovy;
        perspective[1] = aspectRatio;
        perspective[2] = near;
        perspective[3] = far;
    }

    /** Field of view, aspect ratio, near and far planes as last set. */
    public void getPerspective(float[] params) {
        System.arraycopy(perspective, 0, params, 0, 4);
    }
}
