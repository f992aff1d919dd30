/*
 * Exercises the level briefing, the countdown and the level outcomes through the phone harness,
 * reading and setting GameState and GameUi statics directly.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StoryTest {
    @Test
    public void briefingScrollsOnlyWhileMoreTextAndClosingStartsCountdown() {
        Phone.level();
        Phone.waitUntil(() -> GameUi.canScrollDown, 2000);
        Phone.press(-1); // at the top: no scroll up
        assertEquals(0, GameUi.scrollOffset);
        int line = GameUi.font.lineHeight;
        // Each press must lower the offset by exactly one font line, and the bound of 30 presses
        // ends the test with a failure if canScrollDown never clears.
        for (int n = 0; GameUi.canScrollDown; n++) {
            assertTrue(n < 30);
            int offset = GameUi.scrollOffset;
            Phone.press(-2);
            assertEquals(offset - line, GameUi.scrollOffset);
            Phone.waitUntil(() -> !GameUi.pendingScrollDown, 1000); // painted
        }
        int end = GameUi.scrollOffset;
        Phone.press(-2);
        assertEquals(end, GameUi.scrollOffset);
        // The deadline is still -1 while the briefing is open, so no countdown has started yet.
        assertEquals(-1, GameState.deadline);
        Phone.press(-5);
        assertFalse(GameState.dialogOpen);
        long left = GameState.deadline - System.currentTimeMillis();
        // The deadline lies at most 240000 ms ahead and more than 230000 ms ahead, which leaves
        // room for the time the test itself takes.
        assertTrue(left > 230000 && left <= 240000);
    }

    @Test
    public void timeUpLosesTheLevelWithThePuzzleOpen() {
        Phone.level();
        Phone.press(-5);
        GameState.startPuzzle();
        // A deadline of 1 lies far in the past, so time is already up and the loss overlay is
        // expected without waiting.
        GameState.deadline = 1;
        Phone.waitUntil(() -> GameState.overlayActive, 1000);
        assertEquals(2, GameState.outcome);
        Phone.waitUntil(() -> GameState.screen == 6, 3000);
        Phone.press(-5);
        assertEquals(4, GameState.screen);
    }

    @Test
    public void winningLevel0LeadsToLevel1AndWinningThatEndsTheGame() {
        Phone.level();
        GameState.winLevel(); // briefing open: the game thread only runs the closing overlay
        Phone.waitUntil(() -> GameState.screen == 2, 3000);
        assertEquals(1, GameState.levelId);
        Phone.press(-5);
        assertEquals(3, GameState.screen);
        // This second win comes inside level 1, so it gives a different outcome from the first and
        // leads to a further screen.
        Phone.enter();
        GameState.winLevel();
        assertEquals(6, GameState.outcome);
        Phone.waitUntil(() -> GameState.screen == 6, 3000);
        Phone.press(-5);
        assertEquals(7, GameState.screen);
        Phone.press(-5);
        assertEquals(4, GameState.screen);
    }
}
