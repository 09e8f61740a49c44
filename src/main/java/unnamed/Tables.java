package unnamed;

/**
 * Animation frame ranges, rows {startFrame, endFrame}: [1] the enemy model, [2] the player's gun.
 * Filled in place by BaseCanvas.initGlobal from "/data/an.3d".
 */
public final class Tables {
    /**
     * Only the outer array is made here. Its rows stay null until initGlobal fills them.
     */
    public static final short[][][] animTables = new short[3][][];
}
