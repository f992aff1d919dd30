/*
 * Loads the game's resources from the jar into static arrays, and draws the shared UI from them.
 * Those resources are the strings (one per line of strings.txt), the frame sets of sprites.bin
 * with one PNG per set, the frame refs and the animation data. drawSprite turns a frame ref into a
 * frame set and a 6-byte frame record, then draws that region of the set's image, shifted by its
 * anchor. The menu, soft key and arrow drawing all assume a 208-pixel-wide screen. openDialog and
 * closeDialog share the static dialog fields with GameState. Sound effects are square-wave WAVs
 * built in memory and played through one Player, which each new effect stops first.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Resources (strings, images, frame sets) and the UI drawing shared by the screens: sprites,
 * menus, HUD, soft keys, dialogs and sound effects.
 */
public final class GameUi {
    /**
     * Indexed by the numbers in MAIN_MENU, GAME_MENU and the dialog and soft key arguments;
     * loadAll fills it from strings.txt, and it stays null if that fails.
     */
    static String[] strings;
    static BitmapFont font;

    /**
     * Slots are frame set indices, so loadAll fits at most 32 sets.
     */
    static Image[] images = new Image[32];
    /**
     * One past the highest slot loaded so far; loading slots 0 and 5 gives 6.
     */
    static int imageCount;
    /**
     * Pairs of frame set and frame number, one pair a frame ref.
     */
    static byte[] frameRefs;
    /**
     * Per frame set, 6 bytes a frame: x, y, w, h, anchor x, anchor y.
     */
    static byte[][] frameData;

    // Menus: the string indices of the items, and the chosen one
    static final int[] MAIN_MENU = {2, 3, 4, 5, 6};
    static final int[] GAME_MENU = {7, 8, 9};
    static int[] menuItems = MAIN_MENU;
    static int menuChoice;
    static boolean splashHidden;

    // Dialog
    static int dialogX;
    static int dialogY;
    /**
     * openDialog wraps text to dialogWidth - sidebarWidth - 2 * textMargin, which is 160 - 20 - 8
     * = 132 pixels.
     */
    static int dialogWidth = 160;
    static int dialogHeight = 64;
    static int dialogTitle = -1;
    static int dialogIcon = -1;
    static String dialogText;
    static int leftSoftKey = -1;
    static int rightSoftKey = -1;
    static boolean dialogTimed;
    static int dialogTimer;
    static int dialogDuration = 30;
    static int scrollOffset;
    static boolean canScrollUp;
    static boolean canScrollDown;
    static boolean pendingScrollUp;
    static boolean pendingScrollDown;
    static int textMargin = 4;
    static int sidebarWidth = 20;
    static int panelX;
    static int panelY;

    private static Random random = new Random();
    private static Player player;

