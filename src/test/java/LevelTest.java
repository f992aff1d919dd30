/*
 * Checks level 0's map data, spawning near the start, wall collision, camera clamping, depth
 * sorting of the draw list and pausing, on the running MIDlet driven through Phone. Each test
 * first brings the game to the main menu or into level 0 with its briefing open.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LevelTest {
    @Test
    public void level0LoadsAsWritten() {
        Phone.menu(); // no level runs, so TileMap is free
        TileMap.load("level0.map");
        assertEquals(40, TileMap.mapWidth);
        assertEquals(24, TileMap.mapHeight);
        // The corners, a tile on the left edge and tile (23, 5) are solid; tile (1, 1) is not.
        assertTrue(TileMap.isSolid(0, 0) && TileMap.isSolid(39, 23) && TileMap.isSolid(0, 12) && TileMap.isSolid(23, 5));
        assertFalse(TileMap.isSolid(1, 1));
        assertEquals(3, TileMap.startCol);
        assertEquals(3, TileMap.startRow);
        assertEquals(2, TileMap.entryCount);
        Sprite s = new Sprite();
        TileMap.applyEntry(s, 1);
        // Entry 1 targets tile (26, 10) in pixels: 26 * 16 = 416 and 10 * 16 = 160.
        assertEquals(416, s.targetX);
        assertEquals(160, s.targetY);
        TileMap.applyEntry(s, 9); // no such entry: unchanged
        assertEquals(416, s.targetX);
    }

    @Test
    public void startSpawnsNearbyObjectsAndWallsStopThePlayer() {
        Phone.level();
        boolean near = false;
        boolean far = false;
        for (Sprite s : TileMap.objectPool) {
            near |= s.active && s.typeId == 18; // enemy, column 12
            // Objects from column 24 onwards must not be active at the start.
            far |= s.active && s.posX >= 24 * 16; // right room
        }
        assertTrue(near);
        assertFalse(far);
        assertEquals(56, GameState.player.posX); // type-14 start, tile (3, 3)
        Phone.press(-5);
        // Left stays held until the player passes x = 24, then for 6 more frames; the player must
        // still be at least 5 pixels right of x = 16.
        Phone.hold(-3);
        Phone.waitUntil(() -> GameState.player.posX < 24, 3000);
        Phone.frames(6);
        Phone.release(-3);
        assertTrue(GameState.player.posX >= 16 + 5);
        // Moving left must not change the row.
        assertEquals(56, GameState.player.posY);
    }

    @Test
    public void cameraCentresOnThePlayerInThe176PixelViewAndReachesTheMapBottom() {
        Phone.level();
        Sprite p = GameState.player;
        p.posY = 200;
        TileMap.centerOn(p);
        // The view is 176 pixels high, so centring puts scrollY at posY - 88.
        assertEquals(200 - 88, TileMap.scrollY);
        p.posY = 23 * 16 + 8;
        TileMap.centerOn(p);
        // posY 376 would give 288, but scrollY is held at 384 - 176 = 208.
        assertEquals(24 * 16 - 176, TileMap.scrollY); // the bottom row comes into view
    }

    @Test
    public void pauseFreezesCountdownAndDrawListSortsByDepth() {
        Phone.level();
        Phone.press(-5);
        Phone.press(-7);
        assertTrue(GameState.menuOpen && GameCanvas.paused);
        long deadline = GameState.deadline;
        TileMap.objectCount = 0; // paused: the game thread leaves the list alone
        // Inserted out of order; following objNext from firstObject must give rising depth.
        for (int depth : new int[] {50, 10, 30}) {
            TileMap.insertObject((short) 0, (short) 0, (short) depth, (byte) 0, (short) 0, (short) 0, (byte) 1, (byte) 1, -1, (byte) 0);
        }
        int o = TileMap.firstObject;
        for (int depth : new int[] {10, 30, 50}) {
            assertEquals(depth, TileMap.objDepth[o]);
            o = TileMap.objNext[o];
        }
        Phone.sleep(300);
        Phone.press(-5); // item 0: resume
        assertFalse(GameState.menuOpen || GameCanvas.paused);
        // The 300 ms spent paused must have been added to the deadline.
        assertTrue(GameState.deadline - deadline >= 300);
        ((DieHard) GameCanvas.midlet).pauseApp(); // hidden: paused the same way
        assertTrue(GameState.menuOpen && GameCanvas.paused);
        ((DieHard) GameCanvas.midlet).startApp(); // shown again: draws, still paused until resumed
        assertTrue(GameCanvas.active && GameCanvas.paused);
        Phone.press(-5);
        assertFalse(GameState.menuOpen || GameCanvas.paused);
    }
}
