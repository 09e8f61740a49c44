/*
 * Runs the shared core of a 3D shooting game screen: it builds a world's scene from data tables,
 * spawns enemy waves, resolves aim and shots, draws the 3D view and 2D HUD, runs dialog boxes, and
 * saves progress, settings and purchase flags in record stores. Most state is static, so every
 * instance and the static drawing methods see the same world, enemies, UI root and settings, while
 * subclasses supply start, render and handleInput. buildCharacter loads sceneData and spawnTable,
 * which resetRound, buildSlots and spawnUnit then index, and updateTargets sets the targetSlot
 * values that fireAtTargets acts on. Each record writer has a matching reader that must keep its
 * field order.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.RayIntersection;
import javax.microedition.m3g.World;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import unnamed.BaseCanvas;
import unnamed.CameraRig;
import unnamed.Context;
import unnamed.DataLoader;
import unnamed.Effect;
import unnamed.Gauge;
import unnamed.GameRoot;
import unnamed.MenuState;
import unnamed.NodePart;
import unnamed.PartAnimator;
import unnamed.SceneGroup;
import unnamed.ScrollBar;
import unnamed.SmsSender;
import unnamed.TextBox;
import unnamed.Vec3;

public abstract class GameScreen2 extends BaseCanvas {
    /**
     * Text of the loading page. restartTimer rebuilds it through buildMessage, and drawLoading
     * centres it on up to three lines chosen by its length; drawLoading does not draw a text
     * longer than 36 characters.
     */
    private static String messageText = "";
    /**
     * Fetched from Graphics3D.getInstance on the first renderScene call and reused on later
     * frames. renderScene binds it to the frame's Graphics and releases it in a finally block.
     */
    private static Graphics3D graphics3D = null;
    /**
     * One M3G World shared by every screen instance. The constructor creates it while it is still
     * null, addNode inserts scene nodes into it, and clearScene and restartTimer strip its
     * children while keeping the World object itself.
     */
    public static World world = null;
    /**
     * Timer and task that drive loading progress. startTimer and restartTimer create a fresh pair
     * when either is null, and stopTimer cancels and nulls both; this matters because a
     * java.util.TimerTask that was already scheduled or cancelled cannot be scheduled again.
     */
    private static Timer timer;
    private static TimerTask timerTask;
    /**
     * Slider position of the loading bar. drawTitle advances it by 3 and drawLoading by 1 per
     * frame until it reaches loadBarTarget, and both draw the slider left of this value so it
     * slides in from the left. startTimer and restartTimer reset it to 0, and stopTimer sets it to
     * 100.
     */
    public static int loadBarPos = 0;
    public static int loadBarTarget = 0;

    /**
     * Set by restartTimer and cleared by stopTimer; drawTitle and drawLoading draw nothing while
     * it is false.
     */
    private static boolean showSplash = false;

    /**
     * Loading page art: index 0 is the centred banner, 1 the bar background at y 326, and 2 the
     * sliding bar drawn at an offset from loadBarPos.
     */
    protected static Image[] bannerImages;
    protected static Image helpIcon;
    protected static Image bgImage;
    protected static Image[] spriteImages;
    protected static Image backImage;
    protected static Image frameImage;

    /**
     * Counts successful spawnUnit calls. updateProgress keeps the full-charge indicator hidden
     * until this reaches enemyCount.
     */
    public static int spawnCount = 0;
    /**
     * Recomputed by saveSettings from slotSaved just before it is written, so the stored value
     * matches the three slot flags.
     */
    public static boolean anySlotUsed = false;
    /**
     * The backup fields hold a copy of the live settings taken by backupSettings; restoreSettings
     * copies them back and restarts or silences the music to match.
     */
    private static boolean backupMusicOn = true;
    public static boolean musicOn = true;
    public static boolean effectsOn = true;
    private static boolean backupEffectsOn = true;
    /**
     * Indicator colour setting, cycled over 0 to 2 by handleSettingsInput; refreshSettings labels
     * 0 as off.
     */
    public static byte ledColor = 1;
    /**
     * Music volume step from 0 to 3. setMusicVolume multiplies it by 30, so step 3 sets level 90;
     * moving it to 0 in the settings handler stops music and sets soundOff.
     */
    private static byte musicVolume = 2;
    private static byte backupLedColor = 1;
    private static byte backupMusicVolume = 2;
    private static byte backupSoundOff = 0;
    /**
     * Set to 1 when the settings handler brings musicVolume to 0, and back to 0 when the volume is
     * raised. playMusic refuses to start while it blocks playback, and loadSettings uses the live
     * value rather than the stored one.
     */
    public static byte soundOff = 0;
    /**
     * Cycled among 0.5, 1 and 2 by handleSettingsInput; a value outside those three is left
     * unchanged by both directions.
     */
    public static float gameSpeed = 1.0f;
    private static float backupGameSpeed = 1.0f;
    /**
     * Index 0 to 2 of the active save. It selects the "fps_rms" and "fps_sp" record stores with
     * the slot number appended, and the row of slotSaved and slotSummaries that the save methods
     * update.
     */
    public static byte saveSlot = 0;
    /**
     * Slot read by the copy methods of continueGame (migrateSave, resetPlayerSave,
     * migratePlayerStats) before they write into saveSlot.
     */
    public static byte backupSlot = 0;
    public static boolean[] slotSaved = {false, false, false};
    /**
     * Per-slot summary persisted by saveSettings and shown by describeSlot: column 0 world, 1
     * stage, 2 coins, 3 play time divided by 10, 4 gold. The record methods update the matching
     * column as they write or read each value.
     */
    private static long[][] slotSummaries = {{0L, 0L, 0L, 0L, 0L}, {0L, 0L, 0L, 0L, 0L}, {0L, 0L, 0L, 0L, 0L}};
    /**
     * Saved and restored with the other settings; resetDefaults sets it back to true.
     */
    public static boolean active = true;
    public static byte difficulty = 1;
    public static boolean armorEnabled;

    /**
     * Scene node of the current world's level model, built by buildCharacter and released by
     * clearScene.
     */
    private SceneGroup characterNode;
    /**
     * One node per row of the world's "CS" table after the header row, drawn by renderScene with
     * render flag true.
     */
    private SceneGroup[] partNodes;
    protected SceneGroup overlayGroup;
    /**
     * Model loaded from "CHQ" and placed per world by buildChamber; a worldIndex outside 0 to 2
     * leaves it at its loaded placement.
     */
    protected SceneGroup rouletteModel;
    /**
     * Built for world 2 only: three "CHSM" nodes placed from sceneData[8] and made visible
     * according to sectionIndex.
     */
    protected SceneGroup[] groups;

    /**
     * One ValueBar per entry of sceneData[2]. Their values are stored one byte per actor in record
     * 2 of the slot store, so the actor count must match between saving and loading.
     */
    public static ValueBar[] actors;
    protected Player2 player;
    /**
     * Fixed pool of enemyCount controllers, created once by initPool and reused for later spawns.
     */
    public static EnemyController[] enemies;
    /**
     * Per-frame list of enemies the aim ray can reach, sorted by aimDistance before use.
     * updateTargets and sweepFire clear and refill it.
     */
    private static Vector activePool;
    /**
     * Point the player aims at, either the nearest enemy or a picked surface, or null when nothing
     * is hit. hoverTarget is a copy flattened to y 0, used to test whether a surface lies nearer
     * than an enemy.
     */
    private static Vec3 aimedTarget;
    private static Vec3 hoverTarget;
    /**
     * Size of the enemies pool. initPool allocates the pool only when enemies is null, so a later
     * change of this value does not resize an existing pool.
     */
    public static int enemyCount = 3;
    private static CameraRig activeCameraRig;
    protected short frameCursor;
    /**
     * Game mode. Mode 0 uses the save slot records and wave spawning, and resetRound does nothing
     * outside it; mode 2 deals a flat 100 per hit in fireAtTargets and plays the "open" track.
     */
    protected static byte gameMode;
    /**
     * World 0 to 2. It picks the resource names suffixed with its number, map placements and
     * music, and adds 30 per world to the displayed stage number.
     */
    protected static int worldIndex;
    /**
     * Stage within the world: the row of spawnTable and sceneData[7] in use, compared with the
     * sceneData[5] thresholds to choose the section. The displayed stage number is worldIndex * 30
     * + frameBonus + 1.
     */
    protected static int frameBonus;
    protected static int gold;
    protected static long playTime;
    protected static long totalTime;
    protected static boolean useDefaultStats;
    /**
     * Per-stage rows of (enemy type, count) pairs. spawnUnit lowers the counts in place as units
     * appear.
     */
    protected short[][] spawnTable;
    /**
     * Total units of the current stage's wave, summed by resetRound. The HUD shows waveEnemyCount
     * minus enemiesKilled minus coinsSpent as the number left.
     */
    public static short waveEnemyCount;
    /**
     * Units still to be spawned this round; spawnUnit returns false once it is 0.
     */
    private static short remainingSpawns;
    public static short coinsSpent;
    public static short enemiesKilled;
    protected int sectionIndex;
    protected int regionW;
    protected int regionBase;
    protected byte stageIndex;
    protected byte stageStep;
    protected byte stageFlag;
    /**
     * Set while a bomb throw is in progress; applyDamageInRange reads it to choose the bomb's
     * damage over the weapon's, and fireAtAim clears it after the blast.
     */
    public static boolean bombThrown;
    public static boolean fired;
    /**
     * Delay before the next spawn, re-rolled as a base plus a random part from sceneData[7] for
     * the stage after each spawn attempt.
     */
    public static int nextSpawnTime;
    public static int spawnDelay;
    protected int timeLeft;
    protected byte state;
    protected byte previousState;
    protected int pendingCount;
    protected int turnCounter;
    protected byte aimAngle;
    protected boolean flagged;
    protected Gun selectedGun;
    protected byte quickSlot;
    protected int multiKills = 0;
    protected byte weaponSlot;
    protected int reserve;
    protected int lastFrame;
    protected int tickCount;
    protected int scrollStep;
    protected static final String[] rouletteAnims = new String[]{"tbuqiang", "tbuqiang1", "tbuqiang2", "bbs", "bbs1",
            "bbs2", "tyisaka", "tyisaka1", "tyisaka2", "tJTL", "yaz", "yazi1", "HJ", "J1", "J2", "J3"};
    protected Context context;
    protected boolean loaded;
    /**
     * Active effect scene groups drawn by renderScene. effectTimers is kept parallel to it, and
     * clearScene empties both together.
     */
    public static Vector effects = new Vector();
    public static Vector effectTimers = new Vector();
    /**
     * Taken from sceneData[9][0] when buildCharacter loads the scene data.
     */
    public static short[] vertexSlots;
    /**
     * Per-world tables from the "CJ" data file. This code reads [1] blocking mesh ids in column 4,
     * [2] actor slot data, [3] spawn points as x, y, z, [4] the actor slot of each point, [5]
     * stage thresholds and range ends, [7] spawn delay base and random span, [8] world 2 group
     * placements and [9] vertex slots.
     */
    public static short[][][] sceneData;
    public static short[][] eventList;
    /**
     * Column 1 of the "st" text table, one string per row; setTutorialState shows the row named in
     * a tutorialStates entry.
     */
    public static String[] stringTable;
    public static short eventIndex;
    public byte pendingAction;
    public int eventLine;
    /**
     * The UI root, fetched once by loadUi and then shared by every screen instance and by the
     * static drawing methods.
     */
    protected static GameRoot gui = null;
    private int baseY = 268;
    /**
     * Screen names in the same order as the layouts file: loadUi gives screen i the layout at
     * index i, so the two must stay aligned.
     */
    private String[] uiScreenNames = {"menu", "msg", "rms", "speak", "screen", "world", "info", "gunup", "quick",
            "system", "about", "help", "setting", "dead", "map", "upexp", "sucrms", "infosuc", "infogun", "infostat",
            "ready", "reblood", "youwin", "msgquick", "msgevolut", "msgblood", "success", "smspoint", "changebullet",
            "smsshop", "sure"};
    /**
     * Panels 0 of the world screen's st0 and st8 elements, set at the end of loadUi and used as
     * the HUD's label and gauge containers.
     */
    public static MenuState menuScene;
    public static MenuState hudScene;
    protected boolean refreshNeeded;
    protected int scrollOffset = 0;
    /**
     * Number of deaths, capped at 999 by countDeath and stored alone in record 1 of the "fps_sp"
     * store.
     */
    private static int deathCount = 0;
    /**
     * Long-term counters saved in "fps_sp" record 2. Index 3 accumulates gold, index 5 holds the
     * best streak, and each index from 6 up unlocks the achievement six places lower when it
     * reaches 100.
     */
    private static int[] statCounters = new int[24];
    protected static boolean[] achieved = new boolean[44];
    /**
     * Pending achievement popups as int pairs {id, frames left}; updateAchievementPopup animates
     * the head of the queue and removes it when its frames run out.
     */
    protected static Vector achievementQueue = new Vector();
    /**
     * Unlock flag per gun type. resetAchievements leaves types 0, 4, 16 and 17 unlocked and locks
     * the rest.
     */
    protected static boolean[] gunUnlocked = new boolean[18];
    /**
     * Countdown ticks during which updateIndicators blinks the grenade and switch HUD hints,
     * toggling on every third tick.
     */
    protected int grenadeHintTicks;
    protected int switchHintTicks;
    public static boolean paused;
    /**
     * Set by the scripted spawn in spawnUnit. checkSweepEnd polls while it is true and clears it
     * once the player faces a type-4 enemy; resetRound also clears it.
     */
    private boolean scanActive = false;
    protected boolean swept = false;
    /**
     * Mirror of tutorialStates rebuilt by setTutorialState: whether some entry is in state 1, and
     * the lowest such index, or -1.
     */
    public boolean tutorialActive;
    public byte activeTutorial = -1;
    // Each entry: {state, index into stringTable}
    private static int[][] tutorialStates = new int[][]{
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
    /**
     * Horizontal offset added to every hit-flash placement in drawOverlay.
     */
    private int hitFlashX = 200;
    private int coins = 0;
    /**
     * Which dialog showMenu opened last, -1 for none. updateMessageBox and drawScreen branch on
     * it.
     */
    public static byte dialogType = -1;
    private String menuText;
    private boolean firstOptionChosen = false;
    /**
     * Frame countdown of the current dialog. Dialogs that use it ignore input until it reaches 0,
     * and the level-up dialog drives its animation from it.
     */
    private byte phase = 5;
    /**
     * Result of the last dialog: -1 while it is open, 0 for confirm and 1 for cancel, set when
     * updateMessageBox closes it.
     */
    protected byte dialogChoice = -1;
    protected int listCursor;
    /**
     * Cursor of the evolution list built by showMenu case 5; itemCount and itemIds hold the gun
     * type ids taken from a tables[8] row.
     */
    protected int selId;
    private int itemCount;
    protected int[] itemIds;
    /**
     * Units of health the heal dialog previews; the price shown is healAmount times
     * player.healPrice.
     */
    protected int healAmount = 1;
    /**
     * When set, the next saveStats stores frameBonus minus 1 instead of frameBonus and clears the
     * flag, so it affects one save.
     */
    public boolean pendingDecrement;
    /**
     * State of the world screen's ticker: a positive value counts calls after the text finishes, 0
     * hides it, and -1 is idle.
     */
    private int messageTimer = 0;
    /**
     * Highlighted row of the system menu, 0 to 4, or 0 to 5 when extendedMenu is set.
     */
    protected byte systemRow;
    protected int helpPageCount;
    protected int helpPageIndex;
    public byte settingRow;
    /**
     * MIDI player of the current track. playMusic replaces it together with volumeControl, and
     * clearScene and updateState close it.
     */
    private Player midiPlayer;
    private VolumeControl volumeControl;
    /**
     * Index of the first visible row and of the selected entry in the achievement, gun and stat
     * lists; the highlight's y comes from their difference.
     */
    protected int infoTop = 0;
    protected int infoCursor = 0;

    /**
     * Visible rows of the gun list; updateGunInfo reads gunUnlocked and tables[1] from infoTop
     * over this many rows.
     */
    int gunListRows = 5;
    /**
     * Flags kept in the "fps_sms" store by loadSettings2 and saveSettings3. extendedMenu adds a
     * sixth system menu row, and radarBought and forceAdvance decide whether drawRadar shows.
     */
    public static boolean extendedMenu;
    public static boolean forceAdvance;
    public static boolean radarBought;
    // 0 idle, 1 send requested, 2 sent, 3 error, 4 waiting for the send result
    public static byte sendState;
    /**
     * Six byte counters stored after the three flags in "fps_sms". onSendResult raises counters[0]
     * when two sends are required, and computeConfirmedCount takes it modulo the required count.
     */
    private static byte[] counters = { 0, 0, 0, 0, 0, 0 };
    /**
     * Created and opened on the first prepareSend call, then reused for later sends.
     */
    private SmsSender smsSender = null;
    private byte operator;
    /**
     * Sends confirmed so far; m_bSent below is the number required. Both are set by
     * computeConfirmedCount and shown by paintStatus.
     */
    private byte confirmedCount;
    private byte m_bSent;
    public int hits;
    public int[][] speakTables;
    public int elapsed;
    /**
     * Compared by drawRadar with worldIndex * 30 + frameBonus; the radar can show while that stage
     * value does not exceed it.
     */
    public int radarOfferWave;

    /**
     * Texts from Context for the current send: messages[1] is passed as the destination and
     * messages[0] as the body or the head of the signature.
     */
    private String[] messages;
    private String signature;
    private int m_preffix;
    protected int cursorRow;
    /**
     * Set while a confirm dialog or a send is in progress; cleared when the dialog closes with a
     * choice or a send result arrives.
     */
    protected static boolean busy = false;
    private int dimTicks;
    public int kills;

    public abstract boolean start();

    public abstract void render(Graphics g);

    public abstract void handleInput(int elapsed);

    /**
     * Creates the shared World only when none exists yet, so later screens keep adding to the same
     * one, and builds a Context from the running midlet.
     */
    public GameScreen2() {
        String[] phoneNumbers = {"13000000000", "13000000000"};
        String[] serviceCodes = {"SERVICE_CODE_PLACEHOLDER_1", "SERVICE_CODE_PLACEHOLDER_2"};

        hits = 0;
        speakTables = new int[][]{{31, 32}, {33, 34, 35}, {36, 37}, {39}};
        elapsed = 20;
        radarOfferWave = 5;

        cursorRow = 0;

        dimTicks = 0;
        if (world == null) {
            world = new World();
        }
        swept = true;
        if (null == context) {
            context = new Context(GameCanvas.getInstance().getMidlet());
        }
    }

    /**
     * Loads the "ui" pack and builds every named screen once; later calls see gui set and return
     * at once. loadBarPos and loadBarTarget are set around the work so the loading bar has a range
     * to move through.
     */
    public final void loadUi() {
        if (GameScreen2.gui == null) {
            (GameScreen2.gui = GameRoot.getInstance()).loadPack("ui", baseY);
            loadBarPos = 400;
            loadBarTarget = getLoadBarEnd();

            GameRoot root = GameScreen2.gui;
            String[] screenNames = uiScreenNames;
            String packName = "ui";
            short[][][] layouts = null;
            DataLoader loader;
            // Layouts come as a 3D short array from the "3d" file under prefix 5; there must be at
            // least one layout per name in uiScreenNames.
            if ((loader = DataLoader.getInstance()).open(GameRoot.prefixes[5] + packName, "3d")) {
                layouts = loader.readShorts3D();
            }
            // Each new MenuState is sized to the screen and registered under its name, and
            // screenCount tracks how many were added.
            for (int i = 0; i < screenNames.length; i++) {
                MenuState screen = new MenuState();
                screen.setup(layouts[i], GameRoot.screenWidth(), GameRoot.screenHeight());
                root.putScreen(screenNames[i], screen);
                root.screenCount++;
            }
            // Texts the layouts give their elements, rows {screen, element, text}: the help pages.
            if (loader.open(GameRoot.prefixes[5] + packName, "cwa")) {
                Object[][] texts = loader.readTable();
                for (int i = 0; i < texts.length; i++) {
                    root.getScreen((String) texts[i][0]).getElement((String) texts[i][1]).setText(texts[i][2].toString());
                }
            }

            loadBarPos = getLoadBarEnd();
            // The HUD panels are resolved by name here, so the world screen's st0 and st8 elements
            // must exist in the layouts.
            menuScene = GameScreen2.gui.getScreen("world").getElement("st0").getPanel(0);
            hudScene = GameScreen2.gui.getScreen("world").getElement("st8").getPanel(0);
        }

    }

    /**
     * Ready means the name in rows[2][0] is available and there is enough memory; either check
     * failing gives false.
     */
    public static final boolean isReady(Object[][] rows) {
        if (!isAvailable((String) rows[2][0])) {
            return false;
        }
        if (!hasEnoughMemory()) {
            return false;
        }
        return true;
    }

    public final boolean loadResources() {
        // The string tables are static and are loaded once, on the first call. If eventList is already
        // set, the load is skipped, and so is the reset of eventIndex, pendingAction and
        // eventLine.
        if (eventList != null) {
            return true;
        }
        DataLoader loader;
        // Event rows come from the "st" data under prefix 3 as a 2D short array.
        if ((loader = DataLoader.getInstance()).open(prefixes[3] + "st", "2d")) {
            eventList = loader.readShorts2D();
            loader.close();
        }
        if (loader.open(prefixes[3] + "st", "cwa")) {
            Object[][] rows = loader.readTable();
            loader.close();
            // The string table keeps column 1 of each row and drops the rest.
            stringTable = new String[rows.length];
            for (int i = 0; i < rows.length; i++) {
                stringTable[i] = (String) rows[i][1];
            }

            eventIndex = 0;
            pendingAction = 0;
            eventLine = 5;
            return true;
        }
        return false;
    }

    /**
     * Builds the world's level: optional saved stats, the level model, spawn and scene tables, the
     * current section and its blocking meshes, the world 2 groups, then a round reset. Stats are
     * read first because loadStats sets worldIndex and frameBonus, which every load below depends
     * on.
     */
    protected final boolean buildCharacter() {
        if (gameMode == 0 && slotSaved[saveSlot] && !useDefaultStats) {
            loadStats();
        }
        characterNode = new SceneGroup();
        characterNode.load("CJ" + worldIndex, 68);
        characterNode.velocity.set(0.0f, 0.0f, 0.0f);
        characterNode.updateTransform();
        // addNode moves the node into the shared world, detaching it from any earlier parent.
        addNode(characterNode);
        DataLoader tableLoader;
        if ((tableLoader = DataLoader.getInstance()).open(prefixes[3] + "bw" + worldIndex, "2d")) {
            spawnTable = tableLoader.readShorts2D();
            tableLoader.close();
        }
        DataLoader sceneLoader;
        if ((sceneLoader = DataLoader.getInstance()).open(prefixes[3] + "CJ" + worldIndex, "3d")) {
            sceneData = sceneLoader.readShorts3D();
            sceneLoader.close();
        }

        // The indexing from here on needs sceneData from the "CJ" scene file opened above.
        vertexSlots = sceneData[9][0];
        regionBase = 0;
        // The stage is the last entry in sceneData[5] whose threshold, [i][0], is at most
        // frameBonus. Each stage's spawn range runs from the end value of the previous entry up to
        // its own end value. For example, the entries {0,4}, {2,9} with frameBonus 3 give
        // sectionIndex 1, regionBase 4 and regionW 5.
        for (int i = 0; i < sceneData[5].length; i++) {
            if (sceneData[5][i][0] <= frameBonus) {
                sectionIndex = i;
                if (i > 0) {
                    regionBase = sceneData[5][i - 1][1];
                }
                regionW = sceneData[5][i][1] - regionBase;
                // hide the previous stage's blocking mesh
                if (sectionIndex > 0) {
                    // Each qualifying later section hides the mesh named in column 4 of the
                    // previous section's row, so with ascending thresholds every section before
                    // the chosen one ends up hidden and unpickable.
                    Mesh mesh = (Mesh) world.find(sceneData[1][sectionIndex - 1][4]);
                    mesh.setRenderingEnable(false);
                    mesh.setPickingEnable(false);
                }

            }
        }
        // World 2 adds three copies of the "CHSM" model, placed from sceneData[8] rows as x, z and
        // y rotation, and hidden until the section check below.
        if (worldIndex == 2) {
            groups = new SceneGroup[3];
            for (int i = 0; i < groups.length; i++) {
                groups[i] = new SceneGroup();
                groups[i].load("CHSM", 64);
                groups[i].setPosition(sceneData[8][i][0], 0.0f, sceneData[8][i][1]);
                groups[i].setRotation(0.0f, sceneData[8][i][2], 0.0f);
                groups[i].visible = false;
            }

            frameCursor = 0;

            // Sections 1 and 2 show the first two groups and section 3 shows all three; section 0
            // leaves them hidden.
            if (groups != null) {
                if (sectionIndex == 1 || sectionIndex == 2) {
                    groups[0].visible = true;
                    groups[1].visible = true;
                } else if (sectionIndex == 3) {
                    groups[0].visible = true;
                    groups[1].visible = true;
                    groups[2].visible = true;
                }
            }
        }
        resetRound();
        return true;
    }

    /**
     * Restarts the wave of the current stage in mode 0: totals the spawn counts, rolls the first
     * spawn delay, and clears the blast timer, kill counters, player shot counters and actor use
     * flags. Other modes return false and change nothing.
     */
    protected final boolean resetRound() {
        if (gameMode != 0) {
            return false;
        }
        waveEnemyCount = 0;
        // the table holds (type, count) pairs
        for (int i = 0; i < spawnTable[frameBonus].length / 2; i++) {
            // Example: a row {3, 2, 5, 4} holds type 3 twice and type 5 four times, giving
            // waveEnemyCount 6.
            waveEnemyCount += spawnTable[frameBonus][(i << 1) + 1];
        }
        remainingSpawns = waveEnemyCount;
        // The delay before the next spawn is a base, sceneData[7][frameBonus][0], plus a random
        // part drawn with randomInt(sceneData[7][frameBonus][1]). The same formula is repeated
        // after every spawn or skipped spawn.
        nextSpawnTime = randomInt(sceneData[7][frameBonus][1]) + sceneData[7][frameBonus][0];
        // -1 marks no blast in progress; renderScene skips the world while this timer is above 10.
        Gun.blastTimer = -1;
        spawnDelay = 10;
        coinsSpent = 0;
        enemiesKilled = 0;
        // maxValue counts shots and currentValue hits, as the fire methods increment them that
        // way, so both restart with each round.
        if (player != null) {
            player.maxValue = 0;
            player.currentValue = 0;
            player.rankScore = 0L;
            player.combo = 0;
        }
        scanActive = false;
        // Actor bars are kept but marked unused for the new round.
        if (actors != null) {
            for (int i = 0; i < actors.length; i++) {
                if (actors[i] != null) {
                    actors[i].inUse = false;
                }
            }
        }
        return true;
    }

    /**
     * Places the world's static props from the "CS" table. Row 0 lists model file names; each
     * later row gives a model index, a position whose second and third columns are swapped into z
     * and y (z negated), rotations read from columns 4, 6 and 5, and optional rotation rates in
     * columns 7 to 9.
     */
    protected final boolean buildParts() {
        DataLoader loader = DataLoader.getInstance();
        Object[][] rows = null;
        if (loader.open(prefixes[3] + "CS" + worldIndex, "cwa")) {
            rows = loader.readTable();
            loader.close();
        }
        // Expects the table to have opened: rows holds the header plus one row per part.
        String[] modelFiles = new String[rows[0].length];
        for (int i = 0; i < modelFiles.length; i++) {
            modelFiles[i] = (String) rows[0][i];
        }
        partNodes = new SceneGroup[rows.length - 1];
        for (int i = 0; i < partNodes.length; i++) {
            partNodes[i] = new SceneGroup();
            partNodes[i].load(modelFiles[((Integer) rows[i + 1][0]).shortValue()], 68);
            partNodes[i].setPosition(Float.parseFloat((String) rows[i + 1][1]),
                    Float.parseFloat((String) rows[i + 1][3]), -Float.parseFloat((String) rows[i + 1][2]));
            partNodes[i].setRotation(((Integer) rows[i + 1][4]).shortValue(), ((Integer) rows[i + 1][6]).shortValue(),
                    ((Integer) rows[i + 1][5]).shortValue());
            // static parts with a rotation rate get an animator
            if (partNodes[i].velocity.y == 0.0f && Float.parseFloat((String) rows[i + 1][7]) != 0.0f) {
                NodePart part = partNodes[i];
                // Rates use the same column swap as the position: column 9 drives y and column 8
                // drives z.
                float speedX = Float.parseFloat((String) rows[i + 1][7]);
                float speedY = Float.parseFloat((String) rows[i + 1][9]);
                float speedZ = Float.parseFloat((String) rows[i + 1][8]);
                part.rotateX = speedX;
                part.rotateY = speedY;
                part.rotateZ = speedZ;
                part.animator = new PartAnimator(part, (byte) 0);
            }
        }
        return true;
    }

    /**
     * Places the roulette model at a fixed spot and heading for each of worlds 0 to 2.
     */
    protected final boolean buildChamber() {
        rouletteModel = new SceneGroup();
        rouletteModel.load("CHQ", 64);
        if (worldIndex == 0) {
            rouletteModel.setPosition(-204.0f, 15.0f, 50.0f);
            rouletteModel.setRotation(0.0f, 180.0f, 0.0f);
        } else if (worldIndex == 1) {
            rouletteModel.setPosition(-280.0f, 15.0f, -14.0f);
            rouletteModel.setRotation(0.0f, 90.0f, 0.0f);
        } else if (worldIndex == 2) {
            rouletteModel.setPosition(104.0f, 15.0f, 73.0f);
            rouletteModel.setRotation(0.0f, -90.0f, 0.0f);
        }
        return true;
    }

    /**
     * Builds the "QSQ" overlay model for the world. In world 0 its mesh 48 is shown from stage
     * index 4 on (frameBonus + 1 >= 5) and hidden before that.
     */
    protected final boolean buildStation() {
        DataLoader loader = DataLoader.getInstance();
        Object[][] rows = null;
        if (loader.open(prefixes[3] + "QSQ" + worldIndex, "cwa")) {
            rows = loader.readTable();
            loader.close();
        }
        String[] modelFiles = new String[rows[0].length];
        for (int i = 0; i < modelFiles.length; i++) {
            modelFiles[i] = (String) rows[0][i];
        }
        overlayGroup = new SceneGroup();
        overlayGroup.load("QSQ" + worldIndex, 64);
        overlayGroup.velocity.set(0.0f, 0.0f, 0.0f);
        if (worldIndex == 0) {
            if (frameBonus + 1 >= 5) {
                Mesh mesh = (Mesh) overlayGroup.root.find(48);
                mesh.setRenderingEnable(true);
            } else {
                Mesh mesh = (Mesh) overlayGroup.root.find(48);
                mesh.setRenderingEnable(false);
            }
        }
        overlayGroup.updateTransform();
        return true;
    }

    /**
     * Creates one bar per sceneData[2] entry and places it from that entry, then may overwrite the
     * values from the save.
     */
    protected final boolean buildSlots() {
        actors = new ValueBar[sceneData[2].length];
        for (int i = 0; i < actors.length; i++) {
            actors[i] = new ValueBar();
            actors[i].placeAt(sceneData[2][i]);
        }
        if (gameMode == 0 && slotSaved[saveSlot] && !useDefaultStats) {
            // Saved heroes are restored only past stage 0. At stage 0, the bars keep the values
            // they were just given by placeAt.
            if (frameBonus != 0) {
                loadHeroes();
            }
        }
        return true;
    }

    /**
     * Prepares the player and camera: from the save in mode 0 when the slot holds data, otherwise
     * from table defaults with the mode's starting weapons. It then makes the player's camera the
     * world's active camera and clears the shot flags and counters.
     */
    protected final boolean setupCamera() {

        if (player == null) {
            player = new Player2();
        }
        // A saved game in mode 0 restores entities, player and stats from the slot. Any other case
        // builds the player from the tables defaults for the mode and world, and then gives that
        // mode's starting weapons.
        if (gameMode == 0 && slotSaved[saveSlot]) {
            loadEntities();
            loadPlayer();
            loadPlayerStats();
        } else {
            // tables[5] holds each mode's weapon list and tables[11] the six placement floats of
            // each world.
            short[] weapons = tables[5][gameMode];
            float[] stats = new float[6];
            for (int i = 0; i < 6; i++) {
                stats[i] = tables[11][worldIndex][i];
            }
            player.applyState(stats, weapons);
            // Starting guns per mode: mode 0 gets gun 0, mode 1 gun 6, mode 2 guns 5 and 13, mode
            // 3 gun 0. Modes 0 to 2 also create Gun 16 and Gun 17, whose results are not kept
            // here.
            if (gameMode == 0) {
                Player2.unlockWeapon(0);
                new Gun(16);
                new Gun(17);
            } else if (gameMode != 3) {
                if (gameMode != 1) {
                    if (gameMode == 2) {
                        Player2.unlockWeapon(5);
                        Player2.unlockWeapon(13);
                        new Gun(16);
                        new Gun(17);
                    }
                } else {
                    Player2.unlockWeapon(6);
                    new Gun(16);
                    new Gun(17);
                }
            } else {
                Player2.unlockWeapon(0);
            }
            player.equipWeapon(0);
        }
        player.changeState((byte) 0);
        addNode(player.viewCamera);
        activeCameraRig = player.viewCamera;
        // The world renders from the player's camera, so the camera rig is added to the world
        // first.
        world.setActiveCamera(activeCameraRig.getCamera());
        fired = false;
        bombThrown = false;
        player.maxValue = 0;
        player.currentValue = 0;
        player.rankScore = 0L;
        player.combo = 0;

        return true;
    }

    /**
     * Creates the enemy pool on first use and empties the candidate list on each call.
     */
    protected static final boolean initPool() {
        if (enemies == null) {
            enemies = new EnemyController[enemyCount];
            for (int i = 0; i < enemyCount; i++) {
                enemies[i] = new EnemyController();
            }
        }
        if (activePool == null) {
            activePool = new Vector();
        } else {
            activePool.removeAllElements();
        }
        return true;
    }

    /**
     * Spawns one unit into enemies[slot] and rolls the next delay. Returns false when the wave is
     * used up, or while the scripted spawns wait for the field to clear.
     */
    protected final boolean spawnUnit(int slot) {
        if (remainingSpawns <= 0) {
            return false;
        }

        // scripted spawns for the last stage of the first world
        if (gameMode == 0 && worldIndex == 0 && frameBonus == 5 && remainingSpawns > 3) {
            // The scripted path waits until no enemy is active, re-rolling the delay instead of
            // spawning.
            int anyAlive = 0;
            for (int i = 0; i < enemyCount; i++) {
                if (enemies[i].active) {
                    anyAlive = 1;
                }
            }
            if (anyAlive != 0) {
                nextSpawnTime = randomInt(sceneData[7][frameBonus][1]) + sceneData[7][frameBonus][0];
                return false;
            }
            // With 5 left, the row's first type spawns, the sweep check starts, and the enemy goes
            // to whichever of the two fixed points is farther from the player.
            if (remainingSpawns == 5) {
                scanActive = true;
                enemies[slot].spawn(spawnTable[frameBonus][0], player);
                // The count is lowered directly in spawnTable. A row is used up over a round and
                // is only read again if the table is reloaded, because resetRound rebuilds
                // waveEnemyCount from the counts as they stand at that moment.
                spawnTable[frameBonus][1]--;
                // Example: a player at (90, 0, 40) is 8 from the first point and 102 from the
                // second, so the enemy appears at (90, 0, -62).
                if (player.lastPosition.subtract(new Vec3(90.0f, 0.0f, 48.0f)).length()
                        > player.lastPosition.subtract(new Vec3(90.0f, 0.0f, -62.0f)).length()) {
                    enemies[slot].setPosition(90.0f, 0.0f, 48.0f);
                } else {
                    enemies[slot].setPosition(90.0f, 0.0f, -62.0f);
                }
            } else if (remainingSpawns == 4) {
                enemies[slot].spawn(spawnTable[frameBonus][0], player);
                spawnTable[frameBonus][1]--;
                if (player.lastPosition.subtract(new Vec3(90.0f, 0.0f, 48.0f)).length()
                        > player.lastPosition.subtract(new Vec3(90.0f, 0.0f, -62.0f)).length()) {
                    enemies[slot].setPosition(90.0f, 0.0f, 48.0f);
                } else {
                    enemies[slot].setPosition(90.0f, 0.0f, -62.0f);
                }
            }
        } else {
            // A random pair index is drawn; if that type is used up, the search steps forward and
            // wraps to 0. It relies on some count being left, which holds while remainingSpawns
            // and the counts fall together from the same total.
            int index = randomInt(spawnTable[frameBonus].length / 2);
            if (spawnTable[frameBonus][(index << 1) + 1] > 0) {
                enemies[slot].spawn(spawnTable[frameBonus][index << 1], player);
                spawnTable[frameBonus][(index << 1) + 1]--;
            } else {
                // move on to the next type that still has units left
                while (spawnTable[frameBonus][(index << 1) + 1] <= 0) {
                    index++;
                    if (index >= spawnTable[frameBonus].length / 2) {
                        index = 0;
                    }
                }
                enemies[slot].spawn(spawnTable[frameBonus][index << 1], player);
                spawnTable[frameBonus][(index << 1) + 1]--;
            }
            // The spawn point is drawn from the section's range. Example: regionBase 4 and regionW
            // 5 give points 4 to 8.
            int point = randomInt(regionW) + regionBase;
            enemies[slot].setPosition(sceneData[3][point][0], sceneData[3][point][1], sceneData[3][point][2]);
            enemies[slot].actorSlot = sceneData[4][point][0];
        }

        // Shared tail: the controller is reset, the spawn counted and the next delay rolled.
        enemies[slot].reset();
        remainingSpawns--;
        nextSpawnTime = randomInt(sceneData[7][frameBonus][1]) + sceneData[7][frameBonus][0];
        spawnCount++;
        return true;
    }

    /**
     * Each frame, finds the enemies the aim ray can hit, sorts them by distance, sets aimedTarget
     * and hoverTarget, and gives up to weapon.pierce nearest enemies a targetSlot that
     * fireAtTargets acts on. Enemies not marked keep targetSlot -1.
     */
    public final void updateTargets() {
        activePool.removeAllElements();
        float[] rayData = new float[6];
        // -1 means no enemy was marked this frame; it becomes 0 when the first, nearest pierced
        // target gets a slot.
        Gun.sideIndex = -1;
        for (int i = 0; i < enemyCount; i++) {
            enemies[i].targetSlot = -1;
            if (enemies[i].active && enemies[i].sprite.visible && !enemies[i].dead) {
                Vec3 offset;
                // dot is the enemy's offset projected on the view direction.
                float dot = (offset = enemies[i].sprite.position.subtract(player.lastPosition)).dot(player.viewCamera.direction);
                // ray/sphere test of the aim direction against the enemy's hit radius
                float disc = enemies[i].getStat((byte) 9) * enemies[i].getStat((byte) 9) - offset.length() * offset.length() + dot * dot;
                player.spareIntersection = new RayIntersection();
                // Centre-of-screen pick from the camera; its result tells whether a pickable
                // surface lies under the crosshair.
                world.pick(1, 0.5F, 0.5F, player.viewCamera.getCamera(), player.spareIntersection);
                player.spareIntersection.getRay(rayData);
                aimedTarget = null;
                // A second pick runs nearly level at height 0.1 from the player along the negated
                // view direction, the same negation used when the aim point is built from the eye.
                world.pick(1, player.lastPosition.x, 0.1F, player.lastPosition.z, -player.viewCamera.direction.x, 0.1F, -player.viewCamera.direction.z, player.hitIntersection);
                if (player.hitIntersection.getIntersected() != null && player.hitIntersection.getIntersected().isPickingEnabled()) {
                    aimedTarget = player.viewCamera.eye.add(player.viewCamera.direction.scale(-player.hitIntersection.getDistance()));
                    aimedTarget = resolveAimTarget(aimedTarget);
                }
                hoverTarget = null;
                if (aimedTarget != null) {
                    hoverTarget = aimedTarget.copy();
                    hoverTarget.y = 0.0F;
                }
                if (disc >= 0.0F) {
                    // Example: hit radius 5, offset length 13 and projection 12 give disc 25 - 169
                    // + 144 = 0, a grazing hit, with aimDistance |12 - 0| = 12.
                    enemies[i].aimDistance = Math.abs((float) (dot - Math.sqrt(disc)));
                    // An enemy is accepted unless a pickable surface was hit under the crosshair
                    // and the flattened surface point is nearer to the player than the enemy.
                    if (hoverTarget == null || !(hoverTarget.subtract(player.lastPosition).length() < offset.length()) || player.spareIntersection.getIntersected() == null || !player.spareIntersection.getIntersected().isPickingEnabled()) {
                        // Type-4 enemies on a route (pathIndex >= 0) are filtered: without zoom,
                        // gun 15 and guns 6 to 8 may target them and other guns may not.
                        if (player.zoomed || enemies[i].kind != 4 || enemies[i].pathIndex < 0) {
                            if (player.zoomed && enemies[i].kind == 4 && enemies[i].pathIndex >= 0) {
                                float dist = measureOffset(enemies[i].sprite.position);
                                // Zoomed shots at type-4 enemies on the route only count inside
                                // certain height bands. Gun types 15 and 6-8 also reach dist <= 0,
                                // and every gun reaches the band (-15, -10].
                                if ((player.weapon.gunType == 15 || (player.weapon.gunType <= 8 && player.weapon.gunType >= 6)) && dist <= 0.0F || (dist > -15.0F && dist <= -10.0F)) {
                                    activePool.addElement(enemies[i]);
                                } else {
                                    // A aimDistance of -1 marks an enemy that was tested this frame and
                                    // rejected. It is never added to the pool, so the value
                                    // matters only to other code that reads aimDistance.
                                    enemies[i].aimDistance = -1.0F;
                                }
                            } else {
                                activePool.addElement(enemies[i]);
                            }
                        } else if (player.weapon.gunType == 15 || (player.weapon.gunType <= 8 && player.weapon.gunType >= 6)) {
                            activePool.addElement(enemies[i]);
                        } else {
                            enemies[i].aimDistance = -1.0F;
                        }
                    } else {
                        enemies[i].aimDistance = -1.0F;
                    }
                } else {
                    enemies[i].aimDistance = -1.0F;
                }
            }
        }
        // Bubble sort by ascending aimDistance. After this the nearest candidate is at index 0, and the
        // pierce loop below takes enemies from the front.
        for (int i = 0; i < activePool.size(); i++) {
            for (int j = 0; j < activePool.size() - i - 1; j++) {
                if (((EnemyController) activePool.elementAt(j)).aimDistance > ((EnemyController) activePool.elementAt(j + 1)).aimDistance) {
                    Object farther = activePool.elementAt(j);
                    activePool.setElementAt(activePool.elementAt(j + 1), j);
                    activePool.setElementAt(farther, j + 1);
                }
            }
        }
        // After sorting, the aim point is rebuilt from the nearest candidate, raised by its height
        // offset.
        aimedTarget = null;
        player.spareIntersection = new RayIntersection();
        world.pick(1, 0.5F, 0.5F, player.viewCamera.getCamera(), player.spareIntersection);
        if (activePool.size() > 0 && !((EnemyController) activePool.firstElement()).dead) {
            aimedTarget = ((EnemyController) activePool.firstElement()).sprite.position.copy();
            aimedTarget.y += measureOffset(aimedTarget);
            hoverTarget = null;
            if (aimedTarget != null) {
                hoverTarget = aimedTarget.copy();
                hoverTarget.y = 0.0F;
            }
        } else if (player.spareIntersection.getIntersected() != null) {
            player.spareIntersection = new RayIntersection();
            world.pick(1, player.lastPosition.x, 0.1F, player.lastPosition.z, -player.viewCamera.direction.x, 0.1F, -player.viewCamera.direction.z, player.spareIntersection);
            if (player.spareIntersection.getIntersected() != null && player.spareIntersection.getIntersected().isPickingEnabled()) {
                aimedTarget = player.viewCamera.eye.add(player.viewCamera.direction.scale(-player.spareIntersection.getDistance()));
                aimedTarget = resolveAimTarget(aimedTarget);
            }
            hoverTarget = null;
            if (aimedTarget != null) {
                hoverTarget = aimedTarget.copy();
                hoverTarget.y = 0.0F;
            }
            return;
        }
        // Takes the nearest candidate up to pierce times and picks slot 1 or 0 from its height
        // offset band; a candidate outside every band keeps slot -1. Each is removed once
        // examined, so the next pass takes the next nearest.
        for (int i = 0; i < player.weapon.pierce; i++) {
            if (activePool.size() > 0) {
                EnemyController target = (EnemyController) activePool.firstElement();
                float dist = measureOffset(target.sprite.position);
                // Example for a type-4 enemy on a route: offset -11 gives slot 1 and offset -14
                // gives slot 0.
                if (target.kind == 4 && target.pathIndex >= 0 && target.pathIndex >= 0) {
                    if (dist > -13.0F && dist <= -9.0F) {
                        target.targetSlot = 1;
                        if (i == 0) {
                            Gun.sideIndex = 0;
                        }
                    } else if (dist <= -13.0F && dist > -15.0F) {
                        target.targetSlot = 0;
                        if (i == 0) {
                            Gun.sideIndex = 0;
                        }
                    }
                } else if (target.kind == 3 && target.behavior == 8) {
                    if (target.enemyType > 16 && target.phase == 2 && dist < 8.0F) {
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
                } else if (target.enemyType > 16 && target.phase == 2) {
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
                    // comes from column 14 of tables[1] for this gun type. For example, with a
                    // value of 30, a roll of 0-30 gives slot 1.
                    if (randomInt(100) <= tables[1][player.weapon.gunType][14]) {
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

    /**
     * Charges the volley gauge according to tutorial 2's state: empty before state 2, full at
     * state 2, and one tick per call above it. It then moves the gauge marker and briefly shows
     * st13 near full.
     */
    public final void updateProgressBar() {
        if (getTutorialState(2) < 2) {
            Gun.shieldTimer = 0;
        } else if (getTutorialState(2) == 2) {
            Gun.shieldTimer = Gun.shieldMax;
        } else {
            // Tutorial state 3 and above charges one tick per call and stops at shieldMax.
            if (Gun.shieldTimer >= Gun.shieldMax) {
                return;
            }
            Gun.shieldTimer++;
        }
        // The bar moves down from y 323 by up to 35, in proportion to the charge. At shieldTimer 0
        // it sits at 323, at half charge 340, and at full charge 358.
        hudScene.getElement("st12").setY((short) (323.0F + (float) Gun.shieldTimer / Gun.shieldMax * 35.0F));
        // Example with shieldMax 100: st13 appears at 97 and hides at 99; at 100 the early return
        // leaves it as it is, and updateProgress blinks it from then on.
        if (Gun.shieldTimer + 3 == Gun.shieldMax) {
            hudScene.getElement("st13").setVisible(true);
        } else if (Gun.shieldTimer + 1 == Gun.shieldMax) {
            hudScene.getElement("st13").setVisible(false);
        }
    }

    /**
     * Fires the charged volley. It needs a full gauge and, after the third free volley, enough
     * coins; it then resets the gauge, pays, counts one shot and one hit, damages each live enemy,
     * starts the blast timer and raises the next price.
     */
    public final void fireVolley() {
        if (Gun.shieldTimer < Gun.shieldMax) {
            return;
        }
        // The first three volleys are free. After that, each volley needs at least volleyPrice
        // coins, which are then deducted.
        if (Gun.shieldCount >= 3 && player.coins < player.volleyPrice) {
            return;
        }
        Gun.shieldTimer = 0;
        hudScene.getElement("st13").setVisible(false);
        if (Gun.shieldCount < 3) {
            Gun.shieldCount++;
        } else {
            player.addCoins(-player.volleyPrice);
        }
        // The volley counts as one shot and one hit whether or not an enemy takes damage.
        player.maxValue++;
        player.currentValue++;
        for (int i = 0; i < enemies.length; i++) {
            // An enemy with stat 0 or stat 1 at 0 or below is treated as dead and skipped, and a
            // kill is counted when one drops there after the hit.
            if (enemies[i].getStat((byte) 1) <= 0.0F || enemies[i].getStat((byte) 0) <= 0.0F) {
                continue;
            }
            Effects.spawn((byte) 6, enemies[i].sprite.position, player.viewCamera.direction);
            enemies[i].takeHit(Gun.shieldGun.damage, false, (byte) Gun.shieldGun.splashRadius, (byte) 2);
            if (enemies[i].getStat((byte) 1) <= 0.0F || enemies[i].getStat((byte) 0) <= 0.0F) {
                multiKills++;
            }
        }
        // 40 ticks of blast: renderScene hides the world and scene groups until the timer falls to
        // 10.
        Gun.blastTimer = 40;
        // The price rises by 500 per volley and is clamped at 5000; for example 4800 becomes 5300
        // and is cut back to 5000.
        if (player.volleyPrice < 5000) {
            player.volleyPrice += 500;
        }
        if (player.volleyPrice >= 5000) {
            player.volleyPrice = 5000;
        }
    }

    /**
     * Lands a thrown bomb at the aim point when it lies within range, else at full range along the
     * view, counting one shot and one hit when an enemy is caught.
     */
    public final void fireAtAim() {
        player.maxValue++;
        // Range grows with the tilt: tiltAngle 10 gives 120.
        float range = 100.0F + player.tiltAngle * 2.0F;
        if (aimedTarget != null && !(aimedTarget.subtract(player.lastPosition).length() > range)) {
            Effects.spawn((byte) 5, aimedTarget, player.viewCamera.direction);
            if (applyDamageInRange(aimedTarget, Gun.bombGun.cooldown)) {
                player.currentValue++;
            }
        } else {
            Effects.spawn((byte) 5, player.lastPosition.add(player.viewCamera.direction.scale(-range)), player.viewCamera.direction);
            if (applyDamageInRange(player.lastPosition.add(player.viewCamera.direction.scale(-range)), Gun.bombGun.cooldown)) {
                player.currentValue++;
            }
        }
        // bombThrown stays set during applyDamageInRange, which makes it use the bomb's damage,
        // and is cleared afterwards.
        bombThrown = false;
    }

    /**
     * Multi-ray shot: for each of weapon.hitCount passes it aims along a slightly turned
     * direction, picks the nearest enemy the ray reaches and applies damage by height band and
     * range. One shot is counted, plus one hit when a pass found a target.
     */
    public final void sweepFire() {
        int hit = 0;
        for (int pass = 0; pass < player.weapon.hitCount; pass++) {
            activePool.removeAllElements();
            float[] rayData = new float[6];
            Gun.sideIndex = -1;
            for (int k = 0; k < enemyCount; k++) {
                if (enemies[k].active && enemies[k].sprite.visible && !enemies[k].dead) {
                    Vec3 offset = enemies[k].sprite.position.subtract(player.lastPosition);
                    Vec3 aim;
                    // Turn offsets by pass: 2, 4, -2, none, then -4 for the fifth pass and beyond.
                    if (pass == 0) {
                        aim = player.viewCamera.directionAt(2.0F);
                    } else if (pass == 1) {
                        aim = player.viewCamera.directionAt(4.0F);
                    } else if (pass == 2) {
                        aim = player.viewCamera.directionAt(-2.0F);
                    } else if (pass == 3) {
                        aim = player.viewCamera.direction;
                    } else {
                        aim = player.viewCamera.directionAt(-4.0F);
                    }
                    float dot = offset.dot(aim);
                    float disc = enemies[k].getStat((byte) 9) * enemies[k].getStat((byte) 9) - offset.length() * offset.length() + dot * dot;
                    player.spareIntersection = new RayIntersection();
                    world.pick(1, 0.5F, 0.5F, player.viewCamera.getCamera(), player.spareIntersection);
                    player.spareIntersection.getRay(rayData);
                    if (disc >= 0.0F) {
                        enemies[k].aimDistance = Math.abs((float) (dot - Math.sqrt(disc)));
                        // Unlike updateTargets, this reuses hoverTarget from the last aim update
                        // and applies no route filtering before sorting.
                        if (hoverTarget == null || !(hoverTarget.subtract(player.lastPosition).length() < offset.length()) || player.spareIntersection.getIntersected() == null || !player.spareIntersection.getIntersected().isPickingEnabled()) {
                            activePool.addElement(enemies[k]);
                        } else {
                            enemies[k].aimDistance = -1.0F;
                        }
                    } else {
                        enemies[k].aimDistance = -1.0F;
                    }
                }
            }
            for (int k = 0; k < activePool.size(); k++) {
                for (int m = 0; m < activePool.size() - k - 1; m++) {
                    if (((EnemyController) activePool.elementAt(m)).aimDistance > ((EnemyController) activePool.elementAt(m + 1)).aimDistance) {
                        Object farther = activePool.elementAt(m);
                        activePool.setElementAt(activePool.elementAt(m + 1), m);
                        activePool.setElementAt(farther, m + 1);
                    }
                }
            }
            EnemyController target;
            if (activePool.size() > 0 && !(target = (EnemyController) activePool.firstElement()).dead) {
                float dist = measureOffset(target.sprite.position);
                float distance = target.sprite.position.subtract(player.lastPosition).length();
                if (target.kind == 4 && target.pathIndex >= 0) {
                    if ((player.weapon.gunType == 15 || (player.weapon.gunType <= 8 && player.weapon.gunType >= 6)) && dist <= 0.0F) {
                        target.stunned = true;
                        // Beyond 60 units the hit carries no splash radius; within 60 the weapon's
                        // splash applies and some bands pass true as the second argument.
                        if (distance > 60.0F) {
                            target.takeHit(player.weapon.damage, false, (byte) 0, (byte) 0);
                        } else {
                            target.takeHit(player.weapon.damage, false, (byte) player.weapon.splashRadius, (byte) 0);
                        }
                        target.stunned = false;
                    } else if (dist > -12.0F && dist <= -10.0F) {
                        if (distance > 60.0F) {
                            target.takeHit(player.weapon.damage, false, (byte) 0, (byte) 0);
                        } else {
                            target.takeHit(player.weapon.damage, true, (byte) player.weapon.splashRadius, (byte) 0);
                        }
                    } else if (dist <= -12.0F && dist > -15.0F) {
                        if (distance > 60.0F) {
                            target.takeHit(player.weapon.damage, false, (byte) 0, (byte) 0);
                        } else {
                            target.takeHit(player.weapon.damage, false, (byte) player.weapon.splashRadius, (byte) 0);
                        }
                    }
                } else if (target.kind == 3 && target.behavior == 8) {
                    if (dist <= 0.0F && dist > -15.0F) {
                        if (distance > 60.0F) {
                            target.takeHit(player.weapon.damage, false, (byte) 0, (byte) 0);
                        } else {
                            target.takeHit(player.weapon.damage, false, (byte) player.weapon.splashRadius, (byte) 0);
                        }
                    }
                } else if (dist > 0.0F && dist < 3.0F) {
                    if (distance > 60.0F) {
                        target.takeHit(player.weapon.damage, false, (byte) 0, (byte) 0);
                    } else {
                        target.takeHit(player.weapon.damage, true, (byte) player.weapon.splashRadius, (byte) 0);
                    }
                } else if (dist <= 0.0F && dist > -15.0F) {
                    if (distance > 60.0F) {
                        target.takeHit(player.weapon.damage, false, (byte) 0, (byte) 0);
                    } else {
                        target.takeHit(player.weapon.damage, false, (byte) player.weapon.splashRadius, (byte) 0);
                    }
                }
                // hit is set as soon as a live nearest candidate exists, even if its offset falls
                // outside every damage band.
                hit = 1;
                if (target.dead) {
                    multiKills++;
                }
            }
        }
        fired = false;
        player.maxValue++;
        if (hit != 0) {
            player.currentValue++;
            return;
        }
        // On a complete miss the impact effect depends on the aim point's height: effect 1 above y
        // 0, effect 3 otherwise.
        if (aimedTarget != null) {
            if (aimedTarget.y > 0.0F) {
                Effects.spawn((byte) 1, aimedTarget, player.viewCamera.direction);
            } else {
                Effects.spawn((byte) 3, aimedTarget, player.viewCamera.direction);
            }
        }
    }

    /**
     * Applies the slots chosen by updateTargets: slot 0 passes false to takeHit and slot 1 passes
     * true. Mode 2 uses a flat 100, and guns 1 and 13 fired without zoom deal 60%, so damage 50
     * becomes 30.
     */
    public final void fireAtTargets() {
        int hit = 0;
        for (int i = 0; i < enemyCount; i++) {
            if (enemies[i].targetSlot < 0) {
                continue;
            }
            if (enemies[i].getStat((byte) 1) <= 0.0F || enemies[i].getStat((byte) 0) <= 0.0F) {
                continue;
            }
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
                if (enemies[i].targetSlot == 0) {
                    enemies[i].takeHit((int) (player.weapon.damage * 0.6F), false, (byte) player.weapon.splashRadius, (byte) 0);
                } else if (enemies[i].targetSlot == 1) {
                    enemies[i].takeHit((int) (player.weapon.damage * 0.6F), true, (byte) player.weapon.splashRadius, (byte) 0);
                }
            }
            hit = 1;
            if (enemies[i].getStat((byte) 1) <= 0.0F || enemies[i].getStat((byte) 0) <= 0.0F) {
                multiKills++;
            }
        }
        // A weapon with a positive cooldown value also blasts the aim point, using that value as
        // the blast radius.
        if (player.weapon.cooldown > 0 && aimedTarget != null) {
            applyDamageInRange(aimedTarget, player.weapon.cooldown);
        }
        fired = false;
        player.maxValue++;
        if (hit != 0) {
            player.currentValue++;
            if (player.weapon.gunType == 12) {
                Effects.spawn((byte) 4, aimedTarget, player.viewCamera.direction);
            }
        } else if (aimedTarget != null) {
            if (player.weapon.gunType == 12) {
                Effects.spawn((byte) 4, aimedTarget, player.viewCamera.direction);
            } else if (aimedTarget.y > 0.0F) {
                Effects.spawn((byte) 1, aimedTarget, player.viewCamera.direction);
            } else {
                Effects.spawn((byte) 3, aimedTarget, player.viewCamera.direction);
            }
        }
    }

    /**
     * Damages every live enemy within range of the point with linear falloff, counts kills, and
     * hurts the player by 1 if the player stands inside the radius too. Returns whether an enemy
     * was within range.
     */
    private boolean applyDamageInRange(Vec3 target, float range) {
        boolean hitAny = false;
        for (int i = 0; i < enemyCount; i++) {
            if (enemies[i].dead) {
                continue;
            }
            float dist;
            if ((dist = enemies[i].sprite.position.subtract(target).length()) <= range) {
                if (bombThrown) {
                    // Example: damage 100, rangeValue 5 and distance 8 give 100 - 40 = 60.
                    enemies[i].takeHit((int) (Gun.bombGun.damage - Gun.bombGun.rangeValue * dist), false, (byte) Gun.bombGun.splashRadius, (byte) 1);
                } else {
                    enemies[i].takeHit((int) (player.weapon.damage - player.weapon.rangeValue * dist), false, (byte) player.weapon.splashRadius, (byte) 0);
                }
                hitAny = true;
            }
            // Enemies dead on entry were skipped above, so this counts only those killed by this
            // blast.
            if (enemies[i].dead) {
                multiKills++;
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
        // The offset scales with the distance from the player and takes the sign of
        // BaseCanvas.sinOf(tiltAngle), so it is 0 for a point at the player's position.
        return target.subtract(player.lastPosition).length() * BaseCanvas.sinOf(player.tiltAngle);
    }

    /**
     * Turns a picked surface point into the aim point. With a level or raised tilt it returns null
     * for no hit or the raised hit point; with a downward tilt it caps the reach at the distance
     * where the ray has dropped 15 units.
     */
    private Vec3 resolveAimTarget(Vec3 target) {
        if (target == null && player.tiltAngle >= 0.0F) {
            return null;
        }
        if (player.tiltAngle < 0.0F) {
            // sinOf is negative here, so range is positive; a surface farther than range is
            // replaced by the point range units along the view.
            float range = -15.0F / BaseCanvas.sinOf(player.tiltAngle);
            if (target != null && !(range < target.subtract(player.lastPosition).length())) {
                target.y += measureOffset(target);
                return target;
            }
            return player.lastPosition.subtract(player.viewCamera.direction.scale(range));
        }
        target.y += measureOffset(target);
        return target;
    }

    /**
     * While the scripted sweep runs, watches whether the player faces an active type-4 enemy; a
     * match ends the sweep and opens message 165.
     */
    public final void checkSweepEnd() {
        if (!scanActive) {
            return;
        }
        for (int i = 0; i < enemyCount; i++) {
            if (enemies[i].active && enemies[i].kind == 4) {
                Vec3 offset;
                (offset = enemies[i].sprite.position.subtract(player.lastPosition)).normalize();
                // The view direction points opposite the way the player looks, as the picks use
                // its negation, so a dot below -0.9 puts the enemy within about 26 degrees of the
                // line of sight.
                if (player.viewCamera.direction.dot(offset) < -0.9) {
                    scanActive = false;
                    swept = true;
                    showMenu((byte) 0, getText(165));
                }
            }
        }
    }

    /**
     * Blinks HUD hints while their tutorials are in state 2, then leaves them shown and moves the
     * tutorial to state 3 when the countdown ends. It also blinks the world screen's icons st1 to
     * st5 while the matching cooldown is between 1 and 29.
     */
    public final void updateIndicators() {
        if (switchHintTicks > 0) {
            if (getTutorialState(3) == 2 && switchHintTicks % 3 == 0) {
                if (hudScene.getElement("st9").isVisible()) {
                    hudScene.getElement("st9").setVisible(false);
                } else {
                    hudScene.getElement("st9").setVisible(true);
                }
            }
            switchHintTicks--;
        } else if (getTutorialState(3) == 2) {
            hudScene.getElement("st9").setVisible(true);
            setTutorialState(3, (byte) 3);
        }
        if (grenadeHintTicks > 0) {
            if (getTutorialState(1) == 2 && grenadeHintTicks % 3 == 0) {
                if (hudScene.getElement("st11").isVisible()) {
                    hudScene.getElement("st11").setVisible(false);
                } else {
                    hudScene.getElement("st11").setVisible(true);
                }
            }
            grenadeHintTicks--;
        } else if (getTutorialState(1) == 2) {
            hudScene.getElement("st11").setVisible(true);
            setTutorialState(1, (byte) 3);
        }
        hudScene.getElement("st2").setWidth(100);
        // An icon is hidden on cooldown values divisible by 3 while it is visible; on other ticks,
        // or when it is already hidden, it is shown.
        for (int i = 0; i < 5; i++) {
            if (player.cooldowns[i] > 0 && player.cooldowns[i] < 30) {
                if (player.cooldowns[i] % 3 == 0 && gui.getScreen("world").getElement("st" + (i + 1)).isVisible()) {
                    gui.getScreen("world").getElement("st" + (i + 1)).setVisible(false);
                } else {
                    gui.getScreen("world").getElement("st" + (i + 1)).setVisible(true);
                }
            }
        }
    }

    /**
     * Reads column 0 of the entry; index must be within the nine rows.
     */
    public static byte getTutorialState(int index) {
        return (byte)tutorialStates[index][0];
    }

    /**
     * Moves tutorial index to state. Entering state 1 is refused unless the tutorial is still at
     * 0, so it plays once; other states are accepted as given. Entering state 1 also opens the
     * "speak" screen with the tutorial's text.
     */
    public final boolean setTutorialState(int index, byte state) {
        if (state == 1 && tutorialStates[index][0] != 0) {
            return false;
        }
        tutorialStates[index][0] = state;
        tutorialActive = false;
        activeTutorial = -1;
        // After every change the whole table is rescanned: tutorialActive and activeTutorial
        // always point to the lowest-index option in state 1, or to none (false, -1).
        for (int i = 0; i < tutorialStates.length; i++) {
            if (tutorialStates[i][0] == 1) {
                tutorialActive = true;
                this.activeTutorial = (byte) i;
                break;
            }
        }

        if (state == 1) {
            // The speaker layout depends on the text's prefix: one layout shows st5 and the other
            // st3 and st4, with the text at x 97 in both.
            if (stringTable[tutorialStates[index][1]].startsWith("Джек")) {
                gui.getScreen("speak").getElement("st3").setVisible(false);
                gui.getScreen("speak").getElement("st4").setVisible(false);
                gui.getScreen("speak").getElement("st5").setVisible(true);
                gui.getScreen("speak").getElement("ta0").setX((short) 97);
            } else {
                gui.getScreen("speak").getElement("st3").setVisible(true);
                gui.getScreen("speak").getElement("st4").setVisible(true);
                gui.getScreen("speak").getElement("st5").setVisible(false);
                gui.getScreen("speak").getElement("ta0").setX((short) 97);
            }
            gui.getScreen("speak").getElement("ta0").setColor(0xffffff);
            gui.getScreen("speak").getElement("ta0").setText(stringTable[tutorialStates[index][1]]);
            gui.show("speak", true);
        }
        return true;
    }

    /**
     * Nothing is drawn unless the player is zoomed and not in mode 12.
     */
    protected final void drawSelection(Graphics g) {
        if (!player.zoomed || player.getState() == 12) {
            return;
        }

        // Draws the held gun: the charging image at the hip placement, or the idle image at the
        // aim placement, each with a muzzle flash on frame 1 of its firing behaviour when the gun
        // type has a nonzero offset.
        if (player.charging && player.gunImages[1] != null) {
            // spriteOffsets rows hold x, y pairs at index gunType * 2; an x of 0 means no flash
            // for that type. The anchor 20 is Graphics.TOP | Graphics.LEFT.
            if (player.behavior == 6
                    && player.frame == 1
                    && Gun.spriteOffsets[1][player.weapon.gunType << 1] != 0) {
                g.drawImage(Gun.fireImage,
                        Gun.spriteOffsets[1][player.weapon.gunType << 1] + player.offsetX,
                        Gun.spriteOffsets[1][(player.weapon.gunType << 1) + 1] + player.offsetY,
                        20);
            }
            g.drawImage(player.gunImages[1], player.hipX + player.offsetX, player.hipY + player.offsetY, Graphics.TOP | Graphics.LEFT);
        } else if (player.gunImages[0] != null) {
            if (player.behavior == 3
                    && player.frame == 1
                    && Gun.spriteOffsets[0][player.weapon.gunType << 1] != 0) {
                g.drawImage(Gun.fireImage,
                        Gun.spriteOffsets[0][player.weapon.gunType << 1] + player.offsetX,
                        Gun.spriteOffsets[0][(player.weapon.gunType << 1) + 1] + player.offsetY,
                        20);
            }
            g.drawImage(player.gunImages[0], player.aimX + player.offsetX, player.aimY + player.offsetY, Graphics.TOP | Graphics.LEFT);
        }

        // Behaviour 8 shows a centred overlay image on frame 1 and a small rounded rectangle on
        // frame 2.
        if (player.behavior == 8) {
            if (player.frame == 1) {
                g.drawImage(Gun.agImage,
                        (getScreenWidth() - Gun.agImage.getWidth()) >> 1,
                        (getScreenHeight() - Gun.agImage.getHeight()) >> 1,
                        20);
            } else if (player.frame == 2) {
                g.setColor(0x6A8E74);
                g.fillRoundRect(130, 80, 12, 10, 5, 5);
            }
        }
    }

    /**
     * Draws the 3D frame in order: world and static nodes, world 2 groups, active enemies, effect
     * groups, then the Effects class's own drawing. Apart from enemies and Effects.render, these
     * are skipped while the blast timer is above 10.
     */
    protected final void renderScene(Graphics g) {
        if (graphics3D == null) {
            graphics3D = Graphics3D.getInstance();
        }

        // The target is released in the finally block, so an exception while rendering, which is
        // only printed, still releases it.
        graphics3D.bindTarget(g);
        graphics3D.setViewport(0, 0, getScreenWidth(), getScreenHeight());

        try {
            // flash drops the world and scene groups for one frame only and is cleared here,
            // so the following frame draws them again.
            if (Effects.flash) {
                Effects.flash = false;
            } else if (Gun.blastTimer <= 10) {
                if (world != null && world.getChildCount() > 0) {
                    graphics3D.render(world);
                }
                if (partNodes != null) {
                    for (int i = 0; i < partNodes.length; i++) {
                        partNodes[i].render(graphics3D, true);
                    }
                }
                if (rouletteModel != null) {
                    rouletteModel.render(graphics3D, false);
                }
                if (actors != null) {
                    for (int i = 0; i < actors.length; i++) {
                        if (actors[i].model != null) {
                            actors[i].model.render(graphics3D, true);
                        }
                    }
                }
                if (overlayGroup != null) {
                    overlayGroup.render(graphics3D, false);
                }
            }

            if (groups != null && Gun.blastTimer <= 10) {
                for (int j = 0; j < groups.length; j++) {
                    if (groups[j] != null) {
                        groups[j].render(graphics3D, true);
                    }
                }
            }

            if (enemies != null) {
                for (int j = 0; j < enemies.length; j++) {
                    if (enemies[j].sprite != null && enemies[j].active) {
                        enemies[j].sprite.render(graphics3D, true);
                    }
                }
            }

            if (effects.size() > 0 && Gun.blastTimer <= 10) {
                for (int j = 0; j < effects.size(); j++) {
                    ((SceneGroup) effects.elementAt(j)).render(graphics3D, true);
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
     * Draws the damage frames and the hit flash. Each frame is one corner image drawn at the top
     * left and mirrored or rotated into the other three quarters at centerX and centerY.
     */
    public final void drawOverlay(Graphics g) {
        // A running cooldowns[2] outranks the hit frame (shown when hit and while one hit point
        // is left): when both apply, only image 245 is drawn.
        if (player.cooldowns[2] > 0) {
            g.drawImage(gui.getImage(245), 0, 0, Graphics.TOP | Graphics.LEFT);
            g.drawRegion(gui.getImage(245), 0, 0, gui.getImage(245).getWidth(), gui.getImage(245).getHeight(), Sprite.TRANS_MIRROR, centerX(), 0, Graphics.TOP | Graphics.LEFT);
            g.drawRegion(gui.getImage(245), 0, 0, gui.getImage(245).getWidth(), gui.getImage(245).getHeight(), Sprite.TRANS_MIRROR_ROT180, 0, centerY(), Graphics.TOP | Graphics.LEFT);
            g.drawRegion(gui.getImage(245), 0, 0, gui.getImage(245).getWidth(), gui.getImage(245).getHeight(), Sprite.TRANS_ROT180, centerX(), centerY(), Graphics.TOP | Graphics.LEFT);
        } else if (player.wasHit || player.isRecoiling || (player.getValue((byte) 0) == 1.0F)) {
            g.drawImage(gui.getImage(211), 0, 0, Graphics.TOP | Graphics.LEFT);
            g.drawRegion(gui.getImage(211), 0, 0, gui.getImage(211).getWidth(), gui.getImage(211).getHeight(), Sprite.TRANS_MIRROR, centerX(), 0, Graphics.TOP | Graphics.LEFT);
            g.drawRegion(gui.getImage(211), 0, 0, gui.getImage(211).getWidth(), gui.getImage(211).getHeight(), Sprite.TRANS_MIRROR_ROT180, 0, centerY(), Graphics.TOP | Graphics.LEFT);
            g.drawRegion(gui.getImage(211), 0, 0, gui.getImage(211).getWidth(), gui.getImage(211).getHeight(), Sprite.TRANS_ROT180, centerX(), centerY(), Graphics.TOP | Graphics.LEFT);
        }
        if (!player.isRecoiling) {
            // Timer values 24, 23 and 22 down to 1 step through three placements of image 210.
            // Each is mirrored (transform 2) when hitAnimIndex is nonzero, and all are offset by
            // hitFlashX.
            if (player.hitFlashTimer == 24) {
                if (player.hitAnimIndex == 0) {
                    g.drawRegion(gui.getImage(210), 0, 0, gui.getImage(210).getWidth(), 27, Sprite.TRANS_NONE, 79 + hitFlashX, 72, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawRegion(gui.getImage(210), 0, 0, gui.getImage(210).getWidth(), 27, Sprite.TRANS_MIRROR, 38 + hitFlashX, 72, Graphics.TOP | Graphics.LEFT);
                }
            } else if (player.hitFlashTimer == 23) {
                // Reaching frame 23 sets wasHit, which makes the hit frame above appear on the
                // following draws.
                player.wasHit = true;
                if (player.hitAnimIndex == 0) {
                    g.drawRegion(gui.getImage(210), 0, 0, gui.getImage(210).getWidth(), gui.getImage(210).getHeight(), Sprite.TRANS_NONE, 61 + hitFlashX, 89, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawRegion(gui.getImage(210), 0, 0, gui.getImage(210).getWidth(), gui.getImage(210).getHeight(), Sprite.TRANS_MIRROR, 56 + hitFlashX, 89, Graphics.TOP | Graphics.LEFT);
                }
            } else if (player.hitFlashTimer <= 22 && player.hitFlashTimer >= 1) {
                if (player.hitAnimIndex == 0) {
                    g.drawRegion(gui.getImage(210), 0, 0, gui.getImage(210).getWidth(), gui.getImage(210).getHeight(), Sprite.TRANS_NONE, 58 + hitFlashX, 92, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawRegion(gui.getImage(210), 0, 0, gui.getImage(210).getWidth(), gui.getImage(210).getHeight(), Sprite.TRANS_MIRROR, 58 + hitFlashX, 92, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * Draws red 2 by 2 dots for live enemies within 300 units on the world screen's radar; nothing
     * is drawn in player state 12 or while the world screen is hidden.
     */
    public final void drawRadar(Graphics g) {
        // The radar shows once gold is zero or below, radarOfferWave has reached worldIndex * 30 +
        // frameBonus, and it is not blocked. forceAdvance forces it on regardless.
        if ((gold <= 0 && ((worldIndex * 30) + frameBonus) <= radarOfferWave && !radarBought) || forceAdvance) {
            if (player.getState() == 12) {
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
                    // side lands 10 pixels off.
                    if (dist < 300.0f) {
                        // The item's Y feeds the value drawn as the dot's y, and its X feeds the
                        // value drawn as its x; 34 offsets to the radar's centre.
                        int dotY = ((((int) pos.dot(player.viewCamera.side)) / 15) + gui.getScreen("world").getElement("st7").getY()) + 34;
                        // Example: a projection of -150 on the view direction gives 150 / 15 = 10,
                        // placing the dot 10 pixels right of st7's x + 34; the int division
                        // truncates toward zero.
                        int dotX = ((((int) (-pos.dot(player.viewCamera.direction))) / 15) + gui.getScreen("world").getElement("st7").getX()) + 34;
                        g.setColor(0xff0000);
                        g.fillRect(dotX, dotY, 2, 2);
                    }
                }
            }
        }
    }

    /**
     * Draws the bomb ammo boxes, but only while st11 is visible, the world screen is shown and the
     * player is not in state 12.
     */
    public final void drawHealthBars(Graphics g) {
        if (!hudScene.getElement("st11").isVisible()) {
            return;
        }

        if (!gui.getScreen("world").isVisible()) {
            return;
        }

        if (player.getState() == 12) {
            return;
        }

        // Ammo slots form two rows of three at a 4-pixel pitch: slots 0 to 2 at y 346, later slots
        // at y 351. Slot 4, for example, sits at x 440 + (1 << 2) = 444. Grey boxes are drawn for
        // maxAmmo slots first, then the first reserveAmmo slots are filled green over them.
        for (int k = 0; k < Gun.bombGun.maxAmmo; k++) {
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

        for (int k = 0; k < Gun.bombGun.reserveAmmo; k++) {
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
     * An M3G node can have one parent, so the node is detached from its current group before it is
     * added to the world.
     */
    private static void addNode(NodePart nodePart) {
        if (nodePart.node.getParent() != null) {
            ((Group) nodePart.node.getParent()).removeChild(nodePart.node);
        }
        world.addChild(nodePart.node);
    }

    /**
     * Tears the level down: empties the world, releases the level, group and part nodes, disposes
     * actors and the player, releases gun assets, stops live enemies, clears the aim list, closes
     * the music and clears effects, then requests a collection.
     */
    public void clearScene() {
        if (world.getChildCount() > 0) {
            while (world.getChildCount() > 0) {
                world.removeChild(world.getChild(0));
            }
        }

        if (characterNode != null) {
            characterNode.release();
            characterNode = null;
        }

        if (groups != null) {
            for (int k = 0; k < groups.length; k++) {
                groups[k].release();
                groups[k] = null;
            }

            groups = null;
        }

        if (partNodes != null) {
            for (int k = 0; k < partNodes.length; k++) {
                partNodes[k].release();
                partNodes[k] = null;
            }

            partNodes = null;
        }

        // Actor entries are disposed and nulled, but the array itself is kept with null entries
        // until buildSlots creates a new one.
        if (actors != null) {
            for (int k = 0; k < actors.length; k++) {
                actors[k].dispose();
                actors[k] = null;
            }
        }

        if (player != null) {
            player.dispose();
            player = null;
        }

        Gun.releaseAssets();
        if (enemies != null) {
            // Only the live ones of the first enemyCount enemies are stopped: removeFromScene counts
            // each one down once.
            for (int k = 0; k < enemyCount; k++) {
                if (enemies[k].active) enemies[k].removeFromScene();
            }
        }

        if (activePool != null) {
            activePool.removeAllElements();
        }

        if (midiPlayer != null) {
            stopMusic();
            midiPlayer.close();
            midiPlayer = null;
        }

        // effects and effectTimers are cleared together, so the two lists stay the same length.
        if (effects.size() > 0) {
            effects.removeAllElements();
            effectTimers.removeAllElements();
        }

        System.gc();
    }

    /**
     * Schedules the progress task every 100 ms after 10 ms. stopTimer must run before another
     * start, because the task object is reused while it is not null.
     */
    public static void startTimer() {
        loadBarPos = 0;
        if (timer == null || timerTask == null) {
            timer = new Timer();
            timerTask = new ProgressTask();
        }

        timer.schedule(timerTask, 10L, 100L);
        System.gc();
    }

    public static void restartTimer() {
        // The message is rebuilt, the splash turned on and the world emptied before the next load.
        messageText = null;
        messageText = buildMessage();
        loadBarPos = 0;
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
     * Expects a running timer, as it dereferences both objects. Parking loadBarPos at 100 and
     * hiding the splash ends the loading display.
     */
    public static void stopTimer() {
        loadBarPos = 100;
        timerTask.cancel();
        timerTask = null;
        timer.cancel();
        timer = null;
        System.gc();
        showSplash = false;
    }

    /**
     * Instruction page shown while loading: heading, rule, help image and progress bar. The bar
     * parts are drawn only when helpIcon is loaded.
     */
    protected static void drawTitle(Graphics g) {
        if (showSplash) {
            g.setColor(0x00ffffff);
            g.drawString("Инструкции", (getScreenWidth() - measureText("Инструкции")) >> 1, 12, Graphics.TOP | Graphics.LEFT);
            g.setColor(0x00333333);
            g.fillRect(0, 40, getScreenWidth(), 1);
            if (helpIcon != null) {
                g.drawImage(helpIcon, (getScreenWidth() - helpIcon.getWidth()) / 2, 52, Graphics.TOP | Graphics.LEFT);
                g.drawImage(bannerImages[1], 0, 326, Graphics.TOP | Graphics.LEFT);
                // The bar's slider moves 3 pixels per title frame until it reaches loadBarTarget, and is
                // drawn getScreenWidth() pixels to the left of that value.
                if (loadBarPos < loadBarTarget) {
                    loadBarPos += 3;
                }
                g.drawImage(bannerImages[2], loadBarPos - getScreenWidth(), 326, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Loading page. In state machine state 7 it shows the instruction heading and image, otherwise
     * the banner and messageText. The progress bar follows in both cases, advancing one pixel per
     * frame and drawn 240 pixels left of loadBarPos.
     */
    protected static void drawLoading(Graphics g) {
        if (showSplash) {
            if (GameStateMachine.getInstance().getState() == 7) {
                g.setColor(0x00ffffff);
                g.drawString("Инструкции", (getScreenWidth() - measureText("Инструкции")) >> 1, 12, Graphics.TOP | Graphics.LEFT);
                g.setColor(0x00333333);
                g.fillRect(0, 40, getScreenWidth(), 1);
                if (helpIcon != null) {
                    g.drawImage(helpIcon, (getScreenWidth() - helpIcon.getWidth()) / 2, 52, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                if (bannerImages != null) {
                    g.drawImage(bannerImages[0], (getScreenWidth() - bannerImages[0].getWidth()) / 2, 55, Graphics.TOP | Graphics.LEFT);
                }
                g.setColor(0x00CCCCCC);
                if (messageText.length() <= 12) {
                    g.drawString(messageText, (getScreenWidth() - measureText(messageText)) >> 1, 160, Graphics.TOP | Graphics.LEFT);
                } else if (messageText.length() <= 24) {
                    g.drawString(messageText.substring(0, 13), (getScreenWidth() - measureText(messageText.substring(0, 13))) >> 1, 160, Graphics.TOP | Graphics.LEFT);
                    g.drawString(messageText.substring(13), (getScreenWidth() - measureText(messageText.substring(13))) >> 1, 185, Graphics.TOP | Graphics.LEFT);
                } else if (messageText.length() <= 36) {
                    g.drawString(messageText.substring(0, 12), (getScreenWidth() - measureText(messageText.substring(0, 12))) >> 1, 160, Graphics.TOP | Graphics.LEFT);
                    g.drawString(messageText.substring(12, 25), (getScreenWidth() - measureText(messageText.substring(12, 25))) >> 1, 185, Graphics.TOP | Graphics.LEFT);
                    g.drawString(messageText.substring(25), (getScreenWidth() - measureText(messageText.substring(25))) >> 1, 210, Graphics.TOP | Graphics.LEFT);
                }
            }

            g.drawImage(bannerImages[1], 0, 326, Graphics.TOP | Graphics.LEFT);
            if (loadBarPos < loadBarTarget) {
                loadBarPos++;
            }
            g.drawImage(bannerImages[2], loadBarPos - 240, 326, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Opens dialog type menu with data as its text. The switch sets up the dialog's screen, and
     * the common tail hides the msg screen's text and buttons, which updateMessageBox reveals on
     * its next call for the active type.
     */
    public final void showMenu(byte menu,String data) {
        menuText = data; //данные в зависимости от слота
        // dialogType is static, so the slot shown last is shared by every instance of this screen.
        dialogType = menu; //в переменную показанного сейчас указать слот
        dialogChoice = -1; //переключиться на нет слота
        
        //показать слот
        switch(dialogType) {
        // -1 hides every screen this method can open; the world screen hidden by the map is shown
        // again by updateMessageBox when the map closes.
        case -1:
            gui.show("msg", false);
            gui.show("map", false);
            gui.show("upexp", false);
            gui.show("reblood", false);
            gui.show("msgquick", false);
            gui.show("msgevolut", false);
            gui.show("msgblood", false);
            break;
        case 0:
            // phase 0 lets the message accept input on its first update.
            phase = 0;
            gui.show("msg", true);
              gui.getScreen("msg").getElement("st1").setEffect(Effect.FADE);
              gui.getScreen("msg").getElement("st1").setDuration(100);
              gui.getScreen("msg").getElement("st1").startEffect();
              gui.getScreen("msg").getElement("ta0").setColor(0xffffff);
              gui.getScreen("msg").getElement("st2").setColor(0xcccccc);
            
            // A two-character prefix selects x 145 for the text instead of 155.
            if(data.substring(0, 2).equals("\u5356\u4ef7")) {
                  gui.getScreen("msg").getElement("ta0").setX((short)(100+45));
            }
            else { //иначе
                  gui.getScreen("msg").getElement("ta0").setX((short)(100+55)); //центр текста по х
             }
               gui.getScreen("msg").getElement("ta0").setText(menuText);	
            break;
        case 1: 
            // Confirm dialog: busy stays set until updateMessageBox closes it with a choice.
            busy = true;
            firstOptionChosen = true;
            
            gui.show("msg", true);
            
                  gui.getScreen("msg").getElement("st1").setEffect(Effect.FADE);
                  gui.getScreen("msg").getElement("st1").setDuration(100);
                  gui.getScreen("msg").getElement("st1").startEffect();
                  
                  gui.getScreen("msg").getElement("ta0").setColor(0xffffff); //цвет текста
                  gui.getScreen("msg").getElement("st3").setColor(0xffffff);
                  gui.getScreen("msg").getElement("st4").setColor(0xffffff);
                  gui.getScreen("msg").getElement("ta0").setText(menuText);
                  
                  if(menuText.equals("\u0417\u0430\u0433\u0440\u0443\u0437\u0438\u0442\u044c?")) { //если фраза равна "Загрузить?"
                      gui.getScreen("msg").getElement("ta0").setX((short)(100+113));
                  }else if (!data.substring(0, 2).equals("\u5356\u4ef7") && !data.startsWith(" \u043f\u0440\u043e\u0434.!")) {
                      gui.getScreen("msg").getElement("ta0").setX((short)(100+55));
                  }else { //если фраза начинается на "卖价" или на " прод.!"
                      gui.getScreen("msg").getElement("ta0").setX((short)(100+45));
                   }
                  // firstOptionChosen was set to true at the start of this case, so st5 is placed at x
                  // 193.
                  gui.getScreen("msg").getElement("st5").setY((short)195);
                  
                  if(firstOptionChosen) {
                      gui.getScreen("msg").getElement("st5").setX((short)193);
                      break;
                  }
                  gui.getScreen("msg").getElement("st5").setX((short)(100+261));
                  break;
                  
        case 2:
            // Save dialog: after 5 updates, updateMessageBox saves the game and switches to a
            // success message.
            phase = 5;
            gui.show("msg", true);
             gui.getScreen("msg").getElement("st1").setEffect(Effect.FADE);
             gui.getScreen("msg").getElement("st1").setDuration(100);
             gui.getScreen("msg").getElement("st1").startEffect();
             gui.getScreen("msg").getElement("ta0").setColor(0xffffff);
             gui.getScreen("msg").getElement("ta0").setX((short)(100+55));
             gui.getScreen("msg").getElement("ta0").setText(menuText);
            break;
        case 3:
            // Level-up dialog: 14 frames of animation in updateMessageBox come before input is
            // accepted.
            phase = 14;
            gui.show("upexp", true);
              gui.getScreen("upexp").getElement("st1").setEffect(Effect.FADE);
              gui.getScreen("upexp").getElement("st1").setDuration(100);
              gui.getScreen("upexp").getElement("st1").startEffect();

              gui.getScreen("upexp").getElement("st3").setText(getText(player.getCurrentLevelMin()));

              gui.getScreen("upexp").getElement("st3").setColor(0xFFFF33);	
              gui.getScreen("upexp").getElement("st2").setColor(0xFFFF33);	
              gui.getScreen("upexp").getElement("st6").setColor(0xcccccc);
              gui.getScreen("upexp").getElement("st5").setFrame(0, player.getLevelParam());
              for(int i=2;i<7;i++) gui.getScreen("upexp").getElement("st" + i).setVisible(false);
                 			   
            // Level indexes 3, 6, 10, 13 and 17 unlock achievements 39 to 43, at most one per
            // opening.
            if(player.levelIndex==3&&!achieved[39])        unlockAchievement((byte)39);
            else 	if(player.levelIndex==6&&!achieved[40])        unlockAchievement((byte)40);
            else 	if(player.levelIndex==10&&!achieved[41])        unlockAchievement((byte)41);
            else 	if(player.levelIndex==13&&!achieved[42])        unlockAchievement((byte)42);
            else 	if(player.levelIndex==17&&!achieved[43])        unlockAchievement((byte)43);
            break;
            
        case 4:
            // Map dialog: hides the world screen, shows the world's map frame (204 + worldIndex)
            // and marks the current section.
            gui.show("world", false);
            gui.show("map", true);
            gui.getScreen("map").getElement("st1").setFrame(0, 204 + worldIndex);
            for(int i=4;i<12;i++) gui.getScreen("map").getElement("st" + i).setVisible(false);
            gui.getScreen("map").getElement("st12").setText("\u041c\u0435\u043d\u044e");
            gui.getScreen("map").getElement("st12").setColor(0xffffff);
            gui.getScreen("map").getElement("st12").setVisible(true);
            if(worldIndex == 0) {
                if(sectionIndex == 0) {
                    gui.getScreen("map").getElement("st2").setX((short)99);
                    gui.getScreen("map").getElement("st2").setY((short)131);
                } else if(sectionIndex == 1) {
                    gui.getScreen("map").getElement("st2").setX((short)205);
                    gui.getScreen("map").getElement("st2").setY((short)101);
                } else if(sectionIndex == 2) {
                    gui.getScreen("map").getElement("st2").setX((short)311);
                    gui.getScreen("map").getElement("st2").setY((short)131);
                }
                // The smaller frameBonus is, the more of this world's elements are shown. Each
                // threshold breaks out so only one tier applies; at frameBonus 20 or more none are shown.
                if(frameBonus < 10) {
                    gui.getScreen("map").getElement("st4").setVisible(true);
                    gui.getScreen("map").getElement("st5").setVisible(true);
                    break;
                }
                if(frameBonus < 20) {
                    gui.getScreen("map").getElement("st5").setVisible(true);
                }
                break;
            }
            if(worldIndex == 1) {
                if(sectionIndex == 0) {
                    gui.getScreen("map").getElement("st2").setX((short)208);
                    gui.getScreen("map").getElement("st2").setY((short)99);
                } else if(sectionIndex == 1) {
                    gui.getScreen("map").getElement("st2").setX((short)175);
                    gui.getScreen("map").getElement("st2").setY((short)165);
                } else if(sectionIndex == 2) {
                    gui.getScreen("map").getElement("st2").setX((short)310);
                    gui.getScreen("map").getElement("st2").setY((short)165);
                }
                if(frameBonus < 10) {
                    gui.getScreen("map").getElement("st6").setVisible(true);
                    gui.getScreen("map").getElement("st7").setVisible(true);
                    break;
                }
                if(frameBonus < 20) {
                    gui.getScreen("map").getElement("st7").setVisible(true);
                }
                break;
            }
            if(worldIndex == 2) {
                if(sectionIndex == 0) {
                    gui.getScreen("map").getElement("st2").setX((short)98);
                    gui.getScreen("map").getElement("st2").setY((short)129);
                } else if(sectionIndex == 1) {
                    gui.getScreen("map").getElement("st2").setX((short)259);
                    gui.getScreen("map").getElement("st2").setY((short)100);
                } else if(sectionIndex == 2) {
                    gui.getScreen("map").getElement("st2").setX((short)295);
                    gui.getScreen("map").getElement("st2").setY((short)163);
                } else if(sectionIndex == 3) {
                    gui.getScreen("map").getElement("st2").setX((short)188);
                    gui.getScreen("map").getElement("st2").setY((short)163);
                }
                if(frameBonus < 10) {
                    gui.getScreen("map").getElement("st8").setVisible(true);
                    gui.getScreen("map").getElement("st9").setVisible(true);
                    gui.getScreen("map").getElement("st10").setVisible(true);
                    gui.getScreen("map").getElement("st11").setVisible(true);
                    break;
                }
                if(frameBonus < 20) {
                    gui.getScreen("map").getElement("st10").setVisible(true);
                    gui.getScreen("map").getElement("st11").setVisible(true);
                    break;
                }
                // World 2 has a third tier, at frameBonus 30 or more none of st8 to st11 are shown.
                if(frameBonus < 30) {
                    gui.getScreen("map").getElement("st11").setVisible(true);
                }
            }
            break;
            
        case 5:
            {
                // Evolution dialog: finds the tables[8] row of the selected gun and lists its
                // follow-up guns; their elements are hidden here and shown by updateMessageBox.
                selId = 0;
                gui.show("msgevolut", true);
                gui.getScreen("msgevolut").getElement("st2").setEffect(Effect.FADE);
                gui.getScreen("msgevolut").getElement("st2").setDuration(100);
                gui.getScreen("msgevolut").getElement("st2").startEffect();
                int i = 0;
                //найти строку таблицы эволюции для текущего оружия
                while(i < tables[8].length) {
                    if(tables[8][i][0] != selectedGun.gunType) {
                        i++;
                        continue;
                    }
                    // Example: a row {gunType, 12, 15} gives itemCount 2 and itemIds {12, 15}. The
                    // st6, st7, ... elements show one entry per item id.
                    itemCount = tables[8][i].length - 1;
                    itemIds = new int[itemCount];
                    for(int j = 0; j < itemCount; j++) {
                        itemIds[j] = tables[8][i][j + 1];
                        // In world 0 the second item of the first row uses the next frame, the
                        // same frame step updateGunInfo uses for an unselected gun.
                        if(worldIndex == 0 && i == 0 && j == 1) {
                            gui.getScreen("msgevolut").getElement("st" + (j + 6))
                                    .setFrame(0, tables[1][itemIds[j]][17] + 1);
                        } else {
                            gui.getScreen("msgevolut").getElement("st" + (j + 6))
                                    .setFrame(0, tables[1][itemIds[j]][17]);
                        }
                    }
                    if(itemCount == 1) {
                        gui.getScreen("msgevolut").getElement("st7").setFrame(0, -1);
                    }
                    gui.getScreen("msgevolut").getElement("st8").setColor(0xffffff);
                    gui.getScreen("gunup").getElement("ta0").setVisible(false);
                    gui.getScreen("msgevolut").getElement("ta0").setColor(0xFEFEFE);
                    gui.getScreen("msgevolut").getElement("ta0").setText(getText(tables[1][itemIds[selId]][18]));
                    gui.getScreen("msgevolut").getElement("st5").setY((short)(150 + 34 * selId));
                    gui.getScreen("msgevolut").getElement("st4").setFrame(0, tables[1][itemIds[selId]][16]);
                    break;
                }
                gui.getScreen("msgevolut").getElement("st1").setVisible(false);
                for(int j = 3; j < 9; j++) {
                    if(j != 3) {
                        gui.getScreen("msgevolut").getElement("st" + j).setVisible(false);
                    } else {
                        gui.getScreen("msgevolut").getElement("ta0").setVisible(false);
                    }
                }
                gui.getScreen("gunup").getElement("ta0").setText("");
                break;
            }
            
        case 6:
            // Health dialog: a kind-2 gauge shows current health against the maximum.
            gui.show("reblood", true);
              gui.getScreen("reblood").getElement("st1").setEffect(Effect.FADE);
              gui.getScreen("reblood").getElement("st1").setDuration(100);
              gui.getScreen("reblood").getElement("st1").startEffect();  
              gui.getScreen("reblood").getElement("st2").setColor(0xffffff);	
              gui.getScreen("reblood").getElement("st3").setColor(0xffffff);	
              gui.getScreen("reblood").getElement("st5").setColor(0xffffff);	
              gui.getScreen("reblood").getElement("st6").setColor(0xffffff);	
              gui.getScreen("reblood").getElement("st5").setText(menuText);	
              ((Gauge)gui.getScreen("reblood").getElement("gu0")).setKind((byte)2);
              ((Gauge)gui.getScreen("reblood").getElement("gu0")).setMax(player.getMaxHp());
              ((Gauge)gui.getScreen("reblood").getElement("gu0")).setValue((long)player.getValue((byte)0));
            break;
            
        case 7:
              // healAmount is reset to 1 each time this slot opens. The text, jump-force figure
              // and preview bar all scale from it.
              healAmount = 1;
            // Heal purchase dialog: gu0 previews health plus healAmount over gu1's current health,
            // and the ready screen's coin label is refreshed.
            gui.show("msgblood", true);
              gui.getScreen("msgblood").getElement("st1").setEffect(Effect.FADE);
              gui.getScreen("msgblood").getElement("st1").setDuration(100);
              gui.getScreen("msgblood").getElement("st1").startEffect();  
              gui.getScreen("msgblood").getElement("st2").setColor(0xffffff);	
              gui.getScreen("msgblood").getElement("st3").setColor(0xffffff);	
              gui.getScreen("msgblood").getElement("st8").setColor(0xffffff);	
              gui.getScreen("msgblood").getElement("st2").setText(formatText(323,healAmount));	
              System.out.println("MSG_BLOOD  x:"+gui.getScreen("msgblood").getElement("st2").getX());
              gui.getScreen("msgblood").getElement("st3").setText((int)player.getValue((byte)0)+" / "+player.getMaxHp());
              gui.getScreen("msgblood").getElement("st8").setText(formatText(336,healAmount*player.healPrice));	
              ((Gauge)gui.getScreen("msgblood").getElement("gu0")).setMax(player.getMaxHp());
              ((Gauge)gui.getScreen("msgblood").getElement("gu0")).setValue((long)player.getValue((byte)0)+healAmount);
              ((Gauge)gui.getScreen("msgblood").getElement("gu1")).setMax(player.getMaxHp());
              ((Gauge)gui.getScreen("msgblood").getElement("gu1")).setValue((long)player.getValue((byte)0));
              
              gui.getScreen("ready").getElement("st12").setVisible(true);
              gui.getScreen("ready").getElement("st14").drawText(28, ""+player.coins, 9, 14);
               
               gui.getScreen("msgblood").getElement("st4").setVisible(false);
               gui.getScreen("msgblood").getElement("st5").setVisible(false);
            break;
            
        case 8:
            // Type 8 shows a message that updateMessageBox gives no input handling.
            gui.show("msg", true);
            gui.getScreen("msg").getElement("st1").setEffect(Effect.FADE);
            gui.getScreen("msg").getElement("st1").setDuration(100);
            gui.getScreen("msg").getElement("st1").startEffect();
            gui.getScreen("msg").getElement("ta0").setColor(0xffffff);
            gui.getScreen("msg").getElement("ta0").setX((short)(100+55));
            gui.getScreen("msg").getElement("ta0").setText(menuText);
            break;
        case 9:
            // phase 1 delays input by one update.
            phase = 1;
            gui.show("msg", true);
             gui.getScreen("msg").getElement("st1").setEffect(Effect.FADE);
             gui.getScreen("msg").getElement("st1").setDuration(100);
             gui.getScreen("msg").getElement("st1").startEffect();
             gui.getScreen("msg").getElement("ta0").setColor(0xffffff);
             gui.getScreen("msg").getElement("st2").setColor(0xcccccc);
             gui.getScreen("msg").getElement("ta0").setX((short)(100+55));
             gui.getScreen("msg").getElement("ta0").setText(menuText);
            break;
        default:
            break;
        }
        
        //скрыть элементы окна сообщения
        gui.getScreen("msg").getElement("ta0").setVisible(false);
        // Because these run after the switch, a freshly opened msg dialog shows its text only from
        // the next updateMessageBox call.
        gui.getScreen("msg").getElement("st2").setVisible(false);
        gui.getScreen("msg").getElement("st3").setVisible(false);
        gui.getScreen("msg").getElement("st4").setVisible(false);
        gui.getScreen("msg").getElement("st5").setVisible(false);
    }

    /**
     * Runs one frame of the message box selected by dialogType. It does nothing while the "msg"
     * screen's st1 is hidden or when dialogType is -1.
     */
    public final void updateMessageBox()
    {
        // Every dialog type, including those on other screens, is gated on the msg screen's st1
        // element being visible.
        if (!gui.getScreen("msg").getElement("st1").isVisible())
        {
            return;
        }
        switch (dialogType)
        {
            case -1:
                return;
            case 0:
                gui.getScreen("msg").getElement("ta0").setVisible(true);
                // Waits phase updates, then shows the OK element and closes with choice 0 on
                // confirm.
                if (phase <= 0)
                {
                    gui.getScreen("msg").getElement("st2").setVisible(true);
                    if (isPressed(458784) || isTouched(234, 184, 178, 44))
                    {
                        showMessage((byte) -1, null);
                        dialogChoice = 0;
                        return;
                    }
                }
                else
                {
                    phase--;
                    return;
                }
                break;
            case 1:
                gui.getScreen("msg").getElement("ta0").setVisible(true);
                gui.getScreen("msg").getElement("st3").setVisible(true);
                gui.getScreen("msg").getElement("st4").setVisible(true);
                gui.getScreen("msg").getElement("st5").setVisible(true);
                // Moving between the two options moves the st5 marker, to x 193 for the first and
                // 361 for the second.
                if (isPressed(49232) || isTouched(187, 184, 75, 45) || isTouched(355, 184, 75, 45))
                {
                    if (isTouched(187, 184, 75, 45))
                    {
                        firstOptionChosen = true;
                    }
                    else if (isTouched(355, 184, 75, 45))
                    {
                        firstOptionChosen = false;
                    }
                    if (firstOptionChosen)
                    {
                        gui.getScreen("msg").getElement("st5").setX((short) 193);
                    }
                    else
                    {
                        gui.getScreen("msg").getElement("st5").setX((short) 361);
                    }
                    return;
                }
                // Confirming on the first option gives choice 0; the other confirm and cancel
                // inputs give choice 1. Both paths clear busy and hide the "sure" screen.
                if ((isPressed(196640) || isTouched(0, 332, 60, 27)) && firstOptionChosen)
                {
                    showMessage((byte) -1, null);
                    gui.getScreen("sure").setVisible(false);
                    dialogChoice = 0;
                    busy = false;
                    return;
                }
                else if (isPressed(458784) || isTouched(0, 332, 60, 27) || isTouched(580, 332, 60, 27))
                {
                    gui.getScreen("sure").setVisible(false);
                    showMessage((byte) -1, null);
                    dialogChoice = 1;
                    busy = false;
                    return;
                }
                break;
            case 2:
                gui.getScreen("msg").getElement("ta0").setVisible(true);
                // showMessage switches dialogType to 0, so the save runs once per opening.
                if (phase <= 0)
                {
                    saveProgress();
                    showMessage((byte) 0, "Успешно!");
                    return;
                }
                else
                {
                    phase--;
                    return;
                }
            case 3:
                // The countdown from 14 drives the animation: at 11 the labels appear centred, at
                // 6 they move halfway to x 375 and 378, at 5 they land there, at 1 the level texts
                // appear, and at 0 input is accepted.
                if (phase <= 0)
                {
                    gui.getScreen("upexp").getElement("st6").setVisible(true);
                    if (isPressed(458784) || isTouched(242, 179, 160, 44))
                    {
                        showMessage((byte) -1, null);
                        dialogChoice = 0;
                        return;
                    }
                }
                else
                {
                    // Slide-in animation of the two labels, driven by the countdown
                    if (phase == 11)
                    {
                        // Example on a 640-pixel screen: st4 starts at 302 + 3 = 305, moves by
                        // (375 - 302) / 2 = 36 to 341, and ends at 375.
                        gui.getScreen("upexp").getElement("st4").setX((short) ((getScreenWidth() - 35) / 2 + 3));
                        gui.getScreen("upexp").getElement("st5").setX((short) ((getScreenWidth() - 24) / 2));
                        gui.getScreen("upexp").getElement("st4").setVisible(true);
                        gui.getScreen("upexp").getElement("st5").setVisible(true);
                    }
                    else if (phase == 6)
                    {
                        gui.getScreen("upexp").getElement("st4").setX((short) (gui.getScreen("upexp").getElement("st4").getX() + (375 - (getScreenWidth() - 35) / 2) / 2));
                        gui.getScreen("upexp").getElement("st5").setX((short) (gui.getScreen("upexp").getElement("st5").getX() + (378 - (getScreenWidth() - 24) / 2) / 2));
                    }
                    else if (phase == 5)
                    {
                        gui.getScreen("upexp").getElement("st4").setX((short) 375);
                        gui.getScreen("upexp").getElement("st5").setX((short) 378);
                    }
                    else if (phase == 1)
                    {
                        gui.getScreen("upexp").getElement("st2").setVisible(true);
                        gui.getScreen("upexp").getElement("st3").setVisible(true);
                    }
                    phase--;
                    return;
                }
                break;
            case 4:
                // Closing the map shows the world screen again.
                if (isPressed(1) || isTouched(180, 279, 80, 40))
                {
                    showMessage((byte) -1, null);
                    gui.show("world", true);
                    dialogChoice = 0;
                    return;
                }
                break;
            case 5:
                // Reveals the list elements hidden by showMenu; index 3 stands for the text area
                // ta0.
                gui.getScreen("msgevolut").getElement("st1").setVisible(true);
                for (int i = 3; i < 9; i++)
                {
                    if (i != 3)
                    {
                        gui.getScreen("msgevolut").getElement("st" + i).setVisible(true);
                    }
                    else
                    {
                        gui.getScreen("msgevolut").getElement("ta0").setVisible(true);
                    }
                }
                if (isPressed(4100) || isTouched(17, 68, 60, 87))
                {
                    // The cursor wraps within 0 to itemCount - 1. The marker y is 150 + 34 * cursor,
                    // so cursor 2 gives 218.
                    if (selId == 0)
                    {
                        selId = itemCount - 1;
                    }
                    else
                    {
                        selId--;
                    }
                    gui.getScreen("msgevolut").getElement("st5").setY((short) (150 + 34 * selId));
                    gui.getScreen("msgevolut").getElement("st4").setFrame(0, tables[1][itemIds[selId]][16]);
                    if (worldIndex == 0 && itemIds[selId] == 1)
                    {
                        gui.getScreen("msgevolut").getElement("ta0").setText(getText(335));
                    }
                    else
                    {
                        gui.getScreen("msgevolut").getElement("ta0").setText(getText(tables[1][itemIds[selId]][18]));
                    }
                    return;
                }
                if (isPressed(8448) || isTouched(17, 212, 60, 87))
                {
                    if (selId == itemCount - 1)
                    {
                        selId = 0;
                    }
                    else
                    {
                        selId++;
                    }
                    gui.getScreen("msgevolut").getElement("st5").setY((short) (150 + 34 * selId));
                    gui.getScreen("msgevolut").getElement("st4").setFrame(0, tables[1][itemIds[selId]][16]);
                    if (worldIndex == 0 && itemIds[selId] == 1)
                    {
                        gui.getScreen("msgevolut").getElement("ta0").setText(getText(335));
                    }
                    else
                    {
                        gui.getScreen("msgevolut").getElement("ta0").setText(getText(tables[1][itemIds[selId]][18]));
                    }
                    return;
                }
                if (isPressed(196640) || isTouched(0, 332, 60, 27))
                {
                    System.out.println("Обнов. огнестр. оружия^^^^^^");
                    // In world 0, gun id 1 cannot be chosen: confirm does nothing while it is
                    // selected.
                    if (worldIndex == 0 && itemIds[selId] == 1)
                    {
                        return;
                    }
                    else
                    {
                        showMessage((byte) -1, null);
                        dialogChoice = 0;
                        return;
                    }
                }
                else if (isPressed(262144) || isTouched(580, 332, 60, 27))
                {
                    System.out.println("Обнов. огнест. ор-я до возвр.^^^^^^");
                    showMessage((byte) -1, null);
                    dialogChoice = 1;
                }
                break;
            case 6:
                if (phase <= 0)
                {
                    if (isPressed(458784) || isTouched(234, 184, 178, 44))
                    {
                        showMessage((byte) -1, null);
                        dialogChoice = 0;
                        return;
                    }
                }
                else
                {
                    phase--;
                    return;
                }
                break;
            case 7:
                // Confirm and cancel both close the dialog and hide the ready screen's coin label.
                if (isPressed(196640) || isTouched(235, 85, 167, 37))
                {
                    showMessage((byte) -1, null);
                    dialogChoice = 0;
                    gui.getScreen("ready").getElement("st12").setVisible(false);
                    return;
                }
                else if (isPressed(262144) || isTouched(580, 332, 60, 27))
                {
                    showMessage((byte) -1, null);
                    dialogChoice = 1;
                    gui.getScreen("ready").getElement("st12").setVisible(false);
                    return;
                }
                break;
            case 8:
                gui.getScreen("msg").getElement("st0").setVisible(true);
                break;
            case 9:
                gui.getScreen("msg").getElement("ta0").setVisible(true);
                if (phase <= 0)
                {
                    if (isPressed(114800) || isTouched(264, 117, 126, 60) || isTouched(228, 187, 200, 55))
                    {
                        showMessage((byte) -1, null);
                        dialogChoice = 0;
                        return;
                    }
                }
                else
                {
                    phase--;
                    return;
                }
                break;
        }
    }

    /**
     * Paints the UI for dialog types 0 to 5 and 8; other types are not painted by this method.
     */
    public static void drawScreen(final Graphics graphics)
    {
        switch (dialogType)
        {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 8:
                gui.paint(graphics);
                break;
        }
    }

    /**
     * Counts a death up to 999 and writes the count to the slot's "fps_sp" store at once.
     */
    public static void countDeath()
    {
        if (deathCount < 999)
        {
            deathCount++;
        }
        saveDeathCount();
    }

    /**
     * Keeps the best streak in statCounters[5]; reaching 50 unlocks achievement 18.
     */
    public static void updateBestStreak(int streak)
    {
        if (streak > statCounters[5])
        {
            statCounters[5] = streak;
            if (statCounters[5] >= 50 && !achieved[18])
            {
                unlockAchievement((byte) 18);
            }
        }
    }

    public static void addGold(int amount)
    {
        // The cap is checked before adding, so the total can pass 99999 once: 99990 plus 50 gives
        // 100040, after which no more gold is added.
        if (statCounters[3] < 99999)
        {
            statCounters[3] += amount;
        }
    }

    /**
     * Increments counter stat, capped at 99999, and unlocks the achievements tied to its
     * milestones. Example: the 100th increment of stat 8 unlocks achievement 2.
     */
    public static void incrementStat(byte stat)
    {
        if (statCounters[stat] < 99999)
        {
            statCounters[stat]++;
        }
        // Stats from index 6 on unlock the achievement six places lower at 100
        if (stat >= 6 && statCounters[stat] >= 100 && !achieved[stat - 6])
        {
            unlockAchievement((byte) (stat - 6));
        }
        // Milestones are tested by equality, which is met once as the counter rises by one per
        // call: stat 0 unlocks 22, 23 and 24 at 10, 500 and 1000, and stat 1 unlocks 19, 20 and 21
        // at 10, 100 and 500.
        if (stat == 0 && statCounters[stat] == 10 && !achieved[22])
        {
            unlockAchievement((byte) 22);
        }
        else if (stat == 0 && statCounters[stat] == 500 && !achieved[23])
        {
            unlockAchievement((byte) 23);
        }
        else if (stat == 0 && statCounters[stat] == 1000 && !achieved[24])
        {
            unlockAchievement((byte) 24);
        }
        if (stat == 1 && statCounters[stat] == 10 && !achieved[19])
        {
            unlockAchievement((byte) 19);
        }
        else if (stat == 1 && statCounters[stat] == 100 && !achieved[20])
        {
            unlockAchievement((byte) 20);
        }
        else if (stat == 1 && statCounters[stat] == 500 && !achieved[21])
        {
            unlockAchievement((byte) 21);
        }
    }

    public static void unlockAchievement(byte id)
    {
        // An achievement is queued once, when it first becomes true.
        if (!achieved[id])
        {
            achieved[id] = true;
            // Achievement id and remaining popup frames
            final int[] _popup = {id, 30};
            achievementQueue.addElement(_popup);
        }
    }

    /**
     * Runs one frame of the popup at the head of the queue over frames 30 down to 0: it slides in
     * over 30 to 27, sets its name at 27, holds, clears the name at 3, slides out, and at 0 hides
     * the screen and dequeues.
     */
    public static void updateAchievementPopup()
    {
        if (achievementQueue.size() != 0)
        {
            final int[] _popup = (int[]) achievementQueue.firstElement();
            if (_popup[1] == 30)
            {
                gui.getScreen("success").getElement("st1").setColor(0xFFFF00);
                gui.getScreen("success").getElement("st1").setText("");
                gui.getScreen("success").getElement("st0").setY((short) 340);
                gui.show("success", true);
            }
            else if (_popup[1] == 29)
            {
                gui.getScreen("success").getElement("st0").setY((short) 300);
            }
            else if (_popup[1] == 28)
            {
                gui.getScreen("success").getElement("st0").setY((short) 273);
            }
            else if (_popup[1] == 27)
            {
                gui.getScreen("success").getElement("st0").setY((short) 266);
                gui.getScreen("success").getElement("st1").setText(getText(tables[12][_popup[0]][0]));
            }
            else if (_popup[1] == 3)
            {
                gui.getScreen("success").getElement("st1").setText("");
                gui.getScreen("success").getElement("st0").setY((short) 273);
            }
            else if (_popup[1] == 2)
            {
                gui.getScreen("success").getElement("st0").setY((short) 300);
            }
            else if (_popup[1] == 1)
            {
                gui.getScreen("success").getElement("st0").setY((short) 340);
            }
            else if (_popup[1] == 0)
            {
                gui.show("success", false);
                achievementQueue.removeElementAt(0);
            }
            _popup[1]--;
        }
    }

    /**
     * Starts a new game in saveSlot: clears tutorials and writes fresh records in both slot
     * stores. The order matters because each writer adds or replaces by record count: the two
     * fps_sp records first, then fps_rms record 1, whose writer creates the store if missing,
     * before records 2 to 5.
     */
    public final void newGame()
    {
        for (int i = 0; i < tutorialStates.length; i++)
        {
            tutorialStates[i][0] = 0;
        }
        tutorialActive = false;
        activeTutorial = -1;
        resetDeathCount();
        resetAchievements();
        resetSlotStats();
        initHeroRecords();
        initGunRecord();
        initPlayerRecord();
        initPlayerStatsRecord();
        // The slot is then marked used and the settings record written with it.
        slotSaved[saveSlot] = true;
        saveSettings();
    }

    /**
     * Like newGame, but copies guns, player and stats from backupSlot into saveSlot, resetting
     * player position and prices; the tutorial states in memory are kept and written by
     * resetSlotStats.
     */
    public final void continueGame()
    {
        resetDeathCount();
        resetAchievements();
        resetSlotStats();
        initHeroRecords();
        migrateSave();
        resetPlayerSave();
        migratePlayerStats();
        saveAchievements();
        slotSaved[saveSlot] = true;
        saveSettings();
    }

    /**
     * Writes every record of the slot and of fps_sp and marks the slot used. The writers' results
     * are ignored and true is returned.
     */
    public final boolean saveProgress()
    {
        saveDeathCount();
        saveAchievements();
        saveStats();
        saveHeroes();
        savePlayerState();
        saveEntities();
        savePlayerStats();
        slotSaved[saveSlot] = true;
        saveSettings();
        return true;
    }

    // Record 1: world, frame bonus, gold, play time, eventIndex and tutorial states
    private static boolean resetSlotStats()
    {
        // Writes the saveStats layout with zeros for world, stage, gold, play time and event
        // index, followed by the current tutorial states, and zeroes the matching summary columns.
        byte[] _data = null;
        RecordStore _recordStore;
        try
        {
            final ByteArrayOutputStream _baos = new ByteArrayOutputStream();
            final DataOutputStream _dos = new DataOutputStream(_baos);
            _dos.writeInt(0);
            slotSummaries[saveSlot][0] = 0;
            _dos.writeInt(0);
            slotSummaries[saveSlot][1] = 0;
            _dos.writeInt(0);
            slotSummaries[saveSlot][4] = 0;
            _dos.writeLong(0);
            slotSummaries[saveSlot][3] = 0;
            _dos.writeShort(0);
            for (int i = 0; i < tutorialStates.length; i++)
            {
                _dos.writeInt(tutorialStates[i][0]);
            }
            _dos.close();
            _data = _baos.toByteArray();
            // Record 1 is replaced; if the slot store does not exist yet it is created and the
            // bytes added, which gives them id 1 in the new store.
            _recordStore = RecordStore.openRecordStore("fps_rms" + saveSlot, false);
            _recordStore.setRecord(1, _data, 0, _data.length);
            _recordStore.closeRecordStore();
        }
        catch (RecordStoreNotFoundException ex)
        {
            try
            {
                _recordStore = RecordStore.openRecordStore("fps_rms" + saveSlot, true);
                _recordStore.addRecord(_data, 0, _data.length);
                _recordStore.closeRecordStore();
            }
            catch (Exception _ex)
            {
                _ex.printStackTrace();
                return false;
            }
            ex.printStackTrace();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Writes record 1 from the live progress and mirrors world, stage, gold and play time into the
     * slot summary.
     */
    private boolean saveStats()
    {
        byte[] _data = null;
        RecordStore _recordStore;
        try
        {
            final ByteArrayOutputStream _baos = new ByteArrayOutputStream();
            final DataOutputStream _dos = new DataOutputStream(_baos);
            _dos.writeInt(worldIndex);
            slotSummaries[saveSlot][0] = worldIndex;
            if (pendingDecrement)
            {
                _dos.writeInt(frameBonus - 1);
                slotSummaries[saveSlot][1] = frameBonus - 1;
                pendingDecrement = false;
            }
            else
            {
                _dos.writeInt(frameBonus);
                slotSummaries[saveSlot][1] = frameBonus;
            }
            _dos.writeInt(gold);
            slotSummaries[saveSlot][4] = gold;
            _dos.writeLong(playTime);
            // slotSummaries keeps play time in tenths of the stored unit. For example, playTime 1234
            // is shown as 123.
            slotSummaries[saveSlot][3] = playTime / 10;
            _dos.writeShort(eventIndex);
            for (int i = 0; i < tutorialStates.length; i++)
            {
                _dos.writeInt(tutorialStates[i][0]);
            }
            _dos.close();
            _data = _baos.toByteArray();
            _recordStore = RecordStore.openRecordStore("fps_rms" + saveSlot, false);
            _recordStore.setRecord(1, _data, 0, _data.length);
            _recordStore.closeRecordStore();
        }
        catch (RecordStoreNotFoundException ex)
        {
            try
            {
                _recordStore = RecordStore.openRecordStore("fps_rms" + saveSlot, true);
                _recordStore.addRecord(_data, 0, _data.length);
                _recordStore.closeRecordStore();
            }
            catch (Exception _ex)
            {
                _ex.printStackTrace();
                return false;
            }
            ex.printStackTrace();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Reads record 1 in the order saveStats wrote it; a failure part-way leaves the fields read so
     * far changed and returns false.
     */
    private static boolean loadStats()
    {
        try
        {
            final RecordStore _recordStore = RecordStore.openRecordStore("fps_rms" + saveSlot, false);
            final DataInputStream _dis = new DataInputStream(new ByteArrayInputStream(_recordStore.getRecord(1)));
            worldIndex = _dis.readInt();
            slotSummaries[saveSlot][0] = worldIndex;
            frameBonus = _dis.readInt();
            slotSummaries[saveSlot][1] = frameBonus;
            gold = _dis.readInt();
            slotSummaries[saveSlot][4] = gold;
            playTime = _dis.readLong();
            slotSummaries[saveSlot][3] = playTime / 10;
            eventIndex = _dis.readShort();
            // One int per tutorialStates row is stored. Only column 0 is persisted; column 1 is
            // fixed in code.
            for (int i = 0; i < tutorialStates.length; i++)
            {
                tutorialStates[i][0] = _dis.readInt();
            }
            _dis.close();
            _recordStore.closeRecordStore();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    // Record 2: one byte per actor
    private static boolean initHeroRecords()
    {
        RecordStore _recordStore;
        try
        {
            final ByteArrayOutputStream _baos = new ByteArrayOutputStream();
            final DataOutputStream _dos = new DataOutputStream(_baos);
            // Each actor starts at 100; actors must already exist, since the count comes from the
            // array.
            for (int i = 0; i < actors.length; i++)
            {
                _dos.writeByte(100);
            }
            _dos.close();
            final byte[] _data = _baos.toByteArray();
            _recordStore = RecordStore.openRecordStore("fps_rms" + saveSlot, false);
            // The bytes are added as a new record when the store holds fewer than two, else they
            // replace record 2.
            if (_recordStore.getNumRecords() < 2)
            {
                _recordStore.addRecord(_data, 0, _data.length);
            }
            else
            {
                _recordStore.setRecord(2, _data, 0, _data.length);
            }
            _recordStore.closeRecordStore();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    private static boolean saveHeroes()
    {
        RecordStore _recordStore;
        try
        {
            final ByteArrayOutputStream _baos = new ByteArrayOutputStream();
            final DataOutputStream _dos = new DataOutputStream(_baos);
            for (int i = 0; i < actors.length; i++)
            {
                // writeByte keeps only the low eight bits and loadHeroes reads them back signed,
                // so a value must lie in -128 to 127 to survive a save.
                _dos.writeByte(actors[i].value);
            }
            _dos.close();
            final byte[] _data = _baos.toByteArray();
            _recordStore = RecordStore.openRecordStore("fps_rms" + saveSlot, false);
            _recordStore.setRecord(2, _data, 0, _data.length);
            _recordStore.closeRecordStore();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    private static boolean loadHeroes()
    {
        try
        {
            final RecordStore _recordStore = RecordStore.openRecordStore("fps_rms" + saveSlot, false);
            final DataInputStream _dis = new DataInputStream(new ByteArrayInputStream(_recordStore.getRecord(2)));
            for (int i = 0; i < actors.length; i++)
            {
                actors[i].value = _dis.readByte();
                actors[i].tickFill();
            }
            _dis.close();
            _recordStore.closeRecordStore();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    // Record 4: player placement followed by the player's counters
    private static boolean initPlayerRecord()
    {
        RecordStore _recordStore;
        try
        {
            final ByteArrayOutputStream _baos = new ByteArrayOutputStream();
            final DataOutputStream _dos = new DataOutputStream(_baos);
            // The player placement is the world's spawn entry from tables[11], one float per
            // element. It is followed by progress 0, weapon 0 and the three speed limits of 1000
            // each.
            for (int i = 0; i < tables[11][worldIndex].length; i++)
            {
                _dos.writeFloat(tables[11][worldIndex][i]);
            }
            _dos.writeLong(0);
            _dos.writeInt(0);
            _dos.writeInt(1000);
            _dos.writeInt(1000);
            _dos.writeInt(1000);
            _dos.close();
            final byte[] _data = _baos.toByteArray();
            _recordStore = RecordStore.openRecordStore("fps_rms" + saveSlot, false);
            // Added as a new record when the store holds fewer than four, which relies on records
            // 1 to 3 having been written first.
            if (_recordStore.getNumRecords() < 4)
            {
                _recordStore.addRecord(_data, 0, _data.length);
            }
            else
            {
                _recordStore.setRecord(4, _data, 0, _data.length);
            }
            _recordStore.closeRecordStore();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Writes record 4: either the world's default placement (useDefaultStats) or the camera eye
     * and target, then progress, the equipped weapon slot and three prices.
     */
    private boolean savePlayerState()
    {
        RecordStore _recordStore;
        try
        {
            final ByteArrayOutputStream _baos = new ByteArrayOutputStream();
            final DataOutputStream _dos = new DataOutputStream(_baos);
            if (useDefaultStats)
            {
                for (int i = 0; i < tables[11][worldIndex].length; i++)
                {
                    _dos.writeFloat(tables[11][worldIndex][i]);
                }
            }
            else
            {
                _dos.writeFloat(player.viewCamera.eye.x);
                _dos.writeFloat(player.viewCamera.eye.y);
                _dos.writeFloat(player.viewCamera.eye.z);
                _dos.writeFloat(player.viewCamera.target.x);
                _dos.writeFloat(player.viewCamera.target.y);
                _dos.writeFloat(player.viewCamera.target.z);
            }
            // The counter order (progress, weapon, three speed limits) matches the defaults written
            // by initPlayerRecord.
            _dos.writeLong(player.progress);
            // loadPlayer passes this value to equipWeapon, so the slot index is stored rather than
            // the gun type.
            _dos.writeInt(player.weapon.slotIndex);
            _dos.writeInt(player.volleyPrice);
            _dos.writeInt(player.healPrice);
            _dos.writeInt(player.moveSpeed);
            _dos.close();
            final byte[] _data = _baos.toByteArray();
            _recordStore = RecordStore.openRecordStore("fps_rms" + saveSlot, false);
            _recordStore.setRecord(4, _data, 0, _data.length);
            _recordStore.closeRecordStore();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Reads record 4 into the player. The six floats are read even when useDefaultStats replaces
     * them, so the stream stays aligned for the fields after them.
     */
    private boolean loadPlayer() {
        try {
            RecordStore store = RecordStore.openRecordStore("fps_rms" + saveSlot, false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(4)));
            short[] modeConfig = tables[5][gameMode];
            float[] state = new float[6];

            for (int i = 0; i < 6; ++i) {
                state[i] = in.readFloat();
            }

            if (useDefaultStats) {
                for (int i = 0; i < 6; ++i) {
                    state[i] = tables[11][worldIndex][i];
                }
            }

            this.player.applyState(state, modeConfig);
            this.player.progress = in.readLong();

            // The level is the last tables[6] row whose threshold times 100 the progress reaches;
            // with thresholds 0, 5 and 12, progress 700 gives level 1.
            for (int level = 0; level < tables[6].length; ++level) {
                if (this.player.progress >= 100 * tables[6][level][1]) {
                    this.player.levelIndex = level;
                }
            }

            this.player.equipWeapon(in.readInt());
            this.player.volleyPrice = in.readInt();
            this.player.healPrice = in.readInt();
            this.player.moveSpeed = in.readInt();
            in.close();
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // Copies the player record from the backup slot into the current slot with reset speeds.
    private boolean resetPlayerSave() {
        try {
            RecordStore backup = RecordStore.openRecordStore("fps_rms" + backupSlot, false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(backup.getRecord(4)));
            float[] state = new float[6];

            for (int i = 0; i < 6; ++i) {
                state[i] = in.readFloat();
            }

            // Only progress and weapon are kept from the backup; the position resets to (30, 15,
            // 0) looking along the negated Vec3.direction, and the three prices to 1000.
            long progress = in.readLong();
            int weapon = in.readInt();
            this.player.volleyPrice = 1000;
            this.player.healPrice = 1000;
            this.player.moveSpeed = 1000;
            in.close();
            backup.closeRecordStore();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeFloat(30.0F);
            out.writeFloat(15.0F);
            out.writeFloat(0.0F);
            out.writeFloat(Vec3.direction.scale(-1.0F).x);
            out.writeFloat(Vec3.direction.scale(-1.0F).y);
            out.writeFloat(Vec3.direction.scale(-1.0F).z);
            out.writeLong(progress);
            out.writeInt(weapon);
            out.writeInt(this.player.volleyPrice);
            out.writeInt(this.player.healPrice);
            out.writeInt(this.player.moveSpeed);
            out.close();
            byte[] data = bytes.toByteArray();
            RecordStore store;
            if ((store = RecordStore.openRecordStore("fps_rms" + saveSlot, false)).getNumRecords() < 4) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(4, data, 0, data.length);
            }

            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Writes the starting weapon record 3 in the saveEntities layout: two guns, type 4 in slot 0
     * with upgrades from tables[2][4], 70 loaded and 280 reserve, active, and type 0 in slot 1
     * with ammo from tables[1][0], inactive; then bomb upgrades 0 and 0, bomb ammo from
     * tables[1][16], and zero shield count and timer.
     */
    private static boolean initGunRecord() {
        DataOutputStream out = null;

        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            (out = new DataOutputStream(bytes)).writeByte(2);
            out.writeInt(4);
            out.writeByte(0);
            out.writeInt(tables[2][4][0]);
            out.writeInt(tables[2][4][31]);
            out.writeInt(tables[2][4][47]);
            out.writeInt(70);
            out.writeInt(280);
            out.writeBoolean(true);
            out.writeInt(0);
            out.writeByte(1);
            out.writeInt(0);
            out.writeInt(0);
            out.writeInt(0);
            out.writeInt(tables[1][0][3]);
            out.writeInt(tables[1][0][4]);
            out.writeBoolean(false);
            out.writeInt(0);
            out.writeInt(0);
            out.writeInt(tables[1][16][4]);
            out.writeInt(0);
            out.writeInt(0);
            out.close();
            byte[] data = bytes.toByteArray();
            RecordStore store;
            if ((store = RecordStore.openRecordStore("fps_rms" + saveSlot, false)).getNumRecords() < 3) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(3, data, 0, data.length);
            }

            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Writes record 3: the gun count as a byte, eight fields per gun, then the bomb's two upgrades
     * and reserve, and the shield count and timer.
     */
    public static boolean saveEntities() {
        DataOutputStream out = null;

        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            (out = new DataOutputStream(bytes)).writeByte(Gun.allGuns.size());

            for (int i = 0; i < Gun.allGuns.size(); ++i) {
                Gun gun = (Gun) Gun.allGuns.elementAt(i);
                out.writeInt(gun.gunType);
                out.writeByte(gun.slot);
                out.writeInt(gun.upgradeA);
                out.writeInt(gun.upgradeB);
                out.writeInt(gun.upgradeC);
                out.writeInt(gun.loadedAmmo);
                out.writeInt(gun.reserveAmmo);
                out.writeBoolean(gun.active);
            }

            out.writeInt(Gun.bombGun.upgradeA);
            out.writeInt(Gun.bombGun.upgradeB);
            out.writeInt(Gun.bombGun.reserveAmmo);
            out.writeInt(Gun.shieldCount);
            out.writeInt(Gun.shieldTimer);
            out.close();
            byte[] data = bytes.toByteArray();
            RecordStore store;
            if ((store = RecordStore.openRecordStore("fps_rms" + saveSlot, false)).getNumRecords() < 3) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(3, data, 0, data.length);
            }

            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Rebuilds the guns from record 3. A gun saved in slot 0 or 1 becomes that equipped gun. Guns
     * 16 and 17 are created again before their saved values are applied, and the bomb's third
     * upgrade is set to 0.
     */
    private static boolean loadEntities() {
        try {
            RecordStore store = RecordStore.openRecordStore("fps_rms" + saveSlot, false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(3)));
            byte gunCount = in.readByte();

            for (int i = 0; i < gunCount; ++i) {
                Gun gun;
                (gun = new Gun(in.readInt())).slot = in.readByte();
                if (gun.slot == 0) {
                    Gun.equippedGuns[0] = gun;
                } else if (gun.slot == 1) {
                    Gun.equippedGuns[1] = gun;
                }

                gun.setUpgrades(in.readInt(), in.readInt(), in.readInt());
                gun.loadedAmmo = in.readInt();
                gun.reserveAmmo = in.readInt();
                gun.active = in.readBoolean();
            }

            new Gun(16);
            Gun.bombGun.setUpgrades(in.readInt(), in.readInt(), 0);
            Gun.bombGun.reserveAmmo = in.readInt();
            new Gun(17);
            Gun.shieldCount = (short) in.readInt();
            Gun.shieldTimer = (short) in.readInt();
            in.close();
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // Copies the weapon record from the backup slot into the current slot, unlocking every saved gun.
    private static boolean migrateSave() {
        try {
            RecordStore store = RecordStore.openRecordStore("fps_rms" + backupSlot, false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(3)));
            byte gunCount = in.readByte();
            int[][] guns = new int[gunCount][8];

            int i;
            for (i = 0; i < gunCount; ++i) {
                guns[i][0] = in.readInt();
                guns[i][1] = in.readByte();
                guns[i][2] = in.readInt();
                guns[i][3] = in.readInt();
                guns[i][4] = in.readInt();
                guns[i][5] = in.readInt();
                guns[i][6] = in.readInt();
                boolean gunActive = in.readBoolean();
                if (gunActive) {
                    guns[i][7] = 1;
                } else {
                    guns[i][7] = 0;
                }
            }

            int bombUpgradeA = in.readInt();
            int bombUpgradeB = in.readInt();
            int bombMaxAmmo = in.readInt();
            // Reading the backup also assigns its shield count and timer to the live Gun fields
            // before they are written out again.
            Gun.shieldCount = (short) in.readInt();
            Gun.shieldTimer = (short) in.readInt();
            in.close();
            store.closeRecordStore();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(gunCount);

            for (i = 0; i < gunCount; ++i) {
                out.writeInt(guns[i][0]);
                out.writeByte(guns[i][1]);
                out.writeInt(guns[i][2]);
                out.writeInt(guns[i][3]);
                out.writeInt(guns[i][4]);
                out.writeInt(guns[i][5]);
                out.writeInt(guns[i][6]);
                // guns[i][0] must be a gun type below 18 to index gunUnlocked.
                if (!gunUnlocked[guns[i][0]]) {
                    gunUnlocked[guns[i][0]] = true;
                }

                if (guns[i][7] == 1) {
                    out.writeBoolean(true);
                } else {
                    out.writeBoolean(false);
                }
            }

            out.writeInt(bombUpgradeA);
            out.writeInt(bombUpgradeB);
            out.writeInt(bombMaxAmmo);
            out.writeInt(Gun.shieldCount);
            out.writeInt(Gun.shieldTimer);
            out.close();
            byte[] data = bytes.toByteArray();
            if ((store = RecordStore.openRecordStore("fps_rms" + saveSlot, false)).getNumRecords() < 3) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(3, data, 0, data.length);
            }

            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Zeros the death count and writes it as fps_sp record 1, creating the store when missing so
     * the bytes become its first record.
     */
    private static boolean resetDeathCount() {
        DataOutputStream out = null;
        byte[] data = null;

        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            out = new DataOutputStream(bytes);
            deathCount = 0;
            out.writeInt(deathCount);
            data = bytes.toByteArray();
            RecordStore store;
            (store = RecordStore.openRecordStore("fps_sp" + saveSlot, false)).setRecord(1, data, 0, data.length);
            store.closeRecordStore();
        } catch (RecordStoreNotFoundException notFound) {
            try {
                RecordStore store;
                (store = RecordStore.openRecordStore("fps_sp" + saveSlot, true)).addRecord(data, 0, data.length);
                store.closeRecordStore();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            notFound.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Clears achievements, stats and total time, resets gun unlocks to the four defaults, and
     * writes them as fps_sp record 2 in the layout saveAchievements and loadProgress use.
     */
    private static boolean resetAchievements() {
        DataOutputStream out = null;

        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            out = new DataOutputStream(bytes);

            int i;
            for (i = 0; i < achieved.length; ++i) {
                achieved[i] = false;
                out.writeBoolean(achieved[i]);
            }

            for (i = 0; i < gunUnlocked.length; ++i) {
                if (i != 0 && i != 4 && i != 16 && i != 17) {
                    gunUnlocked[i] = false;
                } else {
                    gunUnlocked[i] = true;
                }

                out.writeBoolean(gunUnlocked[i]);
            }

            totalTime = 0L;
            out.writeLong(totalTime);

            for (i = 0; i < statCounters.length; ++i) {
                statCounters[i] = 0;
                out.writeInt(statCounters[i]);
            }

            out.close();
            byte[] data = bytes.toByteArray();
            RecordStore store;
            if ((store = RecordStore.openRecordStore("fps_sp" + saveSlot, false)).getNumRecords() < 2) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(2, data, 0, data.length);
            }

            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Replaces fps_sp record 1 with the death count, creating the store if it is missing.
     */
    private static boolean saveDeathCount() {
        DataOutputStream out = null;
        byte[] data = null;

        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            (out = new DataOutputStream(bytes)).writeInt(deathCount);
            data = bytes.toByteArray();
            RecordStore store;
            (store = RecordStore.openRecordStore("fps_sp" + saveSlot, false)).setRecord(1, data, 0, data.length);
            store.closeRecordStore();
        } catch (RecordStoreNotFoundException notFound) {
            try {
                RecordStore store;
                (store = RecordStore.openRecordStore("fps_sp" + saveSlot, true)).addRecord(data, 0, data.length);
                store.closeRecordStore();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            notFound.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Replaces fps_sp record 2 with 44 achievement flags, 18 gun flags, the total time and 24
     * counters.
     */
    private static boolean saveAchievements() {
        DataOutputStream out = null;
        byte[] data = null;

        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            out = new DataOutputStream(bytes);

            int i;
            for (i = 0; i < achieved.length; ++i) {
                out.writeBoolean(achieved[i]);
            }

            for (i = 0; i < gunUnlocked.length; ++i) {
                out.writeBoolean(gunUnlocked[i]);
            }

            out.writeLong(totalTime);

            for (i = 0; i < statCounters.length; ++i) {
                out.writeInt(statCounters[i]);
            }

            data = bytes.toByteArray();
            RecordStore store;
            (store = RecordStore.openRecordStore("fps_sp" + saveSlot, false)).setRecord(2, data, 0, data.length);
            store.closeRecordStore();
        } catch (RecordStoreNotFoundException notFound) {
            try {
                RecordStore store;
                (store = RecordStore.openRecordStore("fps_sp" + saveSlot, true)).addRecord(data, 0, data.length);
                store.closeRecordStore();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            notFound.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public static boolean loadProgress() {
        try {
            RecordStore store = RecordStore.openRecordStore("fps_sp" + saveSlot, false);
            DataInputStream in;
            // The "fps_sp" store holds the death count in record 1 and the achievement data in
            // record 2.
            deathCount = (in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)))).readInt();
            in.close();
            in = new DataInputStream(new ByteArrayInputStream(store.getRecord(2)));

            for (int i = 0; i < achieved.length; ++i) {
                achieved[i] = in.readBoolean();
            }

            for (int i = 0; i < gunUnlocked.length; ++i) {
                gunUnlocked[i] = in.readBoolean();
            }

            totalTime = in.readLong();

            for (int i = 0; i < statCounters.length; ++i) {
                statCounters[i] = in.readInt();
            }

            in.close();
            store.closeRecordStore();
            return true;
        } catch (RecordStoreNotFoundException notFound) {
            // resetDeathCount runs first so that its record becomes id 1. resetAchievements then
            // appends at id 2.
            resetDeathCount();
            resetAchievements();
            notFound.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Writes record 5 with defaults: coins from tables[5][0][8], bonus 0, and a third value of 30,
     * or tables[5][0][0] when extendedMenu is set.
     */
    private static boolean initPlayerStatsRecord() {
        DataOutputStream out = null;

        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            (out = new DataOutputStream(bytes)).writeInt(tables[5][0][8]);
            // Column 2 of this slot's slotSummaries row mirrors the coins saved in record 5.
            slotSummaries[saveSlot][2] = tables[5][0][8];
            out.writeInt(0);
            if (!extendedMenu) {
                out.writeInt(30);
            } else {
                out.writeInt(tables[5][0][0]);
            }

            out.close();
            byte[] data = bytes.toByteArray();
            RecordStore store;
            if ((store = RecordStore.openRecordStore("fps_rms" + saveSlot, false)).getNumRecords() < 5) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(5, data, 0, data.length);
            }

            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Replaces record 5 with coins, hpBonus and the player's current stat 0, mirroring coins into
     * the slot summary.
     */
    public final boolean savePlayerStats() {
        DataOutputStream out = null;

        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            (out = new DataOutputStream(bytes)).writeInt(this.player.coins);
            slotSummaries[saveSlot][2] = this.player.coins;
            out.writeInt(this.player.hpBonus);
            out.writeInt((int) this.player.getStat((byte) 0));
            out.close();
            byte[] data = bytes.toByteArray();
            RecordStore store;
            (store = RecordStore.openRecordStore("fps_rms" + saveSlot, false)).setRecord(5, data, 0, data.length);
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private boolean loadPlayerStats() {
        try {
            RecordStore store = RecordStore.openRecordStore("fps_rms" + saveSlot, false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(5)));
            this.player.coins = in.readInt();
            slotSummaries[saveSlot][2] = this.player.coins;
            this.player.hpBonus = in.readInt();
            // The third field goes back into gauges[0].
            this.player.gauges[0] = in.readInt();
            in.close();
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // Copies the stats record from the backup slot into the current slot.
    private static boolean migratePlayerStats() {
        try {
            RecordStore store = RecordStore.openRecordStore("fps_rms" + backupSlot, false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(5)));
            int savedCoins = in.readInt();
            // The backup's coins are put in this slot's slotSummaries entry before the write to the
            // current slot.
            slotSummaries[saveSlot][2] = savedCoins;
            int savedBonus = in.readInt();
            int savedStat = in.readInt();
            in.close();
            store.closeRecordStore();
            DataOutputStream out = null;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            out = new DataOutputStream(bytes);
            out.writeInt(savedCoins);
            out.writeInt(savedBonus);
            out.writeInt(savedStat);
            out.close();
            byte[] data = bytes.toByteArray();
            if ((store = RecordStore.openRecordStore("fps_rms" + saveSlot, false)).getNumRecords() < 5) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(5, data, 0, data.length);
            }

            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static boolean resetDefaults() {
        anySlotUsed = false;
        musicOn = true;
        // soundOff 0 gives the default volume 2 and 1 gives 0; any other soundOff keeps the old value.
        if (soundOff == 0) {
            musicVolume = 2;
        } else if (soundOff == 1) {
            musicVolume = 0;
        }

        effectsOn = true;
        ledColor = 1;
        gameSpeed = 1.0F;

        int i;
        for (i = 0; i < slotSaved.length; ++i) {
            slotSaved[i] = false;
        }

        for (i = 0; i < slotSummaries.length; ++i) {
            for (int j = 0; j < slotSummaries[i].length; ++j) {
                slotSummaries[i][j] = 0L;
            }
        }

        active = true;
        // The reset values are kept only if saveSettings succeeds, and its result is returned.
        return saveSettings();
    }

    /**
     * Writes the single settings record of "fps_con": three slot flags, the any-slot flag, 15
     * summary longs, then music, ledColor, soundOff, musicVolume, gameSpeed, effectsOn and active.
     */
    public static boolean saveSettings()
    {
        byte data[] = null;
        try
        {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            anySlotUsed = false;
            for(byte slot = 0; slot < slotSaved.length; slot++)
            {
                if(slotSaved[slot])
                    anySlotUsed = true;
                dataOutputStream.writeBoolean(slotSaved[slot]);
            }

            dataOutputStream.writeBoolean(anySlotUsed);
            for(byte slot = 0; slot < slotSummaries.length; slot++)
            {
                for(byte column = 0; column < slotSummaries[slot].length; column++)
                    dataOutputStream.writeLong(slotSummaries[slot][column]);

            }

            dataOutputStream.writeBoolean(musicOn);
            dataOutputStream.writeByte(ledColor);
            dataOutputStream.writeByte(soundOff);
            dataOutputStream.writeByte(musicVolume);
            dataOutputStream.writeFloat(gameSpeed);
            dataOutputStream.writeBoolean(effectsOn);
            dataOutputStream.writeBoolean(active);
            data = byteArrayOutputStream.toByteArray();
            RecordStore store;
            (store = RecordStore.openRecordStore("fps_con", false)).setRecord(1, data, 0, data.length);
            store.closeRecordStore();
        }
        catch(RecordStoreNotFoundException notFound)
        {
            // No store yet: create it with the settings as its first record
            try
            {
                RecordStore store;
                (store = RecordStore.openRecordStore("fps_con", true)).addRecord(data, 0, data.length);
                store.closeRecordStore();
            }
            catch(Exception e)
            {
                e.printStackTrace();
                return false;
            }
            notFound.printStackTrace();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public static boolean loadSettings()
    {
        try
        {
            RecordStore store;
            // The read order must match saveSettings exactly: three slot flags, the any-slot
            // flag, 3x5 longs, then music, ledColor, sound-off flag, music volume, speed, effects,
            // active. Adding or reordering a field in one method without the other shifts every
            // later value.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream((store = RecordStore.openRecordStore("fps_con", false)).getRecord(1)));
            for(byte slot = 0; slot < slotSaved.length; slot++)
                slotSaved[slot] = in.readBoolean();

            anySlotUsed = in.readBoolean();
            for(byte slot = 0; slot < slotSummaries.length; slot++)
            {
                for(byte column = 0; column < slotSummaries[slot].length; column++)
                    slotSummaries[slot][column] = in.readLong();

            }

            musicOn = in.readBoolean();
            ledColor = in.readByte();
            // the stored sound-off flag is skipped; the current one decides the music volume below
            in.readByte();
            musicVolume = in.readByte();
            // With soundOff 0 a stored musicVolume of 0 is raised to 2, so sound is never off while
            // the flag says it is on; with soundOff set, musicVolume is forced to 0.
            if(soundOff == 0)
            {
                if(musicVolume == 0)
                    musicVolume = 2;
            } else
            {
                musicVolume = 0;
            }
            gameSpeed = in.readFloat();
            effectsOn = in.readBoolean();
            active = in.readBoolean();
            in.close();
            store.closeRecordStore();
        }
        catch(RecordStoreNotFoundException notFound)
        {
            resetDefaults();
            notFound.printStackTrace();
            return false;
        }
        catch(Exception e)
        {
            // Other read errors are printed and the method still returns true, with the fields
            // read so far updated.
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Builds the slot list text. Example: world 1 with stage 4 shows 1 * 30 + 4 + 1 = 35; a
     * positive column 4 adds its value plus 1, and the money comes from column 2.
     */
    public static String describeSlot(int i)
    {
        String saveString = "";
        // Columns of slotSummaries per slot: 0 world, 1 stage, 2 money, 4 cycle; any other world
        // value leaves the location name empty.
        if(!slotSaved[i])
            return "\\   Нет записей";
        if(slotSummaries[i][0] == 0)
            saveString = " Старый Дом ";
        else
        if(slotSummaries[i][0] == 1)
            saveString = " Заброшенный завод ";
        else
        if(slotSummaries[i][0] == 2)
            saveString = " Штаб-квартира ";
        saveString += " Уровень ";
        saveString += slotSummaries[i][1] + 1L + slotSummaries[i][0] * 30L;
        saveString += "... ";
        if(slotSummaries[i][4] > 0L)
        {
            saveString += " Уровень ";
            saveString += slotSummaries[i][4] + 1L;
            saveString += " цикл!";
        }
        saveString += "\\  Деньги: ";
        saveString += slotSummaries[i][2];
        return saveString;
    }

    /**
     * Refreshes the world HUD: health text and gauge, weapon frame and ammo, stage number and
     * enemies left. Gun type 0 prints an asterisk in place of reserve ammo.
     */
    public final void refreshHudLabels()
    {
        menuScene.getElement("st9").setVisible(true);
        menuScene.getElement("st10").setVisible(true);
        menuScene.getElement("st3").drawText(43, (int) player.getStat((byte) 0) + "/" + player.getMaxHp(), 11, 19);
        menuScene.getElement("st4").setFrame(0, player.weapon.bonusA);
        if(player.weapon.gunType == 0)
            menuScene.getElement("st5").drawText(43, player.weapon.loadedAmmo + "/*", 11, 19);
        else
            menuScene.getElement("st5").drawText(43, player.weapon.loadedAmmo + "/" + player.weapon.reserveAmmo, 11, 19);
        menuScene.getElement("st7").drawText(28, "" + (worldIndex * 30 + frameBonus + 1), 9, 14);
        // The 1L factor turns the expression into long arithmetic before the subtractions.
        gui.getScreen("world").getElement("st17").drawText(28, "" + (1L * waveEnemyCount - enemiesKilled - coinsSpent), 9, 14);
        ((Gauge) menuScene.getElement("gu0")).setKind((byte) 2);
        ((Gauge) menuScene.getElement("gu0")).setMax(player.getMaxHp());
        ((Gauge) menuScene.getElement("gu0")).setValue((long) player.getStat((byte) 0));
    }

    /**
     * Starts a ticker text; updateMessage hides it five calls after it finishes.
     */
    public final void showMessage(String s)
    {
        gui.getScreen("world").getElement("st14").setColor(0xf1f1f1);
        gui.getScreen("world").getElement("st14").startText(s);
        gui.getScreen("world").getElement("st14").setVisible(true);
        messageTimer = 5;
    }

    /**
     * Example: after startText nothing changes until the text is finished; then five calls count 5
     * down to 0, the next hides and clears it, and -1 keeps later calls idle.
     */
    public final void updateMessage()
    {
        if(messageTimer > 0)
        {
            if(gui.getScreen("world").getElement("st14").isFinished())
            {
                messageTimer--;
                return;
            }
        } else
        if(messageTimer == 0)
        {
            gui.getScreen("world").getElement("st14").setVisible(false);
            gui.getScreen("world").getElement("st14").setText("");
            messageTimer = -1;
            return;
        }
    }

    /**
     * Resets the HUD: marker positions, coin label, fixed frames, and the grenade and volley hints
     * shown only once their tutorials have started.
     */
    public final void updateStatus()
    {
        hudScene.getElement("st2").setY((short) 335);
        hudScene.getElement("st12").setY((short) (323F + ((float) Gun.shieldTimer / Gun.shieldMax) * 35F));
        gui.getScreen("world").getElement("st13").drawText(28, "" + player.coins, 9, 14);
        hudScene.getElement("st2").setFrame(0, 19);
        hudScene.getElement("st2").setFrame(1, -1);
        hudScene.getElement("st2").setFrame(1, -1);
        hudScene.getElement("st3").setFrame(0, 42);
        hudScene.getElement("st13").setVisible(false);
        if(getTutorialState(1) == 0)
            hudScene.getElement("st11").setVisible(false);
        else
            hudScene.getElement("st11").setVisible(true);
        if(getTutorialState(2) == 0)
            hudScene.getElement("st8").setVisible(false);
        else
            hudScene.getElement("st8").setVisible(true);
    }

    public static void hideMenu(boolean flag)
    {
        gui.getScreen("world").getElement("st9").setVisible(false);
        gui.getScreen("world").getElement("st10").setVisible(false);
        gui.getScreen("world").getElement("st11").setVisible(false);
        gui.getScreen("world").getElement("ta0").setVisible(false);
        gui.getScreen("world").getElement("gu0").setVisible(false);
    }

    /**
     * After enemyCount spawns have happened, starts tutorial 2 from stage index 10 on (displayed
     * stage 11) and, once the gauge is full, blinks st13 on each call and pins the marker at 323.
     */
    public final void updateProgress()
    {
        if(spawnCount < enemyCount)
        {
            hudScene.getElement("st13").setVisible(false);
            return;
        }
        if(getTutorialState(2) == 0 && worldIndex * 30 + frameBonus >= 10)
        {
            setTutorialState(2, (byte) 1);
            hudScene.getElement("st8").setVisible(true);
        }
        if(Gun.shieldTimer < Gun.shieldMax)
            return;
        if(hudScene.getElement("st13").isVisible())
            hudScene.getElement("st13").setVisible(false);
        else
            hudScene.getElement("st13").setVisible(true);
        hudScene.getElement("st12").setY((short) 323);
    }

    public void handleSelectInput()
    {
        // With no slot chosen, the touch area covers 5 or 6 rows of 34 pixels starting at y 74;
        // the row under the touch becomes systemRow. A key press without a touch leaves
        // systemRow unchanged.
        if(dialogType == -1 && (isPressed(0x1004) || isTouched(58, 74, 214, 301)))
        {
            if(extendedMenu)
            {
                for(byte row = 0; row < 6; row++)
                {
                    if(isTouched(58, 74 + row * 34, 214, 33))
                        systemRow = row;
                }

            } else
            {
                for(byte row = 0; row < 5; row++)
                {
                    if(isTouched(58, 74 + row * 34, 214, 33))
                        systemRow = row;
                }

            }
            refreshSelection();
        } else
        if(dialogType == -1 && (isPressed(0x2100) || isTouched(58, 74, 214, 301)))
        {
            if(extendedMenu)
            {
                for(byte row = 0; row < 6; row++)
                {
                    if(isTouched(58, 74 + row * 34, 214, 33))
                        systemRow = row;
                }

            } else
            {
                for(byte row = 0; row < 5; row++)
                {
                    if(isTouched(58, 74 + row * 34, 214, 33))
                        systemRow = row;
                }

            }
            refreshSelection();
        }
    }

    /**
     * Colours the selected system row and places the cursor at 84 + 35 * row. With extendedMenu
     * rows 0 to 5 map to st7 to st12 and row 1 is not recoloured; otherwise row 0 is st7, row 1
     * st9 and rows 2 to 4 st10 to st12.
     */
    public final void refreshSelection()
    {
        if(extendedMenu)
        {
            for(int i = 0; i < 6; i++)
            {
                if(i == 1)
                    continue;
                if(systemRow == i)
                    gui.getScreen("system").getElement("st" + (i + 7)).getPanel(0).getElement("st1").setColor(0xff914e);
                else
                    gui.getScreen("system").getElement("st" + (i + 7)).getPanel(0).getElement("st1").setColor(0xffffff);
            }

        } else
        {
            for(int i = 0; i < 5; i++)
                if(i == 1)
                {
                    if(systemRow == 1)
                        gui.getScreen("system").getElement("st9").getPanel(0).getElement("st1").setColor(0xff914e);
                    else
                        gui.getScreen("system").getElement("st9").getPanel(0).getElement("st1").setColor(0xffffff);
                } else
                if(i == 0)
                {
                    if(systemRow == 0)
                        gui.getScreen("system").getElement("st7").getPanel(0).getElement("st1").setColor(0xff914e);
                    else
                        gui.getScreen("system").getElement("st7").getPanel(0).getElement("st1").setColor(0xffffff);
                } else
                if(systemRow == i)
                    gui.getScreen("system").getElement("st" + (i + 8)).getPanel(0).getElement("st1").setColor(0xff914e);
                else
                    gui.getScreen("system").getElement("st" + (i + 8)).getPanel(0).getElement("st1").setColor(0xffffff);

        }
        // Example: row 3 puts the cursor at 84 + 105 = 189.
        gui.getScreen("system").getElement("st13").setY((short) (84 + systemRow * 35));
        if(extendedMenu)
            gui.getScreen("system").getElement("st15").setVisible(true);
        else
            gui.getScreen("system").getElement("st15").setVisible(false);
    }

    public void handleHelpInput()
    {
        if(isPressed(0x8040) || isTouched(341, 328, 50, 32))
        {
            // Paging wraps both ways over helpPageCount pages, 0 to helpPageCount - 1; page 0 shows the icon and the
            // later pages scroll the text area one item height per page.
            if(helpPageIndex >= helpPageCount - 1)
                helpPageIndex = 0;
            else
                helpPageIndex++;
            refreshHelp();
        } else
        if(isPressed(0x4010) || isTouched(257, 328, 50, 32))
        {
            if(helpPageIndex <= 0)
                helpPageIndex = helpPageCount - 1;
            else
                helpPageIndex--;
            refreshHelp();
        }
    }

    /**
     * Page 0 shows the help image; page n above 0 scrolls the text by n - 1 page heights. The
     * counter reads, for example, 2/5 on page index 1.
     */
    public final void refreshHelp()
    {
        if(helpPageIndex == 0)
        {
            gui.getScreen("help").getElement("st9").setImage(helpIcon);
            gui.getScreen("help").getElement("st9").setVisible(true);
            gui.getScreen("help").getElement("ta0").setVisible(false);
        } else
        {
            gui.getScreen("help").getElement("st9").setVisible(false);
            gui.getScreen("help").getElement("ta0").setVisible(true);
            ((TextBox) gui.getScreen("help").getElement("ta0")).setScrollPosition((helpPageIndex - 1) * ((TextBox) gui.getScreen("help").getElement("ta0")).getPageLines());
        }
        gui.getScreen("help").getElement("st8").drawText(36, (helpPageIndex + 1) + "/" + helpPageCount, 9, 14);
    }

    /**
     * Moves among five setting rows with wraparound, changes the selected setting in either
     * direction, and redraws.
     */
    public void handleSettingsInput()
    {
        if(isPressed(0x2100) || isTouched(500, 283, 87, 49))
        {
            if(settingRow >= 4)
                settingRow = 0;
            else
                settingRow++;
            refreshSettings();
        } else
        if(isPressed(0x1004) || isTouched(500, 170, 87, 49))
        {
            if(settingRow <= 0)
                settingRow = 4;
            else
                settingRow--;
            refreshSettings();
        } else
        if(isPressed(0x8040) || isTouched(580, 222, 44, 52))
        {
            switch(settingRow)
            {
            case 0:
                if(musicOn)
                    musicOn = false;
                else
                    musicOn = true;
                break;

            case 1:
                // ledColor wraps over 0 to 2; it appears in the settings list labelled as off,
                // red or green.
                if(ledColor >= 2)
                    ledColor = 0;
                else
                    ledColor++;
                break;

            case 2:
                {
                // The old musicVolume is kept so music restarts only on a change from 0 to nonzero;
                // reaching 0 stops music and sets soundOff, and any other change only adjusts the
                // volume.
                byte oldVolume = musicVolume;
                if(musicVolume >= 3)
                    musicVolume = 0;
                else
                    musicVolume++;
                if(musicVolume != 0)
                {
                    soundOff = 0;
                } else
                {
                    soundOff = 1;
                    stopMusic();
                }
                if(oldVolume == 0 && musicVolume != 0)
                {
                    if(gameMode == 2)
                        playMusic("open");
                    else
                        playMusic("cj" + worldIndex);
                } else
                {
                    setMusicVolume(musicVolume);
                }
                break;
                }

            case 3:
                // Forward cycles the speed 1, 2, 0.5, 1; the other direction cycles it 1, 0.5, 2,
                // 1.
                if(gameSpeed == 0.5F)
                    gameSpeed = 1.0F;
                else
                if(gameSpeed == 2.0F)
                    gameSpeed = 0.5F;
                else
                if(gameSpeed == 1.0F)
                    gameSpeed = 2.0F;
                break;

            case 4:
                if(effectsOn)
                    effectsOn = false;
                else
                    effectsOn = true;
                break;

            default:
                break;
            }
            refreshSettings();
        } else
        if(isPressed(0x4010) || isTouched(465, 222, 44, 52))
        {
            switch(settingRow)
            {
            case 0:
                if(musicOn)
                    musicOn = false;
                else
                    musicOn = true;
                break;

            case 1:
                if(ledColor <= 0)
                    ledColor = 2;
                else
                    ledColor--;
                break;

            case 2:
                {
                byte oldVolume = musicVolume;
                if(musicVolume <= 0)
                    musicVolume = 3;
                else
                    musicVolume--;
                if(musicVolume != 0)
                {
                    soundOff = 0;
                } else
                {
                    soundOff = 1;
                    stopMusic();
                }
                if(oldVolume == 0 && musicVolume != 0)
                {
                    if(gameMode == 2)
                        playMusic("open");
                    else
                        playMusic("cj" + worldIndex);
                } else
                {
                    setMusicVolume(musicVolume);
                }
                break;
                }

            case 3:
                if(gameSpeed == 0.5F)
                    gameSpeed = 2.0F;
                else
                if(gameSpeed == 2.0F)
                    gameSpeed = 1.0F;
                else
                if(gameSpeed == 1.0F)
                    gameSpeed = 0.5F;
                break;

            case 4:
                if(effectsOn)
                    effectsOn = false;
                else
                    effectsOn = true;
                break;

            default:
                break;
            }
            refreshSettings();
        }
    }

    /**
     * Snapshots the live settings so restoreSettings can undo edits made on the settings screen.
     */
    public static void backupSettings()
    {
        backupMusicOn = musicOn;
        backupSoundOff = soundOff;
        backupLedColor = ledColor;
        backupMusicVolume = musicVolume;
        backupGameSpeed = gameSpeed;
        backupEffectsOn = effectsOn;
    }

    /**
     * Returns to the values saved by backupSettings; the music volume in effect beforehand decides
     * whether music must be restarted rather than only having its volume changed.
     */
    public final void restoreSettings()
    {
        byte oldVolume = musicVolume;
        musicOn = backupMusicOn;
        soundOff = backupSoundOff;
        ledColor = backupLedColor;
        musicVolume = backupMusicVolume;
        gameSpeed = backupGameSpeed;
        effectsOn = backupEffectsOn;
        // A restored music volume of 0 means silence, so music stops and no volume is set.
        if(musicVolume == 0)
        {
            stopMusic();
            return;
        }
        if(oldVolume == 0 && musicVolume != 0)
        {
            if(gameMode == 2)
                playMusic("open");
            else
                playMusic("cj" + worldIndex);
        } else
        {
            setMusicVolume(musicVolume);
        }
    }

    /**
     * Highlights the selected row's label and value, writes each value's text, moves the cursor to
     * 84 + 35 * row and shows help text 142 + row.
     */
    public final void refreshSettings()
    {
        for(int i = 0; i < 5; i++)
            if(i == settingRow)
            {
                gui.getScreen("setting").getElement("st" + (i + 6)).getPanel(0).getElement("st1").setColor(0xff914e);
                gui.getScreen("setting").getElement("st" + (i + 12)).setColor(0xff914e);
            } else
            {
                gui.getScreen("setting").getElement("st" + (i + 6)).getPanel(0).getElement("st1").setColor(0xffffff);
                gui.getScreen("setting").getElement("st" + (i + 12)).setColor(0xffffff);
            }

        if(musicOn)
            gui.getScreen("setting").getElement("st12").setText("<Вкл>");
        else
            gui.getScreen("setting").getElement("st12").setText("<Выкл>");
        if(ledColor == 0)
            gui.getScreen("setting").getElement("st13").setText("<Выкл>");
        else
        if(ledColor == 1)
            gui.getScreen("setting").getElement("st13").setText("<Красн>");
        else
            gui.getScreen("setting").getElement("st13").setText("<Зел>");
        if(musicVolume == 0)
            gui.getScreen("setting").getElement("st14").setText("<Выкл>");
        else
        if(musicVolume == 1)
            gui.getScreen("setting").getElement("st14").setText("<Мал>");
        else
        if(musicVolume == 2)
            gui.getScreen("setting").getElement("st14").setText("<Вкл>");
        else
            gui.getScreen("setting").getElement("st14").setText("<Больш>");
        if(gameSpeed == 0.5F)
            gui.getScreen("setting").getElement("st15").setText("<Медл>");
        else
        if(gameSpeed == 1.0F)
            gui.getScreen("setting").getElement("st15").setText("<Вкл>");
        else
        if(gameSpeed == 2.0F)
            gui.getScreen("setting").getElement("st15").setText("<Быстр>");
        if(effectsOn)
            gui.getScreen("setting").getElement("st16").setText("<Вкл>");
        else
            gui.getScreen("setting").getElement("st16").setText("<Выкл>");
        gui.getScreen("setting").getElement("st19").setY((short) (84 + settingRow * 35));
        gui.getScreen("setting").getElement("ta0").setText(getText(142 + settingRow));
    }

    /**
     * In mode 2 only soundOff can block playback, and the volume setting is ignored. Any current
     * track is stopped and closed before a new one is created. The track loops forever.
     */
    public final void playMusic(String midiname) {
        if (gameMode == 2) {
            if (soundOff == 1)
                return;
        } else {
            if (soundOff != 0 || musicVolume == 0)
                return;
        }

        // The old track is stopped and closed before its player reference is replaced.
        if (midiPlayer != null) {
            stopMusic();
            midiPlayer.close();
        }

        InputStream is;
        // The track is loaded from prefix 4 plus the name and ".mid"; a missing resource is logged
        // and playback skipped.
        if ((is = GameCanvas.getInstance().getMidlet().getClass().getResourceAsStream(prefixes[4] + midiname + ".mid")) == null) {
            LOG((Throwable) null, "ERROR! Cannot find music");
            System.out.println("ERROR!Cannot find music resource!");
            return;
        }

        try {
            midiPlayer = Manager.createPlayer(is, "audio/midi");
            midiPlayer.prefetch();
            midiPlayer.realize();

            volumeControl = (VolumeControl) midiPlayer.getControl("VolumeControl");

            setMusicVolume(musicVolume);

            midiPlayer.prefetch();
            // A loop count of -1 makes the MMAPI player repeat the track indefinitely.
            midiPlayer.setLoopCount(-1);

            is.close();

            midiPlayer.start();
        } catch (MediaException e) {
            LOG(e, "startMusic");
            e.printStackTrace();
        } catch (Exception e) {
            LOG(e, "startMusic");
            e.printStackTrace();
        }
    }

    /**
     * VolumeControl levels run 0 to 100; step 3 gives 90, step 2 gives 60 and step 1 gives 30.
     */
    private void setMusicVolume(int value) {
        if (volumeControl == null)
            return;
        volumeControl.setLevel(value * 30);
    }

    /**
     * Stops playback but keeps the player, so resumeMusic can start it again.
     */
    public final void stopMusic() {
        if (midiPlayer == null)
            return;
        try {
            midiPlayer.stop();
        } catch (MediaException e) {
            LOG(e, "stopMusic");
            e.printStackTrace();
        }
    }

    /**
     * Restarts a stopped track from the kept player; without one it does nothing.
     */
    public final void resumeMusic() {
        if (midiPlayer == null)
            return;
        try {
            midiPlayer.start();
        } catch (MediaException e) {
            LOG(e, "openMusic");
            e.printStackTrace();
        }
    }

    /**
     * Shows a page of five achievements starting at index infoTop, so infoTop + 4 must stay within
     * both achieved and tables[12]. Locked entries hide their name and icon but still show the
     * value in column 1.
     */
    protected final void updateAchievementInfo() {
        for (int i = 0; i < 5; i++) {
            if (!achieved[infoTop + i]) {
                gui.getScreen("infosuc").getElement("st" + (i + 10)).setColor(6316128);
                gui.getScreen("infosuc").getElement("st" + (i + 10)).setText("? ? ?");
                gui.getScreen("infosuc").getElement("st" + (i + 15)).setColor(6316128);
                gui.getScreen("infosuc").getElement("st" + (i + 15)).setText("" + tables[12][infoTop + i][1]);
                gui.getScreen("infosuc").getElement("st" + (i + 30)).setVisible(false);
            } else {
                System.out.println("\u0414\u043e\u0441\u0442\u0438\u0436." + (infoTop + i) + ",i:" + i);
                gui.getScreen("infosuc").getElement("st" + (i + 10)).setColor(16763955);
                gui.getScreen("infosuc").getElement("st" + (i + 10)).setText(getText(tables[12][infoTop + i][0]));
                gui.getScreen("infosuc").getElement("st" + (i + 15)).setColor(16763955);
                gui.getScreen("infosuc").getElement("st" + (i + 15)).setText("" + tables[12][infoTop + i][1]);
                gui.getScreen("infosuc").getElement("st" + (i + 30)).setVisible(true);
            }
        }

        gui.getScreen("infosuc").getElement("ta0").setText(getText(tables[12][infoCursor][2]));
        // The highlight row is 34 pixels per step below the first row. For example, infoCursor 7 with
        // infoTop 5 gives y = 101 + 68 = 169.
        gui.getScreen("infosuc").getElement("st20").setY((short) (101 + 34 * (infoCursor - infoTop)));

        ScrollBar scrollBar = (ScrollBar) gui.getScreen("infosuc").getElement("sb0");
        scrollBar.setMax(tables[12].length - 1);
        scrollBar.setPosition(infoCursor);
    }

    /**
     * The row count comes from gunListRows, so infoTop + gunListRows must not exceed gunUnlocked or
     * tables[1]. Unlocked guns use frame [17] when selected and the next frame otherwise.
     */
    protected final void updateGunInfo() {
        for (int i = 0; i < gunListRows; i++) {
            if (!gunUnlocked[infoTop + i]) {
                gui.getScreen("infogun").getElement("st" + (i + 10)).setFrame(0, 212);
            } else {
                if (infoCursor - infoTop == i) {
                    gui.getScreen("infogun").getElement("st" + (i + 10)).setFrame(0,
                            tables[1][infoTop + i][17]);
                } else {
                    gui.getScreen("infogun").getElement("st" + (i + 10)).setFrame(0,
                            tables[1][infoTop + i][17] + 1);
                }
            }
        }

        if (!gunUnlocked[infoCursor])
            gui.getScreen("infogun").getElement("ta0").setText("? ? ?");
        else
            gui.getScreen("infogun").getElement("ta0").setText(getText(tables[1][infoCursor][18]));

        // Example: a cursor two rows below infoTop puts the highlight at 96 + 68 = 164.
        gui.getScreen("infogun").getElement("st15").setY((short) (96 + 34 * (infoCursor - infoTop)));

        ScrollBar scrollBar = (ScrollBar) gui.getScreen("infogun").getElement("sb0");
        scrollBar.setMax(tables[1].length - 1);
        scrollBar.setPosition(infoCursor);
    }

    /**
     * Row labels skip the first entry of tables[13]. Row 0 shows deathCount. Row 3 uses its
     * counter as an index into tables[6]. Every other row prints statCounters[row - 1].
     */
    protected final void updateStatInfo() {
        for (int i = 0; i < 6; i++) {
            if (infoCursor - infoTop == i) {
                gui.getScreen("infostat").getElement("st" + (i + 10)).setColor(16763955);
                gui.getScreen("infostat").getElement("st" + (i + 16)).setColor(16763955);
            } else {
                gui.getScreen("infostat").getElement("st" + (i + 10)).setColor(13158600);
                gui.getScreen("infostat").getElement("st" + (i + 16)).setColor(13158600);
            }

            gui.getScreen("infostat").getElement("st" + (i + 10)).setText(
                    getText(tables[13][infoTop + i + 1][0]));

            if (infoTop + i == 0) {
                gui.getScreen("infostat").getElement("st" + (i + 16)).setText("" + deathCount);
            }
            else if (infoTop + i == 3)
                gui.getScreen("infostat").getElement("st" + (i + 16)).setText(
                        "" + getText(tables[6][statCounters[infoTop + i - 1]][0]));
            else
                gui.getScreen("infostat").getElement("st" + (i + 16)).setText("" + statCounters[infoTop + i - 1]);
        }

        // The highlight row moves 34 pixels per row below y 101.
        gui.getScreen("infostat").getElement("st22").setY((short) (101 + 34 * (infoCursor - infoTop)));

        ScrollBar scrollBar = (ScrollBar) gui.getScreen("infostat").getElement("sb0");
        // The maximum is two less than the table length, because the labels skip entry 0 and
        // positions start at 0.
        scrollBar.setMax(tables[13].length - 2);
        scrollBar.setPosition(infoCursor);
    }

    /**
     * Reads "fps_sms" record 1: three flags, then six counters. A missing store sets the defaults
     * and still returns true.
     */
    public static boolean loadSettings2() {
        try {
            RecordStore rs = RecordStore.openRecordStore("fps_sms", false);
            DataInputStream dis = new DataInputStream(
                    new ByteArrayInputStream(rs.getRecord(1)));

            extendedMenu = dis.readBoolean();
            radarBought = dis.readBoolean();
            forceAdvance = dis.readBoolean();

            for (int i = 0; i < counters.length; i++)
                counters[i] = dis.readByte();

            dis.close();
            rs.closeRecordStore();
        } catch (RecordStoreNotFoundException e) {
            extendedMenu = false;
            radarBought = false;
            forceAdvance = false;

            for (int i = 0; i < counters.length; i++)
                counters[i] = 0;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Writes the same layout as loadSettings2 reads; a missing store is created and the record
     * added as its first. A failure returns false, which onSendResult turns into the error state.
     */
    public static boolean saveSettings3() {
        byte[] rec = null;

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            dos.writeBoolean(extendedMenu);
            dos.writeBoolean(radarBought);
            dos.writeBoolean(forceAdvance);

            for (int i = 0; i < counters.length; i++)
                dos.writeByte(counters[i]);

            dos.close();
            rec = baos.toByteArray();

            RecordStore rs = RecordStore.openRecordStore("fps_sms", false);
            rs.setRecord(1, rec, 0, rec.length);
            rs.closeRecordStore();
        } catch (RecordStoreNotFoundException e) {
            try {
                RecordStore rs = RecordStore.openRecordStore("fps_sms", true);
                rs.addRecord(rec, 0, rec.length);
                rs.closeRecordStore();
            } catch (Exception ex) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * In mode 0 the signature joins messages[0], fixed fields, device details from Context and the
     * two codes; in other modes it is messages[0] alone.
     */
    private String buildSignature(String target, String tuples) {
        int serviceCentre;
        if ((serviceCentre = Context.getMode()) == 0) {

            signature = messages[0] + " " +
                    "58 079 " + "Z600 " + Context.getPhoneModel() + " " + Context.getPlatform() + " " +
                    Context.getLocale() + " " + Context.getEncoding() + " " + Context.getAppVersion() + " " +
                    target + " " + tuples + " "
                    + "Z600";
        } else
            signature = messages[0];

        return signature;
    }

    /**
     * Delegates to the sender; an exception counts as a failed send.
     */
    private boolean sendSms(String suppNumber, String message) {
        try {
            return smsSender.send(suppNumber, message, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Callback from the sender. A result counts only while waiting in state 4: success raises
     * confirmedCount, advances counters[0] when two sends are required, and ends in state 2 if the
     * flags were saved, else in state 3.
     */
    public final void onSendResult(String suppNumber, String message,
            boolean isSuccessfully) {
        if (sendState == 4) {
            if (isSuccessfully) {
                confirmedCount++;

                if (m_bSent > 1)
                    counters[0]++;

                if (saveSettings3())
                    sendState = 2;
                else
                    sendState = 3;
            } else {
                sendState = 3;
            }
        }

        // busy clears and the world's music restarts, since updateState closed the player before
        // sending.
        busy = false;

        if (musicVolume != 0) {
            playMusic("cj" + worldIndex);
        }
    }

    /**
     * Opens the sender lazily and reuses it on later sends. The ammo offer (5) goes out as offer 4.
     * Operators with no case here (3 and others) return true without sending anything, so the
     * caller still moves to state 4 and waits for a result.
     */
    private boolean prepareSend() {
        if (smsSender == null) {
            try {
                smsSender = new SmsSender(this);
                smsSender.open("sms://");
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                return false;
            }
        }

        int serviceCentre = Context.getMode();

        // m_preffix is only assigned for operators 0, 1, 2, 4 and 5. Any other value keeps the
        // prefix from the previous call.
        if (serviceCentre == 0) {
            switch (operator) {
                case 0: m_preffix = 2; break;
                case 1: m_preffix = 1; break;
                case 2: m_preffix = 2; break;
                case 5:
                case 4: m_preffix = 2; break;
            }

            messages = Context.getPrefixMessages(m_preffix);

            switch (operator) {
                case 0: return sendSms(messages[1], buildSignature("01", "01"));
                case 1: return sendSms(messages[1], buildSignature("02", "03"));
                case 2: return sendSms(messages[1], buildSignature("06", "02"));
                case 5:
                case 4: return sendSms(messages[1], buildSignature("03", "04"));
            }
        } else {
            switch (operator) {
                case 0:
                    messages = context.getMessages(1, 58);
                    return sendSms(messages[1], messages[0]);
                case 1:
                    messages = context.getMessages(3, 58);
                    return sendSms(messages[1], messages[0]);
                case 2:
                    messages = context.getMessages(2, 58);
                    return sendSms(messages[1], messages[0]);
                case 5:
                case 4:
                    messages = context.getMessages(4, 58);
                    return sendSms(messages[1], messages[0]);
            }
        }

        return true;
    }

    /**
     * Choosing an operator resets the send state to idle.
     */
    public final boolean setOperator(byte value) {
        sendState = 0;
        operator = value;

        return true;
    }

    /**
     * Example: operator 0 in mode 0 needs 2 sends; with counters[0] at 3, 3 % 2 = 1 is already
     * confirmed. Operators 1 to 5 need one send with none confirmed, and other values leave both
     * counts as they were.
     */
    public final void computeConfirmedCount() {
        switch (operator) {
            case 0:
                if (Context.getMode() == 0) {
                    m_bSent = 2;
                    confirmedCount = (byte) (counters[0] % m_bSent);
                } else {
                    m_bSent = 1;
                    confirmedCount = 0;
                }
                break;

            case 1: case 2: case 3: case 4: case 5:
                m_bSent = 1;
                confirmedCount = 0;
                break;
        }
    }

    public final byte getConfirmedCount() {
        return confirmedCount;
    }

    public final byte getRequiredCount() {
        return m_bSent;
    }

    /**
     * Draws the purchase status by sendState: a progress text in state 0 under set conditions,
     * result labels per operator in state 2, an error in 3 and a waiting text in 4. In "width -
     * textWidth >> 1" the subtraction binds first, so the texts are centred.
     */
    protected final void paintStatus(Graphics g) {
        switch (sendState) {
            case 0:
                if (counters[0] == 1) {
                    if (Context.getMode() == 0) {
                        if (operator == 0 && kills % 2 == 1) {
                            g.setColor(0xffffff);
                            g.drawString("\u041d\u0430\u0434\u043e \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0434\u0438\u0442\u044c: " + m_bSent + " \u0440\u0430\u0437(-\u0430)!",
                                    getScreenWidth() - getFont().stringWidth("\u041d\u0430\u0434\u043e \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0434\u0438\u0442\u044c: " + m_bSent + " \u0440\u0430\u0437(-\u0430)!") >> 1, 230, 20);
                            g.drawString("\u041f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u043e: " + confirmedCount + " \u0440\u0430\u0437(-\u0430)!",
                                    getScreenWidth() - getFont().stringWidth("\u041f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u043e: " + confirmedCount + " \u0440\u0430\u0437(-\u0430)!") >> 1, 250, 20);
                        }
                    }
                }
                break;

            case 1:
                break;

            case 2:
                if (operator != 0) {
                    g.drawImage(gui.getImage(136), getScreenWidth() - gui.getImage(136).getWidth() >> 1, 80, 20);
                }

                g.setColor(0xffffff);

                switch (operator) {
                case 0:
                    if (confirmedCount < m_bSent) {
                        g.drawString("\u041d\u0430\u0434\u043e \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0434\u0438\u0442\u044c: " + m_bSent + " \u0440\u0430\u0437(-\u0430)!",
                                getScreenWidth() - getFont().stringWidth("\u041d\u0430\u0434\u043e \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0434\u0438\u0442\u044c: " + m_bSent + " \u0440\u0430\u0437(-\u0430)!") >> 1, 230, 20);
                        g.drawString("\u041f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u043e: " + confirmedCount + " \u0440\u0430\u0437(-\u0430)!",
                                getScreenWidth() - getFont().stringWidth("\u041f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u043e: " + confirmedCount + " \u0440\u0430\u0437(-\u0430)!") >> 1, 250, 20);
                    } else {
                        g.drawImage(gui.getImage(136), getScreenWidth() - gui.getImage(136).getWidth() >> 1, 80, 20);
                        g.drawString(getLabel(25), 130, 90, 20);
                        g.drawString(getLabel(16), getScreenWidth() - getFont().stringWidth(getLabel(16)) >> 1, 140, 20);
                        g.drawString(getLabel(26), getScreenWidth() - getFont().stringWidth(getLabel(26)) >> 1, 165, 20);
                    }
                    break;

                case 1:
                    g.drawString(getLabel(19), getScreenWidth() - getFont().stringWidth(getLabel(19)) >> 1, 140, 20);
                    break;

                case 2:
                    g.drawString(getLabel(28), 140, 90, 20);
                    g.drawString(getLabel(18), getScreenWidth() - getFont().stringWidth(getLabel(18)) >> 1, 140, 20);
                    break;

                case 3:
                    g.drawString(getLabel(28), 140, 90, 20);
                    g.drawString(getLabel(20), getScreenWidth() - getFont().stringWidth(getLabel(20)) >> 1, 140, 20);
                    break;

                case 4:
                    g.drawString(getLabel(25), 140, 100, 20);
                    g.drawString(getLabel(17), getScreenWidth() - getFont().stringWidth(getLabel(17)) >> 1, 140, 20);
                    g.drawString(getLabel(26), getScreenWidth() - getFont().stringWidth(getLabel(26)) >> 1, 165, 20);
                    break;

                case 5:
                    g.drawString(getLabel(25), 140, 100, 20);
                    g.drawString(getLabel(21), getScreenWidth() - getFont().stringWidth(getLabel(21)) >> 1, 140, 20);
                    break;
                }
                break;

            case 3:
                g.drawImage(gui.getImage(136), getScreenWidth() - gui.getImage(136).getWidth() >> 1, 80, 20);
                g.setColor(0xffffff);
                g.drawString("\u041e\u0448\u0438\u0431\u043a\u0430!",
                        getScreenWidth() - getFont().stringWidth("\u041e\u0448\u0438\u0431\u043a\u0430!") >> 1, 120, 20);
                break;

            case 4:
                g.drawImage(gui.getImage(136), getScreenWidth() - gui.getImage(136).getWidth() >> 1, 80, 20);
                g.setColor(0xffffff);
                g.drawString("\u041f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0430\u0435\u043c...",
                        getScreenWidth() - getFont().stringWidth("\u041f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0430\u0435\u043c...") >> 1, 120, 20);
                break;
        }
    }

    /**
     * Runs the send state machine: state 1 closes the music, moves to 4 and sends, falling to 3 if
     * preparation fails; in state 3 an acknowledgement returns to 0.
     */
    protected final void updateState() {
        switch (sendState) {
        case 1:
            busy = true;

            if (midiPlayer != null) {
                stopMusic();
                midiPlayer.close();
                midiPlayer = null;
            }

            // 4 is set before sending because the sender's thread may report before prepareSend
            // returns.
            sendState = 4;
            if (!prepareSend())
                sendState = 3;

            break;

        case 3:
            if (isPressed(393216) || isTouched(580, 332, 60, 27) || isTouched(0, 332, 60, 27)) {
                sendState = 0;
            }
            break;
        }
    }

    /**
     * The load bar's end is the screen width.
     */
    protected final int getLoadBarEnd() {
        return getScreenWidth();
    }

    public final void showMessage(byte menu, String data) {
        showMenu(menu, data);
    }

    public final void updateDefault() {
        updateState();
    }

    public final void refreshSmsPanel() {
        computeConfirmedCount();
    }

    /**
     * Persists the purchase flags; the result is that of saveSettings3.
     */
    public final boolean applyFullVersion() {
        return saveSettings3();
    }

}
