/*
 * Runs a desktop game in a GLFW window. main builds the game object by reflection. run then starts
 * GLFW, creates a hidden window with an OpenGL context, and wires the engine to assets, storage,
 * optional audio and a GLES2Renderer; the window is shown only once the renderer knows its first
 * framebuffer size. GLFW callbacks run on the same thread as the loop and update fields that push
 * and the loop read: cursor position, framebuffer size, mouseDown and iconified. The loop polls,
 * draws, syncs mouse capture, pumps audio and swaps buffers until a close is requested. Cleanup
 * then runs, and a stored renderer failure is rethrown.
 */
package rennovel.desktop.host;

import static org.lwjgl.glfw.Callbacks.glfwFreeCallbacks;
import static org.lwjgl.glfw.GLFW.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.lwjgl.glfw.GLFWErrorCallback;
import org.lwjgl.glfw.GLFWImage;
import org.lwjgl.glfw.GLFWVidMode;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GLCapabilities;

import rennovel.android.GLES2Renderer;
import rennovel.core.Engine;
import rennovel.core.InputEvent;
import rennovel.desktop.AppDirs;
import rennovel.desktop.ConsoleLog;
import rennovel.desktop.DesktopAssets;
import rennovel.desktop.DesktopInput;
import rennovel.desktop.DesktopStorage;
import rennovel.desktop.Game;
import rennovel.desktop.GameConfig;
import rennovel.desktop.InputAware;
import rennovel.desktop.Platform;
import rennovel.desktop.SetupException;
import rennovel.desktop.WindowIcon;

/**
 * Ikkunaloop koko ohjelmalle: avaa GLFW-ikkunan, tekee OpenGL 2.0 -kontekstin, käynnistää
 * moottorin ja rendererin, välittää näppäimistön ja hiiren syötteen ja ajaa loopin.
 *
 *  - ikkuna luodaan piilossa (GLFW_VISIBLE = false) ja näytetään vasta, kun kaikki on valmiina
 *  - hiiren vasen nappi ja liike välitetään moottorille kosketustapahtumina
 *  - glfwSetInputMode(CURSOR, CURSOR_DISABLED) + raaka hiiren liike, kun DesktopInput kaappaa hiiren
 *  - glfwSwapInterval(1) = v-sync; FPS/TPS voidaan näyttää ikkunan otsikossa
 */
public final class Host {

    private final Game game;
    private final GameConfig config;
    /**
     * One log instance is shared by the audio backend, the renderer and shutdown.
     */
    private final ConsoleLog log = new ConsoleLog();
    private final Engine engine = new Engine();
    /**
     * Receives raw key, cursor and focus events and owns the mouse-capture state that push, the
     * mouse callbacks and applyCapture consult.
     */
    private final DesktopInput input = new DesktopInput();

    /**
     * GLFW window handle, 0 until createWindow succeeds; shutdown checks it because it also runs
     * after a failed setup.
     */
    private long window;
    private GLES2Renderer renderer;
    private OpenAlAudio audio;
    /**
     * Set by the renderer's failure listener; if non-null after cleanup, run throws with this
     * message.
     */
    private String failure;
    private boolean vsync, iconified, fullscreen, mouseDown, rawMouse;
    /**
     * Last cursor position in window (screen) coordinates, not framebuffer pixels; push scales it.
     */
    private double cursorX, cursorY;
    // Backbufferin koko framebuffer-pikseleissä (voi poiketa ikkunan koosta)
    private int framebufferWidth, framebufferHeight;
    private int savedX, savedY, savedWidth, savedHeight;  // ikkunamoodin geometria, talteen
    /**
     * Reusable one-element out-arrays for GLFW size queries, shared by start, push and
     * toggleFullscreen, so their contents are valid only right after the call that filled them.
     */
    private final int[] sizeW = new int[1], sizeH = new int[1];

    /**
     * A null config from the game falls back to defaults, so no later code needs a null check on
     * config.
     */
    private Host(Game game) {
        this.game = game;
        GameConfig given = game.config();
        this.config = given != null ? given : new GameConfig();
    }

