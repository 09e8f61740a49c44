package unnamed;

import javax.microedition.lcdui.Graphics;

/** A scroll bar: a square knob in its colour at position/max of its height. */
public class ScrollBar extends Widget {
    private int max;
    private int position;

    public void setMax(int max) {
        this.max = max;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    void paintContent(Graphics g) {
        g.setColor(color);
        // The knob travels h - w so it stays inside the bar. Example: h 100, w 10, position 5 of
        // 10 gives an offset of 45.
        g.fillRect(x, y + (max <= 0 ? 0 : (h - w) * Math.min(position, max) / max), w, w);
    }
}
