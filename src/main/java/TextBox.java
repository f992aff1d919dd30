import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Wrapped text: drawn into a box for the canvas, or shown full screen as DieHard.screen (help,
 * about), where up and down scroll it and a soft key closes it.
 */
public final class TextBox {
    static boolean overlayActive;

    private String text;
    private int scroll;
    /**
     * Where the text ended in the last paint; below 180 there is nothing more to scroll to.
     */
    private int bottom;

    void drawText(Graphics g, String s, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
        GameUi.font.drawWrapped(g, GameUi.wrapText(s, w), x, y, y, y + h);
    }

    /**
     * Shows s full screen over the game.
     */
    void open(String s) {
        text = GameUi.wrapText(s, 196);
        scroll = 0;
        DieHard.screen = this;
        overlayActive = true;
        // The key that opened it is released to this screen, so the game must not see it held.
        GameCanvas.resetKeyStates();
    }

    public void paint(Graphics g) {
        GameCanvas.resetClip(g);
        g.setColor(0x000000);
        g.fillRect(0, 0, 208, 208);
        bottom = GameUi.font.drawWrapped(g, text, 6, 6 - scroll, 6, 180);
        if (scroll > 0) {
            GameUi.drawArrow(g, 0, 8, 104, 6, 0xcccccc);
        }
        if (bottom > 180) {
            GameUi.drawArrow(g, 1, 8, 104, 174, 0xcccccc);
        }
        GameUi.drawRightSoftKey(g, 11);
    }

    public void keyPressed(int code) {
        int line = GameUi.font.lineHeight;
        if (code == -1 || code == Canvas.KEY_NUM2) {
            scroll = Math.max(0, scroll - line);
        } else if (code == -2 || code == Canvas.KEY_NUM8) {
            if (bottom > 180) {
                scroll += line;
                bottom -= line;
            }
        } else if (code == -6 || code == -7) {
            overlayActive = false;
            DieHard.screen = null;
        }
    }

    public void keyReleased(int code) {
    }
}
