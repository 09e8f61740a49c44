/*
 * Runs the player for a first-person shooter: the view camera, the equipped gun, health, coins,
 * level progress and the HUD elements tied to them. Each frame update() runs the state step and
 * then the animation (behavior) step, which spends and reloads ammo. tickFrame then advances the
 * animation frame and timers, and a last step sets the gun sprite offsets. changeState runs a
 * state's entry actions only while the dirty flag is set. applyState must run before update,
 * because it creates the cooldown and effect-timer arrays, and equipWeapon must run before it,
 * because update reads the weapon. postUpdate drives the skill icons, the cooldowns and the reward
 * queue, all of which are shared with GameScreen2 statics and GameRoot screens.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.RayIntersection;

import unnamed.BaseCanvas;
import unnamed.Camera;
import unnamed.Gauge;
import unnamed.GameRoot;
import unnamed.Tables;
import unnamed.Vec3;

/**
 * Actor whose position is the camera eye; inherited stats are read as 0 health, 4 walk step, 5
 * sidestep step, 6 turn step, 7 tilt step and 8 enemy reach.
 */
public final class Player2 extends Actor {

    /**
     * Shared GameRoot instance fetched in the constructor, used to show screens and reach HUD
     * elements by name.
     */
    private GameRoot uiManager;
    /**
     * Current state code, written only by changeState: 0 idle, 1 charging, 4 reload, 9 and 10
     * lowering and raising the gun on a switch, 12 death roll, 13 respawn.
     */
    private byte state;
    /**
     * Eye x and z, with y forced to 0, copied on every tickFrame.
     */
    protected Vec3 lastPosition;
    protected Camera viewCamera;
    protected Gun weapon;
    /**
     * Index into Gun.allGuns that state 9 equips once the lowering finishes.
     */
    private int pendingIndex;
    /**
     * Switch progress from 0 to 4; the gun's offsetY is 25 times this value.
     */
    private int switchStep = 0;
    protected int levelIndex;
    protected int coins;
    /**
     * Compared with table 6 column 1 times 100 to find the level.
     */
    protected long progress;
    protected long rankScore;
    protected int maxValue;
    protected int currentValue;
    protected int combo;
    /**
     * Turn step that ramps by 1 per turn call while charging; it is zeroed by applyState.
     */
    protected byte turnSpeed;
    protected byte pitchSpeed;
    protected int moveSpeed;
    protected int volleyPrice;
    protected int healPrice;

    /**
     * Roll of the death view, 0 to 90 in steps of 15.
     */
    private int deathRollAngle;
    /**
     * Set to 10 on entering state 12; counts down to -1 once the roll and the sink are done.
     */
    protected int deathTimer;
    /**
     * One cooldown per skill slot; a positive slot 2 blocks damage, and a positive slot 3 lets
     * shots fire without spending loaded ammo.
     */
    protected int[] cooldowns;
    /**
     * Frames left for each skill icon's fly-in; decayEffects moves the icon while this is
     * positive.
     */
    private int[] effectTimers;
    protected int killStreak;
    protected int hitCount;
    /**
     * -1 when idle; set to 24 by a hit, then counted down in tickFrame.
     */
    protected int hitFlashTimer;

    protected Image[] gunImages;
    /**
     * Gun sprite offsets written by the animation step; setAnimation resets both to 0.
     */
    protected int offsetX, offsetY;
    protected int hipX, hipY, aimX, aimY;
    /**
     * Extra max health on top of stat 0; increaseMaxHp caps it at 97.
     */
    protected int hpBonus;
    /**
     * dirty gates changeState's entry actions; when it is false a state change only stores the
     * code.
     */
    protected boolean dirty, redraw, zoomed;
    /**
     * When it counts down to 0 in tickFrame, the world element st6 is hidden.
     */
    protected int reloadTimer = 0;
    protected boolean switchRequested, isRecoiling, wasHit;
    /**
     * X positions of the five skill icons, indexed by slot.
     */
    private static final short[] slotPositions = new short[]{102, 118, 134, 150, 166};
    protected byte hitAnimIndex;
    protected RayIntersection hitIntersection, spareIntersection;
    /**
     * Pending reward entries from queueReward, consumed one animation step per showNextMessage
     * call.
     */
    private Vector messageQueue = new Vector();

    /**
     * Sets the defaults and builds the camera, the two ray buffers and the two image slots;
     * weapon, cooldowns and effectTimers stay null until equipWeapon and applyState.
     */
    public Player2() {
        this.hitAnimIndex = 0;
        this.hitFlashTimer = -1;
        this.switchRequested = false;
        this.wasHit = false;
        this.turnSpeed = 0;
        this.pitchSpeed = 0;
        this.moveSpeed = 1000;
        this.volleyPrice = 1000;
        this.healPrice = 1000;
        if (this.viewCamera == null) {
            this.viewCamera = new Camera((byte) 0);
        }
        this.hitIntersection = new RayIntersection();
        this.spareIntersection = new RayIntersection();
        if (this.uiManager == null) {
            this.uiManager = GameRoot.getInstance();
        }
        if (this.gunImages == null) {
            this.gunImages = new Image[2];
        }
        this.lastPosition = new Vec3();
    }

    /**
     * Releases the camera and drops the references before the Actor cleanup, so update must not
     * run afterwards.
     */
    public final void dispose() {
        if (this.viewCamera != null) {
            this.viewCamera.release();
            this.viewCamera = null;
        }
        if (this.hitIntersection != null) {
            this.hitIntersection = null;
        }
        if (this.spareIntersection != null) {
            this.spareIntersection = null;
        }
        if (this.lastPosition != null) {
            this.lastPosition = null;
        }
        if (this.gunImages != null) {
            this.gunImages[0] = null;
            this.gunImages[1] = null;
            this.gunImages = null;
        }
        super.dispose();
    }

