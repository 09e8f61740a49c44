package unnamed;

import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * A UI screen, or the sub-panel of a container element: named elements built from a layout.
 * Element coordinates are screen coordinates; moving a container moves its sub-panel along.
 */
public class MenuState {
    /** Name prefix of each element kind: image/label, text box, gauge, scroll bar. */
    private static final String[] KINDS = {"st", "ta", "gu", "sb"};
    int y;
    private boolean visible;
    private final Vector elements = new Vector();
    private final Hashtable names = new Hashtable();

    /**
     * One row per element: {kind, index, parent row or -1, x, y, w, h, animation frame count,
     * frame of slot 0, frame of slot 1, ...}. The element is named KINDS[kind] + index and goes
     * into the sub-panel of the parent row's element, or onto this screen.
     */
    public void setup(short[][] layout, int width, int height) {
        // Each built element is kept by its row, so a later row can name it as parent. A parent
        // row must come before its children.
        Widget[] made = new Widget[layout.length];
        for (int i = 0; i < layout.length; i++) {
            short[] row = layout[i];
            // Kind 0 is a plain Widget. A kind above 3 fails on the KINDS lookup when the element
            // is named.
            Widget e = row[0] == 1 ? new TextBox() : row[0] == 2 ? new Gauge() : row[0] == 3 ? new ScrollBar() : new Widget();
            e.x = row[3];
            e.y = row[4];
            e.w = row[5];
            e.h = row[6];
            e.anim = row[7];
            // A row needs at least 8 entries. With exactly 8 the element has no frame slots.
            e.frames = new int[row.length - 8];
            for (int j = 0; j < e.frames.length; j++) {
                e.frames[j] = row[8 + j];
            }
            // getPanel makes the parent's sub-panel on first use.
            MenuState owner = row[2] < 0 ? this : made[row[2]].getPanel(0);
            owner.elements.addElement(e);
            // A repeated name replaces the earlier entry in names, but both elements stay listed
            // and painted.
            owner.names.put(KINDS[row[0]] + row[1], e);
            made[i] = e;
        }
    }

    public Widget getElement(String name) {
        return (Widget) names.get(name);
    }

    public int getY() {
        return y;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * setX and setY move each element's own sub-panel too, so nested panels follow.
     */
    void move(int dx, int dy) {
        y += dy;
        for (int i = 0; i < elements.size(); i++) {
            Widget e = (Widget) elements.elementAt(i);
            e.setX(e.x + dx);
            e.setY(e.y + dy);
        }
    }

    void paint(Graphics g) {
        for (int i = 0; i < elements.size(); i++) {
            ((Widget) elements.elementAt(i)).paint(g);
        }
    }

    void update(int elapsed) {
        for (int i = 0; i < elements.size(); i++) {
            ((Widget) elements.elementAt(i)).update(elapsed);
        }
    }
}
