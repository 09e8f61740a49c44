package unnamed;

import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Base of the state machine and the scenes. It is not a Canvas: the canvas forwards raw key and
 * pointer events, which are latched once a tick by updateInput. Also holds what every scene
 * shares: design size, texts, global tables, resource folders, random numbers and images.
 */
public abstract class BaseCanvas implements InputHandler {
    /** Resource folders by type: 3 data, 4 music, 5 UI layouts, 6 game images, 7 logos, 8 touch icons. */
    public static final String[] prefixes = {"/", "/tex/", "/model/", "/data/", "/music/", "/ui/", "/img/", "/logo/", "/touch/"};

    /**
     * Global tables from "/data/tb.3d": [0] enemies, [1] guns, [2] gun upgrades, [3] ammo packs,
     * [4] pickups, [5] game modes, [6] player levels, [7] score brackets, [8] gun evolutions,
     * [10] roulette, [11] start positions, [12] achievements, [13] statistics labels, [14] drops.
     */
    public static final short[][][] tables = new short[15][][];
    /** Enemy behaviour tables from "/data/bh.3d", rows {state, condition, new state, chance}. */
    public static short[][][] behaviors;
    /** Animation sequences from "/data/sq.3d": [1] enemy behaviours, [gun type + 2] gun animations. */
    public static final short[][][] sequences = new short[20][][];

    private static String[] texts;
    private static String[] labels;
    private static Font font;
    private static short width;
    private static short height;
    private static final Random generator = new Random();

    /** Shown while this is the active scene or state machine. */
    protected boolean visible;
    /** The scene that also gets every raw event this object gets. */
    private BaseCanvas scene;
    private int keysDown;
    private int keysHit;
    private int keysUp;
    private boolean pointerHit;
    private boolean pointerDown;
    private int pointerX;
    private int pointerY;
    private int pressedKeys;
    private int heldKeys;
    private int releasedKeys;
    private boolean touched;
    private boolean touchHeld;
    private int touchX;
    private int touchY;

    public void setActive(boolean active) {
        visible = active;
        refresh();
    }

    /** Drops all input, here and in the scene, so the key that changed state does not act again. */
    public synchronized void refresh() {
        keysDown = keysHit = keysUp = pressedKeys = heldKeys = releasedKeys = 0;
        pointerHit = pointerDown = touched = touchHeld = false;
        if (scene != null) {
            scene.refresh();
        }
    }

    /** From now on the scene gets the raw events too, and latches them in its own updateInput. */
    public synchronized void setScene(BaseCanvas scene) {
        this.scene = scene;
        // The scene is shown, but its input is not cleared here.
        scene.visible = true;
    }

    public synchronized void onKeyPressed(int keyCode) {
        keysDown |= keyBit(keyCode);
        keysHit |= keyBit(keyCode);
        if (scene != null) {
            scene.onKeyPressed(keyCode);
        }
    }

    public synchronized void onKeyReleased(int keyCode) {
        keysDown &= ~keyBit(keyCode);
        keysUp |= keyBit(keyCode);
        if (scene != null) {
            scene.onKeyReleased(keyCode);
        }
    }

    /** Pointer positions are taken as design coordinates: the game runs on a 640x360 screen. */
    public synchronized void onPointerPressed(int x, int y) {
        pointerHit = pointerDown = true;
        pointerX = x;
        pointerY = y;
        if (scene != null) {
            scene.onPointerPressed(x, y);
        }
    }

    public synchronized void onPointerReleased(int x, int y) {
        pointerDown = false;
        if (scene != null) {
            scene.onPointerReleased(x, y);
        }
    }

    /**
     * Key bits: 0-9 digits, 10 '*', 11 '#', 12-15 up/down/left/right, 16 fire (select), 17 left
     * soft key, 18 right soft key. The device codes -1..-7 are up, down, left, right, select, left
     * and right soft key.
     */
    private static int keyBit(int keyCode) {
        if (keyCode >= '0' && keyCode <= '9') {
            // The shift takes the whole difference, 1 << (keyCode - '0'), so '5' sets bit 5.
            return 1 << keyCode - '0';
        } else if (keyCode == '*') {
            return 1 << 10;
        } else if (keyCode == '#') {
            return 1 << 11;
        } else if (keyCode <= -1 && keyCode >= -7) {
            // This is 1 << (11 - keyCode): -1 gives bit 12 (up), -5 gives bit 16 (select) and -7
            // gives bit 18.
            return 1 << 11 - keyCode;
        }
        // Any other code maps to no bit and is ignored.
        return 0;
    }

    /** Takes the events that came since the last call; the queries answer from them until the next. */
    public synchronized void updateInput() {
        pressedKeys = keysHit;
        // A key pressed and released within one tick still counts as held for that tick.
        heldKeys = keysDown | keysHit;
        releasedKeys = keysUp;
        // keysDown is kept, so a key stays held across ticks until its release arrives.
        keysHit = keysUp = 0;
        touched = pointerHit;
        // A tap that starts and ends between two ticks still reads as held for one tick.
        touchHeld = pointerDown || pointerHit;
        touchX = pointerX;
        touchY = pointerY;
        pointerHit = false;
    }

    /** A key of the mask was pressed this tick. */
    public boolean isPressed(int mask) {
        return (pressedKeys & mask) != 0;
    }

    /** A key of the mask is held down (or was pressed this tick). */
    public boolean pressed(int mask) {
        return (heldKeys & mask) != 0;
    }

