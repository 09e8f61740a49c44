package game;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.World;
import javax.microedition.media.Player;

import unnamed.BaseCanvas;
import unnamed.GameRoot;
import unnamed.MenuState;
import unnamed.NodePart;
import unnamed.SceneGroup;
import unnamed.Vec3;

public abstract class GameScreen2 extends BaseCanvas {
    private static String messageText = "";
    private static Graphics3D graphics3D = null;
    public static World world = null;

    private static Timer timer;
    private static TimerTask timerTask;
    public static int gold2 = 0;
    public static int counter = 0;
    private static boolean showSplash = false;
    protected static Image[] splashImages;
    protected static Image ui_haze;
    protected static Image ui_compas;
    protected static Image hint_bg;
    public static boolean flagN4 = true;

    public static byte getOptionState(int index) {
        return (byte)optionStates[index][0];
    }

    private SceneGroup sceneAnim;
    private SceneGroup[] sceneGroups;
    protected SceneGroup groundMesh;
    protected SceneGroup staticScene;
    protected SceneGroup[] animatedScenes;
    public static ValueBar[] hud2;
    protected Player2 player;
    public static EnemyController[] enemies;
    private static Vector pendingObjects;
    public static int enemyCount = 3;
    protected static int activeWorld;
    protected static int currentLevel;
    protected static int exp2;
    protected int playerTransformIndex;
    protected int playerObjectIndex = 0;
    protected int frameCounter;
    public static Vector hitTargets = new Vector<>();
    public static Vector effectTimers = new Vector<>();
    public static String[] stringTable;
    protected static GameRoot gui;
    public static MenuState hudScene;
    public boolean flagN3;
    public byte newMenuId = -1;
    // Each entry: {state, index into stringTable}
    private static int[][] optionStates = new int[][]{
            new int[]{0, 43},
            new int[]{0, 49},
            new int[]{0, 48},
            new int[]{0, 47},
            new int[]{0, 46},
            new int[]{0, 45},
            new int[]{0, 44},
            new int[]{0, 42},
            new int[]{0, 67},
    };
    private int maxHealth = 200;
    private Player midiPlayer;
    public static boolean flagN5;
    public static boolean radarBlocked;
    public int tickCount;

    /**
     * Returns false and changes nothing when asked to set state 1 on an option whose state is
     * already nonzero. Any other request always succeeds.
     */
    public final boolean setOptionState(int index, byte state) {
        if (state == 1 && optionStates[index][0] != 0) {
            return false;
        }
        optionStates[index][0] = state;
        flagN3 = false;
        newMenuId = -1;
        // After every change the whole table is rescanned: flagN3 and newMenuId always point to
        // the lowest-index option in state 1, or to none (false, -1).
        for (int i = 0; i < optionStates.length; i++) {
            if (optionStates[i][0] == 1) {
                flagN3 = true;
                this.newMenuId = (byte) i;
                break;
            }
        }

        // Only state 1 opens the "speak" screen, showing the option's text from stringTable. The
        // prefix test picks which of st3, st4 and st5 are visible.
        if (state == 1) {
            if (stringTable[optionStates[index][1]].startsWith("Джек")) {
                gui.getScreen("speak").getItem("st3").setVisible(false);
                gui.getScreen("speak").getItem("st4").setVisible(false);
                gui.getScreen("speak").getItem("st5").setVisible(true);
                gui.getScreen("speak").getItem("ta0").setStyle((short) 97);
            } else {
                gui.getScreen("speak").getItem("st3").setVisible(true);
                gui.getScreen("speak").getItem("st4").setVisible(true);
                gui.getScreen("speak").getItem("st5").setVisible(false);
                gui.getScreen("speak").getItem("ta0").setStyle((short) 97);
            }
            gui.getScreen("speak").getItem("ta0").setColor(0xffffff);
            gui.getScreen("speak").getItem("ta0").setText(stringTable[optionStates[index][1]]);
            gui.showScreen("speak", true);
        }
        return true;
    }

