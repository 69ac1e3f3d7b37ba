package rennovel.core;

/**
 * Zero-allocation performance overlay. Every line lives in a cached
 * {@link TextBuffer} that is rebuilt only when a displayed value changes, so a
 * steady-state HUD does not allocate per frame.
 *
 * <p>Beyond FPS/TPS/draw calls/triangles it tracks <b>peaks</b> (worst frame's
 * DRAW/TRI since the last {@link #reset()}) and a <b>GC gauge</b> — garbage
 * collections since the baseline, fed an absolute count via
 * {@link #setGcCount(int)}.
 *
 * <p>Rendering is the caller's choice: draw {@link #getText()} wherever it fits.
 */
public final class Profiler {

    private final TextBuffer text = new TextBuffer(96);
    private int maxDrawCalls, maxTriangles;
    private int drawCalls, triangles;
    private int gcTotal, gcBase; private boolean gcBaseSet;
    /**
     * -1 never matches a real count, so the first frame always builds the text.
     */
    private int shownFps = -1, shownTps = -1, shownCalls = -1, shownTris = -1, shownGc = -1;

    /**
     * Report the current total GC count. The first report sets the baseline, so
     * {@link #getGcCount()} counts only the GCs that happened after you started
     * watching.
     */
    public void setGcCount(int total) {
        gcTotal = total;
        // Only the first report sets the baseline. Later rebases happen only through reset().
        if (!gcBaseSet) { gcBase = total; gcBaseSet = true; }
    }

    /** Call once per frame with the current stats and renderer counters. */
    public void frame(Stats stats, Renderer renderer) {
        drawCalls = renderer.getDrawCalls();
        triangles = renderer.getTriangles();
        // Peaks are tracked here but never written into the text.
        if (drawCalls > maxDrawCalls) maxDrawCalls = drawCalls;
        if (triangles > maxTriangles) maxTriangles = triangles;
        int gc = getGcCount();
        // The text is rebuilt only when a shown value changes, so a steady HUD allocates nothing.
        if (stats.fps != shownFps || stats.tps != shownTps
                || drawCalls != shownCalls || triangles != shownTris || gc != shownGc) {
            shownFps = stats.fps; shownTps = stats.tps;
            shownCalls = drawCalls; shownTris = triangles; shownGc = gc;
            text.clear().append("FPS ").append(shownFps).append("  TPS ").append(shownTps).append('\n');
            text.append("DRAW ").append(drawCalls).append("  TRI ").append(triangles).append('\n');
            text.append("GC ").append(gc);
        }
    }

    /** Current stats lines (FPS/TPS · DRAW/TRI · GC), stable between changes. */
    public TextBuffer getText() { return text; }
    public int getDrawCalls() { return drawCalls; }
    public int getTriangles() { return triangles; }
    public int getMaxDrawCalls() { return maxDrawCalls; }
    public int getMaxTriangles() { return maxTriangles; }
    /** GCs since the baseline (0 before the first {@link #setGcCount}). */
    public int getGcCount() { return gcBaseSet ? gcTotal - gcBase : 0; }

    /** Reset the peak markers and re-base the GC gauge (e.g. at level start). */
    public void reset() {
        // shownFps = -1 forces a rebuild on the next frame, so the GC line shows the new baseline.
        // The peaks refill on the next frame().
        maxDrawCalls = 0; maxTriangles = 0; gcBase = gcTotal; shownFps = -1;
    }
}
