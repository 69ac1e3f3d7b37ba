package rennovel.core;

/** Timing/performance readings: render frames per second and fixed-step updates
 *  per second, recomputed over 1-second windows. {@link #changed} is set when a
 *  new window has been published. */
public final class Stats {

    /** Frames rendered in the last second. */
    public int fps;

    /** Fixed updates fired in the last second. */
    public int tps;

    /** Set true when {@code fps}/{@code tps} was recomputed over a new 1-second window. */
    public boolean changed;

    private static final long NANOS_PER_SECOND = 1_000_000_000L;

    // The timestamp passed to the most recent frame() call.
    public long nowNanos;

    private long lastWindowNanos;
    private int renders;
    private int updates;

    /** Count a rendered frame plus the number of updates fired for it; publishes the
     *  rates once a full second has elapsed since the window started. */
    void frame(long now, int ticks) {
        nowNanos = now;
        // 0 means no window has started; the first frame opens it.
        if (lastWindowNanos == 0L) {
            lastWindowNanos = now;
        }
        renders++;
        updates += ticks;
        // Counts are not scaled to the actual window length. For example, a window of 1.2 s with
        // 72 frames still reports fps = 72.
        if (now - lastWindowNanos >= NANOS_PER_SECOND) {
            fps = renders;
            tps = updates;
            renders = 0;
            updates = 0;
            lastWindowNanos = now;
            // Nothing here ever clears this flag.
            changed = true;
        }
    }
}
