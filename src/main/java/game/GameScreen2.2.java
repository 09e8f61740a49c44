package game;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.RayIntersection;
import javax.microedition.m3g.World;

import unnamed.BaseCanvas;
import unnamed.GameRoot;
import unnamed.MenuState;
import unnamed.Vec3;

public abstract class GameScreen2 extends BaseCanvas {
    private static Graphics3D graphics3D = null;
    public static World world = null;
    private static Timer timer;
    public static int coins2 = 0;
    protected static Image backImage;
    protected Player player;
    public static EnemyController[] enemies;
    private static Vector activePool;
    private static Vec3 aimedTarget;
    private static Vec3 hoverTarget;
    public static int enemyCount = 3;
    protected static byte gameMode;
    protected int shotCount;
    public static boolean useOpponentView;
    public static boolean fired;
    protected int lives;
    protected byte state;
    protected int turnCounter;
    protected byte aimAngle;
    protected byte moveDirection;
    protected int score = 0;
    protected byte weaponSlot;
    protected static GameRoot gui;
    public static MenuState hudScene;
    protected int tips;
    protected int livesLost;
    private boolean autoAttackDelay = false;
    protected boolean nextObjectiveAchieved = false;

    public final void updateTargets() {
        activePool.removeAllElements();
        float[] rayData = new float[6];
        Gun.sideIndex = -1;
        for (int i = 0; i < enemyCount; i++) {
            enemies[i].targetSlot = -1;
            if (enemies[i].active && enemies[i].sprite.visible && !enemies[i].dead) {
                Vec3 offset;
                // The dot is the offset projected onto the aim direction. It feeds the ray/sphere
                // test below, where disc >= 0 means the aim line passes within the hit radius.
                float dot = (offset = enemies[i].sprite.transform.subtract(player.lastPosition)).dot(player.weaponTransform.direction);
                // ray/sphere test of the aim direction against the enemy's hit radius
                float disc = enemies[i].stat((byte) 9) * enemies[i].stat((byte) 9) - offset.length() * offset.length() + dot * dot;
                player.aimIntersection = new RayIntersection();
                world.pick(1, 0.5F, 0.5F, player.weaponTransform.getCamera(), player.aimIntersection);
                player.aimIntersection.getRay(rayData);
                aimedTarget = null;
                world.pick(1, player.lastPosition.x, 0.1F, player.lastPosition.z, -player.weaponTransform.direction.x, 0.1F, -player.weaponTransform.direction.z, player.hitIntersection);
                if (player.hitIntersection.getIntersected() != null && player.hitIntersection.getIntersected().isPickingEnabled()) {
                    aimedTarget = player.weaponTransform.position.add(player.weaponTransform.direction.scale(-player.hitIntersection.getDistance()));
                    aimedTarget = resolveAimTarget(aimedTarget);
                }
                hoverTarget = null;
                if (aimedTarget != null) {
                    hoverTarget = aimedTarget.copy();
                    hoverTarget.y = 0.0F;
                }
                if (disc >= 0.0F) {
                    // Distance along the aim ray to the near surface of the hit sphere (dot minus
                    // the half-chord). The pool is later sorted on this value, so the nearest
                    // enemy along the ray ends up first.
                    enemies[i].pitch = Math.abs((float) (dot - Math.sqrt(disc)));
                    // A candidate is dropped only if all of these hold: there is a hover point,
                    // that point is closer than the enemy, and the centre-screen pick hit a
                    // pickable node. In that case scenery lies in front of the enemy.
                    if (hoverTarget == null || !(hoverTarget.subtract(player.lastPosition).length() < offset.length()) || player.aimIntersection.getIntersected() == null || !player.aimIntersection.getIntersected().isPickingEnabled()) {
                        if (player.zoomed || enemies[i].enemyType != 4 || enemies[i].ammoLeft < 0) {
                            if (player.zoomed && enemies[i].enemyType == 4 && enemies[i].ammoLeft >= 0) {
                                float dist = measureOffset(enemies[i].sprite.transform);
                                // Zoomed shots at type-4 enemies with ammo left only count inside
                                // certain height bands. Gun types 15 and 6-8 also reach dist <= 0,
                                // and every gun reaches the band (-15, -10].
                                if ((player.weapon.gunType == 15 || (player.weapon.gunType <= 8 && player.weapon.gunType >= 6)) && dist <= 0.0F || (dist > -15.0F && dist <= -10.0F)) {
                                    activePool.addElement(enemies[i]);
                                } else {
                                    // A pitch of -1 marks an enemy that was tested this frame and
                                    // rejected. It is never added to the pool, so the value
                                    // matters only to other code that reads pitch.
                                    enemies[i].pitch = -1.0F;
                                }
                            } else {
                                activePool.addElement(enemies[i]);
                            }
                        } else if (player.weapon.gunType == 15 || (player.weapon.gunType <= 8 && player.weapon.gunType >= 6)) {
                            activePool.addElement(enemies[i]);
                        } else {
                            enemies[i].pitch = -1.0F;
                        }
                    } else {
                        enemies[i].pitch = -1.0F;
                    }
                } else {
                    enemies[i].pitch = -1.0F;
                }
            }
        }
        // Bubble sort by ascending pitch. After this the nearest candidate is at index 0, and the
        // pierce loop below takes enemies from the front.
        for (int i = 0; i < activePool.size(); i++) {
            for (int j = 0; j < activePool.size() - i - 1; j++) {
                if (((EnemyController) activePool.elementAt(j)).pitch > ((EnemyController) activePool.elementAt(j + 1)).pitch) {
                    Object obj = activePool.elementAt(j);
                    activePool.setElementAt(activePool.elementAt(j + 1), j);
                    activePool.setElementAt(obj, j + 1);
                }
            }
        }
        aimedTarget = null;
        player.aimIntersection = new RayIntersection();
        world.pick(1, 0.5F, 0.5F, player.weaponTransform.getCamera(), player.aimIntersection);
        // A live nearest enemy becomes the aim point, raised by the pitch offset. Otherwise the
        // aim point falls back to a ground pick, and the method returns without assigning any
        // target slots.
        if (activePool.size() > 0 && !((EnemyController) activePool.firstElement()).dead) {
            aimedTarget = ((EnemyController) activePool.firstElement()).sprite.transform.copy();
            aimedTarget.y += measureOffset(aimedTarget);
            hoverTarget = null;
            if (aimedTarget != null) {
                hoverTarget = aimedTarget.copy();
                hoverTarget.y = 0.0F;
            }
        } else if (player.aimIntersection.getIntersected() != null) {
            player.aimIntersection = new RayIntersection();
            world.pick(1, player.lastPosition.x, 0.1F, player.lastPosition.z, -player.weaponTransform.direction.x, 0.1F, -player.weaponTransform.direction.z, player.aimIntersection);
            if (player.aimIntersection.getIntersected() != null && player.aimIntersection.getIntersected().isPickingEnabled()) {
                aimedTarget = player.weaponTransform.position.add(player.weaponTransform.direction.scale(-player.aimIntersection.getDistance()));
                aimedTarget = resolveAimTarget(aimedTarget);
            }
            hoverTarget = null;
            if (aimedTarget != null) {
                hoverTarget = aimedTarget.copy();
                hoverTarget.y = 0.0F;
            }
            return;
        }
        // Each pierce step takes the current nearest enemy and then removes it. A pierce of 2 with
        // three candidates therefore marks only the two nearest. Slot 1 and slot 0 are passed to
        // takeHit as true and false in fireAtTargets.
        for (int i = 0; i < player.weapon.pierce; i++) {
            if (activePool.size() > 0) {
                EnemyController target = (EnemyController) activePool.firstElement();
                float dist = measureOffset(target.sprite.transform);
                if (target.enemyType == 4 && target.ammoLeft >= 0 && target.ammoLeft >= 0) {
                    if (dist > -13.0F && dist <= -9.0F) {
                        target.targetSlot = 1;
                        if (i == 0) {
                            // sideIndex is set only for the first, nearest target.
                            Gun.sideIndex = 0;
                        }
                    } else if (dist <= -13.0F && dist > -15.0F) {
                        target.targetSlot = 0;
                        if (i == 0) {
                            Gun.sideIndex = 0;
                        }
                    }
                } else if (target.enemyType == 3 && target.spriteId == 8) {
                    if (target.currentFrame > 16 && target.animState == 2 && dist < 8.0F) {
                        target.targetSlot = 0;
                        if (i == 0) {
                            Gun.sideIndex = 0;
                        }
                    } else if (dist <= 0.0F && dist > -15.0F) {
                        target.targetSlot = 0;
                        if (i == 0) {
                            Gun.sideIndex = 0;
                        }
                    }
                } else if (target.currentFrame > 16 && target.animState == 2) {
                    if (dist > 4.0F && dist < 8.0F) {
                        target.targetSlot = 1;
                        if (i == 0) {
                            Gun.sideIndex = 0;
                        }
                    } else if (dist > -15.0F) {
                        target.targetSlot = 0;
                        if (i == 0) {
                            Gun.sideIndex = 0;
                        }
                    }
                } else if ((player.weapon.gunType == 1 || player.weapon.gunType == 13) && player.zoomed && dist == 0.0F) {
                    target.targetSlot = 1;
                    if (i == 0) {
                        Gun.sideIndex = 0;
                    }
                } else if (dist > 0.0F && dist < 3.0F) {
                    target.targetSlot = 1;
                    if (i == 0) {
                        Gun.sideIndex = 0;
                    }
                } else if (dist == 0.0F) {
                    // When the shot is exactly level, the slot is chosen at random. The chance
                    // comes from column 14 of spawnChance for this gun type. For example, with a
                    // value of 30, a roll of 0-30 gives slot 1.
                    if (randomInt(100) <= spawnChance[1][player.weapon.gunType][14]) {
                        target.targetSlot = 1;
                    } else {
                        target.targetSlot = 0;
                    }
                    if (i == 0) {
                        Gun.sideIndex = 0;
                    }
                } else if (dist < 0.0F && dist > -15.0F) {
                    target.targetSlot = 0;
                    if (i == 0) {
                        Gun.sideIndex = 0;
                    }
                }
                activePool.removeElement(target);
            }
        }
    }

