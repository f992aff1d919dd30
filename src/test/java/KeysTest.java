import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;

public class KeysTest {
    /** Runs updateKeyStates itself while the game thread sleeps between frames, then clears up. */
    @Test
    public void updateKeyStatesTurnsEventsIntoStates() {
        Phone.menu();
        Phone.frames(1); // a frame just ended: the next update is ~25 ms away
        Phone.sleep(5);
        GameCanvas c = GameState.canvas;
        int[] k = GameCanvas.keyStates;
        int[] got = new int[7];
        c.keyPressed('5');
        GameCanvas.updateKeyStates();
        got[0] = k[5]; // fresh
        c.keyPressed('5');
        GameCanvas.updateKeyStates();
        got[1] = k[5]; // held, a repeat press is no new press
        c.keyPressed('4');
        c.keyReleased('4');
        GameCanvas.updateKeyStates();
        got[2] = k[4]; // release wins
        c.keyPressed('2');
        c.keyPressed('8');
        GameCanvas.updateKeyStates();
        got[3] = k[2];
        got[4] = k[8]; // keysUp held clears keysDown
        c.keyPressed(-3);
        c.keyPressed('6');
        GameCanvas.updateKeyStates();
        got[5] = k[17];
        got[6] = k[6]; // keysLeft held clears keysRight (and a held arrow the digits)
        GameCanvas.resetKeyStates();
        assertArrayEquals(new int[] {6, 4, 0, 6, 0, 6, 0}, got);
    }
}