    /**
     * The whole resource from the jar root.
     */
    static byte[] loadResource(String name) {
        try {
            // Any failure returns null, including a missing resource, for which the stream is null
            // and the first read throws.
            InputStream in = GameUi.class.getResourceAsStream("/" + name);
            // Read to the end: from a jar, available() is not the resource's length.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            // A read of -1 ends the stream; the loop also stops on a read of 0.
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            return bytes.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A 2-byte big-endian length, then one byte a char.
     */
    static String readString(byte[] data, int pos) {
        // The & 255 undoes sign extension: bytes 0x01 0x02 give a length of 258.
        int length = ((data[pos] & 255) << 8) | (data[pos + 1] & 255);
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < length; i++) {
            // Each byte becomes one char from 0 to 255, with no multi-byte decoding.
            s.append((char) (data[pos + 2 + i] & 255));
        }
        return s.toString();
    }

    static int loadImage(String path, int slot) {
        try {
            images[slot] = Image.createImage("/" + path);
        } catch (Exception e) {
            // The slot is given a blank 16x16 image so that it is not left null when the PNG can't
            // be read.
            images[slot] = Image.createImage(16, 16);
        }
        // imageCount only ever grows.
        if (slot >= imageCount) {
            imageCount = slot + 1;
        }
        return slot;
    }

    /**
     * Loads the strings, the frame sets with their images, the animations and the object types.
     */
    static void loadAll() {
        try {
            // A decoding failure is swallowed and leaves strings as it was.
            strings = split(new String(loadResource("strings.txt"), "UTF-8"));
        } catch (Exception e) {
        }
        font = new BitmapFont();
        byte[] data = loadResource("sprites.bin");
        int pos = 0;
        // The first byte is the set count, read signed, so at most 127 sets.
        frameData = new byte[data[pos++]][];
        for (int set = 0; set < frameData.length; set++) {
            // Each set has a frame count byte and then 6 bytes a frame; 3 frames copy 18 bytes.
            frameData[set] = new byte[data[pos++] * 6];
            System.arraycopy(data, pos, frameData[set], 0, frameData[set].length);
            pos += frameData[set].length;
            // Set n takes its image from sn.png, in slot n.
            loadImage("s" + set + ".png", set);
        }
        // The ref count is read unsigned and doubled for the pairs; 200 refs copy 400 bytes.
        frameRefs = new byte[(data[pos++] & 255) << 1];
        System.arraycopy(data, pos, frameRefs, 0, frameRefs.length);
        Animation.sharedData = loadResource("anim.bin");
        TileMap.loadObjectData();
    }

    /**
     * Gives one more line than there are newlines, so "a\nb\n" becomes "a", "b" and an empty
     * string; any '\r' stays in the lines.
     */
    private static String[] split(String text) {
        int count = 1;
        for (int i = text.indexOf('\n'); i >= 0; i = text.indexOf('\n', i + 1)) {
            count++;
        }
        String[] lines = new String[count];
        int start = 0;
        for (int i = 0; i < count; i++) {
            int end = text.indexOf('\n', start);
            // For the last line, indexOf returns -1, and the rest of the text is taken.
            lines[i] = text.substring(start, end < 0 ? text.length() : end);
            start = end + 1;
        }
        return lines;
    }

    private static int frameOffset(int ref) {
        // The second byte of the pair is the frame number, times 6 for its record; frame 2 starts
        // at byte 12.
        return frameRefs[(ref << 1) + 1] * 6;
    }

    /**
     * Draws frame ref at (x, y) less its anchor.
     */
    static void drawSprite(Graphics g, int ref, int variant, int x, int y) {
        // variant moves to a later frame set, whose own image and frame record at the same offset
        // are used; spriteWidth and spriteHeight read the base set.
        int set = frameRefs[ref << 1] + variant;
        byte[] frames = frameData[set];
        int f = frameOffset(ref);
        // Source x and y are read unsigned (0-255), w and h signed; with anchor (8, 16) the frame
        // is drawn at (x - 8, y - 16).
        g.drawRegion(images[set], frames[f] & 255, frames[f + 1] & 255, frames[f + 2], frames[f + 3], 0,
                x - frames[f + 4], y - frames[f + 5], Graphics.TOP | Graphics.LEFT);
    }

    static int spriteWidth(int ref) {
        return frameData[frameRefs[ref << 1]][frameOffset(ref) + 2];
    }

    static int spriteHeight(int ref) {
        return frameData[frameRefs[ref << 1]][frameOffset(ref) + 3];
    }

    /**
     * The current menu's items, the chosen one marked.
     */
    static void drawMenu(Graphics g) {
        GameCanvas.resetClip(g);
        g.setColor(0x000000);
        // On screen 4 the whole screen is cleared first; elsewhere the panel draws over the game.
        if (GameState.screen == 4) {
            g.fillRect(0, 0, 208, 208);
        }
        // Rows are 18 pixels each, plus 6; the five main menu items make 96.
        g.fillRect(40, 6, 128, menuItems.length * 18 + 6);
        for (int i = 0; i < menuItems.length; i++) {
            String item = strings[menuItems[i]];
            // Centred on x = 104, measured with the system font but drawn with the bitmap font.
            int x = 104 - (BitmapFont.systemFont.stringWidth(item) >> 1);
            int y = 10 + i * 18;
            if (i == menuChoice) {
                g.setColor(0xffcc00);
                g.drawRect(44, y - 2, 119, font.lineHeight + 3);
                font.drawString(g, item, x, y, 0xffcc00);
            } else {
                font.drawString(g, item, x, y, 0);
            }
        }
    }

    /**
     * Lives and grenades with their icons.
     */
    static void drawHud(Graphics g) {
        GameState.drawStat(g, 4, 2, GameState.topLeftStat, 14);
        GameState.drawStat(g, 48, 2, GameState.topRightStat, 15);
    }

    static void drawRightSoftKey(Graphics g, int stringIndex) {
        GameCanvas.resetClip(g);
        int w = BitmapFont.systemFont.stringWidth(strings[stringIndex]);
        g.setColor(0x000000);
        // Right-aligned in a black box covering rows 176 to 207.
        g.fillRect(208 - w, 176, w, 32);
        font.drawString(g, strings[stringIndex], 208 - w, 186, 0);
    }

    /**
     * A filled triangle pointing up (dir 0) or down (dir 1) from (x, y).
     */
    static void drawArrow(Graphics g, int dir, int size, int x, int y, int colour) {
        // The tip is size pixels above or below y, and the base is 2 * size wide on row y.
        int tip = dir == 0 ? y - size : y + size;
        g.setColor(colour);
        g.fillTriangle(x, tip, x - size, y, x + size, y);
    }

    /**
     * Inserts '|' line breaks so each line fits width pixels.
     */
    static String wrapText(String s, int width) {
        StringBuffer out = new StringBuffer();
        int lineWidth = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int w = BitmapFont.systemFont.charWidth(c);
            // An existing '|' restarts the count; otherwise a char that would overflow starts a
            // new line. With width 10 and chars 4 wide, the third char gives 12 > 10, so a break
            // comes before it and the count becomes 4.
            if (c == '|') {
                lineWidth = 0;
            } else if (lineWidth + w > width) {
                out.append('|');
                lineWidth = w;
            } else {
                lineWidth += w;
            }
            out.append(c);
        }
        return out.toString();
    }

