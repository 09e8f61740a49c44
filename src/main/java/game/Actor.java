package game;

import javax.microedition.m3g.RayIntersection;

import unnamed.NodePart;
import unnamed.PartAnimator;
import unnamed.SceneGroup;
import unnamed.Vec3;

/**
 * What the player (Player2) and the enemies (EnemyController) share: the stat arrays, the
 * animation state, the route section and the ground rays that decide whether a move is free.
 * <p>
 * stats and gauges hold twelve values each. An enemy keeps its maxima in stats and its live
 * values in gauges; the player keeps its live values in stats and its base values in gauges. So
 * getStat reads gauges and getValue reads stats for both.
 */
public abstract class Actor {

    protected float[] stats = new float[12];
    protected float[] gauges = new float[12];
    /** Current animation (the enemy's behaviour), -1 for none. */
    protected byte behavior;
    protected byte frame, maxFrame;
    /** What happens after the last frame: 0 back to idle, 1 and 2 hold, 3 loop. */
    protected byte mode;
    protected byte sequenceIndex;
    /** Rows {startFrame, endFrame}, and per animation the rows it plays. */
    protected short[][] frameTable, animSequences;
    /** The player is in the aim stance. */
    protected boolean charging;
    /** The player's look up (positive) or down, in degrees. */
    protected float tiltAngle;
    protected int kind;
    /** Route section the actor stands in, -1 off the route. */
    protected int pathIndex;
    protected int actionTimer;
    /** The PartAnimator whose box lies ahead when the centre ray is blocked. */
    protected int partIndex;
    protected SceneGroup pickSprite;
    /** Set by canMove: a side ray (20 degrees off the move) hit scenery within reach. */
    protected boolean leftBlocked, rightBlocked;
    protected RayIntersection leftPick = new RayIntersection();
    protected RayIntersection rightPick = new RayIntersection();
    protected RayIntersection centerPick = new RayIntersection();
    protected Vec3 centerDir, leftDir, rightDir;
    protected boolean resting;
    protected int ticks;
    protected int costTier;
    protected float[] knockback = new float[1];

    /** Where the actor stands: the eye for the player, the model's position for an enemy. */
    abstract Vec3 place();

    /** Whether move code dir is free of scenery; also sets the side-ray fields. */
    abstract boolean canMove(byte dir);

    /**
     * castRays, blocks and canShift use these fields without a null check, so none of them may run
     * after dispose.
     */
    public void dispose() {
        pickSprite = null;
        leftPick = null;
        rightPick = null;
        centerPick = null;
    }

    /**
     * i must be 0 to 11. Gauges hold an enemy's live values and the player's base values.
     */
    public float getStat(byte i) {
        return gauges[i];
    }

    public float getValue(byte i) {
        return stats[i];
    }

    /** Copies stats into gauges: an enemy starts at its maxima, the player's base is its start. */
    protected void initStats() {
        // This copies all twelve values and overwrites whatever gauges held before.
        System.arraycopy(stats, 0, gauges, 0, stats.length);
    }

    /**
     * Casts three ground rays from place(): one along part's facing turned by deg (turns are to
     * the left, so 0 is ahead, 180 back, 90 left, -90 right) and two 20 degrees to either side of
     * it. Scenery closer than stat 8 (the reach) blocks a ray. Returns whether the centre ray is
     * free; leftBlocked/rightBlocked and leftPick/rightPick tell about the side rays.
     */
    final boolean castRays(NodePart part, float deg) {
        centerDir = part.directionAt(deg);
        leftDir = part.directionAt(deg - 20);
        leftDir.normalize();
        rightDir = part.directionAt(deg + 20);
        rightDir.normalize();
        // The side rays are cast before the centre ray because the centre test can return early.
        // This way leftBlocked and rightBlocked are set on every call.
        leftBlocked = blocks(leftDir, leftPick, getStat((byte) 8));
        rightBlocked = blocks(rightDir, rightPick, getStat((byte) 8));
        if (!blocks(centerDir, centerPick, getStat((byte) 8))) {
            return true;
        }
        // Facings are stored reversed, so scaling by minus the reach gives the point one reach
        // ahead along the move.
        Vec3 ahead = place().add(centerDir.scale(-getStat((byte) 8)));
        // If several boxes hold that point, the last one wins. If none does, partIndex keeps its
        // previous value.
        for (int i = 0; i < PartAnimator.instances.size(); i++) {
            if (((PartAnimator) PartAnimator.instances.elementAt(i)).contains(ahead)) {
                partIndex = i;
            }
        }
        return false;
    }

    /** A ground ray along -d (facings are stored reversed) hits pickable scenery within range. */
    private boolean blocks(Vec3 d, RayIntersection ri, float range) {
        Vec3 p = place();
        // The ray starts 0.1 above the ground under place(), and its direction is flipped to undo
        // the reversed facing.
        GameScreen2.world.pick(1, p.x, 0.1f, p.z, -d.x, 0.1f, -d.z, ri);
        // Scenery with picking disabled never blocks, however close it is.
        return ri.getIntersected() != null && ri.getDistance() < range && ri.getIntersected().isPickingEnabled();
    }

    /**
     * Whether the enemy can be displaced dist units along move code dir (1, ahead, is the only
     * code the game passes); a negative dist is a step back.
     */
    final boolean canShift(byte dir, int dist) {
        // With dist 0 the range is 0, so nothing blocks. A negative dist casts along the facing
        // turned 180 degrees.
        return !blocks(pickSprite.directionAt(dist < 0 ? 180 : 0), centerPick, Math.abs(dist));
    }

    /**
     * The route section whose ground rectangle sceneData[0][i] = {x1, z1, x2, z2} holds place(),
     * or -1 when the actor stands in none of them.
     */
    final int findPathIndex() {
        Vec3 p = place();
        for (int i = 0; i < GameScreen2.sceneData[0].length; i++) {
            short[] r = GameScreen2.sceneData[0][i];
            // A product that is not positive means p lies between the two bounds, whichever corner
            // is larger. For example, x1 = 10, x2 = 0 and p.x = 4 give -24. Points on an edge
            // count as inside, and the first matching section wins where sections overlap.
            if ((p.x - r[0]) * (p.x - r[2]) <= 0 && (p.z - r[1]) * (p.z - r[3]) <= 0) {
                return i;
            }
        }
        return -1;
    }
}
