/*
 * Stand-in for JSR-184 (M3G): a scene-graph node with its parent and its rendering and picking
 * flags. See README.md, "Stand-ins".
 */
package javax.microedition.m3g;

public abstract class Node extends Transformable {
    Node parent;
    private boolean renderingEnabled = true;
    private boolean pickingEnabled = true;

    public Node getParent() {
        return parent;
    }

    public void setRenderingEnable(boolean enable) {
        renderingEnabled = enable;
    }

    public boolean isRenderingEnabled() {
        return renderingEnabled;
    }

    public void setPickingEnable(boolean enable) {
        pickingEnabled = enable;
    }

    public boolean isPickingEnabled() {
        return pickingEnabled;
    }
}
