/**
 * Plays one animation of the shared animation resource: per animation a frame count, a loop flag
 * (1 loops, 0 plays once), then one frame ref a frame. Each frame ref is held for FRAME_TICKS
 * game frames.
 */
public final class Animation {
    static byte[] sharedData;

    private static final int FRAME_TICKS = 3;

    private byte[] data;
    /**
     * Offset of the running animation's header, -1 when none runs.
     */
    private int start = -1;
    private int tick;
    byte variant;
    /**
     * Frames to wait before the animation starts.
     */
    int delay;
    boolean finished;

    Animation(byte[] data) {
        this.data = data;
    }

    void start(byte anim, byte arg) {
        int pos = 1;
        for (int i = 0; i < anim; i++) {
            pos += 2 + data[pos];
        }
        start = pos;
        variant = arg;
        tick = 0;
        delay = 0;
        finished = false;
    }

    void stop() {
        start = -1;
    }

    /**
     * Advances one game frame and returns the frame ref to draw, or -1 for nothing.
     */
    int next() {
        if (start < 0 || finished) {
            return -1;
        }
        if (delay > 0) {
            delay--;
            return -1;
        }
        int frame = tick++ / FRAME_TICKS;
        int count = data[start];
        if (frame >= count) {
            if (data[start + 1] == 0) {
                finished = true;
                return -1;
            }
            tick = 1;
            frame = 0;
        }
        return data[start + 2 + frame] & 255;
    }
}
