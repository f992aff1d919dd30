import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** On the main menu, where the game thread leaves the puzzle state alone. */
public class PuzzleTest {
    static void deal(int left, int right, int... pieces) {
        for (int i = 0; i < 9; i++) {
            GameState.cells[i] = (byte) pieces[i];
        }
        GameState.leftCursorRow = left;
        GameState.rightCursorRow = right;
    }

    @Test
    public void piecesOpenTheirSidesAndRotate() {
        Phone.menu();
        String[] sides = {"02", "12", "13", "03", "01", "23"}; // 0 top, 1 bottom, 2 right, 3 left
        for (int piece = 0; piece < 6; piece++) {
            GameState.cells[4] = (byte) piece;
            for (int dir = 0; dir < 4; dir++) {
                assertEquals(piece + "/" + dir, sides[piece].indexOf('0' + dir) >= 0, GameState.opens(4, dir));
            }
        }
        int[] next = {1, 2, 3, 0, 5, 4};
        for (int piece = 0; piece < 6; piece++) {
            GameState.cells[7] = (byte) piece;
            GameState.rotate(7);
            assertEquals(next[piece], GameState.cells[7]);
        }
        assertEquals(7, GameState.selectedCell);
        for (int n = 0; n < 200; n++) { // about one random deal in eight lands solved
            GameState.dealRound();
            assertFalse(GameState.followFlow());
        }
    }

    @Test
    public void flowFollowsConnectedPipesAndFillsTheMeter() {
        Phone.menu();
        // left row 0 -> cell 0 -> 1 turns down -> 4 -> 7 turns right -> 8 leaves at row 2
        deal(0, 2, 5, 2, 3, 3, 4, 3, 3, 0, 5);
        assertTrue(GameState.followFlow());
        String filled = "";
        for (int i = 0; i < 9; i++) {
            filled += GameState.cellFilled(i) ? i : "";
        }
        assertEquals("01478", filled);
        GameState.rightCursorRow = 1; // leaves at the wrong row
        assertFalse(GameState.followFlow());
        GameState.rightCursorRow = 2;
        GameState.rotate(4); // break in the middle
        assertFalse(GameState.followFlow());
        assertTrue(GameState.cellFilled(1) && !GameState.cellFilled(4) && !GameState.cellFilled(7));
        GameState.rotate(4);
        GameState.levelId = 0;
        GameState.meterFilled = 0;
        GameState.resultTimer = 0;
        GameState.updatePuzzle();
        assertEquals(1, GameState.meterFilled);
        assertTrue(GameState.resultTimer > 0);
    }

    static void practice(int seconds) {
        Phone.menu();
        Phone.press(-2);
        Phone.press(-5); // bomb practice
        Phone.waitUntil(() -> GameState.puzzleMode && GameState.screen == 5, 2000);
        Phone.press(-6); // in-game menu: the puzzle stops
        Phone.waitUntil(() -> GameState.menuOpen, 1000);
        GameState.meterFilled = GameState.meterSlots;
        GameState.resultTimer = 0;
        GameState.elapsedTime = seconds;
        Phone.press(-5); // resume: the result runs and ends in the menu
        Phone.waitUntil(() -> GameState.screen == 4, 3000);
    }

    @Test
    public void bestTimeIsKeptInTheRecordStoreOnlyWhenBetter() {
        practice(9);
        practice(5); // better: replaces 9
        practice(9); // worse: 5 stays
        GameState.loadBest();
        assertEquals(5, GameState.bestTime);
    }
}