    public final void updateProgressBar() {
        if (getOptionState(2) < 2) {
            Gun.shieldTimer = 0;
        } else if (getOptionState(2) == 2) {
            Gun.shieldTimer = Gun.shieldMax;
        } else {
            // Option state 3 and above charges one tick per call and stops at shieldMax.
            if (Gun.shieldTimer >= Gun.shieldMax) {
                return;
            }
            Gun.shieldTimer++;
        }
        // The bar width is 323 plus up to 38, in proportion to the charge. At shieldTimer 0 the
        // width is 323, at half charge 342, and at full charge 361.
        hudScene.getNode("st12").setWidth((short) (int) (323.0F + (float) Gun.shieldTimer / Gun.shieldMax * 38.0F));
        // st13 is shown three ticks before full charge and hidden one tick before it. The display
        // depends on these exact equalities, so the timer must advance by 1.
        if (Gun.shieldTimer + 3 == Gun.shieldMax) {
            hudScene.getNode("st13").setVisible(true);
        } else if (Gun.shieldTimer + 1 == Gun.shieldMax) {
            hudScene.getNode("st13").setVisible(false);
        }
    }

    public final void fireVolley() {
        if (Gun.shieldTimer < Gun.shieldMax) {
            return;
        }
        // The first three volleys are free. After that, each volley needs at least turnSpeedLimit
        // coins, which are then deducted.
        if (Gun.shieldCount >= 3 && player.gunCount < player.turnSpeedLimit) {
            return;
        }
        Gun.shieldTimer = 0;
        hudScene.getNode("st13").setVisible(false);
        if (Gun.shieldCount < 3) {
            Gun.shieldCount++;
        } else {
            player.addCoins(-player.turnSpeedLimit);
        }
        player.totalShots++;
        player.hits++;
        for (int i = 0; i < enemies.length; i++) {
            // Enemies whose stat 1 or stat 0 is already zero are skipped, so they neither take the
            // hit nor add to the score again.
            if (enemies[i].stat((byte) 1) <= 0.0F || enemies[i].stat((byte) 0) <= 0.0F) {
                continue;
            }
            Effects.play((byte) 6, enemies[i].sprite.transform, player.weaponTransform.direction);
            enemies[i].takeHit(Gun.shieldGun.damage, false, (byte) Gun.shieldGun.splashRadius, (byte) 2);
            if (enemies[i].stat((byte) 1) <= 0.0F || enemies[i].stat((byte) 0) <= 0.0F) {
                score++;
            }
        }
        Gun.gunCount = 40;
        // The volley cost rises by 500 each use and is capped at 5000. For example, 4500 becomes
        // 5000, and 5000 stays at 5000.
        if (player.turnSpeedLimit < 5000) {
            player.turnSpeedLimit += 500;
        }
        if (player.turnSpeedLimit >= 5000) {
            player.turnSpeedLimit = 5000;
        }
    }

