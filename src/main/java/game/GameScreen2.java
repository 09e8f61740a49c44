package game;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.World;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import unnamed.BaseCanvas;
import unnamed.Camera;
import unnamed.CameraRig;
import unnamed.Context;
import unnamed.DataLoader;
import unnamed.GameRoot;
import unnamed.MenuState;
import unnamed.NodePart;
import unnamed.PartAnimator;
import unnamed.SceneGroup;
import unnamed.SmsSender;
import unnamed.Vec3;

public abstract class GameScreen2 extends BaseCanvas {
    private static String lastMessage = "";
    private static Graphics3D graphics3D = null;
    public static World world = null;
    private static Timer timer;
    private static TimerTask timerTask;
    public static int coins2 = 0;
    public static int bestLevel = 0;

    private static boolean showing;

    protected static Image[] bannerImages;
    protected static Image helpIcon;
    protected static Image bgImage;
    protected static Image[] spriteImages;
    protected static Image backImage;
    protected static Image frameImage;

    public static int spawnCount = 0;
    public static boolean anySlotUsed = false;
    private static boolean backupSoundOn = true;
    public static boolean musicOn = true;
    public static boolean effectsOn = true;
    private static boolean backupEffectsOn = true;
    public static byte difficulty2 = 1;
    private static byte brightness = 2;
    private static byte backupLedColor = 1;
    private static byte backupBrightness = 2;
    private static byte backupDimFlag = 0;
    public static byte dimFlag = 0;
    public static float gameSpeed = 1.0f;
    private static float backupGameSpeed = 1.0f;
    public static byte saveSlot = 0;
    public static byte backupSlot = 0;
    public static boolean[] slotSaved = {false, false, false};
    private static long[][] highScores = {{0L, 0L, 0L, 0L, 0L}, {0L, 0L, 0L, 0L, 0L}, {0L, 0L, 0L, 0L, 0L}};
    public static boolean active = true;

    private SceneGroup characterNode;
    private SceneGroup[] partNodes;
    protected SceneGroup overlayGroup;
    protected SceneGroup backgroundGroup;
    protected SceneGroup[] groups;

    public static ValueBar[] actors;
    protected Player2 player;
    public static EnemyController[] enemies;
    private static Vector activePool;
    private static Vec3 aimedTarget;
    private static Vec3 hoverTarget;
    public static int enemyCount = 3;
    private static CameraRig activeCameraRig;
    protected short rawState;
    protected static byte gameMode;
    protected static int worldIndex;
    protected static int frameBonus;
    protected static int gold;
    protected static long playTime;
    protected static long totalTime;
    protected static boolean useDefaultStats;
    protected short[][] spawnTable;
    public static short totalWeight;
    private static short remainingSpawns;
    public static short coinsSpent;
    public static short coinsBonus;
    protected int shotCount;
    protected int regionW;
    protected int regionBase;
    protected byte stageIndex;
    protected byte stageStep;
    protected byte stageFlag;
    public static boolean useOpponentView;
    public static boolean fired;
    public static int nextSpawnTime;
    public static int roundTimer;
    protected int timeLeft;
    protected byte mode;
    protected int pendingCount;
    protected int turnCounter;
    protected int pageTotal;
    protected byte aimAngle;
    protected boolean flagged;
    protected Gun gun;
    protected byte moveDirection;
    protected int itemIndex = 0;
    protected byte weaponSlot;
    protected int reserve;
    protected int lastFrame;
    protected int tickCount;
    protected int scrollStep;
    protected static final String[] modelNames = new String[]{"tbuqiang", "tbuqiang1", "tbuqiang2", "bbs", "bbs1",
            "bbs2", "tyisaka", "tyisaka1", "tyisaka2", "tJTL", "yaz", "yazi1", "HJ", "J1", "J2", "J3"};
    protected Context context;
    protected boolean loaded;
    public static Vector effects = new Vector();
    public static Vector effectTimers = new Vector();
    public static short[] vertexSlots;
    public static short[][][] sceneData;
    public static short[][] texts;
    public static String[] stringTable;
    public static short energy;
    public byte pendingAction;
    public int spawnCooldown;
    protected static GameRoot gui = null;
    private int baseY = 268;
    private String[] uiScreenNames = {"menu", "msg", "rms", "speak", "screen", "world", "info", "gunup", "quick",
            "system", "about", "help", "setting", "dead", "map", "upexp", "sucrms", "infosuc", "infogun", "infostat",
            "ready", "reblood", "youwin", "msgquick", "msgevolut", "msgblood", "success", "smspoint", "changebullet",
            "smsshop", "sure"};
    public static MenuState menuScene;
    public static MenuState hudScene;
    protected boolean refreshNeeded;
    protected int scrollOffset = 0;
    private static int bestScore = 0;
    private static int[] rankScores = new int[24];
    protected static boolean[] achieved = new boolean[44];
    protected static Vector achievementQueue = new Vector();
    protected static boolean[] gunUnlocked = new boolean[18];
    protected int posX;
    protected int leftCooldown;
    public static boolean paused;
    private boolean scanActive = false;
    protected boolean swept = false;
    public boolean selected;
    public byte lastDirection = -1;
    private static int[][] menuLayout = {{0, 43}, {0, 49}, {0, 48}, {0, 47}, {0, 46}, {0, 45}, {0, 44}, {0, 42},
            {0, 67}};
    private int maxHealth = 200;
    private int coins = 0;
    public static byte lastSlot = -1;
    private String message;
    private boolean hasExtra = false;
    private byte defaultCount = 5;
    protected byte nextState = -1;
    protected int cursor2;
    private int count;
    protected int[] slotCounts;
    protected int difficulty = 1;
    public boolean shouldRedraw;
    private int messageTimer = 0;
    protected byte lastAction;
    protected int bonus;
    protected int helpPageIndex;
    public byte settingRow;
    private Player midiPlayer;
    private VolumeControl volumeControl;
    protected int hitCount = 0;
    protected int offsetY = 0;

