/*
 * Runs the whole game as static state that the game thread advances once a frame through update
 * and that the canvas reads when painting. update first loads the images and the best puzzle time,
 * then dispatches on screen: logo, title, menu, stage card, play, result and ending, each moved on
 * by setScreen. Play mode handles, in a fixed order, the end-of-level overlay, the in-game menu,
 * dialogs, the status page, the soft keys, the countdown, the bomb puzzle and finally player
 * movement and object updates. The puzzle is a 3x3 grid of pipe pieces whose water path is traced
 * by followFlow; practice mode uses it alone, with no map loaded.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game's state and rules: the screen flow, the levels, the player and the bomb puzzle. The
 * game thread calls update once a frame; GameCanvas paints from these fields.
 */
public final class GameState {
    static GameCanvas canvas;

    // Screens: 0 title, 1 logo, 2 next level, 3 stage, 4 menu, 5 play, 6 result, 7 ending
    static int screen;
    /**
     * Set together with screen by setScreen, so both always hold the same value after a screen
     * change.
     */
    static int mode;
    static boolean screenReady;
    static boolean screenCleared;
    static boolean showChapterTitle;
    static Image screenImage;
    static Image titleImage;
    static Image captionImage;
    static Image stageImage;
    static Image transitionImage;
    static int revealStep;
    /**
     * Screen timer for the logo; the logo screen gives way to the title once screenTimer passes
     * 64, that is on the 65th frame.
     */
    static int revealSteps = 49;
    private static int screenTimer;

    // The level
    static final int PRACTICE = 127;
    private static final int LEVELS = 2;
    private static final int[] LEVEL_SECONDS = {240, 300};
    private static final int[] LEVEL_TITLE = {14, 16};
    private static final int[] LEVEL_TEXT = {15, 17};
    /**
     * Two notes per level, read at levelId << 1 and the next index: level 1 gets notes 20 and 21.
     */
    private static final int[] LEVEL_NOTES = {18, 19, 20, 21};
    private static final int[] LEVEL_BANNER = {27, 28};
    /**
     * Object types of the objectives: the bomb and the boss.
     */
    private static final int[] OBJECTIVE_TYPES = {13, 48};
    static int levelId;
    static int outcome;
    static boolean overlayActive;
    private static int overlayStep;
    private static boolean objectiveDone;
    /**
     * Epoch milliseconds at which the level is lost on time, or -1 while no countdown runs; resume
     * pushes it later by the paused time.
     */
    static long deadline = -1;
    /**
     * Zero while not paused; pause sets it only once, so repeated pauses measure from the first.
     */
    private static long pauseStart;
    static int timerValue;
    static boolean menuOpen;
    static boolean statusOpen;
    static boolean statusNotesPage;
    static boolean dialogOpen;
    static boolean letterbox;
    static int bannerPos = -1;
    static byte[] softKeyLabels = {10};
    static int firstNote = -1;
    static int secondNote = -1;
    static int thirdNote = -1;

    // The player and the objects
    static Sprite player = new Sprite();
    static Sprite boss = new Sprite();
    static Sprite puzzleBomb;
    static int facingX;
    static int facingY = 1;
    static int topLeftStat;
    static int topRightStat;
    static int bottomLeftStat;
    static int bottomRightStat;
    static boolean hasBonusItem;
    static int hitFlash;
    static int noticeTimer;
    static Sprite messageSource;
    static int messageIndex;
    static int messageTimer;
    static boolean showBossBar;
    static int bossHealth;
    static int bossMaxHealth = 1;
    static boolean promptActive;
    static boolean showCenterImage;
    static Image centerImage;
    static boolean showMarker;
    static Sprite markerTarget;
    static int markerX;
    static int markerY;
    static int targetX;
    static int targetY;
    static int pendingX;
    static int pendingY;
    static boolean redrawBackground;

