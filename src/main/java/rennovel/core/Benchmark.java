package rennovel.core;

/**
 * Frame-time benchmark: measures the average FPS and the FPS of the longest
 * frame between start() and stop() and folds both into one score.
 *
 * Score (higher = stronger machine):
 *
 *     score = (AVG_FPS * 3 + MIN_FPS) * 25
 */
public final class Benchmark {

    /** Frames ignored when looking for the longest frame. */
    public static final int WARMUP = 30;

    private boolean running;
    private int frames;
    private long first;
    private long last;
    private long longest;

    private float avgFps;
    private float minFps;
    private int score;

    // -- RUNNING ---------------------------------------------------------------

    /** Starts a fresh benchmark run (calling it twice restarts the run). */
    public void start() {
        running = true;
        frames = 0;
        first = 0L;
        last = 0L;
        longest = 0L;
        avgFps = 0f;
        minFps = 0f;
        score = 0;
    }

    /**
     * Freezes the result. Needs at least 2 frames spanning a positive time to
     * produce a score.
     */
    public void stop() {
        if (!running) return;
        running = false;
        if (frames < 2 || last <= first) return;
        // Averages over the frames-1 intervals between the first and last frame, e.g. 61 frames
        // over 1 s give 60 FPS.
        avgFps = (frames - 1) * 1_000_000_000f / (last - first);
        // longest stays 0 when no interval after the warm-up was measured; the average then stands
        // in.
        minFps = longest > 0 ? 1_000_000_000f / longest : avgFps;
        // Keeps the minimum from ever exceeding the average.
        if (minFps > avgFps) minFps = avgFps;
        // Rounds to nearest, e.g. avg 60 and min 30 give (180 + 30) * 25 = 5250.
        score = (int) ((3f * avgFps + minFps) * 25f + 0.5f);
    }

    /**
     * Called per rendered frame while running=true.
     *
     * @param now monotonic nanoseconds (System.nanoTime)
     */
    public void frame(long now) {
        if (!running) return;
        if (frames == 0) {
            first = now;
        } else {
            long dt = now - last;
            // Only the longest-frame search sees this cap; the average still counts the full
            // pause.
            if (dt > 1_000_000_000L) dt = 1_000_000_000L; // cap pauses as "1 FPS"
            // Skips the first WARMUP intervals.
            if (frames > WARMUP && dt > longest) longest = dt;
        }
        last = now;
        frames++;
    }

    // -- RESULTS ---------------------------------------------------------------

    public boolean isRunning() { return running; }

    public int getFrames() { return frames; }

    public float getSeconds() {
        return frames < 2 ? 0f : (last - first) * 1e-9f;
    }

    public float getAvgFps() { return avgFps; }

    public float getMinFps() { return minFps; }

    /** The comparable score; 0 while running or after <2 frames. */
    public int getScore() { return score; }

}