    /**
     * Nothing is drawn unless the player is zoomed and not in mode 12. Anchor 20 is TOP | LEFT
     * throughout.
     */
    protected final void drawSelection(Graphics g) {
        if (!player.zoomed || player.getMode() == 12) {
            return;
        }

        if (player.showWeapon && player.gunImages[1] != null) {
            // spriteOffsets holds an x,y pair per gun type, hence the gunType << 1 index. An
            // offset of 0 means that gun has no muzzle flash.
            if (player.weaponKind == 6
                    && player.weaponMode == 1
                    && Weapons.spriteOffsets[1][player.weapon.gunType << 1] != 0) {
                g.drawImage(Weapons.fireImage,
                        Weapons.spriteOffsets[1][player.weapon.gunType << 1] + player.offsetXStat,
                        Weapons.spriteOffsets[1][(player.weapon.gunType << 1) + 1] + player.offsetYStat,
                        20);
            }
            g.drawImage(player.gunImages[1], player.hipX + player.offsetXStat, player.hipY + player.offsetYStat, 20);
        } else if (player.gunImages[0] != null) {
            if (player.weaponKind == 3
                    && player.weaponMode == 1
                    && Weapons.spriteOffsets[0][player.weapon.gunType << 1] != 0) {
                g.drawImage(Weapons.fireImage,
                        Weapons.spriteOffsets[0][player.weapon.gunType << 1] + player.offsetXStat,
                        Weapons.spriteOffsets[0][(player.weapon.gunType << 1) + 1] + player.offsetYStat,
                        20);
            }
            g.drawImage(player.gunImages[0], player.aimX + player.offsetXStat, player.aimY + player.offsetYStat, 20);
        }

        if (player.weaponKind == 8) {
            if (player.weaponMode == 1) {
                g.drawImage(Weapons.agImage,
                        (screenWidth() - Weapons.agImage.getWidth()) >> 1,
                        (screenHeight() - Weapons.agImage.getHeight()) >> 1,
                        20);
            } else if (player.weaponMode == 2) {
                g.setColor(0x6A8E74);
                g.fillRoundRect(130, 80, 12, 10, 5, 5);
            }
        }
    }

    protected final void renderScene(Graphics g) {
        if (graphics3D == null) {
            graphics3D = Graphics3D.getInstance();
        }

        graphics3D.bindTarget(g);
        graphics3D.setViewport(0, 0, screenWidth(), screenHeight());

        // The target is released in finally, so an exception thrown while rendering never leaves
        // Graphics3D bound to g for the next frame.
        try {
            // skipFrame drops the world and scene groups for one frame only and is cleared here,
            // so the following frame draws them again.
            if (Effects.skipFrame) {
                Effects.skipFrame = false;
            } else if (Weapons.gunCount <= 10) {
                if (world != null && world.getChildCount() > 0) {
                    graphics3D.render(world);
                }
                if (sceneGroups != null) {
                    for (int i = 0; i < sceneGroups.length; i++) {
                        sceneGroups[i].render(graphics3D, true);
                    }
                }
                if (staticScene != null) {
                    staticScene.render(graphics3D, false);
                }
                if (hud2 != null) {
                    for (int i = 0; i < hud2.length; i++) {
                        if (hud2[i].model != null) {
                            hud2[i].model.render(graphics3D, true);
                        }
                    }
                }
                if (groundMesh != null) {
                    groundMesh.render(graphics3D, false);
                }
            }

            if (animatedScenes != null && Weapons.gunCount <= 10) {
                for (int j = 0; j < animatedScenes.length; j++) {
                    if (animatedScenes[j] != null) {
                        animatedScenes[j].render(graphics3D, true);
                    }
                }
            }

            // Enemies are drawn even on a skipped frame, so they never flicker out with the rest
            // of the scene. The loop assumes every slot of enemies is non-null.
            if (enemies != null) {
                for (int j = 0; j < enemies.length; j++) {
                    if (enemies[j].sprite != null && enemies[j].active) {
                        enemies[j].sprite.render(graphics3D, true);
                    }
                }
            }

            if (hitTargets.size() > 0 && Weapons.gunCount <= 10) {
                for (int j = 0; j < hitTargets.size(); j++) {
                    ((SceneGroup) hitTargets.elementAt(j)).render(graphics3D, true);
                }
            }
            Effects.render(graphics3D);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            graphics3D.releaseTarget();
        }
    }

