/*
 * Stand-in for JSR-184 (M3G): the renderer is not rebuilt. Binding, rendering and releasing
 * check their order and draw nothing. See README.md, "Stand-ins".
 */
package javax.microedition.m3g;

public class Graphics3D {
    private static Graphics3D instance;
    private Object target;

    public static Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    public void bindTarget(Object target) {
        if (this.target != null) {
            throw new IllegalStateException("target already bound");
        }
        // A null target is accepted here, unlike M3G, which throws NullPointerException.
        this.target = target;
    }

    public void setViewport(int x, int y, int width, int height) {
    }

    /** As in M3G, a world is rendered through its active camera. */
    public void render(World world) {
        checkBound();
        if (world.getActiveCamera() == null) {
            throw new IllegalStateException("no active camera");
        }
    }

    public void render(Node node, Transform transform) {
        checkBound();
    }

    public void releaseTarget() {
        target = null;
    }

    private void checkBound() {
        if (target == null) {
            throw new IllegalStateException("no target bound");
        }
    }
}