    // The bomb puzzle
    static boolean puzzleMode;
    /**
     * Cells 0..8 hold the piece type of each grid cell in row-major order (cell = row * 3 + col);
     * cells 9..17 hold 1 where water reached the matching cell.
     */
    static byte[] cells = new byte[18];
    /**
     * Pixel points read by drawPipe: entries 0 and 1 are a cell's centre, entries 2 + 2 * dir and
     * 3 + 2 * dir the end of its arm towards side dir.
     */
    static int[] connectors = new int[10];
    static int selectedCell = -1;
    static int leftCursorRow;
    static int rightCursorRow;
    static int meterSlots = 5;
    static int meterFilled;
    static int meterX = 64;
    static int resultTimer;
    static int blinkTimer;
    static int elapsedTime;
    private static long puzzleStart;
    static int bestTime;
    static byte bestMinutes;
    static byte bestSeconds;
    static int puzzleX = 44;
    static int puzzleY = 52;
    static int puzzleWidth = 120;
    static int puzzleHeight = 104;
    static int sideWidth = 16;
    static int bottomTileWidth = 8;
    static int cellSize = 28;
    static int[] cellX = {62, 90, 118};
    static int[] cellY = {56, 88, 120};
    static int lampOffsetY = 10;
    static int lampSprite = 66;
    /**
     * The two ends of each piece type's pipe: 0 top, 1 bottom, 2 right, 3 left.
     */
    private static final byte[][] PIPES = {{0, 2}, {1, 2}, {1, 3}, {0, 3}, {0, 1}, {2, 3}};