    /**
     * The frame image is one quarter of the screen. It is drawn plain at the top left and then,
     * with the MIDP Sprite transforms MIRROR (2), MIRROR_ROT180 (1) and ROT180 (3), into the other
     * three quarters, which builds a symmetric full-screen border.
     */
    public final void drawOverlay(Graphics g) {
        // A running cooldowns[2] outranks the hit frame: when both apply, only image 245 is drawn.
        if (player.cooldowns[2] > 0) {
            g.drawImage(gui.getImage(245), 0, 0, 20);
            g.drawRegion(gui.getImage(245), 0, 0, gui.getImage(245).getWidth(), gui.getImage(245).getHeight(), 2, centerX(), 0, 20);
            g.drawRegion(gui.getImage(245), 0, 0, gui.getImage(245).getWidth(), gui.getImage(245).getHeight(), 1, 0, centerY(), 20);
            g.drawRegion(gui.getImage(245), 0, 0, gui.getImage(245).getWidth(), gui.getImage(245).getHeight(), 3, centerX(), centerY(), 20);
        } else if (player.wasHit || player.isRecoiling || (player.getStatRatio((byte) 0) == 1.0F)) {
            g.drawImage(gui.getImage(211), 0, 0, 20);
            g.drawRegion(gui.getImage(211), 0, 0, gui.getImage(211).getWidth(), gui.getImage(211).getHeight(), 2, centerX(), 0, 20);
            g.drawRegion(gui.getImage(211), 0, 0, gui.getImage(211).getWidth(), gui.getImage(211).getHeight(), 1, 0, centerY(), 20);
            g.drawRegion(gui.getImage(211), 0, 0, gui.getImage(211).getWidth(), gui.getImage(211).getHeight(), 3, centerX(), centerY(), 20);
        }
        if (!player.isRecoiling) {
            // Timer values 24, 23 and 22 down to 1 step through three placements of image 210.
            // Each is mirrored (transform 2) when hitAnimIndex is nonzero, and all are offset by
            // maxHealth.
            if (player.hitFlashTimer == 24) {
                if (player.hitAnimIndex == 0) {
                    g.drawRegion(gui.getImage(210), 0, 0, gui.getImage(210).getWidth(), 27, 0, 79 + maxHealth, 72, 20);
                } else {
                    g.drawRegion(gui.getImage(210), 0, 0, gui.getImage(210).getWidth(), 27, 2, 38 + maxHealth, 72, 20);
                }
            } else if (player.hitFlashTimer == 23) {
                player.wasHit = true;
                if (player.hitAnimIndex == 0) {
                    g.drawRegion(gui.getImage(210), 0, 0, gui.getImage(210).getWidth(), gui.getImage(210).getHeight(), 0, 61 + maxHealth, 89, 20);
                } else {
                    g.drawRegion(gui.getImage(210), 0, 0, gui.getImage(210).getWidth(), gui.getImage(210).getHeight(), 2, 56 + maxHealth, 89, 20);
                }
            } else if (player.hitFlashTimer <= 22 && player.hitFlashTimer >= 1) {
                if (player.hitAnimIndex == 0) {
                    g.drawRegion(gui.getImage(210), 0, 0, gui.getImage(210).getWidth(), gui.getImage(210).getHeight(), 0, 58 + maxHealth, 92, 20);
                } else {
                    g.drawRegion(gui.getImage(210), 0, 0, gui.getImage(210).getWidth(), gui.getImage(210).getHeight(), 2, 58 + maxHealth, 92, 20);
                }
            }
        }
    }

    public final void drawRadar(Graphics g) {
        // The radar shows once exp2 is zero or below, tickCount has reached activeWorld * 30 +
        // currentLevel, and it is not blocked. flagN5 forces it on regardless.
        if ((exp2 <= 0 && ((activeWorld * 30) + currentLevel) <= tickCount && !radarBlocked) || flagN5) {
            if (player.getMode() == 12) {
                return;
            }

            if (!gui.getScreen("world").isVisible()) {
                return;
            }

            for (int k = 0; k < enemies.length; k++) {
                if (enemies[k].active && !enemies[k].dead) {
                    Vec3 pos = enemies[k].sprite.position.subtract(player.lastPosition);
                    float dist = pos.length();
                    // Only enemies closer than 300 units appear. Dividing the projection by 15
                    // keeps dots within 20 pixels of the radar centre: an enemy 150 units along
                    // tipX lands 10 pixels off.
                    if (dist < 300.0f) {
                        // The item's Y feeds the value drawn as the dot's y, and its X feeds the
                        // value drawn as its x. The two names are swapped in fillRect below, and
                        // 34 offsets to the radar's centre.
                        int canvasLocX = ((((int) pos.dot(player.weaponTransform.tipX)) / 15) + gui.getScreen("world").getItem("st7").getY()) + 34;
                        int canvasLocY = ((((int) (-pos.dot(player.weaponTransform.tipZ))) / 15) + gui.getScreen("world").getItem("st7").getX()) + 34;
                        g.setColor(0xff0000);
                        g.fillRect(canvasLocY, canvasLocX, 2, 2);
                    }
                }
            }
        }
    }

