/*
 * Draws every game screen on a fixed 208 px layout and turns key events into per-frame key states.
 * paint checks its cases in a fixed order: the splash hint, then a TextBox overlay that is handed
 * to DieHard.screen, then the active flag, then the chapter title, and finally GameState.screen
 * values 0 to 7. Most of what it draws comes from static fields in GameState, GameUi and TileMap,
 * and some branches also advance counters in those classes on each paint. keyPressed, keyReleased
 * and releaseKey only set bits in pressedKeys and releasedKeys; updateKeyStates must run once per
 * frame to turn those bits into keyStates before the query methods see them. waitForFrame paces
 * frames at 31 ms and advances the counters used for blinking, while run is a separate repaint
 * loop that runs every 50 ms until looping is cleared.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Implements Runnable so that run() can be handed to a thread as a repaint loop; paint and the key
 * callbacks are invoked by the platform.
 */
public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Set from frameTime at the start of each waitForFrame call.
     */
    private long prevFrameTime;        /* timestamp of previous frame in milliseconds */
    /**
     * Sampled from the system clock in each waitForFrame call; it is public so that other code can
     * read the time of the current frame.
     */
    public long frameTime;        /* timestamp of current frame in milliseconds   */
    /**
     * Starts at 0, so the first waitForFrame call always takes the late branch and schedules the
     * next deadline 31 ms ahead.
     */
    private long nextFrameDeadline;    /* timestamp of next frame deadline in milliseconds */
    /**
     * Static, but advanced by the instance method waitForFrame; because it resets on reaching 32,
     * callers see only values 0 to 31.
     */
    public static int frameIndex;        /* frame counter that wraps at 32 */
    /**
     * Never wraps here; paint tests its low bits for blinking, e.g. (tickCount & 4) == 0 holds for
     * 4 ticks and then fails for 4.
     */
    public static int tickCount;

    public static MIDlet midlet;

    /**
     * One bit per index from keyCodeToIndex; presses gather here between updateKeyStates calls,
     * which clears the field.
     */
    public static int pressedKeys;
    /**
     * Release bits gathered the same way; in updateKeyStates a release bit wins over a press bit
     * for the same index.
     */
    private static int releasedKeys;
    /**
     * One entry per key index 0 to 22: 0 is up, 6 is pressed this frame, 4 is held. Allocated by
     * the constructor, so the static key methods need a canvas to exist first.
     */
    public static int[] keyStates;

    /**
     * Cleared by hideNotify and set by showNotify; while false, paint draws only the splash or the
     * overlay.
     */
    public static boolean active;
    /**
     * While true, paint shows a shop hint and the next key press only dismisses it.
     */
    static boolean showingSplash = false;

    /**
     * Shop hints; one of them is shown on the hint screen.
     */
    private String helpTexts[] = { //
            "按左软键可以购买拦截者防弹衣,增加三条生命", //
            "按左软键购买沙漠之鹰.威力提升50%", //
            "按左软键可以购买手雷四颗,超大威力杀伤敌人和摧毁障碍物", //
            "按左软键可以购买GPS定位仪,显示整关的地图,和各道具敌人所在的位置.", //
            "按左软键可以购买时间 ,增加一分钟的时间", //
    };
    /**
     * Starts at 0; keyPressed picks a new value from the clock when the splash is dismissed, so
     * the choice applies the next time the splash is shown.
     */
    private int helpIndex = 0;

    /**
     * Used only by the splash to wrap the hint text inside its box.
     */
    private static TextBox textPainter = new TextBox();

    /**
     * Set by hideNotify in mode 5 and not cleared here; paint uses it to black out the menu screen
     * and to hide speech bubbles and letterbox bars.
     */
    public static boolean paused = false;

    /**
     * run() loops while this is true; clearing it ends the loop after the current 50 ms sleep.
     */
    public boolean looping;

    /**
     * Matches the indices 0 to 22 that keyCodeToIndex can return; keyStates and the bit loop in
     * updateKeyStates both depend on it.
     */
    private static int keyCount = 23;

    /**
     * Direction groups mix digit-key indices with the indices that keyCodeToIndex gives for
     * negative codes (15 is code -1). A corner digit sits in two groups, e.g. 1 is in both up and
     * left.
     */
    public static final int[] keysUp = {1, 2, 3, 15};
    public static final int[] keysDown = {7, 8, 9, 16};
    public static final int[] keysLeft = {1, 4, 7, 17};
    public static final int[] keysRight = {3, 6, 9, 18};
    /**
     * Indices 5 (digit 5) and 19 (code -5).
     */
    public static final int[] keysSpecial = {5, 19};
    /**
     * Every digit except 0 and 5; updateKeyStates clears them while any index in softKeys is held.
     */
    private static int[] digitKeys = {1, 2, 3, 4, 6, 7, 8, 9};

    /**
     * Indices 15 to 18, i.e. key codes -1 to -4; these are the same indices that appear in the
     * four direction groups.
     */
    private static int[] softKeys = {17, 18, 15, 16};

    /**
     * Stores the MIDlet statically, allocates keyStates and makes this canvas the current display
     * at once, so the constructor must run before any static key method is called.
     */
    public GameCanvas(MIDlet midlet) {
        setFullScreenMode(true);
        GameCanvas.midlet = midlet;
        keyStates = new int[keyCount];
        active = true;
        Display.getDisplay(GameCanvas.midlet).setCurrent(this);
    }

    /**
     * The screen rendering method: called by the AMS to draw the game.
     */
    public final void paint(Graphics g) {

        // The splash takes priority over the overlay, the overlay over the inactive state, and so
        // on down this method. The splash uses the real canvas size, while the other screens
        // assume 208 px.
        if (showingSplash) {
            g.setClip(0, 0, getWidth(), getHeight());
            g.setColor(0x000000);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0xffffff);
            // Leaves a 5 px margin on each side and 50 px at the bottom for the prompt line.
            textPainter.drawText(g, helpTexts[helpIndex], 5, 5, getWidth() - 10, getHeight() - 50);
            // Resets the full-canvas clip after the text box so that the prompt, 30 px above the
            // bottom edge, is not clipped.
            g.setClip(0, 0, getWidth(), getHeight());
            g.drawString("按任意键进入游戏", getWidth() / 2, getHeight() - 30, Graphics.TOP | Graphics.HCENTER);
            return;
        }

        // While the overlay is up, drawing is handed to DieHard.screen; if there is no screen,
        // nothing is drawn.
        if (TextBox.overlayActive) {
            if (DieHard.screen != null) {
                DieHard.screen.paint(g);
            }
            return;
        }

        if (!active) {
            return;
        }

        if (GameState.showChapterTitle) {
            drawChapterTransition(g);
            return;
        }

        // Nothing is drawn until GameState marks the screen ready, so the previous frame stays on
        // the display.
        if (GameState.screenReady)
        {
            switch (GameState.screen) {
                case 0:
                {
                    g.setColor(0x000000);
                    g.setClip(0, 0, 208, 208);
                    g.fillRect(0, 0, 208, 208);
                    // revealStep advances once per paint until it reaches revealSteps, so the
                    // speed of the reveal follows the paint rate rather than the clock.
                    if (GameState.revealStep < GameState.revealSteps) {
                        GameState.revealStep++;
                    }

                    // halfHeight is half the title image's height, and bandY centres a band of that
                    // height on the 208 px screen. For an 80 px image, halfHeight is 40 and bandY
                    // is 84.
                    int halfHeight = GameState.titleImage.getHeight() >> 1;
                    int bandY = (208 - halfHeight) >> 1;
                    g.setClip(0, bandY, 208, halfHeight);
                    g.drawImage(GameState.titleImage, 104, bandY - halfHeight, Graphics.TOP | Graphics.HCENTER);

                    // Reveal the lower half of the title image step by step
                    int revealRows = (halfHeight << 8) / 49 * GameState.revealStep >> 8;
                    // revealRows = halfHeight * revealStep / 49 in 8.8 fixed point; for halfHeight
                    // 40 and step 24, 208 * 24 >> 8 = 19 rows. The first draw, shifted up by
                    // halfHeight, shows the image's lower half in the band. This draw fills the
                    // band from its bottom edge upward with rows of the upper half.
                    g.setClip(0, bandY + (halfHeight - revealRows), 208, revealRows);
                    g.drawImage(GameState.titleImage, 104, bandY, Graphics.TOP | Graphics.HCENTER);

                    // Restores the 208x208 clip so the caption is not cut to the band.
                    resetClip(g);
                    if (GameState.captionImage != null) {
                        // Caption sits 8 px under the band; for the 80 px example that is y 132.
                        g.drawImage(GameState.captionImage, 104, bandY + halfHeight + 8, Graphics.TOP | Graphics.HCENTER);
                    }
                    break;
                }
                // Cases 1, 2, 3 and 7 each centre one image on a white 208x208 field.
                case 1:
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, 208, 208);
                    g.drawImage(GameState.screenImage, 104, 104, Graphics.HCENTER | Graphics.VCENTER);
                    break;
                case 2:
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, 208, 208);
                    g.drawImage(GameState.transitionImage, 104, 104, Graphics.HCENTER | Graphics.VCENTER);
                    break;
                case 3:
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, 208, 208);
                    g.drawImage(GameState.stageImage, 104, 104, Graphics.HCENTER | Graphics.VCENTER);
                    break;
                case 4:
                    // When splashHidden is set, case 4 draws nothing and the previous frame stays
                    // visible.
                    if (!GameUi.splashHidden) {
                        GameUi.drawMenu(g);
                        if (GameState.captionImage == null) {
                            // Only the upper half of the title image is shown: the clip height is
                            // halfHeight from y 123, or from y 110 when a caption follows.
                            g.setClip(0, 123, 208, GameState.titleImage.getHeight() >> 1);
                            g.drawImage(GameState.titleImage, 104, 123, Graphics.TOP | Graphics.HCENTER);
                        } else {
                            g.setClip(0, 110, 208, GameState.titleImage.getHeight() >> 1);
                            g.drawImage(GameState.titleImage, 104, 111, Graphics.TOP | Graphics.HCENTER);
                            resetClip(g);
                            // Caption y is 126 + halfHeight - 10; for an 80 px title that is 156.
                            g.drawImage(GameState.captionImage, 104, 126 + (GameState.titleImage.getHeight() >> 1) - 10, Graphics.TOP | Graphics.HCENTER);
                        }
                        resetClip(g);
                        break;
                    }
                    break;
                case 5:
                    // The first paint of screen 5 only clears a 208x220 area to black and sets
                    // screenCleared; play drawing starts with the next paint.
                    if (!GameState.screenCleared) {
                        g.setColor(0x000000);
                        g.setClip(0, 0, 208, 220);
                        g.fillRect(0, 0, 208, 220);
                        GameState.screenCleared = true;
                        break;
                    }
                    g.setClip(0, 0, 208, 220);
                    g.setColor(0x000000);
                    // Black strips from y 0 to 6 and 176 to 182 border the playfield.
                    g.fillRect(0, 0, 208, 6);
                    g.fillRect(0, 176, 208, 6);
                    clipToPlayfield(g);

                    if (!GameState.menuOpen) {
                        // hitFlash 1 blanks the whole playfield for this paint.
                        if (GameState.hitFlash == 1) {
                            g.setColor(0x000000);
                            g.fillRect(0, 0, 208, 176);
                        }

                        if (GameState.puzzleMode) {
                            // Outside the practice level the tile map is drawn under the puzzle
                            // and the puzzle background is flagged to redraw every frame.
                            if (GameState.levelId != GameState.PRACTICE) {
                                // Uses a 1000x1000 clip and a 240x320 fill so the black background
                                // covers more than the 208 px screen before the map is drawn.
                                g.setClip(0, 0, 1000, 1000);
                                g.setColor(0);
                                g.fillRect(0, 0, 240, 320);
                                TileMap.render(g);
                                GameState.redrawBackground = true;
                            }
                            drawBombGame(g);
                        } else {
                            clipToPlayfield(g);
                            TileMap.render(g);
                            resetClip(g);
                            g.setColor(0x000000);
                            g.fillRect(0, 176, 208, 32);

                            // Labels are positioned with the system font's width but drawn with
                            // GameUi.font; "暂停" is right-aligned and "菜单" sits at x 0, both in
                            // red.
                            GameUi.font.drawString(g, "暂停", 208 - BitmapFont.systemFont.stringWidth("暂停"), 186, 0xff0000);
                            GameUi.font.drawString(g, "菜单", 0, 186, 0xff0000);
                        }

                        clipToPlayfield(g);
                        // HUD, dialogs, markers and timers are drawn only for levels below the
                        // practice level.
                        if (GameState.levelId < GameState.PRACTICE) {
                            paintBossHealthBar(g);
                            clipToPlayfield(g);

                            if (GameState.dialogOpen) {
                                drawDialog(g);
                            }

                            // The status panel is drawn only while no dialog is open, and its
                            // right soft key label uses string 58.
                            if (GameState.statusOpen && !GameState.dialogOpen) {
                                drawStatusPanel(g);
                                GameUi.drawRightSoftKey(g, 58);
                            }

                            if (!GameState.dialogOpen) {
                                GameUi.drawHud(g);
                            }

                            // The prompt sprite 16 blinks, shown for 4 ticks out of every 8; its x
                            // is 208 minus its width minus 16.
                            if (GameState.promptActive && !GameState.dialogOpen && !GameState.puzzleMode) {
                                GameUi.dialogTimed = false;
                                GameUi.drawRightSoftKey(g, 61);
                                if ((tickCount & 4) == 0) {
                                    GameUi.drawSprite(g, 16, 0, 208 - (GameUi.spriteWidth(16) + 16), 16);
                                }
                            }

                            if (GameState.showMarker) {
                                drawMarker(g);
                            }

                            // Countdown to the deadline, in seconds
                            if (GameState.deadline != -1 && !GameState.statusOpen) {
                                // The cast applies before the division, and Java's integer
                                // division truncates toward zero: 2500 ms left gives 2, and -500
                                // ms gives 0. Only 1000 ms or more past the deadline yields a
                                // negative value, which the clamp raises to 0.
                                if ((GameState.timerValue = (int) (GameState.deadline - System.currentTimeMillis()) / 1000) < 0) {
                                    GameState.timerValue = 0;
                                }
                                GameState.drawTime(g, GameState.timerValue, 88, 0);
                            }
                        }
                    } else {
                        // When paused, a black screen with the pause text at y 100 is drawn first
                        // and the menu is drawn on top of it.
                        if (paused) {
                            resetClip(g);
                            g.setColor(0x000000);
                            g.fillRect(0, 0, 208, 208);

                            g.setColor(0xffffff);
                            g.drawString("游戏暂停", //
                                    104, 100, //
                                    Graphics.TOP | Graphics.HCENTER);
                        }

                        GameUi.drawMenu(g);

                    }

                    if (GameState.levelId < GameState.PRACTICE) {
                        // The bubble timer counts down once per paint even while paused, but the
                        // bubble is drawn only when not paused. It sits 48 px above its source in
                        // screen coordinates.
                        if (GameState.messageTimer > 0 && !GameState.statusOpen) {
                            clipToPlayfield(g);
                            GameState.messageTimer--;
                            if (!paused) {
                                GameUi.font.drawBubble(g, GameUi.strings[GameState.messageIndex],//
                                        GameState.messageSource.posX - TileMap.scrollX, GameState.messageSource.posY - TileMap.scrollY - 48, //
                                        0, 176);
                            }
                        }
                        // String 1 shows while the timer is above 10, so the last 10 paints are
                        // blank; e.g. starting at 30 it shows for 20 paints. Reaching 0 starts
                        // effect 35 once.
                        if (GameState.noticeTimer > 0) {
                            if (GameState.noticeTimer > 10) {
                                clipToPlayfield(g);
                                GameUi.font.drawString(g, GameUi.strings[1], 16, 16, 0);
                            }
                            if (--GameState.noticeTimer == 0) {
                                GameUi.playEffect(35, 176, 72, 5);
                            }
                        }
                        if (GameState.showCenterImage && GameState.centerImage != null) {
                            g.drawImage(GameState.centerImage, 104, //
                                    88, //
                                    Graphics.HCENTER | Graphics.VCENTER);
                        }

                        if (!GameState.menuOpen) {
                            // The banner moves one step per paint from bannerPos 0 to 79, drawn at
                            // bannerPos - 16; it then parks at -1. It is skipped on level 0, and
                            // otherwise a nonzero hitFlash with outcome 0 draws the banner at
                            // hitFlash - 32.
                            if (GameState.bannerPos > -1 && GameState.bannerPos < 80 && GameState.levelId != 0) {
                                GameState.drawBanner(g, GameState.bannerPos - 16);
                                if (++GameState.bannerPos == 80) {
                                    GameState.bannerPos = -1;
                                }
                            } else if (GameState.hitFlash != 0 && GameState.outcome == 0) {
                                GameState.drawBanner(g, GameState.hitFlash - 32);
                            }
                        }

                        // Letterbox bars cover rows 0 to 15 and everything from y 160 down.
                        if (GameState.letterbox && !paused) {
                            resetClip(g);
                            g.setColor(0x000000);
                            g.fillRect(0, 0, 208, 16);
                            g.fillRect(0, 160, 208, 208);
                        }

                        if (GameState.overlayActive) {
                            GameState.drawOverlay(g);
                        }
                    } // GameState.levelId < GameState.PRACTICE
                    g.translate(0, -6);
                    break;
                case 6:
                    clipToPlayfield(g);
                    if (GameState.overlayActive) {
                        GameState.drawOverlay(g);
                    }

                    // timerValue is reused here as a string index: 133 when the outcome is 6, else
                    // 112, and the 112 text is raised by two line heights.
                    GameState.timerValue = (GameState.outcome == 6) ? 133 : 112;
                    int py = 88;
                    if (GameState.timerValue == 112) {
                        py = py - (GameUi.font.lineHeight << 1);
                    }
                    // Subtraction binds before the shift, so x is (208 - width) / 2, which centres
                    // the string.
                    GameUi.font.drawString(g, GameUi.strings[GameState.timerValue], 208 - BitmapFont.systemFont.stringWidth(GameUi.strings[GameState.timerValue]) >> 1, py, 0);
                    break;
                case 7:
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, 208, 208);
                    g.drawImage(GameState.screenImage, 104, 104, Graphics.HCENTER | Graphics.VCENTER);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Draws the chapter title band.
     */
    private static void drawChapterTransition(Graphics g) {
        // Draws a black band starting at y 89, lineHeight + 2 tall, framed by red lines at 88 and
        // 88 + lineHeight + 3, with string 137 centred in it. The bottom strip is then blacked out
        // below the playfield clip.
        clipToPlayfield(g);
        g.setColor(0x000000);
        g.fillRect(0, 89, 208, GameUi.font.lineHeight + 2);
        g.setColor(0xff0000);
        g.drawLine(0, 88, 208, 88);
        g.drawLine(0, 88 + GameUi.font.lineHeight + 3, 208, 88 + GameUi.font.lineHeight + 3);
        GameUi.font.drawString(g, GameUi.strings[137], 208 - BitmapFont.systemFont.stringWidth(GameUi.strings[137]) >> 1, 89, 0);
        resetClip(g);
        g.setColor(0x000000);
        g.fillRect(0, 208 - (GameUi.font.lineHeight + 2), 208, 32);
    }

    /**
     * Draws the 3x3 pipe puzzle, its progress meter and the timing results.
     */
    private static void drawBombGame(Graphics g) {
        // Cells are numbered 0 to 8 row by row; GameState.cells holds each cell's piece at [cell]
        // and its state at [cell + 9].
        short cell = 0;
        // The frame, side columns and lamp bases are redrawn only when redrawBackground is set. It
        // is cleared at the end of this method and set again by showNotify, by hideNotify and by
        // every paint outside the practice level.
        if (GameState.redrawBackground) {
            if (GameState.levelId == GameState.PRACTICE) {
                g.setColor(0);
                g.fillRect(0, 0, 208, 208);
            }
            GameUi.drawSprite(g, 59, 0, GameState.puzzleX, GameState.puzzleY - GameUi.spriteHeight(59));
            GameUi.drawSprite(g, 59, 0, GameState.puzzleX + 24, GameState.puzzleY - GameUi.spriteHeight(59));
            GameUi.drawSprite(g, 61, 0, GameState.puzzleX + GameState.puzzleWidth - GameUi.spriteWidth(61), GameState.puzzleY - GameUi.spriteHeight(61));
            GameUi.drawSprite(g, 61, 0, GameState.puzzleX + GameState.puzzleWidth - GameUi.spriteWidth(61) - 24, GameState.puzzleY - GameUi.spriteHeight(61));
            GameUi.drawSprite(g, 60, 0, GameState.puzzleX + GameState.puzzleWidth / 2 - GameUi.spriteWidth(60) / 2, GameState.puzzleY - GameUi.spriteHeight(60) + 1);
            g.setColor(0x222222);
            // Dark 88x104 backing drawn 16 px in from the left edge of the puzzle.
            g.setClip(GameState.puzzleX + 16, GameState.puzzleY, 88, 104);
            g.fillRect(GameState.puzzleX + 16, GameState.puzzleY, 88, 104);
            resetClip(g);
            // Sprite 63 is drawn on both sides at every pixel row, so each side takes puzzleHeight
            // draws.
            for (int y = GameState.puzzleY; y < GameState.puzzleY + GameState.puzzleHeight; y++) {
                GameUi.drawSprite(g, 63, 0, GameState.puzzleX, y);
                GameUi.drawSprite(g, 63, 0, GameState.puzzleX + GameState.puzzleWidth - GameState.sideWidth, y);
            }
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                int x = GameState.cellX[col];
                int y = GameState.cellY[row];
                int size = GameState.cellSize;
                byte piece = GameState.cells[cell];
                byte state = GameState.cells[cell + 9];
                // Widens the clip to the whole screen so the cell backing sprite is not cut by an
                // earlier clip.
                g.setClip(0, 0, 208, 208);
                // Centre and the four edge midpoints of the cell
                GameState.connectors[0] = x + size / 2;
                GameState.connectors[1] = y + size / 2;
                // Pairs [2,3] through [8,9] are the top, bottom, right and left edge points; each
                // sits 1 px outside the cell so a flow end drawn there touches its neighbour.
                GameState.connectors[2] = x + size / 2;
                GameState.connectors[3] = y - 1;
                GameState.connectors[4] = x + size / 2;
                GameState.connectors[5] = y + size + 1;
                GameState.connectors[6] = x + size + 1;
                GameState.connectors[7] = y + size / 2;
                GameState.connectors[8] = x - 1;
                GameState.connectors[9] = y + size / 2;
                // The selected cell uses backing sprite 174 instead of 68.
                if (GameState.selectedCell == cell) {
                    GameUi.drawSprite(g, 174, 0, x + 2, y + 3);
                } else {
                    GameUi.drawSprite(g, 68, 0, x + 2, y + 3);
                }
                resetClip(g);
                // Each piece 0 to 5 is drawn as two pipe segments taken from segment numbers 0 to
                // 3, e.g. piece 2 uses segments 1 and 3. Any other piece value draws no pipe.
                switch (piece) {
                    case 0:
                        GameState.drawPipe(g, x, y, (byte) 0, state);
                        GameState.drawPipe(g, x, y, (byte) 2, state);
                        break;
                    case 1:
                        GameState.drawPipe(g, x, y, (byte) 1, state);
                        GameState.drawPipe(g, x, y, (byte) 2, state);
                        break;
                    case 2:
                        GameState.drawPipe(g, x, y, (byte) 1, state);
                        GameState.drawPipe(g, x, y, (byte) 3, state);
                        break;
                    case 3:
                        GameState.drawPipe(g, x, y, (byte) 0, state);
                        GameState.drawPipe(g, x, y, (byte) 3, state);
                        break;
                    case 4:
                        GameState.drawPipe(g, x, y, (byte) 0, state);
                        GameState.drawPipe(g, x, y, (byte) 1, state);
                        break;
                    case 5:
                        GameState.drawPipe(g, x, y, (byte) 2, state);
                        GameState.drawPipe(g, x, y, (byte) 3, state);
                        break;
                    default:
                        break;
                }
                // Cells 0, 3 and 6 form the left column and 2, 5 and 8 the right column; a filled
                // edge cell that opens outward gets a flow end at its left or right connector.
                if ((cell == 0 || cell == 3 || cell == 6) && GameState.cellFilled(cell) && GameState.opensLeft(cell)) {
                    GameState.drawFlowEnd(g, GameState.connectors[8], GameState.connectors[9], cell);
                }
                if ((cell == 2 || cell == 5 || cell == 8) && GameState.cellFilled(cell) && GameState.opensRight(cell)) {
                    GameState.drawFlowEnd(g, GameState.connectors[6], GameState.connectors[7], cell);
                }
                // The cell's 1-based number is drawn at its top-left corner.
                String label = String.valueOf(cell + 1);
                GameUi.font.drawString(g, label, x, y, 0);
                g.setClip(0, 0, 208, 208);
                cell++;
            }
            // The lamp on the cursor row uses sprite 67 when the clock reads an even millisecond
            // at paint time, otherwise 66. lampSprite is shared by the left and right lamps, so it
            // is recomputed for each.
            if (GameState.leftCursorRow == row && System.currentTimeMillis() % 2L != 1L) {
                GameState.lampSprite = 67;
            } else {
                GameState.lampSprite = 66;
            }
            if (GameState.redrawBackground) {
                // puzzleX + 2 - 2 equals puzzleX: the base sprite sits 2 px left of and above the
                // lamp drawn next.
                GameUi.drawSprite(g, 62, 0, GameState.puzzleX + 2 - 2, GameState.cellY[row] + GameState.lampOffsetY - 2);
            }
            GameUi.drawSprite(g, GameState.lampSprite, 0, GameState.puzzleX + 2, GameState.cellY[row] + GameState.lampOffsetY);
            if (GameState.rightCursorRow == row && System.currentTimeMillis() % 2L != 1L) {
                GameState.lampSprite = 67;
            } else {
                GameState.lampSprite = 66;
            }
            if (GameState.redrawBackground) {
                GameUi.drawSprite(g, 62, 0, GameState.puzzleX + GameState.puzzleWidth - GameState.sideWidth, GameState.cellY[row] + GameState.lampOffsetY - 2);
            }
            GameUi.drawSprite(g, GameState.lampSprite, 0, GameState.puzzleX + GameState.puzzleWidth - GameState.sideWidth + 1, GameState.cellY[row] + GameState.lampOffsetY);
        }
        if (GameState.redrawBackground) {
            // Tiles fill the bottom edge and one more is placed flush right to cover any
            // remainder. For example, with width 120 and a 16 px tile the loop places 7 tiles at
            // offsets 0 to 96, and the last tile at 104 overlaps to reach 120.
            for (int x = GameState.puzzleX; x < GameState.puzzleX + GameState.puzzleWidth - GameState.bottomTileWidth; x += GameState.bottomTileWidth) {
                GameUi.drawSprite(g, 58, 0, x, GameState.puzzleY + GameState.puzzleHeight);
            }
            GameUi.drawSprite(g, 58, 0, GameState.puzzleX + GameState.puzzleWidth - GameState.bottomTileWidth, GameState.puzzleY + GameState.puzzleHeight);
        }
        resetClip(g);
        // Each slot draws an empty sprite 64, and slots below meterFilled get sprite 65 on top.
        // While resultTimer is positive the filled slots show only on even values, which makes
        // them blink.
        for (int slot = 0; slot < GameState.meterSlots; slot++) {
            GameUi.drawSprite(g, 64, 0, GameState.meterX + slot * GameUi.spriteWidth(64), 160);
            if (GameState.meterFilled > slot && (GameState.resultTimer <= 0 || GameState.resultTimer % 2 == 0)) {
                GameUi.drawSprite(g, 65, 0, GameState.meterX + slot * GameUi.spriteWidth(65), 160);
            }
        }
        resetClip(g);
        // With resultTimer positive, a positive time and a full meter, blinkTimer cycles through 0
        // to 10 and the time shows for 5 of those 11 paints. With the meter not full it always
        // shows, and with a time of 0 or less it shows on even resultTimer values.
        if (GameState.resultTimer > 0) {
            if (GameState.elapsedTime > 0) {
                if (GameState.meterFilled >= GameState.meterSlots) {
                    if (GameState.blinkTimer < 5) {
                        GameState.drawTime(g, GameState.elapsedTime, 89, 34);
                    }
                    if (GameState.blinkTimer < 10) {
                        GameState.blinkTimer++;
                    } else {
                        GameState.blinkTimer = 0;
                    }
                } else {
                    GameState.drawTime(g, GameState.elapsedTime, 89, 34);
                }
            } else if (GameState.resultTimer % 2 == 0) {
                GameState.drawTime(g, GameState.elapsedTime, 89, 34);
            }
        } else {
            GameState.drawTime(g, GameState.elapsedTime, 89, 34);
        }
        resetClip(g);
        if (GameState.redrawBackground) {
            GameState.redrawBackground = false;
        }
        if (GameState.levelId == GameState.PRACTICE) {
            resetClip(g);
            g.setColor(0x666666);
            g.fillRect(2, 2, 206, 20);
            // The practice level adds a grey header with string 134 and the best time.
            String best = GameUi.strings[134] + " " + GameState.formatTime(GameState.bestTime);
            GameUi.font.drawString(g, best, 104 - (BitmapFont.systemFont.stringWidth(best) >> 1), 4, 0);
            if (GameState.meterFilled >= GameState.meterSlots) {
                // On the practice level with the meter full, the result runs over resultTimer
                // values. At 0 it shows string 133 for a new best or 135 otherwise. From 1 to 11
                // it shows the time; at 12 it saves the best and finishes.
                if (GameState.resultTimer < 1) {
                    resetClip(g);
                    g.setColor(0x666666);
                    g.fillRect(20, 60, 168, 40);
                    g.setColor(0xffffff);
                    // Only a strictly smaller time counts as a new best, so equalling the record
                    // shows string 135.
                    if (GameState.elapsedTime < GameState.bestTime) {
                        GameUi.font.drawString(g, GameUi.strings[133], 104 - (BitmapFont.systemFont.stringWidth(GameUi.strings[133]) >> 1), 64, 0);
                    } else {
                        GameUi.font.drawString(g, GameUi.strings[135], 104 - (BitmapFont.systemFont.stringWidth(GameUi.strings[135]) >> 1), 64, 0);
                    }
                    // resultTimer advances once per paint, so each stage of the result lasts a
                    // fixed number of paints.
                    GameState.resultTimer++;
                } else if (GameState.resultTimer >= 1 && GameState.resultTimer < 12) {
                    resetClip(g);
                    g.setColor(0x666666);
                    g.fillRect(20, 60, 168, 40);
                    g.setColor(0xffffff);
                    String result = GameUi.strings[136] + " " + GameState.formatTime(GameState.elapsedTime);
                    GameUi.font.drawString(g, result, 104 - (BitmapFont.systemFont.stringWidth(result) >> 1), 70, 0);
                    GameState.resultTimer++;
                } else if (GameState.resultTimer >= 12) {
                    GameState.resultTimer = 0;
                    if (GameState.elapsedTime < GameState.bestTime) {
                        // Stores the new best in whole seconds and splits it into minutes and
                        // seconds, e.g. 135 gives 2 and 15.
                        GameState.bestMinutes = (byte) ((GameState.bestTime = GameState.elapsedTime) / 60);
                        GameState.bestSeconds = (byte) (GameState.bestTime % 60);
                    }
                    GameState.finishPuzzle();
                }
            }
            // String 50 is drawn in the bottom-right corner with an unlimited clip, both before
            // and after updatePuzzle on the practice level.
            g.setClip(0, 0, 1000, 1000);
            g.setColor(0xffffff);
            g.drawString(GameUi.strings[50], 208, 208, Graphics.BOTTOM | Graphics.RIGHT);
        }
        // The puzzle logic advances from inside paint, once per puzzle paint.
        GameState.updatePuzzle();
        if (GameState.levelId == GameState.PRACTICE) {
            g.setClip(0, 0, 1000, 1000);
            g.setColor(0xffffff);
            g.drawString(GameUi.strings[50], 208, 208, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * Paints the boss health bar.
     */
    private void paintBossHealthBar(Graphics g) {

        // Draws nothing unless the boss bar is enabled; when it is, GameState.boss must be set.
        if (!GameState.showBossBar) {
            return;
        }

        // A 50x7 bar whose left edge is 25 px left of the boss x and 8 px below its y, in screen
        // coordinates.
        int x = (GameState.boss.posX - TileMap.scrollX) - 25,
                y = GameState.boss.posY - TileMap.scrollY + 8,
                width = 50,
                height = 7,
                val = GameState.bossHealth,
                maxVal = GameState.bossMaxHealth;

        // Scales health to 0 to 256 in 8-bit fixed point, and maxVal must be non-zero. For a
        // maximum of 40 and health 30: 65536 / 40 = 1638, times 30 = 49140, shifted right by 8
        // gives 191.
        val = 65536 / maxVal * val >> 8;

        clipToPlayfield(g);

        g.setColor(0x000000);
        g.drawRect(x - 1, y - 1, width, height + 1);
        // The high byte is ignored by setColor. Red is 256 - val and green is val, with blue fixed
        // at 0x20; for val 191 the colour is 0x41BF20.
        g.setColor(
                0xff000020 | //
                        ((256 - val) << 16 & 0xff0000) | //
                        (val << 8 & 0xff00));
        // Fill width is val * 50 >> 8; for val 191 that is 37 px.
        g.fillRect(x, y, (val * width) >> 8, height);
    }

    /**
     * Draws the open dialog box with its title, icon, scroll arrows and soft key labels.
     */
    private static void drawDialog(Graphics g) {
        int titleHeight = 0;
        int boxHeight = GameUi.dialogHeight;
        GameUi.dialogX = 16;
        GameUi.dialogY = 58;
        // A timed dialog counts paints and closes itself once dialogTimer passes dialogDuration,
        // drawing nothing on that paint.
        if (GameUi.dialogTimed) {
            if (GameUi.dialogTimer > GameUi.dialogDuration) {
                GameUi.dialogTimer = 0;
                GameUi.closeDialog();
                return;
            }
            GameUi.dialogTimer++;
        }
        // A title adds a 20 px header above the text, so the box grows by the same amount.
        if (GameUi.dialogTitle != -1) {
            titleHeight = 20;
            boxHeight = GameUi.dialogHeight + 20;
            GameUi.dialogY -= 20;
        }
        // Final placement: centred horizontally, vertically centred on dialogHeight and raised 24
        // px. For width 160 and height 80 this gives x 24 and y 40.
        GameUi.dialogX = 104 - (GameUi.dialogWidth >> 1);
        GameUi.dialogY = 104 - (GameUi.dialogHeight >> 1) - 24;
        g.setColor(0x222222);
        g.fillRect(GameUi.dialogX, GameUi.dialogY, GameUi.dialogWidth, boxHeight);
        g.setColor(0xcccccc);
        g.drawRect(GameUi.dialogX, GameUi.dialogY, GameUi.dialogWidth, boxHeight);
        // The text starts past the margin and the sidebar, is shifted by scrollOffset (negative
        // when scrolled) and is limited between the top of the text area and the bottom line. The
        // y value returned is checked against the same bottom line.
        int textBottom = GameUi.font.drawWrapped(g, GameUi.dialogText, GameUi.dialogX + GameUi.textMargin + GameUi.sidebarWidth,
                GameUi.dialogY + 9 + titleHeight + GameUi.scrollOffset, GameUi.dialogY + 9 + titleHeight,
                GameUi.dialogY + boxHeight - (9 - (GameUi.font.lineHeight - 2)));
        // Scroll requests are cleared on every draw, so they only take effect if they are handled
        // before the next paint.
        GameUi.pendingScrollDown = false;
        GameUi.pendingScrollUp = false;
        if (textBottom >= GameUi.dialogY + boxHeight - (9 - (GameUi.font.lineHeight - 2))) {
            GameUi.canScrollDown = true;
        } else {
            GameUi.canScrollDown = false;
        }
        if (GameUi.dialogTitle != -1) {
            g.setColor(0xcccccc);
            // A vertical line at the sidebar edge and a horizontal line under the title split off
            // the icon column and the title row.
            g.drawLine(GameUi.dialogX + GameUi.sidebarWidth, GameUi.dialogY, GameUi.dialogX + GameUi.sidebarWidth, GameUi.dialogY + boxHeight);
            g.drawLine(GameUi.dialogX + GameUi.sidebarWidth, GameUi.dialogY + titleHeight,
                    GameUi.dialogX + GameUi.sidebarWidth + (GameUi.dialogWidth - GameUi.sidebarWidth), GameUi.dialogY + titleHeight);
            GameUi.font.drawString(g, GameUi.strings[GameUi.dialogTitle], GameUi.dialogX + GameUi.sidebarWidth + GameUi.textMargin, GameUi.dialogY + 2, 0);
            if (GameUi.dialogIcon != -1) {
                GameUi.drawSprite(g, GameUi.dialogIcon, 0, GameUi.dialogX + 3, GameUi.dialogY + 3);
                resetClip(g);
            }
        }
        // A zero offset clears canScrollUp and a negative offset sets it; a positive offset leaves
        // the previous value unchanged.
        if (GameUi.scrollOffset == 0) {
            GameUi.canScrollUp = false;
        }
        if (GameUi.scrollOffset < 0) {
            GameUi.canScrollUp = true;
        }
        if (GameUi.canScrollUp) {
            // Both arrows share one anchor at the title line, shifted right by half the sidebar
            // width; the second argument selects which arrow is drawn.
            GameUi.drawArrow(g, 0, 8, GameUi.dialogX + (GameUi.dialogWidth >> 1) + (GameUi.sidebarWidth >> 1), GameUi.dialogY + titleHeight, 0xcccccc);
        }
        if (GameUi.canScrollDown) {
            GameUi.drawArrow(g, 1, 8, GameUi.dialogX + (GameUi.dialogWidth >> 1) + (GameUi.sidebarWidth >> 1), GameUi.dialogY + titleHeight, 0xcccccc);
        }
        // Soft key indices map through softKeyLabels to string indices, and the labels are drawn
        // only when the dialog is not timed.
        if (GameUi.leftSoftKey != -1) {
            byte label = GameState.softKeyLabels[GameUi.leftSoftKey];
            if (!GameUi.dialogTimed) {
                resetClip(g);
                g.setColor(0x000000);
                g.fillRect(0, 176, 208, 32);
                GameUi.font.drawString(g, GameUi.strings[label], 0, 186, 0);
            }
        }
        if (GameUi.rightSoftKey != -1 && !GameUi.dialogTimed) {
            GameUi.drawRightSoftKey(g, GameState.softKeyLabels[GameUi.rightSoftKey]);
        }
    }

    /**
     * Draws the status panel: either the item counters or the notes page.
     */
    private static void drawStatusPanel(Graphics g) {
        // A fixed 160x128 panel at (8, 8) with a double border. Everything after the translate is
        // drawn relative to (16, 8), and the translate at the end of the method must stay paired
        // with it.
        GameUi.panelX = 8;
        GameUi.panelY = 8;
        g.setColor(0x222222);
        g.fillRect(GameUi.panelX, GameUi.panelY, 160, 128);
        g.setColor(0xcccccc);
        g.drawRect(GameUi.panelX, GameUi.panelY, 160, 128);
        g.drawRect(GameUi.panelX + 2, GameUi.panelY + 2, 156, 124);
        g.translate(GameUi.panelX + 8, GameUi.panelY);
        if (!GameState.statusNotesPage) {
            GameState.drawStat(g, 0, 72, GameState.bottomLeftStat, 21);
            GameState.drawStat(g, 96, 72, GameState.bottomRightStat, 23);
            GameState.drawStat(g, 0, 32, GameState.topLeftStat, 14);
            GameState.drawStat(g, 96, 32, GameState.topRightStat, 15);
            if (GameState.hasBonusItem) {
                // The bonus item is drawn with a value of -1 under the four counters.
                GameState.drawStat(g, 0, 92, -1, 19);
            }
            resetClip(g);
            // For a 12 px line height this label lands at y 12 and the next one at y 56.
            GameUi.font.drawString(g, GameUi.strings[101], 0, 20 - (GameUi.font.lineHeight + 4) + 12 - 4, 0);
            GameUi.font.drawString(g, GameUi.strings[100], 0, 60 - (GameUi.font.lineHeight + 4) + 12, 0);
            resetClip(g);
            GameUi.font.drawWrapped(g, GameUi.strings[132], 0, 92, 0, 176);
        } else {
            resetClip(g);
            // The three notes are joined with "|" and wrapped to 144 px before drawing.
            String notes = GameState.describe(GameState.firstNote) + "|" + GameState.describe(GameState.secondNote) + "|"
                    + GameState.describe(GameState.thirdNote);
            String wrapped = GameUi.wrapText(notes, 144);
            GameUi.font.drawWrapped(g, wrapped, 0, 16, 0, 160);
        }
        g.translate(-(GameUi.panelX + 8), -GameUi.panelY);
    }

    /**
     * Draws the marker that follows its target position.
     */
    private static void drawMarker(Graphics g) {
        // While the boss dies the marker snaps onto its target instead of easing.
        if (GameState.boss.state == Sprite.DYING) {
            GameState.markerX = GameState.targetX;
            GameState.markerY = GameState.targetY;
            GameUi.drawSprite(g, 25, 0, GameState.markerX - TileMap.scrollX, GameState.markerY - TileMap.scrollY);
        } else {
            // Sprite 24 is used when there is no marker target, otherwise sprite 25.
            GameUi.drawSprite(g, GameState.markerTarget == null ? 24 : 25, 0, GameState.markerX - TileMap.scrollX, GameState.markerY - TileMap.scrollY);
            if ((tickCount & 3) == 0) {
                // Addition binds before the shift, so the marker moves half the remaining
                // distance; from 100 toward 120 it moves to 110. Every fourth tick a random offset
                // from randomBetween(-2, 8) is added to the target. Because the shift rounds down,
                // a gap of +1 never closes but a gap of -1 does.
                GameState.markerX += GameState.targetX + GameUi.randomBetween(-2, 8) - GameState.markerX >> 1;
                GameState.markerY += GameState.targetY + GameUi.randomBetween(-2, 8) - GameState.markerY >> 1;
            } else {
                GameState.markerX += GameState.targetX - GameState.markerX >> 1;
                GameState.markerY += GameState.targetY - GameState.markerY >> 1;
            }
        }
    }

    /**
     * The following functions are basic screen management methods.
     */

    public final void refresh() {
        // serviceRepaints blocks until the pending paint has finished, so the frame is on screen
        // when this returns.
        repaint();
        serviceRepaints();
    }

    /**
     * Runs the same suspend path as when the platform hides the canvas.
     */
    public final void pauseGame() {
        hideNotify();
    }

    /**
     * Resumes drawing and forces the background to be redrawn.
     */
    protected final void showNotify() {
        // Ignored while the overlay is up. It does not clear paused, so a forced pause stays in
        // effect after the canvas is shown again.
        if (TextBox.overlayActive) {
            return;
        }

        active = true;

        GameState.redrawBackground = true;

    }

    protected final void hideNotify() {
        if (TextBox.overlayActive) {
            return;
        }
        // Suspends GameUi, requests garbage collection and stops drawing; in mode 5 it also pauses
        // the game and forces the pause screen.
        GameUi.suspend();
        System.gc();
        active = false;

        GameState.redrawBackground = true;
        if (GameState.mode == 5) {
            GameState.pause();
            paused = true; // Force pause.

            // Clears all direction keys and index 11 (#), so a key held when the canvas was hidden
            // does not keep acting after it is shown again.
            clearKeys(keysDown);
            clearKeys(keysUp);
            clearKeys(keysRight);
            clearKeys(keysLeft);
            keyStates[11] = 0;
        }
    }

    /**
     * Sleeps until the next 31 ms frame deadline and advances the frame counters.
     */
    public final void waitForFrame() {
        // If the deadline is ahead, it sleeps the difference and moves the deadline 31 ms on; e.g.
        // at 1020 with a deadline of 1031 it sleeps 11 ms and the next deadline is 1062. If it is
        // late, the deadline is reset to now + 31, so lost time is not made up.
        prevFrameTime = frameTime;
        frameTime = System.currentTimeMillis();
        try {
            if (nextFrameDeadline > frameTime) {
                // The sleep holds this canvas's monitor for the whole wait.
                synchronized (this)
                {
                    Thread.sleep(nextFrameDeadline - frameTime);
                    nextFrameDeadline += 31;
                }
            } else {
                nextFrameDeadline = frameTime + 31;
                Thread.yield();
            }
        } catch (InterruptedException e) {
        }

        frameIndex++;
        tickCount++;
        if (frameIndex == 32) {
            frameIndex = 0;
        }
    }

    public final void run() {
        // This loop repaints on its own 50 ms cycle and does not use waitForFrame or its counters.
        looping = true;
        while (looping) {
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(50L);
            } catch (Exception ex) {
            }
        }
    }

    public static void resetClip(Graphics g) {
        // Clip to the full 208x208 game area.
        g.setClip(0, 0, 208, 208);
    }

    public static void clipToPlayfield(Graphics g) {
        // Clip to the 208x176 playfield, leaving out the 32 px soft key strip at the bottom.
        g.setClip(0, 0, 208, 176);
    }

    /**
     * Input handling: maps a key code to its bit index, or -1.
     */
    private static int keyCodeToIndex(int keyCode) {
        // Digit keys map to indices 0 to 9, * to 10, # to 11, and the listed negative codes to 12
        // to 22. Any other code gives -1, which every caller ignores.
        int index;
        switch (keyCode) {
            case -50:
                index = 21;
                break;
            case -11:
                index = 22;
                break;
            case -10:
                index = 14;
                break;
            case -8:
                index = 20;
                break;
            case -7:
                index = 13;
                break;
            case -6:
                index = 12;
                break;
            case -5:
                index = 19;
                break;
            case -4:
                index = 18;
                break;
            case -3:
                index = 17;
                break;
            case -2:
                index = 16;
                break;
            case -1:
                index = 15;
                break;
            case Canvas.KEY_POUND:
                index = 11;
                break;
            case Canvas.KEY_STAR:
                index = 10;
                break;
            case Canvas.KEY_NUM0:
                index = 0;
                break;
            case Canvas.KEY_NUM1:
                index = 1;
                break;
            case Canvas.KEY_NUM2:
                index = 2;
                break;
            case Canvas.KEY_NUM3:
                index = 3;
                break;
            case Canvas.KEY_NUM4:
                index = 4;
                break;
            case Canvas.KEY_NUM5:
                index = 5;
                break;
            case Canvas.KEY_NUM6:
                index = 6;
                break;
            case Canvas.KEY_NUM7:
                index = 7;
                break;
            case Canvas.KEY_NUM8:
                index = 8;
                break;
            case Canvas.KEY_NUM9:
                index = 9;
                break;
            default:
                index = -1;
                break;
        }
        return index;
    }

    protected final void keyPressed(int keyCode) {
        // Dismissing the splash uses up the key and clears every key state, so the key that
        // dismissed it does not reach the game. The new hint index is the clock modulo 5.
        if (showingSplash) {
            showingSplash = false;
            helpIndex = (int) (System.currentTimeMillis() % helpTexts.length);
            resetKeyStates();
            return;
        }

        // While the overlay is up, presses go to DieHard.screen and are not recorded here.
        if (TextBox.overlayActive) {
            if (DieHard.screen != null) {
                DieHard.screen.keyPressed(keyCode);
            }
            return;
        }

        int index;
        if ((index = keyCodeToIndex(keyCode)) != -1) {
            pressedKeys |= 1 << index;
        }
    }

    protected final void keyReleased(int keyCode) {
        if (TextBox.overlayActive) {
            if (DieHard.screen != null) {
                DieHard.screen.keyReleased(keyCode);
            }
            return;
        }

        int index;
        if ((index = keyCodeToIndex(keyCode)) != -1) {
            releasedKeys |= 1 << index;
        }
    }

    /**
     * Takes a key code, not an index, so game code can fake a release that updateKeyStates applies
     * on its next call.
     */
    public static void releaseKey(int key) {
        int index;
        if ((index = keyCodeToIndex(key)) != -1) {
            releasedKeys |= 1 << index;
        }
    }

    protected static void updateKeyStates() {
        // A press moves a state from 0 to 6, the next call turns 6 into 4, and a release sets it
        // back to 0. If a press and a release both arrive between two calls, the release wins and
        // the press is never seen. A press event on a state already at 4 leaves it at 4.
        int mask = 1;
        for (int i = 0; i < keyCount; i++) {
            if ((releasedKeys & mask) != 0) {
                keyStates[i] = 0;
            } else {
                /* a fresh press is 6 (bits 2 and 4); the next frame it becomes
                4 (held), so bit 2 is set exactly once per keypress */
                if ((keyStates[i] & 2) != 0) {
                    keyStates[i] = 4;
                }
                if (((pressedKeys & mask) != 0) && ((keyStates[i] & 4) == 0)) {
                    keyStates[i] = 6;
                }
            }
            mask <<= 1;
        }
        releasedKeys = 0;
        pressedKeys = 0;
        // prevent opposite directions being held at once
        if (anyKeyHeld(keysUp)) {
            clearKeys(keysDown);
        }
        if (anyKeyHeld(keysDown)) {
            clearKeys(keysUp);
        }
        if (anyKeyHeld(keysLeft)) {
            clearKeys(keysRight);
        }
        if (anyKeyHeld(keysRight)) {
            clearKeys(keysLeft);
        }
        if (anyKeyHeld(softKeys)) {
            clearKeys(digitKeys);
        }

    }

    /**
     * Zeroes states without recording a release, so a key that is still physically down stays at 0
     * until a new press event arrives.
     */
    public static void clearKeys(int keys[]) {
        for (int i = 0; i < keys.length; i++) {
            keyStates[keys[i]] = 0;
        }
    }

    /**
     * Also drops any press or release bits that have not yet been applied.
     */
    public static void resetKeyStates() {
        for (int i = 0; i < keyCount; i++) {
            keyStates[i] = 0;
        }
        releasedKeys = 0;
        pressedKeys = 0;
    }

    /**
     * Tests bit 4, which is set in both 6 and 4, so a key pressed this frame also counts as held.
     */
    public static boolean anyKeyHeld(int keys[]) {
        for (int i = 0; i < keys.length; i++) {
            if ((keyStates[keys[i]] & 4) != 0) {
                return true;
            }
        }
        return false;
    }

    public static boolean isKeyHeld(int key) {
        if ((keyStates[key] & 4) != 0) {
            return true;
        }
        return false;
    }

    public static boolean anyKeyPressed(int keys[]) {
        for (int i = 0; i < keys.length; i++) {
            if ((keyStates[keys[i]] & 2) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tests bit 2, which is set only in state 6, so this is true on exactly one updateKeyStates
     * cycle per press.
     */
    public static boolean isKeyPressed(int key) {
        if ((keyStates[key] & 2) != 0) {
            return true;
        }
        return false;
    }

}
