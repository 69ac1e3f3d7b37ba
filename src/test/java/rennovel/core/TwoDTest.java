/*
 * Checks the 2D drawing layer and the touch UI. A SpriteBatch with room for two sprites flushes
 * into a recording renderer, so each recorded drawQuads call can be inspected: element 0 of a call
 * is the texture and element 2 the sprite count, and each sprite is 4 vertices of 8 floats.
 * BitmapFont, TextBuffer and Ui all draw or format through that batch. JUnit builds a fresh
 * instance for each test, so every test starts with empty capture, batch and UI state.
 */
package rennovel.core;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class TwoDTest {
    final Capture quads = new Capture("drawQuads");
    /**
     * Room for two sprites means a third sprite, or a change of texture, forces a flush.
     */
    final SpriteBatch batch = new SpriteBatch(quads.renderer, 2);
    /**
     * From the assertions below, font cells are 8×16 pixels, 16 to a row, and cell n holds
     * character 32 + n.
     */
    final BitmapFont font = new BitmapFont(TextureRegion.grid(7, 128, 128, 8, 16, 16, 6), 32);
    /**
     * An 8×8 patch at pixel (104,104) of texture 9, used for plain-coloured quads.
     */
    final TextureRegion white = new TextureRegion().set(9, 128, 128, 104, 104, 8, 8);

    @Test
    void spritesBatchByTextureAndSizeWithTheirTintInEveryVertex() {
        TextureRegion region = new TextureRegion().set(3, 256, 128, 64, 32, 32, 32);
        // u0 = 64 / 256 = 0.25 and v1 = (32 + 32) / 128 = 0.5.
        assertEquals(0.25f, region.u0);
        assertEquals(0.5f, region.v1);
        batch.begin(new Mat4());
        batch.setColor(1f, 0.5f, 0f, 0.25f);
        // The sprite is drawn at its pixel size, 32×32, so its far corner is at x 10 + 32 = 42.
        batch.draw(region, 10f, 20f);
        batch.draw(region, 0f, 0f, 4f, 4f);
        batch.draw(region, 0f, 0f, 4f, 4f);
        batch.draw(white, 0f, 0f, 1f, 1f);
        batch.drawRotated(white, 0f, 0f, 2f, 4f, 90f);
        batch.end();
        // Three region sprites split 2 + 1 because of the two-sprite capacity, and the two white
        // sprites share a third call on texture 9.
        assertEquals(3, batch.getDrawCalls());
        assertEquals(3, quads.calls.get(0)[0]);
        assertEquals(2, quads.calls.get(0)[2]);
        assertEquals(9, quads.calls.get(2)[0]);
        // the first corner: x, y, u, v, then the tint
        assertArrayEquals(new float[] {10f, 20f, 0.25f, 0.25f, 1f, 0.5f, 0f, 0.25f},
                java.util.Arrays.copyOf(quads.data(0), 8));
        // the far corner of the first sprite is at its pixel size
        assertEquals(42f, quads.data(0)[16]);
        // turned 90 degrees, the bottom-left corner of a 2x4 sprite sits at (2, -1)
        assertEquals(2f, quads.data(2)[32], 1e-5f);
        assertEquals(-1f, quads.data(2)[33], 1e-5f);
        // Drawing after end is a state error.
        assertThrows(IllegalStateException.class, () -> batch.draw(white, 0f, 0f));
        // The batch refuses a capacity of 2000 sprites.
        assertThrows(IllegalArgumentException.class, () -> new SpriteBatch(quads.renderer, 2000));
    }

    @Test
    void fontsDrawCellsLineByLineAndTextBuffersFormatWithoutGarbage() {
        batch.begin(new Mat4());
        font.setScale(2f);
        font.draw(batch, "A\n B~", 0f, 0f);
        batch.end();
        // 'A' and 'B' fill the batch's two slots, so both are in the first call and 'B' starts at
        // float 32.
        float[] first = quads.data(0);
        // 'A' is cell 33: column 1, row 2
        assertEquals(8f / 128f, first[2]);
        assertEquals(32f / 128f, first[3]);
        // the space draws nothing but moves the pen: 'B' is on the second line, one cell in
        float[] second = quads.data(0);
        assertEquals(16f, second[32]);
        assertEquals(32f, second[33]);
        // At scale 2 a line is 16 × 2 = 32 pixels, and three characters span 3 × 8 × 2 = 48.
        assertEquals(32f, font.getLineHeight());
        assertEquals(48f, font.getTextWidth(3));

        // The buffer holds 12 characters; appends past that are cut, as the Long.MIN_VALUE case
        // shows.
        TextBuffer text = new TextBuffer(12);
        assertEquals("-42:07", text.append(-42).append(':').append('0').append(7).toString());
        assertEquals("3.14", text.clear().append(3.14159f, 2).toString());
        assertEquals("-0.5", text.clear().append(-0.5f, 1).toString());
        assertEquals("NaN", text.clear().append(Float.NaN, 2).toString());
        assertEquals("-92233720368", text.clear().append(Long.MIN_VALUE).toString(), "cut at the capacity");
        char[] out = new char[12];
        assertEquals(12, text.getChars(out));
    }

    final List<String> events = new ArrayList<>();
    final Ui ui = new Ui(8, 16, batch, font, white);

    /**
     * The tests use type 0 as a press, 2 as a drag and 1 as a release; pointer tells concurrent
     * touches apart.
     */
    private boolean touch(int type, int pointer, float x, float y) {
        InputEvent e = new InputEvent();
        e.type = type;
        e.pointer = pointer;
        // the screen is twice the virtual size
        e.x = x * 2f;
        e.y = y * 2f;
        return ui.handle(e);
    }

    @Test
    void buttonsTogglesAndSlidersAnswerTouchesInsideTheirGroup() {
        // The virtual size is 480×320 on a 960×640 screen.
        ui.setViewport(480f, 320f, 960, 640);
        ui.setListener(new Ui.Listener() {
            @Override public void onClick(int id) { events.add("click " + id + " " + ui.isChecked(id)); }
            @Override public void onValueChanged(int id, float value) { events.add("value " + id + " " + value); }
        });
        int button = ui.addButton("GO", 0f, 0f, 100f, 40f, Ui.CENTER, Ui.MIDDLE, 1f);   // 190..290, 140..180
        int toggle = ui.addToggle("SOUND", -10f, 10f, 80f, 30f, Ui.RIGHT, Ui.TOP, 1f, false); // 390..470, 10..40
        int slider = ui.addSlider(100f, -50f, 200f, 20f, Ui.LEFT, Ui.BOTTOM, 0.5f);       // 100..300, 250..270
        int label = ui.addLabel("HI", -4f, -4f, Ui.RIGHT, Ui.BOTTOM, 2f);
        // "HI" at scale 2 is 32×32, so anchoring it bottom-right with a 4-pixel inset puts it at
        // 480 - 4 - 32 = 444 and 320 - 4 - 32 = 284.
        assertEquals(444f, ui.getRectX(label));
        assertEquals(284f, ui.getRectY(label));

        // A press and release on the button clicks it unchecked; the toggle's press and release
        // flips it to checked before its click is reported.
        assertTrue(touch(0, 0, 200f, 150f));
        assertTrue(ui.isPressed(button));
        assertTrue(touch(1, 0, 200f, 150f));
        assertTrue(touch(0, 1, 400f, 20f));
        assertTrue(touch(1, 1, 400f, 20f));
        // a press dragged out of the button is no click
        touch(0, 0, 200f, 150f);
        touch(2, 0, 300f, 150f);
        assertFalse(ui.isPressed(button));
        touch(1, 0, 300f, 150f);
        // Pressing the slider (x 100..300) at 150 gives (150 - 100) / 200 = 0.25; dragging to 400
        // clamps to 1.0, and the release adds no event.
        touch(0, 2, 150f, 260f);
        touch(2, 2, 400f, 260f);
        touch(1, 2, 400f, 260f);
        assertEquals(List.of("click 0 false", "click 1 true", "value 2 0.25", "value 2 1.0"), events);
        assertFalse(touch(0, 3, 10f, 10f), "a miss goes to what is behind the ui");

        // groups: the button only shows with group 1; a disabled toggle swallows presses
        ui.setGroup(button, 1);
        ui.showGroup(2);
        // Only group 2 is shown, so the group-1 button is hidden and the touch falls through.
        assertFalse(touch(0, 0, 200f, 150f));
        ui.showGroup(1);
        ui.setEnabled(toggle, false);
        // The disabled toggle still takes the touch, but no event is added and the count stays at
        // 4.
        assertTrue(touch(0, 1, 400f, 20f));
        assertTrue(touch(1, 1, 400f, 20f));
        assertEquals(4, events.size());
        assertEquals(1f, ui.getValue(slider));
    }

    @Test
    void blockingPanelsSwallowTouchesAndEveryWidgetDraws() {
        ui.setViewport(480f, 320f, 960, 640);
        ui.addPanel(0f, 0f, 100f, 100f, Ui.LEFT, Ui.TOP);
        int blocking = ui.addPanel(0f, 0f, 100f, 100f, Ui.RIGHT, Ui.TOP);
        ui.setBlocking(blocking, true);
        ui.addLabel("TIME", 0f, 0f, Ui.CENTER, Ui.MIDDLE, 1f);
        // The panel at the left is not blocking, so a touch there falls through; the blocking one
        // spans x 380..480.
        assertFalse(touch(0, 0, 50f, 50f));
        assertTrue(touch(0, 0, 430f, 50f));
        // Once a blocking panel has claimed a press, later events for that pointer are claimed
        // even outside it.
        assertTrue(touch(2, 0, 10f, 50f), "the drag stays with the panel");
        assertTrue(touch(1, 0, 10f, 50f));

        batch.begin(new Mat4());
        ui.draw();
        batch.end();
        // two panels with four border strips each, and four letters with their shadows
        int sprites = 0;
        // Sprite counts are summed over every call because the two-sprite batch splits the UI into
        // many flushes.
        for (Object[] call : quads.calls) {
            sprites += (Integer) call[2];
        }
        assertEquals(2 * 5 + 4 * 2, sprites);
    }
}