    public final void fireAtAim() {
        player.totalShots++;
        // Range grows with aim pitch: a pitch of 10 gives 120. A target beyond that range is
        // replaced by a point at full range along the aim ray.
        float range = 100.0F + player.aimPitch * 2.0F;
        if (aimedTarget != null && !(aimedTarget.subtract(player.lastPosition).length() > range)) {
            Effects.play((byte) 5, aimedTarget, player.weaponTransform.direction);
            if (applyDamageInRange(aimedTarget, Gun.bombGun.cooldown)) {
                player.hits++;
            }
        } else {
            Effects.play((byte) 5, player.lastPosition.add(player.aimRay.direction.scale(-range)), player.weaponTransform.direction);
            if (applyDamageInRange(player.lastPosition.add(player.aimRay.direction.scale(-range)), Gun.bombGun.cooldown)) {
                player.hits++;
            }
        }
        // Reset after the bomb so that applyDamageInRange returns to normal weapon damage on later
        // calls.
        useOpponentView = false;
    }

    public final void sweepFire() {
        int hit = 0;
        // Each pass uses a different angle offset: +2, +4, -2, then straight ahead, then -4 for
        // any further passes. One enemy can be hit once per pass.
        for (int pass = 0; pass < player.weapon.hitCount; pass++) {
            activePool.removeAllElements();
            float[] rayData = new float[6];
            Gun.sideIndex = -1;
            for (int k = 0; k < enemyCount; k++) {
                if (enemies[k].active && enemies[k].sprite.visible && !enemies[k].dead) {
                    Vec3 offset = enemies[k].sprite.transform.subtract(player.lastPosition);
                    Vec3 aim;
                    if (pass == 0) {
                        aim = player.weaponTransform.rotatedDirection(2.0F);
                    } else if (pass == 1) {
                        aim = player.weaponTransform.rotatedDirection(4.0F);
                    } else if (pass == 2) {
                        aim = player.weaponTransform.rotatedDirection(-2.0F);
                    } else if (pass == 3) {
                        aim = player.weaponTransform.direction;
                    } else {
                        aim = player.weaponTransform.rotatedDirection(-4.0F);
                    }
                    float dot = offset.dot(aim);
                    float disc = enemies[k].stat((byte) 9) * enemies[k].stat((byte) 9) - offset.length() * offset.length() + dot * dot;
                    player.aimIntersection = new RayIntersection();
                    world.pick(1, 0.5F, 0.5F, player.weaponTransform.getCamera(), player.aimIntersection);
                    player.aimIntersection.getRay(rayData);
                    if (disc >= 0.0F) {
                        enemies[k].pitch = Math.abs((float) (dot - Math.sqrt(disc)));
                        // Uses hoverTarget from the last updateTargets call. Scenery in front of
                        // the enemy blocks the hit, in the same way as in updateTargets.
                        if (hoverTarget == null || !(hoverTarget.subtract(player.lastPosition).length() < offset.length()) || player.aimIntersection.getIntersected() == null || !player.aimIntersection.getIntersected().isPickingEnabled()) {
                            activePool.addElement(enemies[k]);
                        } else {
                            enemies[k].pitch = -1.0F;
                        }
                    } else {
                        enemies[k].pitch = -1.0F;
                    }
                }
            }
            for (int k = 0; k < activePool.size(); k++) {
                for (int m = 0; m < activePool.size() - k - 1; m++) {
                    if (((EnemyController) activePool.elementAt(m)).pitch > ((EnemyController) activePool.elementAt(m + 1)).pitch) {
                        Object obj = activePool.elementAt(m);
                        activePool.setElementAt(activePool.elementAt(m + 1), m);
                        activePool.setElementAt(obj, m + 1);
                    }
                }
            }
            EnemyController target;
            if (activePool.size() > 0 && !(target = (EnemyController) activePool.firstElement()).dead) {
                float dist = measureOffset(target.sprite.transform);
                float dist2 = target.sprite.transform.subtract(player.lastPosition).length();
                if (target.enemyType == 4 && target.ammoLeft >= 0) {
                    if ((player.weapon.gunType == 15 || (player.weapon.gunType <= 8 && player.weapon.gunType >= 6)) && dist <= 0.0F) {
                        // stunned is set only for the duration of this takeHit call and cleared
                        // straight after it.
                        target.stunned = true;
                        // Beyond 60 units, splash is passed as 0.
                        if (dist2 > 60.0F) {
                            target.takeHit(player.weapon.damage, false, (byte) 0, (byte) 0);
                        } else {
                            target.takeHit(player.weapon.damage, false, (byte) player.weapon.splashRadius, (byte) 0);
                        }
                        target.stunned = false;
                    } else if (dist > -12.0F && dist <= -10.0F) {
                        if (dist2 > 60.0F) {
                            target.takeHit(player.weapon.damage, false, (byte) 0, (byte) 0);
                        } else {
                            target.takeHit(player.weapon.damage, true, (byte) player.weapon.splashRadius, (byte) 0);
                        }
                    } else if (dist <= -12.0F && dist > -15.0F) {
                        if (dist2 > 60.0F) {
                            target.takeHit(player.weapon.damage, false, (byte) 0, (byte) 0);
                        } else {
                            target.takeHit(player.weapon.damage, false, (byte) player.weapon.splashRadius, (byte) 0);
                        }
                    }
                } else if (target.enemyType == 3 && target.spriteId == 8) {
                    if (dist <= 0.0F && dist > -15.0F) {
                        if (dist2 > 60.0F) {
                            target.takeHit(player.weapon.damage, false, (byte) 0, (byte) 0);
                        } else {
                            target.takeHit(player.weapon.damage, false, (byte) player.weapon.splashRadius, (byte) 0);
                        }
                    }
                } else if (dist > 0.0F && dist < 3.0F) {
                    if (dist2 > 60.0F) {
                        target.takeHit(player.weapon.damage, false, (byte) 0, (byte) 0);
                    } else {
                        target.takeHit(player.weapon.damage, true, (byte) player.weapon.splashRadius, (byte) 0);
                    }
                } else if (dist <= 0.0F && dist > -15.0F) {
                    if (dist2 > 60.0F) {
                        target.takeHit(player.weapon.damage, false, (byte) 0, (byte) 0);
                    } else {
                        target.takeHit(player.weapon.damage, false, (byte) player.weapon.splashRadius, (byte) 0);
                    }
                }
                // Any pass that found a live target counts the shot as a hit. Impact effects are
                // played only when no pass hit anything.
                hit = 1;
                if (target.dead) {
                    score++;
                }
            }
        }
        fired = false;
        player.totalShots++;
        if (hit != 0) {
            player.hits++;
            return;
        }
        if (aimedTarget != null) {
            if (aimedTarget.y > 0.0F) {
                Effects.play((byte) 1, aimedTarget, player.weaponTransform.direction);
            } else {
                Effects.play((byte) 3, aimedTarget, player.weaponTransform.direction);
            }
        }
    }

