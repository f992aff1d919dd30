/*
 * Runs Sprite.update and Sprite.applyBlast directly on pooled objects in level 0. These cover
 * pickups, doors, grenade blasts, the boss, touching enemies and the respawn marks in
 * TileMap.zoneObjects. spawn allocates through TileMap.allocObject and returns null once the pool
 * is full; find returns the first active object of a type.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** In level 0 with the briefing open, so only the test moves the objects. */
public class ObjectTest {
    static Sprite spawn(int type, int x, int y) {
        return TileMap.allocObject(type, x, y, -1, -1, false);
    }

    static Sprite find(int type) {
        for (Sprite s : TileMap.objectPool) {
            if (s.active && s.typeId == type) {
                return s;
            }
        }
        // Fails the test when no active object of that type exists.
        throw new AssertionError("not spawned: " + type);
    }

    @Test
    public void pickupRaisesItsStatAndDoorMovesPlayerToEntry() {
        Phone.level();
        Sprite p = GameState.player;
        Sprite life = find(32);
        int lives = GameState.topLeftStat;
        // Placing the player on the pickup gives dx = dy = 0, inside the touching range.
        p.posX = life.posX;
        p.posY = life.posY;
        life.update();
        assertFalse(life.active);
        assertEquals(-1, TileMap.zoneObjects[life.zoneIndex][life.itemIndex + 2]); // taken for good
        assertEquals(lives + 1, GameState.topLeftStat);
        spawn(16, p.posX, p.posY).update(); // door to entry 1, tile (26, 10)
        assertEquals(26 * 16 + 8, p.posX);
        assertEquals(10 * 16 + 8, p.posY);
    }

    @Test
    public void blastKillsEnemiesInReachAndHurtsTheBoss() {
        Phone.level();
        // 140 - 100 = 40 is not more than BLAST_RADIUS, so it is hit; 141 gives 41, out of reach.
        Sprite hit = spawn(18, 140, 100); // 40 px: in reach
        Sprite spared = spawn(18, 141, 100);
        int kills = GameState.bottomLeftStat;
        Sprite.applyBlast(100, 100);
        assertFalse(hit.active);
        assertTrue(spared.active);
        assertEquals(kills + 1, GameState.bottomLeftStat);
        Sprite boss = spawn(48, 100, 100);
        boss.update();
        // The boss's first update sets its health to 30, from its attribute.
        assertEquals(30, GameState.bossHealth);
        Sprite.applyBlast(100, 100);
        // Each blast takes 10: 30, 20, 10, then 0, which switches the boss to DYING.
        assertEquals(20, GameState.bossHealth);
        Sprite.applyBlast(100, 100);
        Sprite.applyBlast(100, 100);
        assertEquals(0, GameState.bossHealth);
        assertEquals(Sprite.DYING, boss.state);
        // Fills every free pool slot with pickups until allocObject returns null.
        while (spawn(32, 0, 0) != null) {
        }
        GameState.pendingX = 0;
        TileMap.triggerQuake(600, 360); // no slot left for its explosions: the quake still ends
        assertEquals(-1, GameState.pendingX);
    }

    @Test
    public void enemyTouchCostsOneLifeUntilHitFlashEnds() {
        Phone.level();
        Sprite p = GameState.player;
        Sprite enemy = spawn(18, p.posX, p.posY);
        int lives = GameState.topLeftStat;
        enemy.update();
        enemy.update();
        // Two touching updates cost only one life while the hit flash runs.
        assertEquals(lives - 1, GameState.topLeftStat);
        assertEquals(32, GameState.hitFlash);
        // One life and no flash, so the next touch ends the game.
        GameState.topLeftStat = 1;
        GameState.hitFlash = 0;
        enemy.update();
        assertEquals(1, GameState.outcome); // no lives left
        assertTrue(GameState.overlayActive);
    }

    @Test
    public void objectFarOutOfViewSpawnsAgainButNotOnceKilled() {
        Phone.level();
        Sprite s = find(18);
        // A spawned zone entry is marked 1.
        assertEquals(1, TileMap.zoneObjects[s.zoneIndex][s.itemIndex + 2]);
        // 400 pixels away is more than 176 from the view centre, so update releases it with mark
        // 0.
        s.posX += 400;
        s.update();
        assertFalse(s.active);
        assertEquals(0, TileMap.zoneObjects[s.zoneIndex][s.itemIndex + 2]);
        TileMap.spawnObjectsInView(true);
        s = find(18);
        Sprite.applyBlast(s.posX, s.posY);
        // The blast releases it with -1, so spawnObjectsInView must not bring it back.
        assertEquals(-1, TileMap.zoneObjects[s.zoneIndex][s.itemIndex + 2]);
        TileMap.spawnObjectsInView(true);
        for (Sprite o : TileMap.objectPool) {
            assertFalse(o.active && o.typeId == 18);
        }
    }
}