    public final void drawHealthBars(Graphics g) {
        if (!hudScene.getItem("st11").isVisible()) {
            return;
        }

        if (!gui.getScreen("world").isVisible()) {
            return;
        }

        if (player.getMode() == 12) {
            return;
        }

        // Ammo slots form two rows of three at a 4-pixel pitch: slots 0 to 2 at y 346, later slots
        // at y 351. Slot 4, for example, sits at x 440 + (1 << 2) = 444. Grey boxes are drawn for
        // maxAmmo slots first, then the first initialMaxAmmo slots are filled green over them.
        for (int k = 0; k < Weapons.bombGun.maxAmmo; k++) {
            if (k > 2) {
                g.setColor(0);
                g.drawRect(439 + ((k - 3) << 2), 351, 4, 4);
                g.setColor(0xCCCCCC);
                g.fillRect(440 + ((k - 3) << 2), 352, 3, 3);
            } else {
                g.setColor(0);
                g.drawRect(439 + (k << 2), 346, 4, 4);
                g.setColor(0xCCCCCC);
                g.fillRect(440 + (k << 2), 347, 3, 3);
            }
        }

        for (int k = 0; k < Weapons.bombGun.initialMaxAmmo; k++) {
            if (k > 2) {
                g.setColor(0x12FF00);
                g.fillRect(440 + ((k - 3) << 2), 352, 3, 3);
            } else {
                g.setColor(0x12FF00);
                g.fillRect(440 + (k << 2), 347, 3, 3);
            }
        }
    }

    /**
     * An M3G node may have only one parent, and addChild rejects a node that already has one, so
     * it is detached first.
     */
    private static void addNode(NodePart nodePart) {
        if (nodePart.node.getParent() != null) {
            ((Group) nodePart.node.getParent()).removeChild(nodePart.node);
        }
        world.addChild(nodePart.node);
    }

    /**
     * Teardown releases scene groups, HUD, player, weapon assets, enemies and music, then empties
     * the queues. Fields are nulled so the next level can reload them and their memory can be
     * collected.
     */
    public void clearScene() {
        if (world.getChildCount() > 0) {
            while (world.getChildCount() > 0) {
                world.removeChild(world.getChild(0));
            }
        }

        if (sceneAnim != null) {
            sceneAnim.release();
            sceneAnim = null;
        }

        if (animatedScenes != null) {
            for (int k = 0; k < animatedScenes.length; k++) {
                animatedScenes[k].release();
                animatedScenes[k] = null;
            }

            animatedScenes = null;
        }

        if (sceneGroups != null) {
            for (int k = 0; k < sceneGroups.length; k++) {
                sceneGroups[k].release();
                sceneGroups[k] = null;
            }

            sceneGroups = null;
        }

        if (hud2 != null) {
            for (int k = 0; k < hud2.length; k++) {
                hud2[k].dispose();
                hud2[k] = null;
            }
        }

        if (player != null) {
            player.dispose();
            player = null;
        }

        Weapons.releaseAssets();
        if (enemies != null) {
            // Only the first enemyCount enemies are stopped, not the whole array.
            for (int k = 0; k < enemyCount; k++) {
                enemies[k].endAttack();
            }
        }

        if (pendingObjects != null) {
            pendingObjects.removeAllElements();
        }

        if (midiPlayer != null) {
            stopMusic();
            midiPlayer = null;
        }

        // hitTargets and effectTimers are cleared together, so the two lists stay the same length.
        if (hitTargets.size() > 0) {
            hitTargets.removeAllElements();
            effectTimers.removeAllElements();
        }

        System.gc();
    }

