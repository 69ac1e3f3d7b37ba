/*
 * Checks three measuring tools with hand-built nanosecond times. The benchmark averages frame rate
 * over a run and reports the slowest frame after a warm-up, then blends both into a score. The
 * quality governor lowers its level after slow seconds, caps it with a ceiling and only goes
 * higher again after a reset. The profiler turns engine stats and renderer counts into display
 * text and keeps peak values.
 */
package rennovel.core;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import rennovel.android.GLES2Renderer;
import rennovel.android.RecordingGl2;

class MeasuringTest {
    /**
     * One millisecond in nanoseconds.
     */
    static final long MS = 1_000_000L;

    @Test
    void theBenchmarkScoresAverageAndWorstFrameAfterTheWarmUp() {
        Benchmark bench = new Benchmark();
        bench.frame(0);
        assertEquals(0, bench.getFrames(), "not running");
        bench.start();
        long t = 0;
        for (int i = 0; i <= 60; i++) {
            // a slow frame inside the warm-up is not the worst one
            t += i == 5 ? 500 * MS : i == 40 ? 50 * MS : 10 * MS;
            bench.frame(t);
        }
        bench.stop();
        // The average covers 60 intervals from the first recorded time, t - 10 ms, to the last,
        // 500 ms pause included.
        assertEquals(60f * 1e9f / (t - 10 * MS), bench.getAvgFps(), 1e-2f, "the pause counts in the average");
        assertEquals(20f, bench.getMinFps(), 1e-3f);
        // The score is three times the average plus the minimum, times 25, rounded to the nearest
        // integer.
        assertEquals((int) ((3f * bench.getAvgFps() + 20f) * 25f + 0.5f), bench.getScore());
        assertFalse(bench.isRunning());
    }

    @Test
    void theGovernorStepsDownOnSlowSecondsAndNeverClimbsBackAboveTheCeiling() {
        QualityGovernor governor = new QualityGovernor(3, 2);
        long t = 1;
        int changes = 0;
        // The first frame only sets the start time.
        governor.frame(t);
        // 2 warm-up seconds then 3 slow ones at 10 fps
        for (int second = 0; second < 5; second++) {
            for (int f = 0; f < 10; f++) {
                t += 100 * MS;
                if (governor.frame(t)) {
                    changes++;
                }
            }
        }
        // The three slow seconds bring a single change, and that change also lowers the ceiling to
        // the new level.
        assertEquals(1, changes);
        assertEquals(1, governor.getLevel());
        assertEquals(1, governor.getCeiling());
        // a long fast run cannot lift it past the ceiling
        for (int f = 0; f < 60 * 20; f++) {
            t += 16 * MS;
            assertFalse(governor.frame(t));
        }
        assertEquals(63, governor.getFps());
        // After reset the level can rise; the loop stops at the first raise, within 62 * 13 frames
        // of 16 ms each.
        governor.reset();
        boolean raised = false;
        for (int f = 0; f < 62 * 13 && !raised; f++) {
            t += 16 * MS;
            raised = governor.frame(t);
        }
        assertTrue(raised);
        assertEquals(2, governor.getLevel());
    }

    @Test
    void theProfilerShowsFrameFiguresAndKeepsPeaks() {
        RecordingGl2 gl = new RecordingGl2();
        Engine engine = new Engine();
        GLES2Renderer r = new GLES2Renderer(engine, gl, path -> null, RecordingGl2.QUIET, null);
        r.onSurfaceCreated();
        int mesh = r.createMesh(Shapes.cube(1f));
        Profiler profiler = new Profiler();
        // Only the change between the last two readings is shown, so 5 then 7 displays as GC 2.
        profiler.setGcCount(5);
        profiler.setGcCount(7);
        engine.stats.fps = 60;
        engine.stats.tps = 59;
        r.clear(0f, 0f, 0f);
        r.drawMesh(mesh, new Mat4());
        r.drawMesh(mesh, new Mat4());
        profiler.frame(engine.stats, r);
        // Two draws of the unit cube give 2 draw calls and 24 triangles, 12 per cube.
        assertEquals("FPS 60  TPS 59\nDRAW 2  TRI 24\nGC 2", profiler.getText().toString());
        r.clear(0f, 0f, 0f);
        profiler.frame(engine.stats, r);
        // The next frame shows zero draws while the peak of 2 is kept.
        assertEquals(2, profiler.getMaxDrawCalls());
        assertEquals("FPS 60  TPS 59\nDRAW 0  TRI 0\nGC 2", profiler.getText().toString());
        profiler.reset();
        profiler.frame(engine.stats, r);
        assertEquals(0, profiler.getGcCount());
    }
}
