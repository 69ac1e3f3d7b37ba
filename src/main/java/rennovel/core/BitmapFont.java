/*
 * Draws text as fixed-size glyph cells through a SpriteBatch, moving a pen right by one scaled
 * cell per char and back to x, one scaled cell lower in y, on each newline. Chars outside the
 * glyph table and spaces draw nothing but still advance the pen. The mutable scale is read by
 * every measuring and drawing call.
 */
package rennovel.core;

/**
 * Fixed-cell bitmap font. Glyphs are single-char TextureRegions in
 * consecutive code order starting with firstChar; the cell size is taken
 * from the first glyph.
 */
public final class BitmapFont {

    private final TextureRegion[] glyphs;
    private final int firstChar;
    private final float cellW;
    private final float cellH;
    private float scale = 1f;

    public BitmapFont(TextureRegion[] glyphs, int firstChar) {
        this.glyphs = glyphs;
        this.firstChar = firstChar;
        // The cell size comes from glyphs[0], so an empty array throws here.
        this.cellW = glyphs[0].width;
        this.cellH = glyphs[0].height;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public float getLineHeight() {
        return cellH * scale;
    }

    /**
     * Counts every char, newlines included; for example length 5, cellW 8 and scale 2 give 80.
     */
    public float getTextWidth(int length) {
        return length * cellW * scale;
    }

    public void draw(SpriteBatch batch, String text, float x, float y) {
        float penX = x;
        float penY = y;
        for (int i = 0, n = text.length(); i < n; i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                penX = x;
                // penY grows, so each following line sits at a larger y.
                penY += cellH * scale;
                continue;
            }
            drawGlyph(batch, c, penX, penY);
            penX += cellW * scale;
        }
    }

    /** TextBuffer overload, so callers need not build a String. */
    public void draw(SpriteBatch batch, TextBuffer text, float x, float y) {
        float penX = x;
        float penY = y;
        for (int i = 0, n = text.length(); i < n; i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                penX = x;
                penY += cellH * scale;
                continue;
            }
            drawGlyph(batch, c, penX, penY);
            penX += cellW * scale;
        }
    }

    private void drawGlyph(SpriteBatch batch, char c, float x, float y) {
        int index = c - firstChar;
        // For example firstChar 32 and 'A' (65) give index 33.
        if (index >= 0 && index < glyphs.length && c != ' ') {
            batch.draw(glyphs[index], x, y, cellW * scale, cellH * scale);
        }
    }
}
