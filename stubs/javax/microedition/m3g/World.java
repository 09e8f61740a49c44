/*
 * Stand-in for JSR-184 (M3G): the root group with its active camera. See README.md, "Stand-ins".
 */
package javax.microedition.m3g;

public class World extends Group {
    private Camera activeCamera;

    public void setActiveCamera(Camera camera) {
        activeCamera = camera;
    }

    public Camera getActiveCamera() {
        return activeCamera;
    }
}