    public final void fireAtTargets() {
        int hit = 0;
        for (int i = 0; i < enemyCount; i++) {
            if (enemies[i].targetSlot < 0) {
                continue;
            }
            if (enemies[i].stat((byte) 1) <= 0.0F || enemies[i].stat((byte) 0) <= 0.0F) {
                continue;
            }
            // In game mode 2, every marked target takes a fixed 100 damage whatever the weapon.
            if (gameMode == 2) {
                if (enemies[i].targetSlot == 0) {
                    enemies[i].takeHit(100, false, (byte) player.weapon.splashRadius, (byte) 0);
                } else if (enemies[i].targetSlot == 1) {
                    enemies[i].takeHit(100, true, (byte) player.weapon.splashRadius, (byte) 0);
                }
            } else if ((player.weapon.gunType != 1 && player.weapon.gunType != 13) || player.zoomed) {
                if (enemies[i].targetSlot == 0) {
                    enemies[i].takeHit(player.weapon.damage, false, (byte) player.weapon.splashRadius, (byte) 0);
                } else if (enemies[i].targetSlot == 1) {
                    enemies[i].takeHit(player.weapon.damage, true, (byte) player.weapon.splashRadius, (byte) 0);
                }
            } else {
                // Gun types 1 and 13 fired unzoomed deal 60% damage, truncated. For example,
                // damage 25 becomes 15.
                if (enemies[i].targetSlot == 0) {
                    enemies[i].takeHit((int) (player.weapon.damage * 0.6F), false, (byte) player.weapon.splashRadius, (byte) 0);
                } else if (enemies[i].targetSlot == 1) {
                    enemies[i].takeHit((int) (player.weapon.damage * 0.6F), true, (byte) player.weapon.splashRadius, (byte) 0);
                }
            }
            hit = 1;
            if (enemies[i].stat((byte) 1) <= 0.0F || enemies[i].stat((byte) 0) <= 0.0F) {
                score++;
            }
        }
        if (player.weapon.cooldown > 0 && aimedTarget != null) {
            applyDamageInRange(aimedTarget, player.weapon.cooldown);
        }
        fired = false;
        player.totalShots++;
        if (hit != 0) {
            player.hits++;
            if (player.weapon.gunType == 12) {
                Effects.play((byte) 4, aimedTarget, player.weaponTransform.direction);
            }
        } else if (aimedTarget != null) {
            if (player.weapon.gunType == 12) {
                Effects.play((byte) 4, aimedTarget, player.weaponTransform.direction);
            } else if (aimedTarget.y > 0.0F) {
                Effects.play((byte) 1, aimedTarget, player.weaponTransform.direction);
            } else {
                Effects.play((byte) 3, aimedTarget, player.weaponTransform.direction);
            }
        }
    }

