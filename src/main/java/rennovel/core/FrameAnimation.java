package rennovel.core;

/**
 * Picks a frame from a tick count; each frame lasts ticksPerFrame ticks.
 */
public final class FrameAnimation {

    private final TextureRegion[] frames;
    private final int ticksPerFrame;
    private final boolean loop;

    public FrameAnimation(TextureRegion[] frames, int ticksPerFrame,
                          boolean loop) {
        if (frames.length == 0 || ticksPerFrame < 1) {
            throw new IllegalArgumentException(
                    "need frames and ticksPerFrame >= 1");
        }
        this.frames = frames;
        this.ticksPerFrame = ticksPerFrame;
        this.loop = loop;
    }

    /** Frame at the given tick; held at the last frame when non-looping. */
    public TextureRegion getFrame(int tick) {
        if (tick < 0) {
            tick = 0;
        }
        // E.g. 4 ticks per frame puts tick 9 on frame 2.
        int index = tick / ticksPerFrame;
        if (loop) {
            index %= frames.length;
        } else if (index >= frames.length) {
            index = frames.length - 1;
        }
        return frames[index];
    }

    /** True once a non-looping animation has played past its last frame. */
    public boolean isFinished(int tick) {
        // Looping animations never finish.
        return !loop && tick >= frames.length * ticksPerFrame;
    }

    /** Total length in ticks (loop period, or one-shot duration). */
    public int getDurationTicks() {
        return frames.length * ticksPerFrame;
    }
}