    /**
     * A java.util TimerTask cannot be scheduled twice. A new timer and task are made only when
     * stopTimer has nulled them, and the task first runs after 10 ms, then every 100 ms.
     */
    public static void startTimer() {
        gold2 = 0;
        if (timer == null || timerTask == null) {
            timer = new Timer();
            timerTask = new ProgressTask();
        }

        timer.schedule(timerTask, 10L, 100L);
        System.gc();
    }

    /**
     * Like startTimer, but it also rebuilds the loading message, turns the splash on and empties
     * the world while loading runs.
     */
    public static void restartTimer() {
        messageText = null;
        messageText = buildMessage();
        gold2 = 0;
        showSplash = true;
        if (timer == null || timerTask == null) {
            timer = new Timer();
            timerTask = new ProgressTask();
        }
        timer.schedule(timerTask, 10L, 100L);
        if (world != null) {
            while (world.getChildCount() > 0) {
                world.removeChild(world.getChild(0));
            }

        }
        System.gc();
    }

    /**
     * Sets the progress value to 100 and cancels both the task and the timer. Nulling them lets
     * the next start create fresh ones.
     */
    public static void stopTimer() {
        gold2 = 100;
        timerTask.cancel();
        timerTask = null;
        timer.cancel();
        timer = null;
        System.gc();
        showSplash = false;
    }

    protected static void drawTitle(Graphics g) {
        if (showSplash) {
            g.setColor(0x00ffffff);
            g.drawString("Инструкции", (screenWidth() - textWidth("Инструкции")) >> 1, 12, 20);
            g.setColor(0x00333333);
            g.fillRect(0, 40, screenWidth(), 1);
            if (ui_haze != null) {
                g.drawImage(ui_haze, (screenWidth() - ui_haze.getWidth()) / 2, 52, 20);
                g.drawImage(splashImages[1], 0, 326, 20);
                // The bar's slider moves 3 pixels per title frame until it reaches counter, and is
                // drawn screenWidth() pixels to the left of that value.
                if (gold2 < counter) {
                    gold2 += 3;
                }
                g.drawImage(splashImages[2], gold2 - screenWidth(), 326, 20);
            }
        }
    }

    protected static void drawLoading(Graphics g) {
        if (showSplash) {
            if (GameStateMachine.getInstance().getState() == 7) {
                g.setColor(0x00ffffff);
                g.drawString("Инструкции", (screenWidth() - textWidth("Инструкции")) >> 1, 12, 20);
                g.setColor(0x00333333);
                g.fillRect(0, 40, screenWidth(), 1);
                if (ui_haze != null) {
                    g.drawImage(ui_haze, (screenWidth() - ui_haze.getWidth()) / 2, 52, 20);
                }
            } else {
                if (splashImages != null) {
                    g.drawImage(splashImages[0], (screenWidth() - splashImages[0].getWidth()) / 2, 55, 20);
                }
                g.setColor(0x00CCCCCC);
                // Messages are split into centred lines 25 pixels apart: up to 12 characters on
                // one line, up to 24 on two (13 + rest), up to 36 on three (12 + 13 + rest).
                // Longer messages draw no text.
                if (messageText.length() <= 12) {
                    g.drawString(messageText, (screenWidth() - textWidth(messageText)) >> 1, 160, 20);
                } else if (messageText.length() <= 24) {
                    g.drawString(messageText.substring(0, 13), (screenWidth() - textWidth(messageText.substring(0, 13))) >> 1, 160, 20);
                    g.drawString(messageText.substring(13), (screenWidth() - textWidth(messageText.substring(13))) >> 1, 185, 20);
                } else if (messageText.length() <= 36) {
                    g.drawString(messageText.substring(0, 12), (screenWidth() - textWidth(messageText.substring(0, 12))) >> 1, 160, 20);
                    g.drawString(messageText.substring(12, 25), (screenWidth() - textWidth(messageText.substring(12, 25))) >> 1, 185, 20);
                    g.drawString(messageText.substring(25), (screenWidth() - textWidth(messageText.substring(25))) >> 1, 210, 20);
                }
            }

            g.drawImage(splashImages[1], 0, 326, 20);
            // On the loading screen the slider moves 1 pixel per frame and is offset by a fixed
            // 240 rather than the screen width.
            if (gold2 < counter) {
                gold2++;
            }
            g.drawImage(splashImages[2], gold2 - 240, 326, 20);
        }
    }

}