    /**
     * Damage falls off linearly with distance: damage minus rangeValue times dist. For example,
     * damage 50 and rangeValue 2 at distance 10 gives 30. The player is also hurt when inside the
     * range.
     */
    private boolean applyDamageInRange(Vec3 target, float range) {
        boolean hitAny = false;
        for (int i = 0; i < enemyCount; i++) {
            if (enemies[i].dead) {
                continue;
            }
            float dist;
            if ((dist = enemies[i].sprite.transform.subtract(target).length()) <= range) {
                if (useOpponentView) {
                    enemies[i].takeHit((int) (Gun.bombGun.damage - Gun.bombGun.rangeValue * dist), false, (byte) Gun.bombGun.splashRadius, (byte) 1);
                } else {
                    enemies[i].takeHit((int) (player.weapon.damage - player.weapon.rangeValue * dist), false, (byte) player.weapon.splashRadius, (byte) 0);
                }
                hitAny = true;
            }
            // This check runs after any hit, so an enemy killed by this blast adds one to the
            // score.
            if (enemies[i].dead) {
                score++;
            }
        }
        if (player.lastPosition.subtract(target).length() <= range) {
            player.takeDamage(1);
            player.isRecoiling = true;
        }
        return hitAny;
    }

    // height offset of the point as seen along the current aim pitch
    private float measureOffset(Vec3 target) {
        return target.subtract(player.lastPosition).length() * BaseCanvas.sinOf(player.aimPitch);
    }

