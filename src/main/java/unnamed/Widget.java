package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * An element of a UI screen: frame slots of the "ui" pack (-1 draws nothing), an image, text in
 * the font ('\' breaks the line, lines wrap to the width) or in bitmap digits, a timed effect and
 * a sub-panel for the elements it contains. Frames and image are clipped to the element's size.
 */
public class Widget {
    /** Glyph order of the bitmap-digit strips. */
    private static final String GLYPHS = "0123456789/*+,->";
    /** Ms per character of startText and per frame of the frame animation. */
    private static final int CHAR_TIME = 40;
    /**
     * Example: 100 ms per frame steps slot 0 ten times a second.
     */
    private static final int FRAME_TIME = 100;
    int x;
    int y;
    int w;
    int h;
    int[] frames;
    /** Number of frames that slot 0 steps through, from its frame on. */
    int anim;
    int color = 0xFFFFFF;
    String text = "";
    /**
     * -1 draws the text in the font. Otherwise it is the frame of the digit strip.
     */
    private int glyph = -1;
    private int glyphW;
    private int glyphH;
    private Image image;
    private boolean visible = true;
    private boolean typing;
    private byte effect;
    private int duration;
    /** Ms since the effect, animation or typewriter text was started. */
    private int time;
    private MenuState panel;

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public void setX(int x) {
        if (panel != null) {
            // The sub-panel moves by the difference before x changes, so its elements keep their
            // offset from this one.
            panel.move(x - this.x, 0);
        }
        this.x = x;
    }

    public void setY(int y) {
        if (panel != null) {
            panel.move(0, y - this.y);
        }
        this.y = y;
    }

    public void setWidth(int w) {
        this.w = w;
    }

    public void setHeight(int h) {
        this.h = h;
    }

    public int getWidth() {
        return w;
    }

    public void setColor(int rgb) {
        color = rgb;
    }

    public void setFrame(int slot, int frame) {
        frames[slot] = frame;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    /** The sub-panel holding the elements inside this one. */
    public MenuState getPanel(int index) {
        if (panel == null) {
            panel = new MenuState();
            // The panel starts at this element's y. Elements added later carry their own screen
            // coordinates.
            panel.y = y;
        }
        return panel;
    }

    public void setText(String text) {
        this.text = text;
        glyph = -1;
        typing = false;
    }

    /** Shows the text one character after another. */
    public void startText(String text) {
        setText(text);
        typing = true;
        time = 0;
    }

    public boolean isFinished() {
        // Example: 10 characters at 40 ms are finished after 400 ms. time runs on from the last
        // startText, startEffect or creation.
        return time / CHAR_TIME >= text.length();
    }

    /** Text in glyphs of frame glyphId, cells glyphW x glyphH in the order of GLYPHS. */
    public void drawText(int glyphId, String text, int glyphW, int glyphH) {
        this.text = text;
        glyph = glyphId;
        this.glyphW = glyphW;
        this.glyphH = glyphH;
        typing = false;
    }

    public void setEffect(byte effect) {
        this.effect = effect;
    }

    public void setDuration(int ms) {
        duration = ms;
    }

    public void startEffect() {
        time = 0;
    }

    void update(int elapsed) {
        time += elapsed;
        if (panel != null) {
            // Sub-panel elements advance by the same elapsed time.
            panel.update(elapsed);
        }
    }

    void paint(Graphics g) {
        if (!visible) {
            return;
        }
        // The clip is saved and restored before paintContent, so text and the sub-panel are not
        // clipped to this element.
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(x, y, w, h);
        if (image != null) {
            g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        }
        for (int i = 0; i < frames.length; i++) {
            if (frames[i] >= 0) {
                // Only slot 0 animates, and only when anim > 1. Example: frame 20, anim 4, time
                // 250 draws frame 22.
                drawFrame(g, GameRoot.getInstance().getImage(frames[i] + (i == 0 && anim > 1 ? time / FRAME_TIME % anim : 0)));
            }
        }
        g.setClip(cx, cy, cw, ch);
        paintContent(g);
        if (panel != null) {
            panel.paint(g);
        }
    }

    private void drawFrame(Graphics g, Image frame) {
        // Fades only while time < duration. A duration of 0 always draws plainly, so the division
        // below never sees 0.
        if (effect != Effect.FADE || time >= duration) {
            g.drawImage(frame, x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        int fw = frame.getWidth(), fh = frame.getHeight();
        int[] argb = new int[fw * fh];
        frame.getRGB(argb, 0, fw, 0, 0, fw, fh);
        for (int i = 0; i < argb.length; i++) {
            // Alpha scales with time / duration and the colour is kept. Example: alpha 255 at 50
            // of 200 ms gives 63.
            argb[i] = ((argb[i] >>> 24) * time / duration) << 24 | (argb[i] & 0xFFFFFF);
        }
        // processAlpha true so the scaled alpha is used.
        g.drawRGB(argb, 0, fw, x, y, fw, fh, true);
    }

    /** Draws the text; the element kinds draw their own content. */
    void paintContent(Graphics g) {
        if (glyph < 0) {
            Vector lines = lines();
            drawLines(g, lines, 0, lines.size());
            return;
        }
        Image strip = GameRoot.getInstance().getImage(glyph);
        for (int i = 0; i < text.length(); i++) {
            // A character not in GLYPHS draws nothing but still takes its cell, so the spacing
            // stays fixed.
            int k = GLYPHS.indexOf(text.charAt(i));
            if (k >= 0) {
                g.drawRegion(strip, k * glyphW, 0, glyphW, glyphH, Sprite.TRANS_NONE, x + i * glyphW, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    void drawLines(Graphics g, Vector lines, int from, int to) {
        g.setColor(color);
        g.setFont(BaseCanvas.getFont());
        for (int i = from; i < to; i++) {
            // The first line drawn sits at y, so a page starts at the top of the element.
            g.drawString((String) lines.elementAt(i), x, y + (i - from) * BaseCanvas.getFont().getHeight(), Graphics.TOP | Graphics.LEFT);
        }
    }

    /** The text (as far as typed) in lines: '\' breaks a line, words wrap to the width. */
    Vector lines() {
        // Example: after 100 ms of typing, 2 characters show.
        String s = typing ? text.substring(0, Math.min(text.length(), time / CHAR_TIME)) : text;
        Vector lines = new Vector();
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '\\') {
                // Adds the line so far even when empty, so two backslashes make a blank line.
                lines.addElement(s.substring(start, i));
                start = i + 1;
            } else if (i > start && BaseCanvas.getFont().substringWidth(s, start, i + 1 - start) > w) {
                int space = s.lastIndexOf(' ', i);
                // Breaks at the last space after the line start and drops that space. With none,
                // the line breaks before character i, which starts the next line.
                int end = space > start ? space : i;
                lines.addElement(s.substring(start, end));
                start = space > start ? space + 1 : i;
            }
        }
        // A trailing backslash leaves no empty last line.
        if (start < s.length()) {
            lines.addElement(s.substring(start));
        }
        return lines;
    }
}
