package rennovel.core;

/**
 * The platform-agnostic core: holds the current Screen, the platform
 * services (Assets, Audio, Storage) and the input buffer; the platform calls
 * frame once per render frame and pause/resume at lifecycle events.
 */
public final class Engine {

    /** Platform-filled input buffer. */
    public final InputQueue input = new InputQueue(256);

    /** Frame/tick counters. */
    public final Stats stats = new Stats();

    private final TickClock clock = new TickClock();
    private Assets assets;
    private Audio audio = new NullAudio();
    private Storage storage = new MemoryStorage();
    private final Object lock = new Object();

    private Screen screen;
    private Screen pending;

    public void setAssets(Assets assets) {
        this.assets = assets;
    }

    /** Platform audio (default: silence). */
    public void setAudio(Audio audio) {
        // Audio is never null, so pause and resume can call it without checks.
        this.audio = audio != null ? audio : new NullAudio();
    }

    public Audio getAudio() {
        return audio;
    }

    /** Platform storage (default: in-memory). */
    public void setStorage(Storage storage) {
        this.storage = storage != null ? storage : new MemoryStorage();
    }

    public Storage getStorage() {
        return storage;
    }

    public Assets getAssets() {
        return assets;
    }

    /** Any thread; the switch happens at the start of the next frame. */
    public void setScreen(Screen screen) {
        synchronized (lock) {
            // The last call before the next frame wins; passing null keeps the current screen.
            pending = screen;
        }
    }

    /** Called once per render frame. */
    public void frame(long nanoTime, Renderer renderer) {
        Screen next;
        synchronized (lock) {
            next = pending;
            pending = null;
        }
        if (next != null) {
            if (screen != null) {
                // The old screen is disposed before the new one is initialized.
                screen.dispose();
            }
            screen = next;
            screen.init(this, renderer);
            // The time spent switching is not made up as catch-up ticks.
            clock.reset();
        }
        if (screen == null) {
            // Without a screen the frame is only cleared to black.
            renderer.clear(0f, 0f, 0f);
            stats.frame(nanoTime, 0);
            return;
        }
        int ticks = clock.poll(nanoTime);
        // ticks may be 0; render always follows the updates of this frame.
        for (int i = 0; i < ticks; i++) {
            screen.update();
        }
        stats.frame(nanoTime, ticks);
        screen.render(renderer);
    }

    public void pause() {
        if (screen != null) {
            screen.pause();
        }
        audio.pauseAll();
    }

    public void resume() {
        // The paused time is not replayed as ticks, and input queued before the pause is dropped.
        clock.reset();
        input.clear();
        audio.resumeAll();
        if (screen != null) {
            screen.resume();
        }
    }

    /** Total ticks counted by the engine clock. */
    public long getTotalTicks() {
        return clock.getTotalTicks();
    }
}