    /**
     * pos holds the eye (0 to 2) and the target (3 to 5); params holds health, stats 4 to 10,
     * coins and progress in that order, and the method always returns true.
     */
    public final boolean applyState(float[] pos, short[] params) {
        this.viewCamera.lookAt(new Vec3(pos[0], pos[1], pos[2]), new Vec3(pos[3], pos[4], pos[5]));
        this.stats[0] = params[0];
        this.stats[1] = 0.0f;
        this.stats[2] = 0.0f;
        this.stats[3] = 0.0f;
        this.stats[4] = params[1];
        this.stats[5] = params[2];
        this.stats[6] = params[3];
        this.stats[7] = params[4];
        this.stats[8] = params[5];
        this.stats[9] = params[6];
        this.stats[10] = params[7];
        this.stats[11] = 0.0f;
        this.coins = params[8];
        this.progress = params[9];
        // last level entry whose threshold the progress reaches, otherwise 0
        int rank = 0;
        for (int i = 0; i < BaseCanvas.tables[6].length; i++) {
            if (this.progress >= BaseCanvas.tables[6][i][1] * 100) {
                rank = i;
            }
        }
        this.levelIndex = rank;
        initStats();
        this.redraw = true;
        this.dirty = true;
        this.behavior = -1;
        // New arrays clear every skill cooldown and icon timer.
        this.cooldowns = new int[5];
        this.effectTimers = new int[5];
        this.hitFlashTimer = -1;
        this.isRecoiling = false;
        this.wasHit = false;
        this.turnSpeed = 0;
        this.pitchSpeed = 0;
        this.switchRequested = false;
        this.zoomed = true;
        this.offsetX = 0;
        this.offsetY = 0;
        this.hpBonus = 0;
        return true;
    }

    /**
     * Moves only the eye and keeps the current target.
     */
    public final void setPosition(float px, float py, float pz) {
        this.viewCamera.lookAt(new Vec3(px, py, pz), this.viewCamera.target);
    }

