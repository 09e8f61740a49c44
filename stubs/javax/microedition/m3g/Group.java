/*
 * Stand-in for JSR-184 (M3G): a node with children. Picking finds nothing, because the blank
 * placeholder geometry holds no triangles. See README.md, "Stand-ins".
 */
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {
    private final Vector children = new Vector();

    /** As in M3G, a node may have only one parent, and a group may not hold itself. */
    public void addChild(Node child) {
        // Only itself and a node with a parent are refused; M3G also refuses a World or an
        // ancestor.
        if (child == this || child.parent != null) {
            throw new IllegalArgumentException();
        }
        children.addElement(child);
        child.parent = this;
    }

    public void removeChild(Node child) {
        if (child != null && children.removeElement(child)) {
            child.parent = null;
        }
    }

    public int getChildCount() {
        return children.size();
    }

    public Node getChild(int index) {
        return (Node) children.elementAt(index);
    }

    public Object3D find(int userID) {
        Object3D found = super.find(userID);
        for (int i = 0; found == null && i < children.size(); i++) {
            found = getChild(i).find(userID);
        }
        return found;
    }

    /** Pick through a camera at viewport point (x, y); the ray is kept, nothing is hit. */
    public boolean pick(int scope, float x, float y, Camera camera, RayIntersection ri) {
        Transform t = new Transform();
        camera.getCompositeTransform(t);
        float[] v = {0, 0, 0, 1, 0, 0, -1, 0};
        t.transform(v);
        return pick(scope, v[0], v[1], v[2], v[4], v[5], v[6], ri);
    }

    /** Pick along a ray; the ray is kept, nothing is hit. */
    public boolean pick(int scope, float ox, float oy, float oz, float dx, float dy, float dz,
            RayIntersection ri) {
        if (ri != null) {
            ri.set(null, 0, new float[]{ox, oy, oz, dx, dy, dz});
        }
        return false;
    }
}
