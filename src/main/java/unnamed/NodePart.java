package unnamed;

import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;

/**
 * Something that owns one M3G node which can hang in the world: a model or the player's camera.
 * direction is the facing stored reversed (the part looks along -direction); rotateX/Y/Z are
 * the spin rates, in degrees per frame, that a PartAnimator applies.
 */
public class NodePart {
    public Node node;
    /**
     * Each part gets its own copy, so changing one part's direction leaves the shared default as
     * it is.
     */
    public Vec3 direction = Vec3.direction.copy();
    public float rotateX, rotateY, rotateZ;
    public PartAnimator animator;

    /** direction turned about the Y axis by deg degrees (counterclockwise seen from above). */
    public Vec3 directionAt(float deg) {
        return turn(direction, deg);
    }

    public void release() {
        // With no animator, removeElement finds nothing and the list is unchanged.
        PartAnimator.instances.removeElement(animator);
        animator = null;
        node = null;
    }

    static Vec3 turn(Vec3 v, float deg) {
        float c = (float) Math.cos(Math.toRadians(deg));
        float s = (float) Math.sin(Math.toRadians(deg));
        // Example: v (0,0,1) turned 90 degrees gives (1,0,0).
        return new Vec3(v.x * c + v.z * s, v.y, v.z * c - v.x * s);
    }

    /** The rotation that turns the node's -Z axis to -back, keeping Y up (back lies level). */
    static Transform facing(Vec3 back) {
        Vec3 b = new Vec3(back.x, 0, back.z);
        // back must have a nonzero X or Z. Otherwise normalize divides by zero.
        b.normalize();
        Transform t = new Transform();
        // Row-major rotation about Y. It maps (0,0,-1) to -b.
        t.set(new float[] {b.z, 0, b.x, 0, 0, 1, 0, 0, -b.x, 0, b.z, 0, 0, 0, 0, 1});
        return t;
    }
}
