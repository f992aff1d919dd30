import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: builds the one canvas and runs its repaint thread and the game thread.
 */
public final class DieHard extends MIDlet implements Runnable {

    /**
     * The overlay screen that gets paint and keys while TextBox.overlayActive.
     */
    static TextBox screen;

    private GameCanvas canvas;
    private boolean running;

    protected void startApp() {
        if (canvas != null) {
            // Shown again after pauseApp: the canvas draws again, the level stays paused.
            canvas.showNotify();
            return;
        }
        canvas = new GameCanvas(this);
        GameState.canvas = canvas;
        running = true;
        new Thread(canvas).start();
        new Thread(this).start();
    }

    protected void pauseApp() {
        canvas.pauseGame();
    }

    protected void destroyApp(boolean unconditional) {
        canvas.looping = false;
        running = false;
    }

    /**
     * The game loop: key states, one update, then wait for the next frame.
     */
    public void run() {
        while (running) {
            GameCanvas.updateKeyStates();
            GameState.update();
            canvas.waitForFrame();
        }
    }
}
