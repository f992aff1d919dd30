import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text drawing in the device's small system font.
 */
public final class BitmapFont {
    static Font systemFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    int lineHeight = systemFont.getHeight();

    /**
     * Draws one line; colour 0 is the font's own white.
     */
    void drawString(Graphics g, String s, int x, int y, int colour) {
        g.setFont(systemFont);
        g.setColor(colour == 0 ? 0xffffff : colour);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the lines of s (split at '|') from y down, only those inside top..bottom. Returns the y
     * below the last line, which is at least bottom when text was left over.
     */
    int drawWrapped(Graphics g, String s, int x, int y, int top, int bottom) {
        int start = 0;
        while (start <= s.length()) {
            int end = s.indexOf('|', start);
            if (end < 0) {
                end = s.length();
            }
            if (y >= top && y + lineHeight <= bottom) {
                drawString(g, s.substring(start, end), x, y, 0);
            }
            y += lineHeight;
            start = end + 1;
        }
        return y;
    }

    /**
     * Boxed text centred on x above y, kept inside the playfield rows top..bottom.
     */
    void drawBubble(Graphics g, String s, int x, int y, int top, int bottom) {
        int w = systemFont.stringWidth(s) + 6;
        int h = lineHeight + 4;
        x -= w >> 1;
        x = Math.max(0, Math.min(x, 208 - w));
        y = Math.max(top, Math.min(y, bottom - h));
        g.setColor(0xffffff);
        g.fillRect(x, y, w, h);
        g.setColor(0x000000);
        g.drawRect(x, y, w - 1, h - 1);
        drawString(g, s, x + 3, y + 2, 0x000001);
    }
}