    static int randomRange(int lo, int hi) {
        // Masking the sign bit keeps the remainder non-negative, giving lo..hi inclusive (3, 5
        // gives 3 to 5); hi must be at least lo.
        return lo + (random.nextInt() & 0x7fffffff) % (hi - lo + 1);
    }

    static int randomBetween(int lo, int hi) {
        return randomRange(lo, hi);
    }

    /**
     * Opens a dialog; soft keys index GameState.softKeyLabels, -1 for none.
     */
    static void openDialog(int title, int icon, int text, int left, int right, boolean timed) {
        dialogTitle = title;
        dialogIcon = icon;
        dialogText = wrapText(strings[text], dialogWidth - sidebarWidth - 2 * textMargin);
        leftSoftKey = left;
        rightSoftKey = right;
        dialogTimed = timed;
        // A new dialog starts unscrolled and with its timer at zero.
        dialogTimer = 0;
        scrollOffset = 0;
        GameState.dialogOpen = true;
    }

    static void closeDialog() {
        GameState.dialogOpen = false;
        GameState.letterbox = false;
        dialogTimed = false;
        scrollOffset = 0;
        // With GameState.deadline at -1, closing any dialog calls beginLevel.
        if (GameState.deadline == -1) {
            GameState.beginLevel();
        }
    }

    static void playEffect(int id) {
        // 120 ms at volume 6, with the note rising 4 semitones per id; id 3 plays note 60.
        playEffect(id, 120, 48 + id * 4, 6);
    }

    /**
     * A tone of the given length (ms), MIDI note and volume (0-10) through the media API.
     */
    static void playEffect(int id, int duration, int note, int volume) {
        try {
            // Stops the previous effect, so only one plays at a time.
            suspend();
            // Kept in the field so that the next effect or suspend can stop it.
            player = Manager.createPlayer(new ByteArrayInputStream(tone(duration, note, volume)), "audio/x-wav");
            player.start();
        } catch (Throwable e) {
            // A device without sound stays silent.
            player = null;
        }
    }

    static void suspend() {
        // Does nothing when no effect is held, so it can be called at any time.
        if (player != null) {
            try {
                player.stop();
                player.close();
            } catch (Throwable e) {
            }
            // Cleared even if stop or close threw.
            player = null;
        }
    }

    /**
     * An 8 kHz, 8-bit mono WAV of a square wave.
     */
    private static byte[] tone(int duration, int note, int volume) {
        int rate = 8000;
        // 120 ms gives 960 samples.
        int samples = rate * duration / 1000;
        // Equal temperament from MIDI note 69 at 440 Hz; note 60 gives about 261.6 Hz.
        double frequency = 440.0 * Math.pow(2, (note - 69) / 12.0);
        // Samples per wave: 8000 / 261.6 gives 30; the floor of 2 keeps each half at least one
        // sample long.
        int period = Math.max(2, (int) (rate / frequency));
        // Volume is capped at 10, so the amplitude is at most 120 around the 128 midpoint.
        int amplitude = Math.min(10, volume) * 12;
        byte[] wav = new byte[44 + samples];
        // Bytes 4 to 7 are filled in by the size written next.
        String header = "RIFF....WAVEfmt ";
        for (int i = 0; i < 16; i++) {
            wav[i] = (byte) header.charAt(i);
        }
        // The RIFF size is the file length less 8: 44 + samples - 8.
        putInt(wav, 4, 36 + samples);
        putInt(wav, 16, 16);
        // Format 1 (PCM) at byte 20, one channel at byte 22.
        wav[20] = 1;
        wav[22] = 1;
        putInt(wav, 24, rate);
        // Byte rate equals the sample rate for 8-bit mono.
        putInt(wav, 28, rate);
        // Block align of 1, then 8 bits per sample.
        wav[32] = 1;
        wav[34] = 8;
        wav[36] = 'd';
        wav[37] = 'a';
        wav[38] = 't';
        wav[39] = 'a';
        putInt(wav, 40, samples);
        for (int i = 0; i < samples; i++) {
            // Unsigned 8-bit samples: the first half of each period sits at 128 + amplitude, the
            // second half at 128 - amplitude.
            wav[44 + i] = (byte) (128 + ((i % period) < (period >> 1) ? amplitude : -amplitude));
        }
        return wav;
    }

    private static void putInt(byte[] b, int pos, int value) {
        for (int i = 0; i < 4; i++) {
            // Little-endian, as WAV needs; 996 becomes E4 03 00 00.
            b[pos + i] = (byte) (value >> (8 * i));
        }
    }
}