    /**
     * Order matters here: the state step reads and changes the state, the behavior step reads the
     * frame before tickFrame increments it, and the offset step runs after the recoil update.
     */
    public final void update() {
        switch (state) {
            case 0:
                // The request is consumed here and starts the lowering of the gun.
                if (switchRequested) {
                    changeState((byte) 9);
                    switchRequested = false;
                } else if (weapon.loadedAmmo <= 0 && weapon.reserveAmmo > 0) {
                    dirty = true;
                    changeState((byte) 4);
                }
                break;
            case 1:
                // Running dry while charging drops back to the idle state.
                if (weapon.loadedAmmo <= 0) {
                    dirty = true;
                    changeState((byte) 0);
                }
                break;
            case 2:
                if (weapon.loadedAmmo <= 0 && weapon.reserveAmmo > 0) {
                    dirty = true;
                    changeState((byte) 4);
                }
                break;
            case 9:
                // Trace: changeState(9) sets the step to 0, and the next four frames give offsetY
                // 25, 50, 75 and 100; on the fifth the pending gun is equipped and the raise
                // starts from step 3.
                if (switchStep > 3) {
                    equipWeapon(pendingIndex);
                    switchStep = 3;
                    changeState((byte) 10);
                } else {
                    switchStep++;
                    offsetY = switchStep * 25;
                }
                break;
            case 10:
                // Raising counts 3 down to 0 (offsetY 50, 25, 0), then goes to reload if the new
                // gun is empty with reserve left, otherwise to idle.
                if (switchStep <= 0) {
                    if (weapon.loadedAmmo <= 0 && weapon.reserveAmmo > 0) {
                        behavior = -1;
                        dirty = true;
                        changeState((byte) 4);
                    } else {
                        behavior = -1;
                        changeState((byte) 0);
                    }
                    redraw = true;
                } else {
                    switchStep--;
                    offsetY = switchStep * 25;
                }
                break;
            case 12:
                // The view rolls over in 15-degree steps up to 90 degrees while the eye sinks 1.5
                // per step, then the eye is clamped to 5 and deathTimer counts down.
                if (deathRollAngle < 90) {
                    deathRollAngle += 15;
                    viewCamera.eye.y -= 1.5f;
                    viewCamera.updateView();
                    viewCamera.node.setOrientation(-deathRollAngle, viewCamera.target.x, viewCamera.target.y, viewCamera.target.z);
                } else if (viewCamera.eye.y > 5.0f) {
                    viewCamera.eye.y = 5.0f;
                    viewCamera.updateView();
                } else if (deathTimer >= 0) {
                    deathTimer--;
                }
                // Both branches return, so while down no animation step, tickFrame or recoil runs,
                // and the hit flash only counts down here while it is above 20.
                if (hitFlashTimer > 20) {
                    hitFlashTimer--;
                    return;
                }
                return;
            case 13:
                // Respawn completes here: the eye position is recorded, the state returns to idle
                // and one frame tick runs before the camera axes are rebuilt.
                redraw = true;
                viewCamera.updateView();
                lastPosition.x = viewCamera.eye.x;
                lastPosition.y = 0.0f;
                lastPosition.z = viewCamera.eye.z;
                changeState((byte) 0);
                tickFrame();
                viewCamera.target.cross(viewCamera.up);
                viewCamera.target.normalize();
                viewCamera.side = viewCamera.target.cross(viewCamera.up);
                viewCamera.side.normalize();
                viewCamera.update();
                break;
        }
        // Animation effects, keyed by the playing animation, not the state.
        switch (behavior) {
            case 3:
                // Frame 1 is the firing frame; loaded ammo drops by one unless the slot 3 cooldown
                // is running.
                if (frame == 1) {
                    GameScreen2.fired = true;
                    if (cooldowns[3] <= 0) {
                        weapon.loadedAmmo--;
                        updateAmmoDisplay();
                    }
                } else if (weapon.gunType == 8 && frame == 3) {
                    frame = (byte) (maxFrame - 3);
                } else if (isAnimationFinished()) {
                    dirty = true;
                    if (weapon.loadedAmmo <= 0 && weapon.reserveAmmo > 0) {
                        changeState((byte) 4);
                    }
                }
                // Gun types 10 and 11 spawn effect 10 on frame 0, at the eye plus the target
                // vector scaled by -3.
                if ((weapon.gunType == 10 || weapon.gunType == 11) && frame == 0) {
                    Vec3 spawnPos = viewCamera.eye.add(viewCamera.target.scale(-3.0f));
                    Effects.spawn((byte) 10, spawnPos, viewCamera.target);
                    break;
                }
                break;
            case 4:
                // Guns of these types load one round each time the reload animation completes,
                // restarting it at frame 0 until the magazine is full or reserve runs out.
                if ((weapon.gunType == 0 || weapon.gunType == 1 || weapon.gunType == 13 || weapon.gunType == 6 || weapon.gunType == 7 || weapon.gunType == 8 || weapon.gunType == 15) && weapon.reserveAmmo > 0 && weapon.loadedAmmo < weapon.ammo) {
                    // these guns reload one round per cycle
                    if (isAnimationFinished()) {
                        // Gun type 0 takes rounds without spending reserve.
                        if (weapon.gunType != 0) {
                            weapon.reserveAmmo--;
                        }
                        weapon.loadedAmmo++;
                        updateAmmoDisplay();
                        frame = 0;
                    }
                } else if (isAnimationFinished()) {
                    dirty = true;
                    uiManager.show("changebullet", false);
                    if (weapon.gunType == 6 || weapon.gunType == 7 || weapon.gunType == 8 || weapon.gunType == 15 || weapon.gunType == 0 || weapon.gunType == 1 || weapon.gunType == 13) {
                    } else if (weapon.reserveAmmo - weapon.ammo >= 0) {
                        weapon.reserveAmmo -= weapon.ammo;
                        // For gun type 4, with gold 0, world 0 and frameBonus at most 4, the
                        // magazine taken is added back to reserve.
                        if (weapon.gunType == 4 && GameScreen2.gold == 0 && GameScreen2.worldIndex == 0 && GameScreen2.frameBonus <= 4) {
                            weapon.reserveAmmo += weapon.ammo;
                        }
                        weapon.loadedAmmo = weapon.ammo;
                        updateAmmoDisplay();
                    } else {
                        weapon.loadedAmmo = weapon.reserveAmmo;
                        weapon.reserveAmmo = 0;
                        updateAmmoDisplay();
                    }
                    // Gun type 0's reserve is reset to its maximum after every completed reload.
                    if (weapon.gunType == 0) {
                        weapon.reserveAmmo = weapon.maxAmmo;
                    }
                    break;
                }
                if (dirty) {
                    updateAmmoDisplay();
                    break;
                }
                break;
            case 6:
                // Same firing step as animation 3, but an empty magazine ends in idle instead of a
                // reload.
                if (frame == 1) {
                    GameScreen2.fired = true;
                    if (cooldowns[3] <= 0) {
                        weapon.loadedAmmo--;
                        updateAmmoDisplay();
                    }
                } else if (weapon.gunType == 8 && frame == 3) {
                    frame = (byte) (maxFrame - 3);
                } else if (isAnimationFinished()) {
                    dirty = true;
                    if (weapon.loadedAmmo <= 0) {
                        changeState((byte) 0);
                    }
                }
                if (weapon.gunType == 1 || weapon.gunType == 13) {
                    // Gun types 1 and 13 step shakeIndex every frame of animation 6; changeState
                    // resets it to 0 when the animation starts.
                    weapon.shakeIndex++;
                }
                if ((weapon.gunType == 10 || weapon.gunType == 11) && frame == 0) {
                    Vec3 aimDir = viewCamera.target.copy();
                    // The effect's direction takes its height from the view tilt: a tilt of 15
                    // gives y = 1.5.
                    aimDir.y = tiltAngle * 0.1f;
                    Vec3 spawnPos = viewCamera.eye.add(viewCamera.target.scale(-3.0f));
                    Effects.spawn((byte) 10, spawnPos, aimDir);
                    break;
                }
                break;
            case 8:
                // Frame 3 of the throw spends one round from the bomb gun's reserve and flags the
                // throw; when the animation ends the player returns to charging or idle.
                if (frame == 3) {
                    Gun.bombGun.reserveAmmo--;
                    GameScreen2.bombThrown = true;
                }
                if (isAnimationFinished()) {
                    dirty = true;
                    if (charging) {
                        changeState((byte) 1);
                        break;
                    } else {
                        changeState((byte) 0);
                        break;
                    }
                }
                break;
        }
        tickFrame();
        weapon.updateRecoil();
        // States 9 and 10 set offsetY themselves, so the recoil offsets must not overwrite it.
        if (state == 9 || state == 10) {
            return;
        }
        switch (behavior) {
            case 2:
                // Bob: the sprite moves down 2 per frame in the first half and back up in the
                // second. With maxFrame 6, frames 0 to 3 add and the rest subtract.
                if (frame <= maxFrame / 2) {
                    offsetY += 2;
                    return;
                } else {
                    offsetY -= 2;
                    return;
                }
            case 3:
                if (weapon.gunType == 12) {
                    // Gun type 12 kicks to 8 times maxFrame on frames 0 and 1, then eases back by
                    // 8 per frame. With maxFrame 5 this gives 40, then 32, 24 and so on.
                    if (frame <= 1) {
                        offsetX = maxFrame << 3;
                        offsetY = maxFrame << 3;
                        return;
                    } else {
                        offsetX -= 8;
                        offsetY -= 8;
                        return;
                    }
                } else if (weapon.gunType == 11 || weapon.gunType == 9 || weapon.gunType == 0 || weapon.gunType == 1 || weapon.gunType == 13 || weapon.gunType == 6 || weapon.gunType == 7 || weapon.gunType == 8 || weapon.gunType == 15) {
                    // These types kick to 3 times maxFrame on frame 1 and ease back by 3 per
                    // frame.
                    if (frame == 1) {
                        offsetX = maxFrame * 3;
                        offsetY = maxFrame * 3;
                        return;
                    } else {
                        offsetX -= 3;
                        offsetY -= 3;
                        return;
                    }
                } else if (frame <= maxFrame / 2) {
                    offsetX += 2;
                    offsetY += 2;
                    return;
                } else {
                    offsetX -= 2;
                    offsetY -= 2;
                    return;
                }
            case 4:
                if (state == 2) {
                    if (frame <= maxFrame / 2) {
                        offsetY += 2;
                    } else {
                        offsetY -= 2;
                    }
                }
                // The reload bar's width is the full bar's width times frame / reloadTime.
                // Example: a full width of 100, frame 5 and reloadTime 20 give 25.
                uiManager.getScreen("changebullet").getElement("st1").setWidth((short) ((uiManager.getScreen("changebullet").getElement("st0").getWidth() * frame) / weapon.reloadTime));
                return;
            case 6:
                if (weapon.gunType == 12) {
                    if (frame <= 1) {
                        offsetY = maxFrame << 3;
                        return;
                    } else {
                        offsetY -= 8;
                        return;
                    }
                } else if (weapon.gunType == 11 || weapon.gunType == 9 || weapon.gunType == 0 || weapon.gunType == 1 || weapon.gunType == 13 || weapon.gunType == 6 || weapon.gunType == 7 || weapon.gunType == 8 || weapon.gunType == 15) {
                    if (frame == 1) {
                        offsetY = maxFrame * 3;
                        return;
                    } else {
                        offsetY -= 3;
                        return;
                    }
                } else if (frame <= maxFrame / 2) {
                    offsetY++;
                    return;
                } else {
                    offsetY--;
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Advances the animation and runs the per-frame timers; the end-of-animation handling depends
     * on mode: 0 goes back to the idle or charging loop, 1 and 2 hold the last frame, 3 loops to
     * frame 0.
     */
    private void tickFrame() {
        this.viewCamera.update();
        if (this.behavior >= 0) {
            this.frame = (byte) (this.frame + 1);
            if (this.frame > this.maxFrame) {
                if (this.mode == 0) {
                    if (this.charging) {
                        setAnimation((byte) 1, (byte) 1, (byte) 3, true);
                    } else {
                        setAnimation((byte) 0, (byte) 1, (byte) 3, true);
                    }
                } else if (this.mode == 1) {
                    this.frame = (byte) (this.frame - 1);
                } else if (this.mode == 2) {
                    this.frame = (byte) (this.frame - 1);
                } else if (this.mode == 3) {
                    this.frame = 0;
                }
            }
        }
        lastPosition.x = viewCamera.eye.x;
        lastPosition.y = 0.0f;
        lastPosition.z = viewCamera.eye.z;
        if (reloadTimer > 0) {
            reloadTimer--;
            if (reloadTimer == 0) {
                uiManager.getScreen("world").getElement("st6").setVisible(false);
            }
        }
        // After the flash runs out, each later tick clears one flag, first wasHit and then
        // isRecoiling.
        if (hitFlashTimer >= 0) {
            hitFlashTimer--;
        } else if (wasHit) {
            wasHit = false;
        } else if (isRecoiling) {
            isRecoiling = false;
        }
    }

    /**
     * The new code is always stored, but the entry actions for it run only while dirty is set; the
     * entry actions for 3, 4, 6 and 8 clear dirty.
     */
    public final void changeState(byte s) {
        if (dirty) {
            switch (s) {
                case 0:
                    // In gameMode 2 this check leaves charging alone, but it is cleared below in
                    // every mode anyway.
                    if (GameScreen2.gameMode != 2) {
                        charging = false;
                    }
                    // Gun types 1 and 13 zoom back out to 60 when leaving the charging state.
                    if (weapon.gunType == 1 || weapon.gunType == 13) {
                        viewCamera.setZoom(60.0f);
                        viewCamera.applyZoom();
                        zoomed = true;
                    }
                    // Undoes the accumulated tilt so the camera returns to level.
                    viewCamera.getTransform().postRotate(-this.tiltAngle, 1.0f, 0.0f, 0.0f);
                    this.tiltAngle = 0.0f;
                    setAnimation((byte) 0, (byte) 1, (byte) 3, true);
                    redraw = true;
                    charging = false;
                    break;
                case 1:
                    // Gun types 1 and 13 zoom in to 20 while charging.
                    if (weapon.gunType == 1 || weapon.gunType == 13) {
                        viewCamera.setZoom(20.0f);
                        viewCamera.applyZoom();
                        zoomed = false;
                    }
                    redraw = true;
                    charging = true;
                    setAnimation((byte) 1, (byte) 1, (byte) 3, true);
                    break;
                case 2:
                    setAnimation((byte) 2, (byte) 1, (byte) 0, true);
                    break;
                case 3:
                    // A bomb throw (state 8) can't be cut off by a shot: the method returns before
                    // storing the new state.
                    if (this.state == 8) {
                        return;
                    }
                    setAnimation((byte) 3, (byte) 1, (byte) 0, true);
                    this.dirty = false;
                    break;
                case 4:
                    setAnimation((byte) 4, (byte) 1, (byte) 0, true);
                    this.dirty = false;
                    this.uiManager.show("changebullet", true);
                    this.uiManager.getScreen("changebullet").getElement("st1").setWidth((short) 0);
                    break;
                case 6:
                    if (this.state == 8) {
                        return;
                    }
                    setAnimation((byte) 6, (byte) 1, (byte) 0, true);
                    this.dirty = false;
                    this.weapon.shakeIndex = 0;
                    break;
                case 8:
                    this.dirty = false;
                    setAnimation((byte) 8, (byte) 1, (byte) 0, true);
                    break;
                case 9:
                    this.switchStep = 0;
                    this.redraw = false;
                    break;
                case 10:
                    this.redraw = false;
                    break;
                case 12:
                    // Starts the death sequence that update's state 12 step plays out.
                    deathTimer = 10;
                    deathRollAngle = 0;
                    GameScreen2.countDeath();
                    break;
                case 13:
                    // Respawn rights the view, raises the eye to 15, restores full health, starts
                    // the slot 2 and slot 3 skill cooldowns and re-equips the current gun slot.
                    this.viewCamera.node.setOrientation(90.0f, viewCamera.target.x, viewCamera.target.y, viewCamera.target.z);
                    this.viewCamera.eye.y = 15.0f;
                    this.viewCamera.updateView();
                    viewCamera.getTransform().postRotate(-this.tiltAngle, 1.0f, 0.0f, 0.0f);
                    this.tiltAngle = 0.0f;
                    this.stats[0] = getMaxHp();
                    activateSkill((byte) 2);
                    activateSkill((byte) 6);
                    this.hitFlashTimer = 0;
                    equipWeapon(this.weapon.slotIndex);
                    this.wasHit = false;
                    this.isRecoiling = false;
                    break;
            }
        }
        this.state = s;
        // For gun types 9 and 11, firing again while the same animation plays (so setAnimation did
        // nothing) restarts it from frame 0 once it is past frame 1.
        if ((this.state == 3 || this.state == 6) && (this.weapon.gunType == 11 || this.weapon.gunType == 9)) {
            if (this.frame >= 2) {
                this.frame = 0;
            }
        }
    }

    public final byte getState() {
        return this.state;
    }

    /**
     * Direction codes: 0 and 1 walk, 2 and 3 sidestep, 4 and 5 turn, 6 and 7 move the tilt angle.
     * Unless charging, every code but 4 and 5 goes through the checks below; while charging, only
     * 2 and 3 do.
     */
    protected final void move(byte dirCode) {
        if ((!this.charging && dirCode != 4 && dirCode != 5) || (this.charging && (dirCode == 2 || dirCode == 3))) {
            if (!canMove(dirCode)) {
                return;
            }
            // blocked while a living enemy is within range
            boolean noEnemyNear = true;
            for (int i = 0; i < GameScreen2.enemies.length; i++) {
                if (GameScreen2.enemies[i].active) {
                    Vec3 enemyPos = GameScreen2.enemies[i].sprite.position;
                    // Counts only enemies whose value 0 is positive that project within reach (stat 8).
                    if ((this.viewCamera.project(enemyPos).length() < getStat((byte) 8)) && GameScreen2.enemies[i].getValue((byte) 0) > 0.0f) {
                        noEnemyNear = false;
                        break;
                    }
                }
            }
            if (!noEnemyNear) {
                return;
            }
        }
        // Walks use the negative stat 4 step forward and the positive step back, sidesteps use
        // stat 5, turns use stat 6 and tilts use stat 7.
        switch (dirCode) {
            case 0:
                // When a ray hit is recorded, the walk slides along the surface; the flag passed tells
                // whether the hit object's user ID is listed in vertexSlots.
                if (!this.rightBlocked) {
                    // No side ray hit anything, so this is a plain walk.
                    if (!this.leftBlocked) {
                        this.viewCamera.walkBy(-this.stats[4]);
                        return;
                    }
                    boolean aheadLeftAlongX = false;
                    for (int i = 0; i < GameScreen2.vertexSlots.length; i++) {
                        if (GameScreen2.vertexSlots[i] == this.leftPick.getIntersected().getUserID()) {
                            this.viewCamera.slideBy(-this.stats[4], true);
                            aheadLeftAlongX = true;
                            break;
                        }
                    }
                    if (!aheadLeftAlongX) {
                        this.viewCamera.slideBy(-this.stats[4], false);
                        return;
                    }
                    return;
                }
                boolean aheadRightAlongX = false;
                for (int i = 0; i < GameScreen2.vertexSlots.length; i++) {
                    if (GameScreen2.vertexSlots[i] == this.rightPick.getIntersected().getUserID()) {
                        this.viewCamera.slideBy(-this.stats[4], true);
                        aheadRightAlongX = true;
                        break;
                    }
                }
                if (!aheadRightAlongX) {
                    this.viewCamera.slideBy(-this.stats[4], false);
                    return;
                }
                return;
            case 1:
                // Mirror of the walk ahead, with the positive step.
                if (!this.rightBlocked) {
                    if (!this.leftBlocked) {
                        this.viewCamera.walkBy(this.stats[4]);
                        return;
                    }
                    boolean backLeftAlongX = false;
                    for (int i = 0; i < GameScreen2.vertexSlots.length; i++) {
                        if (GameScreen2.vertexSlots[i] == this.leftPick.getIntersected().getUserID()) {
                            this.viewCamera.slideBy(this.stats[4], true);
                            backLeftAlongX = true;
                            break;
                        }
                    }
                    if (!backLeftAlongX) {
                        this.viewCamera.slideBy(this.stats[4], false);
                        return;
                    }
                    return;
                }
                boolean backRightAlongX = false;
                for (int i = 0; i < GameScreen2.vertexSlots.length; i++) {
                    if (GameScreen2.vertexSlots[i] == this.rightPick.getIntersected().getUserID()) {
                        this.viewCamera.slideBy(this.stats[4], true);
                        backRightAlongX = true;
                        break;
                    }
                }
                if (!backRightAlongX) {
                    this.viewCamera.slideBy(this.stats[4], false);
                    return;
                }
                return;
            case 2:
                this.viewCamera.sidestep(this.stats[5]);
                return;
            case 3:
                this.viewCamera.sidestep(-this.stats[5]);
                return;
            case 4:
                // In gameMode 2, turning ignores gameSpeed. While charging the step ramps up by
                // one per call: with stat 6 at 3 it goes 1, 2, 3, 4 and then stays at 4, since the
                // check uses <=.
                if (GameScreen2.gameMode == 2) {
                    if (this.charging) {
                        if (this.turnSpeed <= this.stats[6]) {
                            this.turnSpeed = (byte) (this.turnSpeed + 1);
                        }
                        this.viewCamera.turnBy(-this.turnSpeed);
                        return;
                    }
                    this.viewCamera.turnBy(-this.stats[6]);
                    return;
                } else if (this.charging) {
                    if (this.turnSpeed <= this.stats[6] * GameScreen2.gameSpeed) {
                        this.turnSpeed = (byte) (this.turnSpeed + 1);
                    }
                    this.viewCamera.turnBy(-this.turnSpeed);
                    return;
                } else {
                    this.viewCamera.turnBy((-this.stats[6]) * GameScreen2.gameSpeed);
                    return;
                }
            case 5:
                if (GameScreen2.gameMode == 2) {
                    if (this.charging) {
                        if (this.turnSpeed <= this.stats[6]) {
                            this.turnSpeed = (byte) (this.turnSpeed + 1);
                        }
                        this.viewCamera.turnBy(this.turnSpeed);
                        return;
                    }
                    this.viewCamera.turnBy(this.stats[6]);
                    return;
                } else if (this.charging) {
                    if (this.turnSpeed <= this.stats[6] * GameScreen2.gameSpeed) {
                        this.turnSpeed = (byte) (this.turnSpeed + 1);
                    }
                    this.viewCamera.turnBy(this.turnSpeed);
                    return;
                } else {
                    this.viewCamera.turnBy(this.stats[6] * GameScreen2.gameSpeed);
                    return;
                }
            case 6:
                // Tilt up only while below 15. The pitch step ramps while it is below stat 7 times
                // gameSpeed, and the last step can overshoot: a tilt of 12 with a step of 5 ends
                // at 17.
                if (this.tiltAngle < 15.0f) {
                    if (this.pitchSpeed < this.stats[7] * GameScreen2.gameSpeed) {
                        this.pitchSpeed = (byte) (this.pitchSpeed + 1);
                    }
                    this.tiltAngle += this.pitchSpeed;
                    this.viewCamera.getTransform().postRotate(this.pitchSpeed, 1.0f, 0.0f, 0.0f);
                    return;
                }
                return;
            case 7:
                // Tilt down only while above -30, with the same ramp.
                if (this.tiltAngle > -30.0f) {
                    if (this.pitchSpeed < this.stats[7] * GameScreen2.gameSpeed) {
                        this.pitchSpeed = (byte) (this.pitchSpeed + 1);
                    }
                    this.tiltAngle -= this.pitchSpeed;
                    this.viewCamera.getTransform().postRotate(-this.pitchSpeed, 1.0f, 0.0f, 0.0f);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Looks up the gun, switches to the gun animation tables and loads the hip and aim images. Gun
     * type 13 uses a "gun" image for both. It then adds the gun's rangeValue to the base stat 4
     * and starts animation 0 looping. It sets behavior directly instead of through setAnimation,
     * so the offsets and the reload screen are left as they were.
     */
    public final void equipWeapon(int index) {
        this.weapon = (Gun) Gun.allGuns.elementAt(index);
        this.frameTable = Tables.animTables[2];
        this.animSequences = BaseCanvas.sequences[this.weapon.gunType + 2];
        this.gunImages[0] = null;
        this.gunImages[0] = GameRoot.loadImage((byte) 6, "gun" + Gun.gunLevelTable[0][this.weapon.gunType]);
        this.gunImages[1] = null;
        if (this.weapon.gunType == 13) {
            this.gunImages[1] = GameRoot.loadImage((byte) 6, "gun" + Gun.gunLevelTable[1][this.weapon.gunType]);
        } else {
            this.gunImages[1] = GameRoot.loadImage((byte) 6, "aim" + Gun.gunLevelTable[1][this.weapon.gunType]);
        }
        this.aimX = 217;
        this.hipY = 221;
        this.aimY = 221;
        this.hipX = 210;
        this.stats[4] = getStat((byte) 4) + this.weapon.rangeValue;
        this.behavior = 0;
        this.mode = 3;
        this.frame = 0;
        // Frame count is the end minus the start plus 1 of the sequence's first frame entry. A
        // frame range of 4 to 9 gives 6.
        this.maxFrame = (byte) ((this.frameTable[this.animSequences[this.behavior][this.frame]][1] - this.frameTable[this.animSequences[this.behavior][this.frame]][0]) + 1);
        // Shows the gun's bonusA frame and the new ammo counts on the HUD.
        GameScreen2.menuScene.getElement("st4").setFrame(0, this.weapon.bonusA);
        updateAmmoDisplay();
    }

    /**
     * Stored only; state 9 equips it once the gun is lowered.
     */
    public final void setPendingWeapon(int index) {
        this.pendingIndex = index;
    }

    protected static boolean canAddWeapon() {
        return Gun.allGuns.size() < Gun.maxGunCount;
    }

    /**
     * Puts the new gun's slot into the first of the two equipped slots that is empty, leaves both
     * alone if neither is empty, marks the id unlocked and always returns true.
     */
    protected static boolean unlockWeapon(int id) {
        Gun g = new Gun(id);
        if (Gun.equippedGuns[0] == null) {
            Gun.equipGun(g.slotIndex, (byte) 0);
        } else if (Gun.equippedGuns[1] == null) {
            Gun.equipGun(g.slotIndex, (byte) 1);
        }
        GameScreen2.gunUnlocked[id] = true;
        return true;
    }

    protected final void addCoins(int amount) {
        // Clamps the total at 999999 and redraws the coin counter.
        this.coins += amount;
        if (this.coins >= 999999) {
            this.coins = 999999;
        }
        this.uiManager.getScreen("world").getElement("st13").drawText(28, "" + this.coins, 9, 14);
        // The else-if chain unlocks at most one achievement per call. A jump from 0 to 999999
        // unlocks only 36; the next calls unlock 37 and then 38.
        if (this.coins >= 10000 && !GameScreen2.achieved[36]) {
            GameScreen2.unlockAchievement((byte) 36);
        } else if (this.coins >= 100000 && !GameScreen2.achieved[37]) {
            GameScreen2.unlockAchievement((byte) 37);
        } else if (this.coins >= 999999 && !GameScreen2.achieved[38]) {
            GameScreen2.unlockAchievement((byte) 38);
        }
    }

    protected final void increaseMaxHp() {
        // Each accepted call also refills health to the new maximum.
        if (this.hpBonus <= 96) {
            this.hpBonus++;
            this.stats[0] = getMaxHp();
        }
    }

    /**
     * Ignored while down (state 12) or while Gun.blastTimer is positive. Skill shield cooldowns[2]
     * blocks the damage but still starts the flash. Damage is capped at 4 per hit and is 0 in
     * gameMode 2.
     */
    protected final void takeDamage(int amount) {
        if (this.state == 12) {
            return;
        }
        if (Gun.blastTimer <= 0) {
            if (this.cooldowns[2] > 0) {
                if (this.hitFlashTimer <= 20) {
                    this.hitFlashTimer = 24;
                    this.hitAnimIndex = (byte) BaseCanvas.randomInt(2);
                    return;
                }
                return;
            }
            if (amount > 4) {
                amount = 4;
            }
            if (GameScreen2.gameMode == 2) {
                amount = 0;
            }
            this.stats[0] -= amount;
            // At zero health the state goes to idle and then to death; idle's entry actions leave
            // dirty set, so death's entry actions run too.
            if (getValue((byte) 0) <= 0.0f) {
                this.dirty = true;
                changeState((byte) 0);
                changeState((byte) 12);
            }
            // Clamped only after the death check, so overkill damage still triggers death.
            if (this.stats[0] < 0.0f) {
                this.stats[0] = 0.0f;
            }
            GameScreen2.menuScene.getElement("st3").drawText(43, (int) getValue((byte) 0) + "/" + getMaxHp(), 11, 19);
            // The flash restarts only when it has decayed to 20 or less, so hits within 4 frames
            // of each other don't restart it.
            if (this.hitFlashTimer <= 20) {
                this.hitFlashTimer = 24;
                this.hitAnimIndex = (byte) BaseCanvas.randomInt(2);
            }
            ((Gauge) GameScreen2.menuScene.getElement("gu0")).setKind((byte) 2);
            ((Gauge) GameScreen2.menuScene.getElement("gu0")).setMax(getMaxHp());
            ((Gauge) GameScreen2.menuScene.getElement("gu0")).setValue((long) getValue((byte) 0));
        }
    }

    /** The wave summary scores the cleared wave (its overall index) into rankScore. */
    protected final void computeScore(int clearTime) {
        int comboBonus;
        // percentages are replaced by the index of the first bracket they fall into
        int coinsRank = (GameScreen2.enemiesKilled * 100) / GameScreen2.waveEnemyCount;
        int coinsBracket = 0;
        while (true) {
            if (coinsBracket >= BaseCanvas.tables[7][0].length) {
                break;
            } else if (coinsRank > BaseCanvas.tables[7][0][coinsBracket]) {
                coinsBracket++;
            } else {
                coinsRank = coinsBracket;
                break;
            }
        }
        int accuracyRank = (this.currentValue * 100) / this.maxValue;
        int accuracyBracket = 0;
        while (true) {
            if (accuracyBracket >= BaseCanvas.tables[7][0].length) {
                break;
            } else if (accuracyRank > BaseCanvas.tables[7][0][accuracyBracket]) {
                accuracyBracket++;
            } else {
                accuracyRank = accuracyBracket;
                break;
            }
        }
        // Combo bands: tens of combo below the first table 7 row 1 limit earn 15, below the second
        // 10, below the third 5, and beyond that 0.
        int comboTens = this.combo / 10;
        if (comboTens < BaseCanvas.tables[7][1][0]) {
            comboBonus = 15;
        } else if (comboTens >= BaseCanvas.tables[7][1][0] && comboTens < BaseCanvas.tables[7][1][1]) {
            comboBonus = 10;
        } else if (comboTens >= BaseCanvas.tables[7][1][1] && comboTens < BaseCanvas.tables[7][1][2]) {
            comboBonus = 5;
        } else {
            comboBonus = 0;
        }
        // Example: coinsRank 2, accuracyRank 3, bonus 10 and clearTime 9 at levelIndex 0 gives (2+55+3+10)×10/2 =
        // 350.
        this.rankScore = ((long) ((coinsRank + 55 + accuracyRank + comboBonus) * (clearTime + 1))) / ((long) (this.levelIndex + 2));
    }

    public final boolean hasLevelUp() {
        // Needs a table 6 entry after the current level.
        return this.progress >= BaseCanvas.tables[6][this.levelIndex + 1][1] * 100;
    }

    public final boolean isScoreEnough(long s) {
        return s >= BaseCanvas.tables[6][this.levelIndex + 1][1] * 100;
    }

    public final int getNextLevelScore() {
        return BaseCanvas.tables[6][this.levelIndex + 1][1] * 100;
    }

    public final int getCurrentLevelMin() {
        return BaseCanvas.tables[6][this.levelIndex][0];
    }

    /** The rank frame; setStatus sets the rank. */
    public final int getLevelParam() {
        return BaseCanvas.tables[6][this.levelIndex][3];
    }

    /**
     * Each level gained gives back 1 health when below the maximum, then refreshes the health
     * gauge and counts the level-up in the stats.
     */
    public final void nextLevel() {
        this.levelIndex++;
        if (getValue((byte) 0) < getMaxHp()) {
            this.stats[0] += 1.0f;
        }
        ((Gauge) GameScreen2.menuScene.getElement("gu0")).setKind((byte) 2);
        ((Gauge) GameScreen2.menuScene.getElement("gu0")).setMax(getMaxHp());
        ((Gauge) GameScreen2.menuScene.getElement("gu0")).setValue((long) getValue((byte) 0));
        GameScreen2.incrementStat((byte) 2);
    }

    public final int getMaxHp() {
        // Max health is fixed at 30 unless extendedMenu is set; otherwise it is stat 0 plus
        // hpBonus.
        if (!GameScreen2.extendedMenu) {
            return 30;
        }
        return ((int) getStat((byte) 0)) + this.hpBonus;
    }

    /**
     * Skill ids 0, 1, 2, 6 and 9 map to slots 0 to 4, with their cooldown from table 4 column 3
     * and a 10-frame icon fly-in. Other ids do nothing.
     */
    public final void activateSkill(byte skillId) {
        int iconSlot = -1;
        String effectLayerName = null;
        switch (skillId) {
            case 0:
                this.cooldowns[0] = BaseCanvas.tables[4][skillId][3];
                iconSlot = 0;
                effectLayerName = "st1";
                this.effectTimers[0] = 10;
                break;
            case 1:
                this.cooldowns[1] = BaseCanvas.tables[4][skillId][3];
                iconSlot = 1;
                effectLayerName = "st2";
                this.effectTimers[1] = 10;
                break;
            case 2:
                this.cooldowns[2] = BaseCanvas.tables[4][skillId][3];
                iconSlot = 2;
                effectLayerName = "st3";
                this.effectTimers[2] = 10;
                break;
            case 6:
                this.cooldowns[3] = BaseCanvas.tables[4][skillId][3];
                iconSlot = 3;
                effectLayerName = "st4";
                this.effectTimers[3] = 10;
                break;
            case 9:
                this.cooldowns[4] = BaseCanvas.tables[4][skillId][3];
                iconSlot = 4;
                effectLayerName = "st5";
                this.effectTimers[4] = 10;
                // Skill 9 also freezes every active enemy for its cooldown length and plays effect
                // 9 on each one.
                for (int i = 0; i < GameScreen2.enemyCount; i++) {
                    if (GameScreen2.enemies[i].active) {
                        GameScreen2.enemies[i].pauseTicks = this.cooldowns[4];
                        Effects.spawn((byte) 9, GameScreen2.enemies[i].sprite.position, GameScreen2.enemies[i].sprite.direction);
                    }
                }
                break;
        }
        // The icon starts at its slot's x and y 171. Slot 0 starts at (102, 171), and after
        // decayEffects' 10 frames it sits at (2, 31).
        if (effectLayerName != null) {
            this.uiManager.getScreen("world").getElement(effectLayerName).setVisible(true);
            this.uiManager.getScreen("world").getElement(effectLayerName).setX(slotPositions[iconSlot]);
            this.uiManager.getScreen("world").getElement(effectLayerName).setY((short) 171);
        }
    }

    /**
     * Moves each flying icon 10 left and 14 up per call; the icons are named st1 to st5 to match
     * slots 0 to 4.
     */
    public final void decayEffects() {
        for (int i = 0; i < 5; i++) {
            if (this.effectTimers[i] > 0) {
                this.uiManager.getScreen("world").getElement("st" + (i + 1)).setX((short) (this.uiManager.getScreen("world").getElement("st" + (i + 1)).getX() - 10));
                this.uiManager.getScreen("world").getElement("st" + (i + 1)).setY((short) (this.uiManager.getScreen("world").getElement("st" + (i + 1)).getY() - 14));
                this.effectTimers[i]--;
            }
        }
    }

    /**
     * Hides a skill's icon on the frame its cooldown reaches zero.
     */
    public final void tickCooldowns() {
        for (int i = 0; i < 5; i++) {
            if (this.cooldowns[i] > 0) {
                this.cooldowns[i]--;
                if (this.cooldowns[i] == 0) {
                    this.uiManager.getScreen("world").getElement("st" + (i + 1)).setVisible(false);
                }
            }
        }
    }

    /**
     * Adds health, clamps it at the maximum and redraws the health text and gauge.
     */
    protected final void heal(int amount) {
        this.stats[0] += amount;
        if (this.stats[0] >= getMaxHp()) {
            this.stats[0] = getMaxHp();
        }
        GameScreen2.menuScene.getElement("st3").drawText(43, (int) getValue((byte) 0) + "/" + getMaxHp(), 11, 19);
        ((Gauge) GameScreen2.menuScene.getElement("gu0")).setKind((byte) 2);
        ((Gauge) GameScreen2.menuScene.getElement("gu0")).setMax(getMaxHp());
        ((Gauge) GameScreen2.menuScene.getElement("gu0")).setValue((long) getValue((byte) 0));
    }

    private void updateAmmoDisplay() {
        // Gun type 0 shows "*" in place of its reserve.
        if (this.weapon.gunType == 0) {
            GameScreen2.menuScene.getElement("st5").drawText(43, this.weapon.loadedAmmo + "/*", 11, 19);
        } else {
            GameScreen2.menuScene.getElement("st5").drawText(43, this.weapon.loadedAmmo + "/" + this.weapon.reserveAmmo, 11, 19);
        }
    }

    protected final void queueReward(int amount, int multiplier) {
        // entry layout: {amount, animation step, multiplier}
        this.messageQueue.addElement(new int[]{amount, 0, multiplier});
    }

    /**
     * Each call advances the front reward by one step. Steps 0 to 4 draw the label, steps 5 to 7
     * slide it, and step 8 removes the entry and pays it, so each reward takes nine calls.
     */
    public final void showNextMessage() {
        if (this.messageQueue.size() == 0) {
            this.uiManager.getScreen("world").getElement("st18").setVisible(false);
            return;
        }
        int[] msg = (int[]) this.messageQueue.firstElement();
        if (msg[1] < 5) {
            if (msg[2] == 10) {
                this.uiManager.getScreen("world").getElement("st18").drawText(225, "/" + msg[0] + "-2", 8, 13);
            } else if (msg[2] > 0) {
                this.uiManager.getScreen("world").getElement("st18").drawText(225, "/" + msg[0] + "-1>" + msg[2], 8, 13);
            } else {
                this.uiManager.getScreen("world").getElement("st18").drawText(225, "/" + msg[0], 8, 13);
            }
            this.uiManager.getScreen("world").getElement("st18").setX((short) 539);
            this.uiManager.getScreen("world").getElement("st18").setY((short) 280);
            this.uiManager.getScreen("world").getElement("st18").setVisible(true);
            msg[1] = msg[1] + 1;
        } else if (msg[1] == 5) {
            this.uiManager.getScreen("world").getElement("st18").setX((short) 552);
            this.uiManager.getScreen("world").getElement("st18").setY((short) 287);
            msg[1] = msg[1] + 1;
        } else if (msg[1] == 6) {
            this.uiManager.getScreen("world").getElement("st18").setX((short) 557);
            this.uiManager.getScreen("world").getElement("st18").setY((short) 300);
            msg[1] = msg[1] + 1;
        } else if (msg[1] == 7) {
            this.uiManager.getScreen("world").getElement("st18").setX((short) 570);
            this.uiManager.getScreen("world").getElement("st18").setY((short) 314);
            msg[1] = msg[1] + 1;
        } else if (msg[1] == 8) {
            this.messageQueue.removeElementAt(0);
            this.uiManager.getScreen("world").getElement("st18").setVisible(false);
            // A multiplier of 10 doubles the amount; any other positive m pays amount × (10 + m) /
            // 10, so 50 with m 3 pays 65; zero or less pays the amount as is.
            if (msg[2] == 10) {
                addCoins(msg[0] << 1);
            } else if (msg[2] > 0) {
                addCoins((msg[0] * (10 + msg[2])) / 10);
            } else {
                addCoins(msg[0]);
            }
        }
    }

    /**
     * True on the last frame, before tickFrame moves past it.
     */
    private boolean isAnimationFinished() {
        return this.frame + 1 > this.maxFrame;
    }

    public final boolean setAnimation(byte animId, byte animSetIndex, byte frameMode, boolean force) {
        // Asking for the animation that is already playing does nothing and returns false, so it
        // does not restart.
        if (this.behavior == animId) {
            return false;
        }
        this.behavior = animId;
        this.mode = frameMode;
        this.frame = 0;
        // The reload animation lasts the gun's reloadTime frames; any other animation hides the
        // reload screen and takes its frame count from the table.
        if (this.behavior == 4) {
            this.maxFrame = (byte) this.weapon.reloadTime;
        } else {
            this.uiManager.show("changebullet", false);
            this.maxFrame = (byte) ((this.frameTable[this.animSequences[this.behavior][this.frame]][1] - this.frameTable[this.animSequences[this.behavior][this.frame]][0]) + 1);
        }
        this.offsetX = 0;
        this.offsetY = 0;
        return true;
    }

    /** Move codes 0 and 1 walk ahead and back, 2 and 3 step left and right; 6 and 7 only tilt the view. */
    boolean canMove(byte dir) {
        // Codes 0 to 3 cast a ray at 0, 180, 90 or -90 degrees; higher codes pass without a ray.
        return dir > 3 || castRays(this.viewCamera, dir == 0 ? 0 : dir == 1 ? 180 : dir == 2 ? 90 : -90);
    }

    /**
     * Returns the camera's own eye vector rather than a copy.
     */
    Vec3 place() {
        return this.viewCamera.eye;
    }

    /** Timers that run in every game state: skill icons, skill cooldowns and the score queue. */
    public final void postUpdate() {
        decayEffects();
        tickCooldowns();
        showNextMessage();
    }

    public final void updatePosition() {
        this.pathIndex = findPathIndex();
    }

    public final void updateView() {
        this.viewCamera.updateView();
    }

    /**
     * Sets the level index only; health and HUD are not refreshed.
     */
    public final void setStatus(int rank) {
        this.levelIndex = rank;
    }

}
