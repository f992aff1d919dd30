/*
 * Drives the phone harness through startup and the main menu. It checks the boot marker after
 * start, and that a key held across several frames moves the menu choice only once. It then opens
 * and closes the help overlay twice, checking that closing clears both the overlay flag and the
 * screen held by DieHard.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class StartTest {
    @Test
    public void logoThenTitleThenKeyToMenu() {
        Phone.start();
        assertEquals("104", Phone.boot);
    }

    @Test
    public void menuMovesOncePerPressAndHelpOpensOverlay() {
        Phone.menu();
        // Holding rather than pressing keeps the key down through all six frames, so a repeat on
        // each update would show up as a larger choice.
        Phone.hold(-2);
        Phone.frames(6); // many updates, one fresh press
        Phone.release(-2);
        assertEquals(1, GameUi.menuChoice);
        Phone.press(-2);
        Phone.press(-5);
        Phone.waitUntil(() -> TextBox.overlayActive, 2000);
        assertNotNull(DieHard.screen);
        assertEquals(4, GameState.screen);
        Phone.press(-7);
        assertFalse(TextBox.overlayActive);
        assertNull(DieHard.screen);
        Phone.press(-5); // the select that opened help is not left held
        Phone.waitUntil(() -> TextBox.overlayActive, 2000);
        Phone.press(-7);
    }
}