    private Vec3 resolveAimTarget(Vec3 target) {
        // A null target is kept only for level or upward pitch. Downward aim always gives a point.
        if (target == null && player.aimPitch >= 0.0F) {
            return null;
        }
        if (player.aimPitch < 0.0F) {
            // When aiming downward, the range is where the aim ray drops 15 units. Points farther
            // than that are pulled back onto the ray at that range.
            float range = -15.0F / BaseCanvas.sinOf(player.aimPitch);
            if (target != null && !(range < target.subtract(player.lastPosition).length())) {
                target.y += measureOffset(target);
                return target;
            }
            return player.lastPosition.subtract(player.weaponTransform.direction.scale(range));
        }
        target.y += measureOffset(target);
        return target;
    }

    public final void checkSweepEnd() {
        if (!autoAttackDelay) {
            return;
        }
        for (int i = 0; i < enemyCount; i++) {
            if (enemies[i].active && enemies[i].enemyType == 4) {
                Vec3 offset;
                (offset = enemies[i].sprite.transform.subtract(player.lastPosition)).normalize();
                // A dot below -0.9 means the enemy lies almost directly along the aim. The
                // comparison is negative because direction is stored reversed, as the negated
                // picks elsewhere show.
                if (player.weaponTransform.direction.dot(offset) < -0.9) {
                    autoAttackDelay = false;
                    nextObjectiveAchieved = true;
                    showMenu((byte) 0, getString(165));
                }
            }
        }
    }