    private static final int[] ALL_KEYS = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22};
    /**
     * Key indexes 1..9 are the digit keys used by puzzleKeys; 10..13 are star, pound and the two
     * soft keys.
     */
    private static final int KEY_STAR = 10;
    private static final int KEY_POUND = 11;
    private static final int SOFT_LEFT = 12;
    private static final int SOFT_RIGHT = 13;

    /**
     * One frame of the game, called by the game thread.
     */
    static void update() {
        // The first call only loads resources and shows the logo, returning without reading keys;
        // every later call runs the screen logic.
        if (!screenReady) {
            GameUi.loadAll();
            screenImage = loadImage("logo.png");
            titleImage = loadImage("title.png");
            captionImage = loadImage("caption.png");
            stageImage = loadImage("stage.png");
            transitionImage = loadImage("next.png");
            loadBest();
            setScreen(1);
            screenReady = true;
            return;
        }
        // Read once before the switch so each screen sees the same press; a key that moves one
        // screen on does not also act on the next in this frame.
        boolean anyKey = GameCanvas.anyKeyPressed(ALL_KEYS);
        switch (screen) {
            case 1:
                if (++screenTimer > 64) {
                    setScreen(0);
                }
                break;
            case 0:
                if (anyKey) {
                    showMenu();
                }
                break;
            case 4:
                if (!TextBox.overlayActive) {
                    updateMenu();
                }
                break;
            case 2:
                if (anyKey) {
                    setScreen(3);
                }
                break;
            case 3:
                if (anyKey) {
                    startLevel();
                }
                break;
            case 5:
                updatePlay();
                break;
            case 6:
                if (anyKey) {
                    overlayActive = false;
                    // Outcome 6 is set only by winning the last level, so only that leads to the
                    // ending; a loss returns to the menu.
                    if (outcome == 6) {
                        setScreen(7);
                    } else {
                        showMenu();
                    }
                }
                break;
            case 7:
                if (anyKey) {
                    showMenu();
                }
                break;
            default:
                break;
        }
    }

    private static Image loadImage(String name) {
        // loadImage returns the slot the image was put in, and imageCount is passed as the slot to
        // fill.
        return GameUi.images[GameUi.loadImage(name, GameUi.imageCount)];
    }

    static void setScreen(int s) {
        screen = mode = s;
        screenTimer = 0;
    }

    static void showMenu() {
        GameUi.menuItems = GameUi.MAIN_MENU;
        GameUi.menuChoice = 0;
        GameUi.splashHidden = false;
        menuOpen = false;
        puzzleMode = false;
        setScreen(4);
    }

    /**
     * Up and down move the choice; select or the left soft key takes it. Returns the taken item,
     * or -1.
     */
    private static int menuKeys() {
        int count = GameUi.menuItems.length;
        if (GameCanvas.anyKeyPressed(GameCanvas.keysUp)) {
            // Adding count before subtracting keeps the index non-negative: with 5 items, up from
            // 0 gives (0 + 5 - 1) % 5 = 4.
            GameUi.menuChoice = (GameUi.menuChoice + count - 1) % count;
        } else if (GameCanvas.anyKeyPressed(GameCanvas.keysDown)) {
            GameUi.menuChoice = (GameUi.menuChoice + 1) % count;
        } else if (GameCanvas.anyKeyPressed(GameCanvas.keysSpecial) || GameCanvas.isKeyPressed(SOFT_LEFT)) {
            return GameUi.menuChoice;
        }
        return -1;
    }

    private static void updateMenu() {
        switch (menuKeys()) {
            case 0:
                // New game: level 0 with 3 lives and 3 quake charges; the stage screen calls
                // startLevel on the next key press.
                GameUi.splashHidden = true;
                levelId = 0;
                topLeftStat = 3;
                topRightStat = 3;
                bottomLeftStat = 0;
                bottomRightStat = 0;
                hasBonusItem = false;
                setScreen(3);
                break;
            case 1:
                // Practice skips the map: it goes straight into the bomb puzzle inside play mode.
                levelId = PRACTICE;
                startPuzzle();
                enterPlay();
                break;
            case 2:
                new TextBox().open(GameUi.strings[12]);
                break;
            case 3:
                new TextBox().open(GameUi.strings[13]);
                break;
            case 4:
                GameUi.splashHidden = true;
                DieHard midlet = (DieHard) GameCanvas.midlet;
                midlet.destroyApp(true);
                midlet.notifyDestroyed();
                break;
            default:
                break;
        }
    }

    private static void enterPlay() {
        // Clears any pause left over so the next pause records a fresh start time.
        pauseStart = 0;
        setScreen(5);
        screenCleared = false;
        redrawBackground = true;
    }

    /**
     * Loads the level under the chapter band and opens its briefing.
     */
    static void startLevel() {
        showChapterTitle = true;
        // Repaints with the chapter band shown while the map loads; the band is turned off again
        // once loading is done.
        canvas.refresh();
        TileMap.load("level" + levelId + ".map");
        TileMap.initPool();
        // Fresh 64-slot object arrays for this level, with objectCount back at zero.
        TileMap.objX = new short[64];
        TileMap.objY = new short[64];
        TileMap.objDepth = new short[64];
        TileMap.objSheet = new byte[64];
        TileMap.objSrcX = new short[64];
        TileMap.objSrcY = new short[64];
        TileMap.objW = new byte[64];
        TileMap.objH = new byte[64];
        TileMap.objFlags = new byte[64];
        TileMap.objNext = new byte[64];
        TileMap.objectCount = 0;
        player = new Sprite();
        player.active = true;
        player.primaryAnim.start((byte) 0, (byte) 0);
        // Places the player at the centre of its start tile: column 3 gives (3 << 4) + 8 = 56
        // pixels.
        player.posX = (TileMap.startCol << 4) + 8;
        player.posY = (TileMap.startRow << 4) + 8;
        TileMap.centerOn(player);
        // Copying the scroll into the camera starts the view already centred on the player rather
        // than sliding there.
        TileMap.cameraX = TileMap.scrollX;
        TileMap.cameraY = TileMap.scrollY;
        TileMap.spawnObjectsInView(true);
        boss = new Sprite();
        showBossBar = false;
        markerTarget = null;
        showMarker = false;
        messageTimer = 0;
        noticeTimer = 0;
        hitFlash = 0;
        outcome = 0;
        overlayActive = false;
        objectiveDone = false;
        menuOpen = false;
        statusOpen = false;
        statusNotesPage = false;
        puzzleMode = false;
        deadline = -1;
        bannerPos = -1;
        firstNote = LEVEL_NOTES[levelId << 1];
        secondNote = LEVEL_NOTES[(levelId << 1) + 1];
        thirdNote = -1;
        // Must run after the map is loaded, since it scans the map's zone tables, and before the
        // marker copies the target.
        findObjective();
        markerX = targetX;
        markerY = targetY;
        GameUi.openDialog(LEVEL_TITLE[levelId], 20, LEVEL_TEXT[levelId], 0, -1, false);
        // The briefing dialog opened above stays in front: showingSplash makes updatePlay return
        // at once until it is cleared.
        showChapterTitle = false;
        GameCanvas.showingSplash = true;
        enterPlay();
    }

    /**
     * Aims the marker at the zone entry of the level's objective.
     */
    private static void findObjective() {
        for (int zone = 0; zone < TileMap.zoneObjects.length; zone++) {
            // Zone entries are read three bytes at a time: byte i gives the row and byte i + 1 the
            // object type.
            for (int i = 0; i < TileMap.zoneObjects[zone].length; i += 3) {
                int type = TileMap.zoneObjects[zone][i + 1];
                // When several objectives match, the last one scanned wins; when none does, the
                // previous target is kept.
                if (type == OBJECTIVE_TYPES[0] || type == OBJECTIVE_TYPES[1]) {
                    targetX = (TileMap.zoneTable[zone << 1] << 4) + 8;
                    targetY = (TileMap.zoneObjects[zone][i] << 4) + 8;
                }
            }
        }
    }

    /**
     * The briefing is closed: the banner, the countdown and the marker start.
     */
    static void beginLevel() {
        bannerPos = 0;
        // Countdown in milliseconds from now: level 0 gives 240 * 1000 = 240000 ms.
        deadline = System.currentTimeMillis() + LEVEL_SECONDS[levelId] * 1000L;
        showMarker = true;
    }

    /**
     * Freezes the countdown and opens the in-game menu.
     */
    static void pause() {
        if (pauseStart == 0) {
            pauseStart = System.currentTimeMillis();
        }
        GameUi.menuItems = GameUi.GAME_MENU;
        GameUi.menuChoice = 0;
        menuOpen = true;
        showCenterImage = false;
    }

    /**
     * Closes the menu or status page; the countdown goes on where it stopped.
     */
    static void resume() {
        if (pauseStart != 0) {
            // Time spent paused is added to both clocks so neither the level countdown nor the
            // puzzle time counts it: a 5000 ms pause moves both 5 s later.
            long paused = System.currentTimeMillis() - pauseStart;
            // -1 marks no countdown and must stay -1, or the level could be lost on time.
            if (deadline != -1) {
                deadline += paused;
            }
            puzzleStart += paused;
            pauseStart = 0;
        }
        menuOpen = false;
        statusOpen = false;
        GameCanvas.paused = false;
        redrawBackground = true;
    }

    /**
     * Back to the menu; the map is unloaded once the canvas no longer paints the level.
     */
    private static void leaveLevel() {
        // resume first clears the pause state and closes the menu flags before leaving.
        resume();
        deadline = -1;
        showMenu();
        // Practice never loaded a map, so there is nothing to unload.
        if (levelId != PRACTICE) {
            TileMap.unload();
        }
    }

    /**
     * The checks run in priority order and most of them return, so only one of overlay, menu,
     * dialog, status page, soft key, timeout, puzzle or win is handled in a frame; movement and
     * objects run only when none applies.
     */
    private static void updatePlay() {
        if (GameCanvas.showingSplash) {
            return;
        }
        if (overlayActive) {
            // The closing overlay runs 31 frames; then a win on a non-final level (outcome still
            // 0) goes to the next-level card with levelId raised, and anything else to the result
            // screen.
            if (++overlayStep > 30) {
                if (outcome == 0) {
                    overlayActive = false;
                    levelId++;
                    setScreen(2);
                } else {
                    setScreen(6);
                }
                TileMap.unload();
            }
            return;
        }
        if (menuOpen) {
            // Menu items: 0 resumes, 1 opens the status page (not in practice), 2 leaves to the
            // main menu.
            switch (menuKeys()) {
                case 0:
                    resume();
                    break;
                case 1:
                    if (levelId != PRACTICE) {
                        menuOpen = false;
                        GameCanvas.paused = false;
                        statusOpen = true;
                        statusNotesPage = false;
                    }
                    break;
                case 2:
                    leaveLevel();
                    break;
                default:
                    break;
            }
            return;
        }
        if (dialogOpen) {
            // Timed dialogs ignore keys.
            if (!GameUi.dialogTimed) {
                dialogKeys();
            }
            return;
        }
        if (statusOpen) {
            if (GameCanvas.isKeyPressed(SOFT_RIGHT)) {
                resume();
            } else if (GameCanvas.anyKeyPressed(GameCanvas.keysLeft) || GameCanvas.anyKeyPressed(GameCanvas.keysRight)) {
                // Left and right both flip between the two status pages.
                statusNotesPage = !statusNotesPage;
            }
            return;
        }
        if (GameCanvas.isKeyPressed(SOFT_LEFT)) {
            pause();
            return;
        }
        if (GameCanvas.isKeyPressed(SOFT_RIGHT)) {
            // In practice the right soft key quits; in a level it starts the puzzle when an object
            // has offered it, otherwise it pauses with the canvas paused too.
            if (levelId == PRACTICE) {
                leaveLevel();
                return;
            }
            if (promptActive && !puzzleMode) {
                startPuzzle();
                return;
            }
            pause();
            GameCanvas.paused = true;
            return;
        }
        // Checked after the menu and soft keys, so a pause or dialog that covers the deadline does
        // not lose the level until play resumes.
        if (deadline != -1 && System.currentTimeMillis() >= deadline) {
            loseLevel(2);
            return;
        }
        // While the puzzle is open the player and objects are frozen; only digit keys act.
        if (puzzleMode) {
            puzzleKeys();
            return;
        }
        // Set by finishPuzzle; ending the level sets overlayActive, so winLevel runs once.
        if (objectiveDone) {
            winLevel();
            return;
        }
        if (hitFlash > 0) {
            hitFlash--;
        }
        movePlayer();
        if (GameCanvas.isKeyPressed(KEY_STAR) && topRightStat > 0) {
            topRightStat--;
            // A quake costs one charge and lands 32 pixels ahead in the facing direction: facing
            // right from x = 100 it hits x = 132.
            TileMap.triggerQuake(player.posX + facingX * 32, player.posY + facingY * 32);
        }
        // The minimap shows only while pound is held with the bonus item, and is rebuilt only on
        // the frame pound goes down.
        showCenterImage = hasBonusItem && GameCanvas.isKeyHeld(KEY_POUND);
        if (showCenterImage && GameCanvas.isKeyPressed(KEY_POUND)) {
            centerImage = TileMap.buildMinimap();
        }
        TileMap.centerOn(player);
        TileMap.spawnObjectsInView(false);
        // Cleared before the object updates so it stays true only while some object sets it again
        // this frame.
        promptActive = false;
        for (int i = 0; i < 48; i++) {
            if (TileMap.objectPool[i].active) {
                TileMap.objectPool[i].update();
            }
        }
        if (markerTarget != null) {
            // The marker follows a tracked object 16 pixels above its position.
            targetX = markerTarget.posX;
            targetY = markerTarget.posY - 16;
        }
        if (promptActive && GameCanvas.anyKeyPressed(GameCanvas.keysSpecial)) {
            startPuzzle();
            return;
        }
        // objectCount goes back to zero before the player and then every active pool object is
        // drawn, in that order.
        TileMap.objectCount = 0;
        player.draw();
        for (int i = 0; i < 48; i++) {
            if (TileMap.objectPool[i].active) {
                TileMap.objectPool[i].draw();
            }
        }
    }

    /**
     * Up and down scroll the dialog a line while there is more; a soft key or select closes it.
     */
    private static void dialogKeys() {
        if (GameCanvas.anyKeyPressed(GameCanvas.keysUp)) {
            // The pending flag allows one step of scrolling until it is cleared again.
            if (GameUi.canScrollUp && !GameUi.pendingScrollUp) {
                GameUi.scrollOffset += GameUi.font.lineHeight;
                GameUi.pendingScrollUp = true;
            }
        } else if (GameCanvas.anyKeyPressed(GameCanvas.keysDown)) {
            if (GameUi.canScrollDown && !GameUi.pendingScrollDown) {
                GameUi.scrollOffset -= GameUi.font.lineHeight;
                GameUi.pendingScrollDown = true;
            }
        } else if (GameCanvas.isKeyPressed(SOFT_LEFT) || GameCanvas.isKeyPressed(SOFT_RIGHT)
                || GameCanvas.anyKeyPressed(GameCanvas.keysSpecial)) {
            GameUi.closeDialog();
        }
    }

    /**
     * Moves the player 2 px a frame by the held direction keys, never onto a solid tile.
     */
    static void movePlayer() {
        int dx = 0;
        int dy = 0;
        // Up beats down and left beats right; one vertical and one horizontal key together move
        // diagonally.
        if (GameCanvas.anyKeyHeld(GameCanvas.keysUp)) {
            dy = -2;
        } else if (GameCanvas.anyKeyHeld(GameCanvas.keysDown)) {
            dy = 2;
        }
        if (GameCanvas.anyKeyHeld(GameCanvas.keysLeft)) {
            dx = -2;
        } else if (GameCanvas.anyKeyHeld(GameCanvas.keysRight)) {
            dx = 2;
        }
        if (dx != 0 || dy != 0) {
            // Facing is -1, 0 or 1 on each axis and keeps its last value while the player stands
            // still.
            facingX = dx / 2;
            facingY = dy / 2;
        }
        // The axes are tested apart, so a move into a wall on one axis still slides along the
        // other.
        if (dx != 0 && canStand(player.posX + dx, player.posY)) {
            player.posX += dx;
        }
        if (dy != 0 && canStand(player.posX, player.posY + dy)) {
            player.posY += dy;
        }
    }

    /**
     * True when the player's 10x10 box at (x, y) lies inside the map on no solid tile.
     */
    static boolean canStand(int x, int y) {
        // Corners are x - 5 to x + 5: at (20, 20) the four tested tiles are (0, 0), (1, 0), (0, 1)
        // and (1, 1), since 15 >> 4 = 0 and 25 >> 4 = 1.
        if (x < 5 || y < 5 || x + 5 >= TileMap.mapWidth << 4 || y + 5 >= TileMap.mapHeight << 4) {
            return false;
        }
        return !TileMap.isSolid((x - 5) >> 4, (y - 5) >> 4) && !TileMap.isSolid((x + 5) >> 4, (y - 5) >> 4)
                && !TileMap.isSolid((x - 5) >> 4, (y + 5) >> 4) && !TileMap.isSolid((x + 5) >> 4, (y + 5) >> 4);
    }

    static void takeItem(int kind) {
        // Kind 0 gives a life, kind 1 three quake charges, anything else the bonus item; every
        // pickup shows the notice for 40 frames.
        if (kind == 0) {
            topLeftStat++;
        } else if (kind == 1) {
            topRightStat += 3;
        } else {
            hasBonusItem = true;
        }
        noticeTimer = 40;
    }

    /**
     * An enemy's touch: one life, then 32 frames of hit flash before the next can be lost.
     */
    static void hurt() {
        // While hitFlash counts down (in updatePlay) further touches are ignored.
        if (hitFlash != 0) {
            return;
        }
        hitFlash = 32;
        if (--topLeftStat <= 0) {
            // Lives are clamped at zero so the status display never shows a negative count.
            topLeftStat = 0;
            loseLevel(1);
        }
    }

    static void winLevel() {
        // Only the last level (index 1) sets the winning outcome 6; an earlier win keeps outcome
        // 0, which updatePlay reads as go on to the next level.
        if (levelId == LEVELS - 1) {
            outcome = 6;
        }
        endLevel();
    }

    /**
     * outcome 1: no lives left; 2: time up.
     */
    static void loseLevel(int why) {
        outcome = why;
        endLevel();
    }

    private static void endLevel() {
        // Stopping the countdown here keeps a timeout from firing again while the overlay closes.
        overlayActive = true;
        overlayStep = 0;
        showMarker = false;
        deadline = -1;
        GameUi.suspend();
    }

    static void drawStat(Graphics g, int x, int y, int value, int icon) {
        GameUi.drawSprite(g, icon, 0, x, y);
        // A value of -1 draws the icon alone, without a count.
        if (value != -1) {
            GameUi.font.drawString(g, "x" + value, x + GameUi.spriteWidth(icon) + 4, y, 0);
        }
    }

    static String describe(int note) {
        return note == -1 ? "" : GameUi.strings[note];
    }

    static String formatTime(int seconds) {
        // Minutes are not capped at 59: 125 gives "2:05" and 5999 gives "99:59".
        int s = seconds % 60;
        return (seconds / 60) + (s < 10 ? ":0" : ":") + s;
    }

    static void drawTime(Graphics g, int seconds, int x, int y) {
        String time = formatTime(seconds);
        g.setColor(0x000000);
        // A black box 2 pixels wider on each side is cleared first so the previous time does not
        // show through.
        g.fillRect(x - 2, y, BitmapFont.systemFont.stringWidth(time) + 4, GameUi.font.lineHeight);
        GameUi.font.drawString(g, time, x, y, 0);
    }

    /**
     * The band with the level's name (or, after a hit, the lives left) at y.
     */
    static void drawBanner(Graphics g, int y) {
        // The canvas slides the name in on every level but 0; otherwise the band is a hit's.
        String text = bannerPos > -1 && levelId != 0 ? GameUi.strings[LEVEL_BANNER[levelId]] : GameUi.strings[23] + " x" + topLeftStat;
        g.setColor(0x800000);
        g.fillRect(0, y, 208, 16);
        // Centred on the 208-pixel-wide screen, x = 104 minus half the text width.
        GameUi.font.drawString(g, text, 104 - (BitmapFont.systemFont.stringWidth(text) >> 1), y + 1, 0);
    }

    /**
     * Black bands closing over the playfield as the level ends; full on the result screen.
     */
    static void drawOverlay(Graphics g) {
        // Each band grows 3 pixels a frame; on the result screen both are 88 high and together
        // cover all 176 rows.
        int h = screen == 6 ? 88 : overlayStep * 3;
        g.setColor(0x000000);
        g.fillRect(0, 0, 208, h);
        g.fillRect(0, 176 - h, 208, h);
    }

    // The bomb puzzle

    static void startPuzzle() {
        puzzleMode = true;
        meterFilled = 0;
        resultTimer = 0;
        blinkTimer = 0;
        elapsedTime = 0;
        selectedCell = -1;
        // Start time for elapsedTime; resume shifts it by any paused time.
        puzzleStart = System.currentTimeMillis();
        showMarker = false;
        dealRound();
    }

    /**
     * Deals a round that can be solved: a path from the left row to the right row is laid, then
     * every piece is turned at random and the other cells get random pieces. A round dealt
     * already solved is dealt again.
     */
    static void dealRound() {
        // Rows are chosen at random for the entry and exit, and a random column where the path
        // turns.
        leftCursorRow = GameUi.randomRange(0, 2);
        rightCursorRow = GameUi.randomRange(0, 2);
        int turn = GameUi.randomRange(0, 2);
        for (int i = 0; i < 9; i++) {
            // Every cell first gets any piece; the fill flags in cells 9..17 are cleared.
            cells[i] = (byte) GameUi.randomRange(0, 5);
            cells[i + 9] = 0;
        }
        int step = rightCursorRow > leftCursorRow ? 1 : -1;
        for (int col = 0; col < 3; col++) {
            // Columns before the turn run straight along the entry row, columns after it along the
            // exit row.
            if (col != turn) {
                cells[(col < turn ? leftCursorRow : rightCursorRow) * 3 + col] = 5;
            }
        }
        if (leftCursorRow == rightCursorRow) {
            cells[leftCursorRow * 3 + turn] = 5;
        } else {
            // Going down the turn column starts with piece 2 (left to bottom) and ends with piece
            // 0 (top to right); going up uses 3 and 1, with vertical pieces in between. Left row
            // 0, right row 2, turn 1 gives cells 0 = 5, 1 = 2, 4 = 4, 7 = 0, 8 = 5.
            cells[leftCursorRow * 3 + turn] = (byte) (step > 0 ? 2 : 3);
            for (int row = leftCursorRow + step; row != rightCursorRow; row += step) {
                cells[row * 3 + turn] = 4;
            }
            cells[rightCursorRow * 3 + turn] = (byte) (step > 0 ? 0 : 1);
        }
        for (int i = 0; i < 9; i++) {
            // Each corner becomes a random corner and each straight a random straight; rotation
            // keeps a piece's kind, so the laid path can still be turned back into place.
            cells[i] = (byte) (cells[i] < 4 ? GameUi.randomRange(0, 3) : GameUi.randomRange(4, 5));
        }
        redrawBackground = true;
        // A grid that already conducts would score at once, so it is dealt again.
        if (followFlow()) {
            dealRound();
        }
    }

    /**
     * Digit n turns cell n - 1 a quarter; the puzzle's time counts while it is unsolved.
     */
    private static void puzzleKeys() {
        for (int n = 1; n <= 9; n++) {
            // Key 1 turns cell 0, the top-left, and key 9 the bottom-right cell.
            if (GameCanvas.isKeyPressed(n)) {
                rotate(n - 1);
            }
        }
        // The clock stops once the meter is full.
        if (meterFilled < meterSlots) {
            elapsedTime = (int) ((System.currentTimeMillis() - puzzleStart) / 1000);
        }
    }

    static void rotate(int cell) {
        byte piece = cells[cell];
        // Corners step 0, 1, 2, 3 and back to 0 (3 + 1 = 4, and 4 & 3 = 0); 9 - piece swaps 4 and
        // 5.
        cells[cell] = (byte) (piece < 4 ? (piece + 1) & 3 : 9 - piece);
        selectedCell = cell;
        redrawBackground = true;
    }

    static boolean opens(int cell, int dir) {
        byte piece = cells[cell];
        // Piece types outside 0..5 never open.
        return piece >= 0 && piece < 6 && (PIPES[piece][0] == dir || PIPES[piece][1] == dir);
    }

    static boolean opensLeft(int cell) {
        return opens(cell, 3);
    }

    static boolean opensRight(int cell) {
        return opens(cell, 2);
    }

    /**
     * One arm of a pipe, from the cell's centre to its side dir; water-filled pipes are blue.
     */
    static void drawPipe(Graphics g, int x, int y, byte dir, byte state) {
        int cx = connectors[0];
        int cy = connectors[1];
        int ex = connectors[2 + 2 * dir];
        int ey = connectors[3 + 2 * dir];
        g.setColor(state == 1 ? 0x3080ff : 0xaaaaaa);
        // The rectangle is 4 pixels thick and spans from the centre to the arm's end, so a
        // vertical arm is 4 wide and its length plus 4 high.
        g.fillRect(Math.min(cx, ex) - 2, Math.min(cy, ey) - 2, Math.abs(ex - cx) + 4, Math.abs(ey - cy) + 4);
    }

    /**
     * Water running out of the grid at (x, y).
     */
    static void drawFlowEnd(Graphics g, int x, int y, int cell) {
        g.setColor(0x3080ff);
        // A 6x6 square centred on (x, y).
        g.fillRect(x - 3, y - 3, 6, 6);
    }

    static boolean cellFilled(int cell) {
        return cells[cell + 9] == 1;
    }

    /**
     * Runs the water from the left of leftCursorRow and fills the cells it reaches. True when it
     * leaves at the right of rightCursorRow.
     */
    static boolean followFlow() {
        // Fill flags are cleared first, since they also stop the trace from looping.
        for (int i = 9; i < 18; i++) {
            cells[i] = 0;
        }
        int row = leftCursorRow;
        int col = 0;
        // from is the side water enters by; it starts at the left (3) of the entry row's first
        // cell.
        int from = 3;
        while (true) {
            int cell = row * 3 + col;
            // The water stops at a cell that does not open toward it or that it already filled; as
            // each step fills a new cell, the trace ends within nine cells.
            if (!opens(cell, from) || cellFilled(cell)) {
                return false;
            }
            cells[cell + 9] = 1;
            byte[] pipe = PIPES[cells[cell]];
            // Water leaves by the other end of the pipe; moving right enters the next cell from
            // its left, moving up enters from its bottom, and so on.
            int out = pipe[0] == from ? pipe[1] : pipe[0];
            if (out == 2) {
                if (col == 2) {
                    // Leaving the right edge succeeds only on the exit row; leaving any other edge
                    // fails.
                    return row == rightCursorRow;
                }
                col++;
                from = 3;
            } else if (out == 3) {
                if (col == 0) {
                    return false;
                }
                col--;
                from = 2;
            } else if (out == 0) {
                if (row == 0) {
                    return false;
                }
                row--;
                from = 1;
            } else {
                if (row == 2) {
                    return false;
                }
                row++;
                from = 0;
            }
        }
    }

    /**
     * Called each paint of the puzzle: follows the flow; a through-path fills a meter slot, which
     * blinks while resultTimer runs down, then a new round is dealt. In a level the last slot
     * defuses the bomb; in practice the canvas shows the result and finishes.
     */
    static void updatePuzzle() {
        // A finished practice round does nothing more here.
        if (levelId == PRACTICE && meterFilled >= meterSlots) {
            return;
        }
        if (resultTimer > 0) {
            // A scored round stays on screen for 16 paints, then a new one is dealt, or after the
            // last slot the puzzle finishes.
            if (--resultTimer == 0) {
                if (meterFilled < meterSlots) {
                    dealRound();
                } else {
                    finishPuzzle();
                }
            }
            return;
        }
        if (followFlow()) {
            meterFilled++;
            // In practice the last slot gets no delay, so the early return above holds the
            // finished grid.
            resultTimer = meterFilled < meterSlots || levelId != PRACTICE ? 16 : 0;
        }
    }

    static void finishPuzzle() {
        puzzleMode = false;
        if (levelId == PRACTICE) {
            // Writes the current bestMinutes and bestSeconds, then returns to the main menu.
            saveBest();
            leaveLevel();
            return;
        }
        // Counts one more bomb defused and hands the bomb object back.
        bottomRightStat++;
        if (puzzleBomb != null) {
            puzzleBomb.release(-1);
        }
        promptActive = false;
        // Play then ends the level through winLevel on a later frame, after the timed dialog
        // opened below closes.
        objectiveDone = true;
        letterbox = true;
        GameUi.openDialog(-1, -1, 22, -1, -1, true);
    }

    static void loadBest() {
        // Defaults of 99:59, 5999 seconds, stand when there is no stored record or reading it
        // fails.
        bestMinutes = 99;
        bestSeconds = 59;
        bestTime = 5999;
        try {
            RecordStore store = RecordStore.openRecordStore("best", true);
            if (store.getNumRecords() > 0) {
                // Record IDs in a RecordStore start at 1, so this is the first record added:
                // minutes then seconds.
                byte[] record = store.getRecord(1);
                bestMinutes = record[0];
                bestSeconds = record[1];
                bestTime = bestMinutes * 60 + bestSeconds;
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    static void saveBest() {
        try {
            RecordStore store = RecordStore.openRecordStore("best", true);
            byte[] record = {bestMinutes, bestSeconds};
            // Overwrites the one record when it exists, otherwise adds it as record 1.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, record, 0, 2);
            } else {
                store.addRecord(record, 0, 2);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
