package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/** A text box that shows its wrapped text one page (the lines that fit its height) at a time. */
public class TextBox extends Widget {
    /** First line shown. */
    private int offset;

    /** New text starts at its first line. */
    public void setText(String text) {
        super.setText(text);
        offset = 0;
    }

    public int getLineCount() {
        return lines().size();
    }

    public int getPageLines() {
        // At least one line per page, so a box shorter than the font still pages and getPageCount
        // never divides by zero.
        return Math.max(1, h / BaseCanvas.getFont().getHeight());
    }

    /** Number of pages of text. */
    public int getPageCount() {
        // Rounds up. Example: 7 lines at 3 per page give 3 pages. No text gives 0.
        return (getLineCount() + getPageLines() - 1) / getPageLines();
    }

    public int getScrollPosition() {
        return offset;
    }

    public void setScrollPosition(int line) {
        // Not clamped. An offset past the last line draws nothing.
        offset = line;
    }

    void paintContent(Graphics g) {
        Vector lines = lines();
        drawLines(g, lines, offset, Math.min(lines.size(), offset + getPageLines()));
    }
}