    public final void updateIndicators() {
        // While the counter runs, st9 blinks every third tick if option 3 is state 2. When the
        // counter reaches zero it is left visible and option 3 moves to state 3.
        if (livesLost > 0) {
            if (getOptionState(3) == 2 && livesLost % 3 == 0) {
                if (hudScene.getNode("st9").isVisible()) {
                    hudScene.getNode("st9").setVisible(false);
                } else {
                    hudScene.getNode("st9").setVisible(true);
                }
            }
            livesLost--;
        } else if (getOptionState(3) == 2) {
            hudScene.getNode("st9").setVisible(true);
            setOptionState(3, (byte) 3);
        }
        if (tips > 0) {
            if (getOptionState(1) == 2 && tips % 3 == 0) {
                if (hudScene.getNode("st11").isVisible()) {
                    hudScene.getNode("st11").setVisible(false);
                } else {
                    hudScene.getNode("st11").setVisible(true);
                }
            }
            tips--;
        } else if (getOptionState(1) == 2) {
            hudScene.getNode("st11").setVisible(true);
            setOptionState(1, (byte) 3);
        }
        hudScene.getNode("st2").setValue(100);
        // Cooldowns between 1 and 29 make the world nodes st1-st5 blink. Slot i drives node
        // st(i+1).
        for (int i = 0; i < 5; i++) {
            if (player.cooldowns[i] > 0 && player.cooldowns[i] < 30) {
                if (player.cooldowns[i] % 3 == 0 && gui.findScene("world").getNode("st" + (i + 1)).isVisible()) {
                    gui.findScene("world").getNode("st" + (i + 1)).setVisible(false);
                } else {
                    gui.findScene("world").getNode("st" + (i + 1)).setVisible(true);
                }
            }
        }
    }
}
