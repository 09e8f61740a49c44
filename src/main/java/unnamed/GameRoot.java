package unnamed;

import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The UI manager, one shared object: the image pack whose frames the elements show, and the named
 * screens built from the "ui" layouts, painted in the order they were opened.
 */
public final class GameRoot {
    public static final String[] prefixes = BaseCanvas.prefixes;
    private static GameRoot instance;
    public int screenCount;
    private Image[] images;
    private final Vector screens = new Vector();
    private final Hashtable names = new Hashtable();

    public static GameRoot getInstance() {
        if (instance == null) {
            instance = new GameRoot();
        }
        return instance;
    }

    /** prefixes[5] + name + ".png". */
    public static Image loadImage(String name) {
        return loadImage((byte) 5, name);
    }

    public static Image loadImage(byte type, String name) {
        return BaseCanvas.loadImage(type, name);
    }

    public static int screenWidth() {
        return BaseCanvas.getScreenWidth();
    }

    public static int screenHeight() {
        return BaseCanvas.getScreenHeight();
    }

    /**
     * Cuts frames 0 to count-1 out of the sheet prefixes[5] + name + ".png"; row i of the table
     * prefixes[5] + name + ".2d" is frame i's rectangle {x, y, w, h}.
     */
    public void loadPack(String name, int count) {
        Image sheet = loadImage(name);
        DataLoader loader = DataLoader.getInstance();
        images = new Image[count];
        // If the sheet or its table is missing, all count entries stay null and getImage returns
        // null.
        if (sheet != null && loader.open(prefixes[5] + name, "2d")) {
            short[][] rects = loader.readShorts2D();
            loader.close();
            // The table needs at least count rows, and each rectangle must lie inside the sheet,
            // or this throws.
            for (int i = 0; i < count; i++) {
                images[i] = Image.createImage(sheet, rects[i][0], rects[i][1], rects[i][2], rects[i][3], Sprite.TRANS_NONE);
            }
        }
    }

    public Image getImage(int id) {
        return images[id];
    }

    public void putScreen(String name, MenuState screen) {
        screens.addElement(screen);
        // Reusing a name makes it map to the new screen, but the old one stays in screens and
        // still paints while visible.
        names.put(name, screen);
    }

    public MenuState getScreen(String name) {
        return (MenuState) names.get(name);
    }

    /** A screen that opens is drawn over the screens already open. */
    public void show(String name, boolean visible) {
        MenuState screen = getScreen(name);
        // Only a screen that becomes visible moves to the top. An already visible screen keeps its
        // place, and an unknown name throws.
        if (visible && !screen.isVisible()) {
            screens.removeElement(screen);
            screens.addElement(screen);
        }
        screen.setVisible(visible);
    }

    /** Draws the visible screens, the last opened on top. */
    public void paint(Graphics g) {
        for (int i = 0; i < screens.size(); i++) {
            MenuState screen = (MenuState) screens.elementAt(i);
            if (screen.isVisible()) {
                screen.paint(g);
            }
        }
    }

    /** Advances effects, typewriter text and frame animations by elapsed ms. */
    public void update(int elapsed) {
        // Every screen is advanced, visible or not.
        for (int i = 0; i < screens.size(); i++) {
            ((MenuState) screens.elementAt(i)).update(elapsed);
        }
    }
}
