package unnamed;

import java.util.Vector;

/**
 * Spins a scenery part by its rates rotateX/Y/Z each time the part is drawn, and stands for the
 * part's box as an obstacle. Every animator made is listed in instances until its part is
 * released.
 */
public class PartAnimator {
    public static Vector instances = new Vector();
    private final SceneGroup part;

    /** mode 0, the only one the game uses, is a constant spin. */
    public PartAnimator(NodePart target, byte mode) {
        // target must be a SceneGroup or the cast throws. mode is not kept.
        part = (SceneGroup) target;
        instances.addElement(this);
    }

    void tick() {
        // Rates add once per tick, so the spin speed follows the draw rate, not time.
        part.rotation = part.rotation.add(new Vec3(part.rotateX, part.rotateY, part.rotateZ));
        part.updateTransform();
    }

    /**
     * Whether p lies on the part's ground rectangle: the model's half extents on X and Z, scaled,
     * around the part's position. Height does not count, as everything walks on the ground.
     */
    public boolean contains(Vec3 p) {
        // Bounds are inclusive. Example: hx 10, scale.x 2 allows up to 20 either side on X.
        return Math.abs(p.x - part.position.x) <= part.shape[0][0] * part.scale.x
                && Math.abs(p.z - part.position.z) <= part.shape[0][1] * part.scale.z;
    }
}
