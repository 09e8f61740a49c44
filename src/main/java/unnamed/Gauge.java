package unnamed;

import javax.microedition.lcdui.Graphics;

/** A bar in its colour, filled value/max of its width. */
public class Gauge extends Widget {
    private long max;
    private long value;

    /** The bars are drawn in one style, 2, the only one asked for. */
    public void setKind(byte style) {
    }

    public void setMax(long max) {
        this.max = max;
    }

    public void setValue(long value) {
        this.value = value;
    }

    void paintContent(Graphics g) {
        g.setColor(color);
        // Value is clamped to max so the bar never passes its width, and max of 0 or less draws
        // nothing. Example: w 100, value 30, max 60 gives 50.
        g.fillRect(x, y, max <= 0 ? 0 : (int) (w * Math.min(value, max) / max), h);
    }
}