    /** A key of the mask was released this tick. */
    public boolean keyReleased(int mask) {
        return (releasedKeys & mask) != 0;
    }

    /** The pointer was pressed inside the rectangle this tick. */
    public boolean isTouched(int x, int y, int w, int h) {
        // The left and top edges are inside the rectangle, the right and bottom edges outside.
        return touched && touchX >= x && touchX < x + w && touchY >= y && touchY < y + h;
    }

    /** The pointer is held down inside the rectangle, or was pressed there this tick. */
    public boolean tapped(int x, int y, int w, int h) {
        return touchHeld && touchX >= x && touchX < x + w && touchY >= y && touchY < y + h;
    }

    /** Called by the SMS sender when a send ends; the scenes that send override it. */
    public void onSendResult(String number, String text, boolean ok) {
    }

    public static void setDesignSize(short w, short h) {
        width = w;
        height = h;
    }

    public static short getScreenWidth() {
        return width;
    }

    public static short getScreenHeight() {
        return height;
    }

    public static int centerX() {
        return width / 2;
    }

    public static int centerY() {
        return height / 2;
    }

    /**
     * Loads the texts and the global tables. False when a file is missing: the game cannot run.
     */
    public static boolean initGlobal() {
        texts = readTexts("st");
        labels = readTexts("lb");
        short[][][] global = read3D("tb");
        short[][][] sequenceData = read3D("sq");
        short[][][] animData = read3D("an");
        behaviors = read3D("bh");
        // Nothing is copied unless all six files loaded, so a failed load leaves the tables
        // untouched.
        if (texts == null || labels == null || global == null || sequenceData == null || animData == null || behaviors == null) {
            return false;
        }
        // The data is copied into the final arrays, so code holding them sees the new data. tb
        // needs at least 15 tables and sq at least 20, or arraycopy throws. Extra tables are
        // dropped.
        System.arraycopy(global, 0, tables, 0, tables.length);
        System.arraycopy(sequenceData, 0, sequences, 0, sequences.length);
        System.arraycopy(animData, 0, Tables.animTables, 0, Tables.animTables.length);
        return true;
    }

    private static short[][][] read3D(String name) {
        DataLoader loader = DataLoader.getInstance();
        if (!loader.open(prefixes[3] + name, "3d")) {
            return null;
        }
        short[][][] data = loader.readShorts3D();
        loader.close();
        return data;
    }

    /** Rows {id, text}; the last row has the highest id. */
    private static String[] readTexts(String name) {
        DataLoader loader = DataLoader.getInstance();
        if (!loader.open(prefixes[3] + name, "cwa")) {
            return null;
        }
        Object[][] rows = loader.readTable();
        loader.close();
        // The array size comes from the last row's id. Ids never listed stay null, and a larger id
        // in an earlier row throws. An empty file throws as well.
        String[] result = new String[((Integer) rows[rows.length - 1][0]).intValue() + 1];
        for (int i = 0; i < rows.length; i++) {
            // A text made only of digits was parsed as an Integer and turns back into those digits
            // here.
            result[((Integer) rows[i][0]).intValue()] = rows[i][1].toString();
        }
        return result;
    }

    /**
     * The named class is present on this device: row 2 of the "c" configuration names the 3D API
     * the game is built on.
     */
    public static boolean isAvailable(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /** The heap holds at least the one megabyte the 3D scenes count on. */
    public static boolean hasEnoughMemory() {
        // totalMemory is the current heap size, not the free part. 1 << 20 is 1048576 bytes.
        return Runtime.getRuntime().totalMemory() >= 1 << 20;
    }

    public static String getText(int id) {
        return texts[id];
    }

    /** SMS status lines from "/data/lb.cwa". */
    public static String getLabel(int id) {
        return labels[id];
    }

    /** Text id with each '%' replaced by the next argument. */
    private static String formatString(int id, String[] args) {
        String text = getText(id);
        // The search always restarts at index 0, so a '%' inside an inserted argument takes the
        // next argument. Spare arguments are ignored, and spare '%' signs stay.
        for (int i = 0, at; i < args.length && (at = text.indexOf('%')) >= 0; i++) {
            text = text.substring(0, at) + args[i] + text.substring(at + 1);
        }
        return text;
    }

    public static String formatString(int id, String arg) {
        return formatString(id, new String[] {arg});
    }

    public static String formatString(int id, int[] args) {
        String[] values = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            values[i] = String.valueOf(args[i]);
        }
        return formatString(id, values);
    }

    public static String formatText(int id, int arg) {
        return formatString(id, String.valueOf(arg));
    }

    /** The line the loading screen shows. */
    public static String buildMessage() {
        return getText(30);
    }

    public static Font getFont() {
        if (font == null) {
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        }
        return font;
    }

    public static int measureText(String text) {
        return getFont().stringWidth(text);
    }

    public static int getTextWidth(int id) {
        return measureText(getText(id));
    }

    /** Uniform in [0, n). */
    public static int randomInt(int n) {
        // n must be positive.
        return generator.nextInt(n);
    }

    /** Sine of an angle in degrees. */
    public static float sinOf(float degrees) {
        return (float) Math.sin(Math.toRadians(degrees));
    }

    /** prefixes[type] + name + ".png", or null when there is no such image. */
    public static Image loadImage(byte type, String name) {
        try {
            return Image.createImage(prefixes[type] + name + ".png");
        } catch (IOException e) {
            return null;
        }
    }

    public static void LOG(Throwable error, String message) {
        System.out.println(message);
        if (error != null) {
            error.printStackTrace();
        }
    }
}
