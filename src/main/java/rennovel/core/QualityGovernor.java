package rennovel.core;

/**
 * Adaptive quality governor: measures the frame rate from nanosecond frame
 * stamps and steps an integer quality level down when the frame rate stays
 * below {@code lowerBelowFps} for {@code lowerSeconds} measured seconds, and
 * back up after {@code raiseSeconds} seconds at or above {@code raiseAtFps}.
 * Going down sets a ceiling the level cannot climb back above until
 * {@link #reset()}; the level can also be set manually ({@link #setLevel}).
 *
 * <p><b>Warmup:</b> after every level change the first
 * {@link #WARMUP_SECONDS} measured windows are ignored, so a transition does not
 * read as a slowdown. Slow and fast runs reset whenever the frame rate leaves
 * their band.
 */
public final class QualityGovernor {

    public int lowerBelowFps = 24;   // sustained below this (after warmup): step quality down
    public int lowerSeconds = 3;    // slow seconds required to step down
    public int raiseAtFps = 57;  // sustained at/above this (after warmup): step quality up
    public int raiseSeconds = 10;   // fast seconds required to step up

    private final int levels;
    private int level;
    private int ceiling;            // highest allowed level: lowered on a step down, restored by reset()
    private long windowStart;
    private int frames, fps;
    /**
     * Starts equal to WARMUP_SECONDS, so the first measured windows are ignored as they are after
     * a level change.
     */
    private int warmup = WARMUP_SECONDS; // measured windows since the last level change to ignore
    private int slowRun, fastRun;

    public QualityGovernor(int levels, int startLevel) {
        if (levels < 1) throw new IllegalArgumentException("levels < 1");
        this.levels = levels;
        level = clamp(startLevel);
        ceiling = levels - 1;
    }

    private int clamp(int level) { return level < 0 ? 0 : (level >= levels ? levels - 1 : level); }

    public int getLevel() { return level; }
    public int getFps() { return fps; }
    public int getCeiling() { return ceiling; }

    /** Set the level (clamped to the valid range) and restart measuring; the ceiling is unchanged. */
    public void setLevel(int level) {
        this.level = clamp(level);
        restartCounting();
    }

    public void reset() {
        ceiling = levels - 1;
        restartCounting();
    }

    private void restartCounting() {
        warmup = WARMUP_SECONDS;
        slowRun = 0;
        fastRun = 0;
        // windowStart 0 makes the next frame() only stamp the start of a new window.
        windowStart = 0L;
        frames = 0;
    }

    /** Record one frame stamped in nanoseconds; true on a level change. */
    public boolean frame(long nowNanos) {
        // The first frame of a window only takes a stamp, so a window's frame count begins with
        // the next call.
        if (windowStart == 0L) {
            windowStart = nowNanos;
            frames = 0;
            return false;
        }
        frames++;
        long elapsed = nowNanos - windowStart;
        // A window lasts at least a second. One long frame can stretch it, but it still counts as
        // a single second toward the runs.
        if (elapsed < 1_000_000_000L) return false;

        // Rounded to the nearest integer. Example: 59 frames over 1.02e9 ns gives 57.84, which
        // rounds to 58.
        fps = (int) (frames * 1e9f / elapsed + 0.5f);
        windowStart = nowNanos;
        frames = 0;

        // Warmup windows still update fps, but they feed neither run.
        if (warmup > 0) { warmup--; return false; }

        if (fps < lowerBelowFps) {
            fastRun = 0;
            if (++slowRun >= lowerSeconds && level > 0) {
                // The ceiling drops to the new level, so fast seconds cannot climb back to the
                // level that was too slow. Only reset() restores it.
                ceiling = level - 1;
                level--;
                restartCounting();
                return true;
            }
        } else if (fps >= raiseAtFps) {
            slowRun = 0;
            // The level cannot rise above the ceiling, even after a long fast run.
            if (++fastRun >= raiseSeconds && level < ceiling) {
                level++;
                restartCounting();
                return true;
            }
        } else {
            // Between the two thresholds both runs restart, so a run must be consecutive seconds.
            slowRun = 0;
            fastRun = 0;
        }
        return false;
    }

    public static final int WARMUP_SECONDS = 2;
}