    /**
     * The game class comes from the rennovel.game property and needs a no-argument constructor
     * reachable through reflection; an empty or missing name stops before any window is opened.
     */
    public static void main(String[] args) throws Exception {
        // macOS: AWT headless-tilaan, ettei AWT avaa omaa ikkunaa
        if (System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac"))
            System.setProperty("java.awt.headless", "true");
        String gameClass = System.getProperty("rennovel.game");
        if (gameClass == null || gameClass.length() == 0)
            throw new IllegalStateException("No game class. Put Rennovel-Game: your.package.YourGame into the jar manifest, or start with --game=your.package.YourGame");
        // initialize=true runs the class's static initializers; a missing class, constructor or
        // wrong type throws straight out of main before GLFW is touched.
        Game game = (Game) Class.forName(gameClass, true, Host.class.getClassLoader())
                .getDeclaredConstructor().newInstance();
        new Host(game).run();
    }

    private void run() throws Exception {
        // Installed before glfwInit so that errors from initialization itself are also printed to
        // stderr.
        GLFWErrorCallback cb = GLFWErrorCallback.createPrint(System.err).set();
        if (!glfwInit())
            throw new IllegalStateException("The window system cannot be started (is there a screen?).");
        // The finally block runs even when createWindow or start throws, so shutdown has to cope
        // with a window of 0 and a null audio.
        try {
            createWindow();
            start();
            loop();
        } finally {
            shutdown();
            glfwTerminate();
            cb.free();
        }
        // Checked only after cleanup, so the error reaches the caller after the window and GLFW
        // are gone.
        if (failure != null)
            throw new IllegalStateException("The graphics do not work on this computer: " + failure
                    + "\nTry to update the graphics driver.");
    }

    private void createWindow() {
        glfwDefaultWindowHints();
        glfwWindowHint(GLFW_VISIBLE, GLFW_FALSE);
        // No monitor and no shared context are passed, so the window starts in windowed mode at
        // the configured size.
        window = glfwCreateWindow(config.width, config.height, config.title, 0, 0);
        if (window == 0) throw new IllegalStateException("Cannot open a window with OpenGL 2.0. Update the graphics driver.");
        setWindowIcon();
        long screen = glfwGetPrimaryMonitor();
        GLFWVidMode mode = screen != 0 ? glfwGetVideoMode(screen) : null;
        // Centres horizontally and places the window a third of the way down; on a 1920x1080 mode
        // with a 1280x720 window this gives (320, 120). Math.max keeps the corner on screen when
        // the window is larger than the mode.
        if (mode != null)
            glfwSetWindowPos(window, Math.max(0, (mode.width() - config.width) / 2),
                    Math.max(0, (mode.height() - config.height) / 3));
        // The context must be current before GL.createCapabilities, which loads the GL functions
        // for this thread; LwjglGl2 later reads those capabilities.
        glfwMakeContextCurrent(window);
        GLCapabilities caps = GL.createCapabilities();
        if (!caps.OpenGL20) throw new IllegalStateException("OpenGL 2.0 or newer is needed.");
        String v = System.getProperty("rennovel.vsync");
        // The system property wins over the config; any value except "false" (ignoring case) turns
        // v-sync on, so "0" still enables it.
        vsync = v != null ? !v.equalsIgnoreCase("false") : config.vsync;
        glfwSwapInterval(vsync ? 1 : 0);
    }

    private void setWindowIcon() {
        try {
            List<BufferedImage> icons = WindowIcon.load();
            if (icons.isEmpty()) return;
            // GLFWImage only stores the pixel address, so these references keep the RGBA buffers
            // alive until glfwSetWindowIcon has copied them.
            List<ByteBuffer> keepAlive = new ArrayList<>();
            // Off-heap struct array, freed in the finally block whether or not setting the icon
            // succeeds.
            GLFWImage.Buffer images = GLFWImage.malloc(icons.size());
            try {
                for (int i = 0; i < icons.size(); i++) {
                    BufferedImage icon = icons.get(i);
                    ByteBuffer rgba = WindowIcon.rgba(icon);
                    keepAlive.add(rgba);
                    images.get(i).set(icon.getWidth(), icon.getHeight(), rgba);
                }
                glfwSetWindowIcon(window, images);   // kopioi pikselit heti -> puskurit saa vapaaksi
            } finally {
                images.free();
            }
            WindowIcon.applyTaskbar();
        } catch (Throwable t) {
            // ikoni on kosmetiikkaa - peli käynnistyy ilmankin
        }
    }

    /**
     * Order matters: the engine gets assets, storage and audio before the renderer and screen
     * exist, and onSurfaceChanged gets a real size before callbacks that call the renderer are
     * installed.
     */
    private void start() {
        Platform platform;
        try { platform = Platform.detect(); }
        catch (SetupException e) { throw new IllegalStateException(e.getMessage()); }
        String dir = System.getProperty("rennovel.assets");
        DesktopAssets assets = new DesktopAssets(Host.class.getClassLoader(),
                dir != null ? new File(dir) : null,
                new File("assets"));
        engine.setAssets(assets);
        engine.setStorage(new DesktopStorage(AppDirs.dataDir(platform, config.appName)));
        // Ääni on valinnainen: create voi palauttaa null
        audio = OpenAlAudio.create(assets, log);
        if (audio != null) engine.setAudio(audio);
        // The listener records the message and requests a close, so the loop ends at its next
        // close check and run reports the failure.
        renderer = new GLES2Renderer(engine, new LwjglGl2(), new ImageIoLoader(assets), log,
                new GLES2Renderer.FailureListener() {
                    @Override public void onFailure(String message) {
                        failure = message;
                        glfwSetWindowShouldClose(window, true);
                    }
                });
        // The game gets the DesktopInput before createScreen, so the screen it builds can already
        // use it.
        if (game instanceof InputAware) ((InputAware) game).setInput(input);
        engine.setScreen(game.createScreen(engine));
        renderer.onSurfaceCreated();
        // On scaled displays the framebuffer can be larger than the window; the renderer is always
        // given framebuffer pixels.
        glfwGetFramebufferSize(window, sizeW, sizeH);
        framebufferWidth = sizeW[0];
        framebufferHeight = sizeH[0];
        renderer.onSurfaceChanged(framebufferWidth, framebufferHeight);
        installCallbacks();
        // Seeds the cursor position so a click before any cursor movement is still reported at the
        // right place.
        double[] mx = new double[1], my = new double[1];
        glfwGetCursorPos(window, mx, my);
        cursorX = mx[0];
        cursorY = my[0];
        // Switching to fullscreen while the window is still hidden avoids showing the windowed
        // frame first.
        if (config.fullscreen) toggleFullscreen();
        glfwShowWindow(window);
    }

    private void installCallbacks() {
        glfwSetFramebufferSizeCallback(window, (w, width, height) -> {
            if (width <= 0 || height <= 0) return;          // minimointi antaa nollakoon
            framebufferWidth = width;
            framebufferHeight = height;
            renderer.onSurfaceChanged(width, height);
        });
        glfwSetCursorPosCallback(window, (w, x, y) -> {
            cursorX = x;
            cursorY = y;
            input.cursorMoved(x, y);
            if (mouseDown && !input.isCaptureActive()) push(InputEvent.MOVE);   // dragi jatkuu
        });
        glfwSetMouseButtonCallback(window, (w, button, action, mods) -> {
            // Only the left button is forwarded; other buttons are ignored.
            if (button != GLFW_MOUSE_BUTTON_LEFT) return;
            // A press during capture or while already down is ignored, and a release only counts
            // after a forwarded press, so every UP is paired with one DOWN.
            if (action == GLFW_PRESS && !mouseDown && !input.isCaptureActive()) {
                mouseDown = true;
                push(InputEvent.DOWN);
            } else if (action == GLFW_RELEASE && mouseDown) {
                mouseDown = false;
                push(InputEvent.UP);
            }
        });
        // The environment is read once when the callbacks are installed, not on each key.
        final boolean debugKeys = System.getenv("RENNOVEL_KEYDEBUG") != null;
        glfwSetKeyCallback(window, (w, key, scancode, action, mods) -> {
            // Jos GLFW ei tunnista näppäintä (key == -1), tunnetut X11-scancodet mapataan GLFW-koodeihin.
            int k = key != GLFW_KEY_UNKNOWN ? key : keyFromX11Scancode(scancode);
            if (debugKeys)   // ad-hoc diagnostiikka, piilossa ilman env-muuttujaa
                System.err.println("key=" + key + " (used " + k + ") scancode=" + scancode + " action=" + action);
            // Only PRESS and RELEASE reach the input; GLFW_REPEAT events are dropped.
            if (action == GLFW_PRESS) input.keyEvent(k, true);
            else if (action == GLFW_RELEASE) input.keyEvent(k, false);
            // Shortcuts fire on press only, so holding F11 does not keep toggling fullscreen.
            if (action != GLFW_PRESS) return;
            if (k == GLFW_KEY_ESCAPE && config.escapeCloses) glfwSetWindowShouldClose(window, true);
            else if (k == GLFW_KEY_F11 || (k == GLFW_KEY_ENTER && (mods & GLFW_MOD_ALT) != 0)) toggleFullscreen();
        });
        glfwSetWindowIconifyCallback(window, (w, iconified) -> {
            this.iconified = iconified;
            // Minimizing pauses the engine; the loop also stops drawing while iconified is true.
            if (iconified) engine.pause(); else engine.resume();
        });
        // Fokuksen menetys: input saa tiedon, ja kesken oleva drag päätetään.
        glfwSetWindowFocusCallback(window, (w, focused) -> {
            input.focusChanged(focused);
            if (!focused && mouseDown) {
                mouseDown = false;
                push(InputEvent.UP);
            }
        });
    }

    /** X11-scancode -> GLFW-näppäinkoodi (WASD ja nuolet). -1 = ei tunnettu. */
    private static int keyFromX11Scancode(int scancode) {
        switch (scancode) {
            case 25: return GLFW_KEY_W;
            case 38: return GLFW_KEY_A;
            case 39: return GLFW_KEY_S;
            case 40: return GLFW_KEY_D;
            case 111: return GLFW_KEY_UP;
            case 113: return GLFW_KEY_LEFT;
            case 114: return GLFW_KEY_RIGHT;
            case 116: return GLFW_KEY_DOWN;
            default: return GLFW_KEY_UNKNOWN;
        }
    }

    /**
     * Converts window coordinates to framebuffer pixels: with a window of 800x600 and a
     * framebuffer of 1600x1200 the scale is 2, so a cursor at (100, 50) is pushed as (200, 100). A
     * zero window size falls back to scale 1.
     */
    private void push(int action) {
        glfwGetWindowSize(window, sizeW, sizeH);
        float scaleX = sizeW[0] > 0 ? (float) framebufferWidth / sizeW[0] : 1f;
        float scaleY = sizeH[0] > 0 ? (float) framebufferHeight / sizeH[0] : 1f;
        engine.input.push(action, 0, (float) cursorX * scaleX, (float) cursorY * scaleY);
    }

    /**
     * Runs once per frame after drawing; rawMouse remembers whether raw motion was turned on, so
     * releasing capture only undoes what was actually set.
     */
    private void applyCapture() {
        if (!input.syncCapture()) return;               // sama tila edellisestä kierroksesta
        if (input.isCaptureActive()) {
            glfwSetInputMode(window, GLFW_CURSOR, GLFW_CURSOR_DISABLED);
            if (glfwRawMouseMotionSupported()) {        // raaka liike = ei käyttöjärjestelmän kiihdytystä
                glfwSetInputMode(window, GLFW_RAW_MOUSE_MOTION, GLFW_TRUE);
                rawMouse = true;
            }
        } else {
            if (rawMouse) {
                glfwSetInputMode(window, GLFW_RAW_MOUSE_MOTION, GLFW_FALSE);
                rawMouse = false;
            }
            glfwSetInputMode(window, GLFW_CURSOR, GLFW_CURSOR_NORMAL);
        }
    }

    /**
     * Entering fullscreen saves the windowed position and size, then takes the monitor's current
     * video mode; leaving restores the saved geometry. Without a primary monitor or video mode
     * nothing changes and fullscreen stays false.
     */
    private void toggleFullscreen() {
        if (!fullscreen) {
            long screen = glfwGetPrimaryMonitor();
            GLFWVidMode mode = screen != 0 ? glfwGetVideoMode(screen) : null;
            if (mode == null) return;
            int[] x = new int[1], y = new int[1];
            glfwGetWindowPos(window, x, y);
            glfwGetWindowSize(window, sizeW, sizeH);
            savedX = x[0];
            savedY = y[0];
            savedWidth = sizeW[0];
            savedHeight = sizeH[0];
            glfwSetWindowMonitor(window, screen, 0, 0, mode.width(), mode.height(), mode.refreshRate());
            fullscreen = true;
        } else {
            glfwSetWindowMonitor(window, 0, savedX, savedY, savedWidth, savedHeight, GLFW_DONT_CARE);
            fullscreen = false;
        }
        // The swap interval is set again after the mode switch.
        glfwSwapInterval(vsync ? 1 : 0);
    }

    private void loop() {
        while (!glfwWindowShouldClose(window)) {
            if (iconified) {
                // While minimized the loop waits up to 0.1 s for events instead of spinning, and
                // draws nothing.
                glfwWaitEventsTimeout(0.1);
                continue;
            }
            glfwPollEvents();
            // Polling may have run the iconify or close callbacks, so both are checked again
            // before drawing.
            if (iconified || glfwWindowShouldClose(window)) continue;
            renderer.onDrawFrame();
            applyCapture();
            if (audio != null) audio.pump();
            glfwSwapBuffers(window);
            // The flag is cleared here, so the title is rebuilt only when the engine reports new
            // numbers.
            if (engine.stats.changed) {
                engine.stats.changed = false;
                if (config.fpsInTitle)
                    glfwSetWindowTitle(window, config.title + "  " + engine.stats.fps + " fps, " + engine.stats.tps + " tps");
            }
        }
    }

    private void shutdown() {
        // The pause is guarded so audio and the window are still released if it throws.
        try {
            engine.pause();
        } catch (RuntimeException t) {
            log.error("pause failed: " + t);
        }
        if (audio != null) audio.release();
        if (window != 0) {
            // Callback objects are freed before the window is destroyed.
            glfwFreeCallbacks(window);
            glfwDestroyWindow(window);
        }
    }
}
