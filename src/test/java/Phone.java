import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Runs the MIDlet once per JVM in MicroEmulator's headless host and drives its canvas. */
class Phone {
    static String boot;
    static boolean lost;

    static synchronized void start() {
        if (boot != null) {
            return;
        }
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "DieHard"});
        waitUntil(() -> GameState.screenReady, 10000);
        boot = "" + GameState.screen;
        waitUntil(() -> GameState.screen == 0, 5000);
        boot += "0";
        press(-5);
        waitUntil(() -> GameState.screen == 4, 2000);
        boot += "4";
    }

    static void waitUntil(BooleanSupplier c, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!c.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            sleep(5);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    static void hold(int key) {
        GameState.canvas.keyPressed(key);
    }

    /** Waits for n frame ends: after an event, n = 2 means one whole update has seen it. */
    static void frames(int n) {
        int t = GameCanvas.tickCount;
        waitUntil(() -> GameCanvas.tickCount - t >= n, 3000);
    }

    /** Sent twice: a release landing inside updateKeyStates' loop could be lost. */
    static void release(int key) {
        for (int i = 0; i < 2; i++) {
            GameState.canvas.keyReleased(key);
            frames(2);
        }
    }

    /** Press and release in separate updates, so the game sees the press once. */
    static void press(int key) {
        hold(key);
        frames(2);
        release(key);
    }

    /** Back to the main menu (screen 4, item 0) from wherever the game is. */
    static void menu() {
        assertFalse("the game was lost in an earlier test", lost);
        lost = true;
        start();
        long end = System.currentTimeMillis() + 20000;
        while (GameState.screen != 4 || TextBox.overlayActive) {
            assertTrue("no way to the menu", System.currentTimeMillis() < end);
            int s = GameState.screen;
            if (TextBox.overlayActive || GameCanvas.showingSplash) {
                press(-7);
            } else if (s == 1 || s == 5 && (GameState.overlayActive || GameState.dialogOpen && GameUi.dialogTimed)) {
                sleep(20);
            } else if (s == 5 && GameState.menuOpen) {
                press(GameUi.menuChoice == 2 ? -5 : -1); // item 2: main menu
            } else {
                press(s == 5 ? -6 : -5); // -6 closes a dialog or opens the in-game menu
            }
        }
        GameCanvas.resetKeyStates();
        GameUi.menuChoice = 0;
        lost = false;
    }

    /** From the stage screen (3) into the level, its briefing open. */
    static void enter() {
        press(-5);
        waitUntil(() -> GameCanvas.showingSplash, 5000);
        press(-5);
        waitUntil(() -> GameState.screen == 5 && !GameCanvas.showingSplash && GameState.dialogOpen, 3000);
    }

    /** A new game: level 0 with its briefing open; the game thread leaves sprites alone then. */
    static void level() {
        menu();
        press(-5);
        waitUntil(() -> GameState.screen == 3, 2000);
        enter();
    }
}
