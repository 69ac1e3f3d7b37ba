/*
 * Plays a MazeScreen through a real Engine and a GLES2Renderer that records its GL calls, at
 * 1280x720, advancing time by exactly one 60 Hz tick per frame. Saves go to a temporary folder.
 * Clicks and touches enter as engine input events, while mouse look and keys go through
 * DesktopInput. Tests read game state through the screen's getters, and label text through
 * reflection on its private fields.
 */
package maze;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import rennovel.android.GLES2Renderer;
import rennovel.android.RecordingGl2;
import rennovel.core.Engine;
import rennovel.core.InputEvent;
import rennovel.core.Ui;
import rennovel.desktop.DesktopAssets;
import rennovel.desktop.DesktopInput;
import rennovel.desktop.DesktopStorage;

/** The game as the host joins it: DesktopMaze's screen, driven frame by frame through the engine. */
class MazeScreenTest {
    @TempDir
    Path save;

    final Engine engine = new Engine();
    final RecordingGl2 gl = new RecordingGl2();
    final DesktopInput input = new DesktopInput();
    long frames;
    MazeScreen screen;

    /**
     * With withPad, the screen comes from DesktopMaze with the desktop input attached; without it,
     * the screen is a bare MazeScreen. Each call builds a new renderer but reuses the engine,
     * recorder, input and save folder, so a second start reads what the first saved.
     */
    MazeScreen start(boolean withPad) {
        DesktopAssets assets = new DesktopAssets(getClass().getClassLoader(), null, null);
        engine.setAssets(assets);
        engine.setStorage(new DesktopStorage(save.toFile()));
        GLES2Renderer renderer = new GLES2Renderer(engine, gl, RecordingGl2.images(assets), RecordingGl2.QUIET, null);
        renderer.onSurfaceCreated();
        renderer.onSurfaceChanged(1280, 720);
        DesktopMaze game = new DesktopMaze();
        game.setInput(input);
        screen = withPad ? (MazeScreen) game.createScreen(engine) : new MazeScreen();
        engine.setScreen(screen);
        // One tick lets the screen initialise before a test acts on it.
        ticks(1, renderer);
        this.renderer = renderer;
        return screen;
    }

    GLES2Renderer renderer;

    /** Frames of exactly one tick each, with the host's capture sync after each. */
    void ticks(int n, GLES2Renderer r) {
        for (int i = 0; i < n; i++) {
            frames++;
            // The frame time is in nanoseconds: frame n sits at n times 16,666,667 ns, so each
            // call moves the clock by one 1/60 s step.
            engine.frame(frames * 16_666_667L, r);
            // Capture is synced after each frame, as the host does.
            input.syncCapture();
            // Clearing the log keeps each assertion limited to calls made after it.
            gl.calls.clear();
        }
    }

    void ticks(int n) {
        ticks(n, renderer);
    }

    void click(float x, float y) {
        // A down and an up at the same point, handled in one frame, make a click with pointer 0.
        engine.input.push(InputEvent.DOWN, 0, x, y);
        engine.input.push(InputEvent.UP, 0, x, y);
        ticks(1);
    }

    /**
     * Reads the Ui text for the label id stored in the named private int field.
     */
    static String label(MazeScreen screen, String field) throws Exception {
        Field ui = MazeScreen.class.getDeclaredField("ui");
        Field id = MazeScreen.class.getDeclaredField(field);
        ui.setAccessible(true);
        id.setAccessible(true);
        return ((Ui) ui.get(screen)).text(id.getInt(screen)).toString();
    }

    @Test
    void theMenuFliesAlongTheMenuMazesPathAndLoops() {
        start(true);
        assertEquals(MazeScreen.MENU, screen.getMode());
        Maze maze = screen.getMenuMaze();
        for (int i = 0; i < 40; i++) {
            ticks(25);
            // Blocks are 2 units wide, so the eye position maps to column floor(x/2) and row
            // floor(z/2). For example, an eye at (5.0, 3.2) is block w + 2.
            int block = (int) Math.floor(screen.getEyeZ() / 2f) * maze.w + (int) Math.floor(screen.getEyeX() / 2f);
            boolean onPath = false;
            for (int k = 0; k < maze.pathLen; k++) {
                onPath |= maze.path[k] == block;
            }
            assertTrue(onPath, "tick " + screen.getFlyTick());
        }
        int total = screen.getFlyTotal();
        // Running the remaining ticks of the flight should wrap the fly tick back to 0.
        ticks(total - screen.getFlyTick());
        assertEquals(0, screen.getFlyTick(), "the loop starts again");
    }

