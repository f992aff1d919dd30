/**
 * A game object of the level: the player, or one of TileMap's pooled objects. Its category
 * (obj.bin short 3) decides what touching it does.
 */
public final class Sprite {
    static final int SCENERY = 0;
    static final int PICKUP = 1;
    static final int ENEMY = 2;
    static final int BOSS = 3;
    static final int BOMB = 4;
    static final int DOOR = 5;
    static final int EFFECT = 6;

    /**
     * Boss state while it dies.
     */
    static final int DYING = 5;

    /**
     * Reach of a grenade blast, in pixels.
     */
    static final int BLAST_RADIUS = 40;

    boolean active;
    int flags;
    byte category;
    int counter;
    byte attribute;
    int fixedX;
    int fixedY;
    int posX;
    int posY;
    byte zoneIndex;
    byte itemIndex;
    byte typeId;
    int targetX;
    int targetY;
    int state;
    Animation primaryAnim;
    Animation secondaryAnim;
    Animation tertiaryAnim;
    Animation extraAnim;

    Sprite() {
        primaryAnim = new Animation(Animation.sharedData);
        secondaryAnim = new Animation(Animation.sharedData);
        tertiaryAnim = new Animation(Animation.sharedData);
    }

    /**
     * Frees the pool slot; the zone entry stays marked spawned.
     */
    void free() {
        active = false;
        state = 0;
        primaryAnim.stop();
        secondaryAnim.stop();
        tertiaryAnim.stop();
        extraAnim = null;
        if (GameState.markerTarget == this) {
            GameState.markerTarget = null;
        }
    }

    /**
     * Frees the pool slot and marks its zone entry: 0 spawns it again when the view comes back, -1
     * (taken, killed, defused) never, and keeps it off the GPS map.
     */
    void release(int mark) {
        if (zoneIndex >= 0) {
            TileMap.zoneObjects[zoneIndex][itemIndex + 2] = (byte) mark;
        }
        free();
    }

    /**
     * One frame of a pooled object.
     */
    void update() {
        Sprite player = GameState.player;
        int dx = Math.abs(posX - player.posX);
        int dy = Math.abs(posY - player.posY);
        // Far outside the view: freed, and its zone entry may spawn it again.
        if (Math.abs(posX - TileMap.cameraX - 104) > 176 || Math.abs(posY - TileMap.cameraY - 104) > 176) {
            release(0);
            return;
        }
        boolean touching = dx < 12 && dy < 14;
        switch (category) {
            case PICKUP:
                if (touching) {
                    GameState.takeItem(attribute);
                    release(-1);
                }
                break;
            case ENEMY:
                if (state == 0 && posX >= TileMap.cameraX && posX < TileMap.cameraX + 208
                        && posY >= TileMap.cameraY && posY < TileMap.cameraY + 176) {
                    state = 1;
                    GameState.messageSource = this;
                    GameState.messageIndex = attribute;
                    GameState.messageTimer = 40;
                }
                if (touching) {
                    GameState.hurt();
                }
                break;
            case BOSS:
                if (GameState.boss != this) {
                    // Spawned again after leaving the view, it keeps the health it had.
                    if (!GameState.showBossBar) {
                        GameState.bossHealth = GameState.bossMaxHealth = attribute;
                        GameState.showBossBar = true;
                    }
                    GameState.boss = this;
                    GameState.markerTarget = this;
                }
                if (state == DYING && ++counter > 40) {
                    release(-1);
                    GameState.winLevel();
                }
                break;
            case BOMB:
                if (GameState.markerTarget == null) {
                    GameState.markerTarget = this;
                }
                if (dx < 24 && dy < 24) {
                    GameState.promptActive = true;
                    GameState.puzzleBomb = this;
                }
                break;
            case DOOR:
                if (touching) {
                    TileMap.applyEntry(player, attribute);
                    player.posX = player.targetX + 8;
                    player.posY = player.targetY + 8;
                    TileMap.spawnObjectsInView(true);
                }
                break;
            case EFFECT:
                if (secondaryAnim.finished) {
                    free();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Puts this frame of each running animation into TileMap's draw list.
     */
    void draw() {
        drawAnim(primaryAnim);
        drawAnim(secondaryAnim);
        drawAnim(tertiaryAnim);
        if (extraAnim != null) {
            drawAnim(extraAnim);
        }
    }

    private void drawAnim(Animation anim) {
        int ref = anim.next();
        if (ref >= 0) {
            TileMap.insertFrame((short) (posX - TileMap.cameraX), (short) (posY - TileMap.cameraY), (short) ref,
                    anim.variant, -1, (byte) (flags & 2), false);
        }
    }

    /**
     * A grenade blast at a world position: enemies in reach die, the boss loses health.
     */
    static void applyBlast(int worldX, int worldY) {
        for (int i = 0; i < 48; i++) {
            Sprite s = TileMap.objectPool[i];
            if (!s.active || Math.abs(s.posX - worldX) > BLAST_RADIUS || Math.abs(s.posY - worldY) > BLAST_RADIUS) {
                continue;
            }
            if (s.category == ENEMY) {
                s.release(-1);
                GameState.bottomLeftStat++;
            } else if (s.category == BOSS && s.state != DYING) {
                GameState.bossHealth -= 10;
                if (GameState.bossHealth <= 0) {
                    GameState.bossHealth = 0;
                    s.state = DYING;
                    s.counter = 0;
                }
            }
        }
    }
}
