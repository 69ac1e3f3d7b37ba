/*
 * Drives Engine.frame with chosen nanosecond times and a screen that logs each callback, to check
 * when screens switch, how many fixed ticks each frame runs, how pause and resume act, and what
 * the frame and tick counters report. A renderer over a recording GL backs each frame; its image
 * loader always returns null.
 */
package rennovel.core;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import rennovel.android.GLES2Renderer;
import rennovel.android.RecordingGl2;

class EngineTest {
    final List<String> log = new ArrayList<>();
    final Engine engine = new Engine();
    /**
     * The image loader returns null for every path, which is enough because these screens load
     * nothing.
     */
    final GLES2Renderer renderer = new GLES2Renderer(engine, new RecordingGl2(), path -> null, RecordingGl2.QUIET, null);

    /**
     * Writes "name callback" into the shared log, so the order of lifecycle calls across screens
     * can be compared as a list.
     */
    final class Recording extends ScreenAdapter {
        final String name;
        Recording(String name) { this.name = name; }
        @Override public void init(Engine e, Renderer r) { log.add(name + " init"); }
        @Override public void update() { log.add(name + " update"); }
        @Override public void render(Renderer r) { log.add(name + " render"); }
        @Override public void pause() { log.add(name + " pause"); }
        @Override public void resume() { log.add(name + " resume"); }
        @Override public void dispose() { log.add(name + " dispose"); }
    }

    /**
     * Clears the log first, so the count covers only the update calls of this one frame.
     */
    private long updates(long now) {
        log.clear();
        engine.frame(now, renderer);
        return log.stream().filter(s -> s.endsWith("update")).count();
    }

    @Test
    void screensSwitchAtTheNextFrameAndTicksRunAtSixtyHertzWithBoundedCatchUp() {
        engine.setScreen(new Recording("a"));
        assertTrue(log.isEmpty(), "nothing happens before the next frame");
        engine.frame(0, renderer);
        assertEquals(List.of("a init", "a render"), log);

        // 50 ms are three ticks
        assertEquals(3, updates(50_000_000L));
        // A second frame at the same time finds no elapsed time and runs no tick.
        assertEquals(0, updates(50_000_000L));
        // a long stall makes up at most five ticks and drops the rest
        assertEquals(TickClock.MAX_CATCHUP_TICKS, updates(1_050_000_000L));
        // The frame 50 ms after the stall runs 3 ticks again, so the dropped time is not carried
        // forward.
        assertEquals(3, updates(1_100_000_000L));

        engine.setScreen(new Recording("b"));
        // The total stays at 3 + 0 + 5 + 3 = 11, so the frame that switches from a to b runs no
        // tick even after nine seconds.
        engine.frame(10_000_000_000L, renderer);
        assertEquals(List.of("a dispose", "b init", "b render"), log.subList(log.size() - 3, log.size()));
        assertEquals(11, engine.getTotalTicks());
    }

    @Test
    void pauseAndResumeReachTheScreenAndDropQueuedInputAndPausedTime() {
        engine.setScreen(new Recording("a"));
        engine.frame(0, renderer);
        log.clear();
        engine.pause();
        engine.input.push(InputEvent.DOWN, 0, 1f, 1f);
        engine.resume();
        assertEquals(List.of("a pause", "a resume"), log);
        assertEquals(0, engine.input.size());
        // the time spent paused is not replayed
        engine.frame(1_000_000_000L, renderer);
        // The frame after resume only sets the time base; 50 ms later three ticks run, as in the
        // first test.
        assertEquals(3, updates(1_050_000_000L));
    }

    @Test
    void statsCountFramesAndTicksPerSecond() {
        engine.setScreen(new Recording("a"));
        // Sixty-one frames spread over one second, shifted by 1000 ns, give 61 frames but only 60
        // tick intervals.
        for (int i = 0; i <= 60; i++) {
            engine.frame(i * 1_000_000_000L / 60 + 1000, renderer);
        }
        assertTrue(engine.stats.changed);
        assertEquals(61, engine.stats.fps);
        assertEquals(60, engine.stats.tps);
    }

    @Test
    void withoutAScreenAFrameOnlyClears() {
        RecordingGl2 gl = new RecordingGl2();
        Engine bare = new Engine();
        bare.frame(0, new GLES2Renderer(bare, gl, path -> null, RecordingGl2.QUIET, null));
        // 16640 is GL_COLOR_BUFFER_BIT (16384) plus GL_DEPTH_BUFFER_BIT (256), so a frame with no
        // screen clears colour and depth to black and draws nothing.
        assertEquals(List.of("clearColor 0.0 0.0 0.0", "clear 16640"), gl.calls);
    }
}