    int spacing = 5;
    public static boolean extendedMenu;
    public static boolean forceDraw;
    public static boolean hintFlag;
    public static byte settingMode;
    private static byte[] optionBytes = {0, 0, 0, 0, 0, 0};
    private SmsSender smsSender = null;
    private byte operator;
    private byte stepCount;
    private byte lastKey;
    public int hits;
    public int[][] slotMap;
    public int elapsed;
    public int regionW2;

    private String[] codeParts;
    private String signature;
    private int cursorRow;
    protected static boolean busy = false;
    private int dimTicks;
    public int kills;

    public abstract boolean canStart();

    public abstract void drawFrame(Graphics g);

    public abstract void handleKey(int keyCode);

    public GameScreen2() {
        String[] phoneNumbers = {"13000000000", "13000000000"};
        String[] serviceCodes = {"SERVICE_CODE_PLACEHOLDER_1", "SERVICE_CODE_PLACEHOLDER_2"};

        hits = 0;
        slotMap = new int[][]{{2, 3}, {4, 5, 6}, {8, 9}, {10}};
        elapsed = 20;
        regionW2 = 5;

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

    public final void loadUi() {
        // The GUI is static and is loaded only once. Later screens reuse the same GameRoot and the
        // screens already registered in it.
        if (GameScreen2.gui == null) {
            (GameScreen2.gui = GameRoot.getInstance()).loadPack("ui", baseY);
            coins2 = 400;
            bestLevel = getBestLevel();

            GameRoot root = GameScreen2.gui;
            String[] screenNames = uiScreenNames;
            String packName = "ui";
            short[][][] layouts = null;
            DataLoader loader;
            if ((loader = DataLoader.getInstance()).open(new StringBuffer().append(GameRoot.prefixes[5])
                    .append(packName).toString(), "3d")) {
                layouts = loader.readShorts3D();
            }
            for (int i = 0; i < screenNames.length; i++) {
                MenuState screen = new MenuState();
                // Layouts are matched to uiScreenNames by index, so the "ui" 3d file must list
                // them in the same order. If the file cannot be opened, layouts stays null.
                screen.setup(layouts[i], GameRoot.screenWidth(), GameRoot.screenHeight());
                root.putScreen(screenNames[i], screen);
                root.screenCount++;
            }

            coins2 = getBestLevel();
            menuScene = GameScreen2.gui.getPack("world").getGroup("st0").getState(0);
            hudScene = GameScreen2.gui.getPack("world").getGroup("st8").getState(0);
        }

    }

    public static final boolean isReady(Object[][] rows) {
        if (!isAvailable((String) rows[2][0])) {
            return false;
        }
        if (!checkCount()) {
            return false;
        }
        return true;
    }

    public final boolean loadResources() {
        // The string tables are static and are loaded once, on the first call. If texts is already
        // set, the load is skipped, and so is the reset of energy, pendingAction and
        // spawnCooldown.
        if (texts != null) {
            return true;
        }
        DataLoader loader;
        if ((loader = DataLoader.getInstance()).open(new StringBuffer().append(prefixes[3]).append("st")
                .toString(), "2d")) {
            texts = loader.readShorts2D();
            loader.close();
        }
        Object data = null;
        if (loader.open(new StringBuffer().append(prefixes[3]).append("st").toString(), "cwa")) {
            Object[][] rows = loader.readTable();
            loader.close();
            stringTable = new String[rows.length];
            for (int i = 0; i < rows.length; i++) {
                stringTable[i] = (String) rows[i][1];
            }

            energy = 0;
            pendingAction = 0;
            spawnCooldown = 5;
            return true;
        }
        // This returns false only when the "cwa" string table cannot be opened. A failure to open
        // the 2d text file does not stop the method.
        return false;
    }

    protected final boolean buildCharacter() {
        // Saved stats replace the defaults only in mode 0, when the current slot has been saved
        // and default stats were not requested.
        if (gameMode == 0 && slotSaved[saveSlot] && !useDefaultStats) {
            loadStats();
        }
        characterNode = new SceneGroup();
        characterNode.load(new StringBuffer().append("CJ").append(worldIndex).toString(), 68);
        characterNode.velocity.set(0.0f, 0.0f, 0.0f);
        characterNode.build();
        addNode(characterNode);
        DataLoader tableLoader;
        if ((tableLoader = DataLoader.getInstance()).open(new StringBuffer().append(prefixes[3]).append("bw")
                .append(worldIndex).toString(), "2d")) {
            spawnTable = tableLoader.readShorts2D();
            tableLoader.close();
        }
        DataLoader sceneLoader;
        if ((sceneLoader = DataLoader.getInstance()).open(new StringBuffer().append(prefixes[3]).append("CJ")
                .append(worldIndex).toString(), "3d")) {
            sceneData = sceneLoader.readShorts3D();
            sceneLoader.close();
        }

        // This assumes the scene file loaded. If open fails, sceneData keeps its earlier value or
        // stays null.
        vertexSlots = sceneData[9][0];
        regionBase = 0;
        // The stage is the last entry in sceneData[5] whose threshold, [i][0], is at most
        // frameBonus. Each stage's spawn range runs from the end value of the previous entry up to
        // its own end value. For example, the entries {0,4}, {2,9} with frameBonus 3 give
        // shotCount 1, regionBase 4 and regionW 5.
        for (int i = 0; i < sceneData[5].length; i++) {
            if (sceneData[5][i][0] <= frameBonus) {
                shotCount = i;
                if (i > 0) {
                    regionBase = sceneData[5][i - 1][1];
                }
                regionW = sceneData[5][i][1] - regionBase;
                // hide the previous stage's blocking mesh
                if (shotCount > 0) {
                    Mesh mesh = (Mesh) world.find(sceneData[1][shotCount - 1][4]);
                    mesh.setRenderingEnable(false);
                    mesh.setPickingEnable(false);
                }

            }
        }
        if (worldIndex == 2) {
            groups = new SceneGroup[3];
            for (int i = 0; i < groups.length; i++) {
                groups[i] = new SceneGroup();
                groups[i].load("CHSM", 64);
                groups[i].setPosition(sceneData[8][i][0], 0.0f, sceneData[8][i][1]);
                groups[i].setRotation(0.0f, sceneData[8][i][2], 0.0f);
                groups[i].visible = false;
            }

            rawState = 0;

            if (groups != null) {
                if (shotCount == 1 || shotCount == 2) {
                    groups[0].visible = true;
                    groups[1].visible = true;
                } else if (shotCount == 3) {
                    groups[0].visible = true;
                    groups[1].visible = true;
                    groups[2].visible = true;
                }
            }
        }
        resetRound();
        return true;
    }

    protected final boolean resetRound() {
        // Only mode 0 uses the weighted spawn table. Other modes leave the round counters
        // untouched.
        if (gameMode != 0) {
            return false;
        }
        totalWeight = 0;
        // the table holds (type, count) pairs
        for (int i = 0; i < spawnTable[frameBonus].length / 2; i++) {
            totalWeight += spawnTable[frameBonus][(i << 1) + 1];
        }
        remainingSpawns = totalWeight;
        // The delay before the next spawn is a base, sceneData[7][frameBonus][0], plus a random
        // part drawn with randomIndex(sceneData[7][frameBonus][1]). The same formula is repeated
        // after every spawn or skipped spawn.
        nextSpawnTime = randomIndex(sceneData[7][frameBonus][1]) + sceneData[7][frameBonus][0];
        Gun.shieldMax = -1;
        roundTimer = 10;
        coinsSpent = 0;
        coinsBonus = 0;
        if (player != null) {
            player.roundKills = 0;
            player.roundHits = 0;
            player.lastHitTime = 0L;
            player.roundCombo = 0;
        }
        scanActive = false;
        if (actors != null) {
            for (int i = 0; i < actors.length; i++) {
                if (actors[i] != null) {
                    actors[i].triggered = false;
                }
            }
        }
        return true;
    }

    protected final boolean buildParts() {
        DataLoader loader = DataLoader.getInstance();
        Object[][] rows = null;
        Object data = null;
        if (loader.open(new StringBuffer().append(prefixes[3]).append("CS").append(worldIndex).toString(), "cwa")) {
            rows = loader.readTable();
            loader.close();
        }
        String[] modelFiles = new String[rows[0].length];
        for (int i = 0; i < modelFiles.length; i++) {
            modelFiles[i] = (String) rows[0][i];
        }
        // Row 0 of the CS table lists the model files. Each later row describes one part. Column 0
        // is the model index, columns 1, 3 and 2 give x, y and the negated z, and columns 4, 6 and
        // 5 give the rotation.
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
                // Columns 7, 9 and 8 are the rotation rates about x, y and z. An animator is added
                // only when the part is not moving vertically and the x rate is nonzero.
                float speedX = Float.parseFloat((String) rows[i + 1][7]);
                float speedY = Float.parseFloat((String) rows[i + 1][9]);
                float speedZ = Float.parseFloat((String) rows[i + 1][8]);
                int animMode = 0;
                float z = speedZ;
                float y = speedY;
                float x = speedX;
                NodePart target = part;
                part.rotateX = x;
                target.rotateY = y;
                target.rotateZ = z;
                target.animator = new PartAnimator(target, (byte) animMode);
            }
        }
        return true;
    }

    protected final boolean buildChamber() {
        backgroundGroup = new SceneGroup();
        backgroundGroup.load("CHQ", 64);
        if (worldIndex == 0) {
            backgroundGroup.setPosition(-204.0f, 15.0f, 50.0f);
            backgroundGroup.setRotation(0.0f, 180.0f, 0.0f);
        } else if (worldIndex == 1) {
            backgroundGroup.setPosition(-280.0f, 15.0f, -14.0f);
            backgroundGroup.setRotation(0.0f, 90.0f, 0.0f);
        } else if (worldIndex == 2) {
            backgroundGroup.setPosition(104.0f, 15.0f, 73.0f);
            backgroundGroup.setRotation(0.0f, -90.0f, 0.0f);
        }
        return true;
    }

    protected final boolean buildStation() {
        DataLoader loader = DataLoader.getInstance();
        Object[][] rows = null;
        Object data = null;
        if (loader.open(new StringBuffer().append(prefixes[3]).append("QSQ").append(worldIndex).toString(), "cwa")) {
            rows = loader.readTable();
            loader.close();
        }
        String[] modelFiles = new String[rows[0].length];
        for (int i = 0; i < modelFiles.length; i++) {
            modelFiles[i] = (String) rows[0][i];
        }
        overlayGroup = new SceneGroup();
        overlayGroup.load(new StringBuffer().append("QSQ").append(worldIndex).toString(), 64);
        overlayGroup.velocity.set(0.0f, 0.0f, 0.0f);
        if (worldIndex == 0) {
            // In world 0, mesh 48 of the overlay is shown only from stage index 4 onward.
            if (frameBonus + 1 >= 5) {
                Mesh mesh = (Mesh) overlayGroup.root.find(48);
                mesh.setRenderingEnable(true);
            } else {
                Mesh mesh = (Mesh) overlayGroup.root.find(48);
                mesh.setRenderingEnable(false);
            }
        }
        overlayGroup.build();
        return true;
    }

    protected final boolean buildSlots() {
        actors = new ValueBar[sceneData[2].length];
        for (int i = 0; i < actors.length; i++) {
            actors[i] = new ValueBar();
            actors[i].init(sceneData[2][i]);
        }
        if (gameMode == 0 && slotSaved[saveSlot] && !useDefaultStats) {
            // Saved heroes are restored only past stage 0. At stage 0, the bars keep the values
            // they were just given by init.
            if (frameBonus != 0) {
                loadHeroes();
            }
        }
        return true;
    }

    protected final boolean setupCamera() {

        if (player == null) {
            player = new Player2();
        }
        // A saved game in mode 0 restores entities, player and stats from the slot. Any other case
        // builds the player from stateTable defaults for the mode and world, and then gives that
        // mode's starting weapons.
        if (gameMode == 0 && slotSaved[saveSlot]) {
            loadEntities();
            loadPlayer();
            loadPlayerStats();
        } else {
            short[] weapons = stateTable[5][gameMode];
            float[] stats = new float[6];
            for (int i = 0; i < 6; i++) {
                stats[i] = stateTable[11][worldIndex][i];
            }
            player.setup(stats, weapons);
            if (gameMode == 0) {
                Player2.giveWeapon(0);
                new Gun(16);
                new Gun(17);
            } else if (gameMode != 3) {
                if (gameMode != 1) {
                    if (gameMode == 2) {
                        Player2.giveWeapon(5);
                        Player2.giveWeapon(13);
                        new Gun(16);
                        new Gun(17);
                    }
                } else {
                    Player2.giveWeapon(6);
                    new Gun(16);
                    new Gun(17);
                }
            } else {
                Player2.giveWeapon(0);
            }
            player.selectWeapon(0);
        }
        player.setState((byte) 0);
        addNode(player.camera);
        Camera camera = player.camera;
        activeCameraRig = camera;
        // The player's camera rig becomes the world's active camera, so the scene is rendered from
        // this player's view.
        world.setActiveCamera(activeCameraRig.getCamera());
        fired = false;
        useOpponentView = false;
        player.roundKills = 0;
        player.roundHits = 0;
        player.lastHitTime = 0L;
        player.roundCombo = 0;

        return true;
    }

    protected static final boolean initPool() {
        // The enemy controllers are made once and reused. Only the active pool is cleared for each
        // new level.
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

    protected final boolean spawnUnit(int slot) {
        // The spawn returns early once this stage's total from resetRound has been used up.
        if (remainingSpawns <= 0) {
            return false;
        }

        // scripted spawns for the last stage of the first world
        if (gameMode == 0 && worldIndex == 0 && frameBonus == 5 && remainingSpawns > 3) {
            int anyAlive = 0;
            for (int i = 0; i < enemyCount; i++) {
                if (enemies[i].alive) {
                    anyAlive = 1;
                }
            }
            if (anyAlive != 0) {
                nextSpawnTime = randomIndex(sceneData[7][frameBonus][1]) + sceneData[7][frameBonus][0];
                return false;
            }
            // This branch also sets scanActive, which resetRound clears at the start of every
            // round.
            if (remainingSpawns == 5) {
                scanActive = true;
                enemies[slot].spawn(spawnTable[frameBonus][0], player);
                // The count is lowered directly in spawnTable. A row is used up over a round and
                // is only read again if the table is reloaded, because resetRound rebuilds
                // totalWeight from the counts as they stand at that moment.
                spawnTable[frameBonus][1]--;
                if (player.position.subtract(new Vec3(90.0f, 0.0f, 48.0f)).length()
                        > player.position.subtract(new Vec3(90.0f, 0.0f, -62.0f)).length()) {
                    enemies[slot].setPosition(90.0f, 0.0f, 48.0f);
                } else {
                    enemies[slot].setPosition(90.0f, 0.0f, -62.0f);
                }
            } else if (remainingSpawns == 4) {
                enemies[slot].spawn(spawnTable[frameBonus][0], player);
                spawnTable[frameBonus][1]--;
                if (player.position.subtract(new Vec3(90.0f, 0.0f, 48.0f)).length()
                        > player.position.subtract(new Vec3(90.0f, 0.0f, -62.0f)).length()) {
                    enemies[slot].setPosition(90.0f, 0.0f, 48.0f);
                } else {
                    enemies[slot].setPosition(90.0f, 0.0f, -62.0f);
                }
            }
        } else {
            int index = randomIndex(spawnTable[frameBonus].length / 2);
            // A random type index is picked. If that type is used up, the loop below moves forward
            // to the next type that still has a count.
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
            // The spawn point is drawn from the current stage's range [regionBase, regionBase +
            // regionW). Its position comes from sceneData[3] and its heading from sceneData[4] at
            // the same index.
            int point = randomIndex(regionW) + regionBase;
            enemies[slot].setPosition(sceneData[3][point][0], sceneData[3][point][1], sceneData[3][point][2]);
            enemies[slot].heading = sceneData[4][point][0];
        }

        enemies[slot].activate();
        remainingSpawns--;
        nextSpawnTime = randomIndex(sceneData[7][frameBonus][1]) + sceneData[7][frameBonus][0];
        spawnCount++;
        return true;
    }

}