    @Test
    void playWalksTheSolutionToTheGemThenNextAndTheCornerIconBackToTheMenu() throws Exception {
        start(true);
        click(640f, 585f);  // PLAY
        assertEquals(MazeScreen.PLAY, screen.getMode());
        assertTrue(input.isCaptureActive(), "the cursor is captured while playing");
        Maze maze = screen.getMaze();

        // turned around, the start cell's border wall stops the walk
        input.cursorMoved(0, 0);
        // The test uses 0.15 degrees per pixel, so a 1200 px move turns the view 180 degrees.
        input.cursorMoved(180f / 0.15f, 0);
        input.keyEvent(DesktopInput.KEY_W, true);
        // After 120 ticks of W the walk has stopped. Thirty more ticks must not move the player,
        // and the block it stopped in must be open.
        ticks(120);
        float x = screen.getPlayerX(), z = screen.getPlayerZ();
        ticks(30);
        assertEquals(x, screen.getPlayerX(), 1e-4f);
        assertEquals(z, screen.getPlayerZ(), 1e-4f);
        assertFalse(maze.isWall((int) (x / 2f), (int) (z / 2f)));

        walkTheSolution();
        assertEquals(MazeScreen.WIN, screen.getMode());
        // Ticks run at 60 per second and the label shows m:ss. For example, 3725 ticks give 62 s,
        // shown as 1:02.
        int seconds = screen.getGameTicks() / 60;
        assertEquals(String.format("%d:%02d", seconds / 60, seconds % 60), label(screen, "lblTime"));
        assertFalse(input.isCaptureActive() || input.isCursorCaptureWanted());

        int variant = screen.getVariant();
        click(640f, 468f);  // NEXT
        assertEquals(MazeScreen.PLAY, screen.getMode());
        assertNotSame(maze, screen.getMaze());
        assertNotEquals(variant, screen.getVariant());
        assertEquals(1, screen.getGameTicks(), "the clock starts again");

        walkTheSolution();
        assertEquals(MazeScreen.WIN, screen.getMode());
        click(1270f, 10f);  // the corner icon
        assertEquals(MazeScreen.MENU, screen.getMode());
        // In the win panel, the corner icon goes back to the menu and leaves the music setting as
        // it was.
        assertTrue(screen.isSoundOn(), "in the win panel the icon is no music toggle");
    }

    /** Aims at each next block of the solution with the mouse, holding W. */
    void walkTheSolution() {
        Maze maze = screen.getMaze();
        float cursor = 0f;
        input.cursorMoved(cursor, 0);
        input.keyEvent(DesktopInput.KEY_W, true);
        for (int k = 1; k < maze.pathLen && screen.getMode() == MazeScreen.PLAY; k++) {
            // This is the centre of the path block: column path % w and row path / w, each plus
            // 0.5, times the 2-unit block size.
            float tx = (maze.path[k] % maze.w + 0.5f) * 2f, tz = (maze.path[k] / maze.w + 0.5f) * 2f;
            // Each block gets at most 200 ticks, so a stuck walk still ends.
            for (int guard = 0; guard < 200 && screen.getMode() == MazeScreen.PLAY; guard++) {
                float dx = tx - screen.getPlayerX(), dz = tz - screen.getPlayerZ();
                if (dx * dx + dz * dz < 0.01f) {
                    break;
                }
                // The test's heading convention has 0 facing -z. atan2(dx, -dz) gives the heading
                // toward the target; for example, a target straight along +x gives 90.
                float turn = (float) Math.toDegrees(Math.atan2(dx, -dz)) - screen.getYaw();
                // This wraps the turn into [-180, 180). For example, 350 gives (350 + 540) % 360 -
                // 180 = -10, and -350 gives 10.
                turn = ((turn % 360f) + 540f) % 360f - 180f;
                // Cursor positions are absolute, so each turn is added to the running total.
                cursor += turn / 0.15f;
                input.cursorMoved(cursor, 0);
                ticks(1);
            }
        }
        input.keyEvent(DesktopInput.KEY_W, false);
    }

    @Test
    void theCornerIconTogglesTheMusicAndTheChoiceIsSavedAndReadBack() throws Exception {
        start(true);
        assertTrue(screen.isSoundOn());
        click(1270f, 10f);
        assertFalse(screen.isSoundOn());
        // The saved file holds one line per setting: a type letter, the key and the value, with 0
        // for off.
        assertEquals("b musicOn 0\n", Files.readString(save.resolve("maze.txt")));
        start(true);
        assertFalse(screen.isSoundOn(), "a new screen reads the choice back");
        click(1270f, 10f);
        assertTrue(screen.isSoundOn());
        assertEquals("b musicOn 1\n", Files.readString(new File(save.toFile(), "maze.txt").toPath()));
    }

    @Test
    void withoutAPadTheLeftHalfIsAStickAndTheRightHalfLooks() {
        start(false);
        click(640f, 585f);
        assertEquals(MazeScreen.PLAY, screen.getMode());
        float yaw = screen.getYaw(), x = screen.getPlayerX(), z = screen.getPlayerZ();

        engine.input.push(InputEvent.DOWN, 1, 1000f, 300f);
        engine.input.push(InputEvent.MOVE, 1, 1072f, 300f);
        ticks(1);
        // A right-half drag of 72 px turns the view by 72/720 times 200 = 20 degrees.
        assertEquals(yaw + 72f / 720f * 200f, screen.getYaw(), 1e-3f);
        engine.input.push(InputEvent.UP, 1, 1072f, 300f);
        // A move that arrives after pointer 1 is lifted must not turn the view.
        engine.input.push(InputEvent.MOVE, 1, 1172f, 300f);
        ticks(1);
        assertEquals(yaw + 20f, screen.getYaw(), 1e-3f, "a released finger turns no more");

        // the floating stick: pushed up from where the thumb came down, it walks forward
        engine.input.push(InputEvent.DOWN, 0, 300f, 500f);
        engine.input.push(InputEvent.MOVE, 0, 300f, 300f);
        ticks(10);
        // The thumb is dragged 200 px up from where it came down, which pins the stick's y at -1.
        assertEquals(-1f, screen.getStickY(), 1e-5f, "dragged past its rim the stick is full");
        float moved = Math.abs(screen.getPlayerX() - x) + Math.abs(screen.getPlayerZ() - z);
        assertTrue(moved > 0.1f, "walked " + moved);
        engine.input.push(InputEvent.UP, 0, 300f, 300f);
        ticks(1);
        assertEquals(0f, screen.getStickY());
    }
}
