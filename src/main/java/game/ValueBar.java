/*
 * Models a placed object whose value, from 0 to 100, is shown by switching four parts of a loaded
 * scene model on or off. placeAt positions and turns the model from a placement record, derives
 * the stand and anchor points and fills the value. addValue, reset and tickFill then change the
 * value and refresh the parts through updateModel. dispose releases the model, so later calls that
 * refresh the parts would reach a released model.
 */
package game;

import unnamed.SceneGroup;
import unnamed.Vec3;

public final class ValueBar {
    protected SceneGroup model;
    /**
     * Kept within 0 to 100 by addValue and tickFill; placeAt and reset set it to 100.
     */
    protected int value;
    private int facing;
    protected Vec3 standPos;
    protected Vec3 targetPos;
    protected Vec3 anchorPos;
    protected boolean inUse;
    /**
     * While true, each tickFill raises the value, and the flag is cleared once the value reaches
     * 100.
     */
    protected boolean filling;

    public ValueBar() {
        this.model = new SceneGroup();
        this.model.load("chuangban", 68);
        this.standPos = new Vec3();
        this.targetPos = new Vec3();
        this.anchorPos = new Vec3();
        this.inUse = false;
        this.filling = false;
    }

    public final void dispose() {
        if (this.model != null) {
            this.model.release();
            this.model = null;
        }

        if (this.standPos != null) {
            this.standPos = null;
        }

        if (this.targetPos != null) {
            this.targetPos = null;
        }

        if (this.anchorPos != null) {
            this.anchorPos = null;
        }

    }

    public final boolean placeAt(short[] placement) {
        // placement[0] gives x and -placement[1] gives z; placement[2] sets only the model's y,
        // while targetPos stays at y 0.
        this.model.setPosition((float)placement[0], (float)placement[2], (float)(-placement[1]));
        this.targetPos.x = (float)placement[0];
        this.targetPos.z = (float)(-placement[1]);
        this.targetPos.y = 0.0F;
        // Copies are taken so that the offsets below move the stand and anchor points without
        // moving targetPos.
        this.anchorPos = this.targetPos.copy();
        this.standPos = this.targetPos.copy();
        this.facing = placement[3];
        // Facing 0..3 turns the model by 0, 90, −90 or 180 degrees. The stand point sits 5.5 units out
        // and the anchor 7 units out along that facing. Any other value leaves the model unrotated
        // with no offsets.
        if (this.facing == 0) {
            this.standPos.z += 5.5F;
            this.anchorPos.z += 7.0F;
        } else if (this.facing == 1) {
            this.model.setRotation(0.0F, 90.0F, 0.0F);
            this.standPos.x += 5.5F;
            this.anchorPos.x += 7.0F;
        } else if (this.facing == 2) {
            this.model.setRotation(0.0F, -90.0F, 0.0F);
            this.standPos.x -= 5.5F;
            this.anchorPos.x -= 7.0F;
        } else if (this.facing == 3) {
            this.model.setRotation(0.0F, 180.0F, 0.0F);
            this.standPos.z -= 5.5F;
            this.anchorPos.z -= 7.0F;
        }

        this.value = 100;
        this.updateModel();
        return true;
    }

    public final void addValue(int amount) {
        this.value += amount;
        // Clamped after adding: 90 + 20 gives 100, and 10 - 30 gives 0.
        if (this.value > 100) {
            this.value = 100;
        } else if (this.value < 0) {
            this.value = 0;
        }

        this.updateModel();
    }

    /**
     * The argument is not read.
     */
    public final void reset(int unused) {
        this.value = 100;
        this.updateModel();
    }

    /**
     * Each part shows while the value is above its threshold: part 0 above 75, part 1 above 50,
     * part 2 above 25 and part 3 above 0. At 60, parts 1 to 3 show; at 0, none do.
     */
    protected final void updateModel() {
        if (this.value > 75) {
            this.model.setPartState(0, (byte)1);
            this.model.setPartState(1, (byte)1);
            this.model.setPartState(2, (byte)1);
            this.model.setPartState(3, (byte)1);
        } else if (this.value > 50) {
            this.model.setPartState(0, (byte)0);
            this.model.setPartState(1, (byte)1);
            this.model.setPartState(2, (byte)1);
            this.model.setPartState(3, (byte)1);
        } else if (this.value > 25) {
            this.model.setPartState(0, (byte)0);
            this.model.setPartState(1, (byte)0);
            this.model.setPartState(2, (byte)1);
            this.model.setPartState(3, (byte)1);
        } else if (this.value > 0) {
            this.model.setPartState(0, (byte)0);
            this.model.setPartState(1, (byte)0);
            this.model.setPartState(2, (byte)0);
            this.model.setPartState(3, (byte)1);
        } else if (this.value <= 0) {
            this.model.setPartState(0, (byte)0);
            this.model.setPartState(1, (byte)0);
            this.model.setPartState(2, (byte)0);
            this.model.setPartState(3, (byte)0);
        }

    }

    /**
     * Adds 2 per call, or 8 in gameMode 2, so filling from 0 takes 50 calls, or 13 in that mode
     * (13 × 8 = 104, clamped to 100). updateModel runs before the clamp, which changes nothing,
     * since any value above 75 shows all parts.
     */
    public final void tickFill() {
        if (this.filling) {
            if (GameScreen2.gameMode == 2) {
                this.value += 6;
            }

            this.value += 2;
            this.updateModel();
            if (this.value >= 100) {
                this.value = 100;
                this.filling = false;
            }
        }

    }

}
