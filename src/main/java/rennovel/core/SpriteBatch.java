package rennovel.core;

/** A libGDX-style batcher for screen-space quads. {@link #begin(Mat4)}, a run of
 *  {@link #draw(TextureRegion, float, float)} calls, then {@link #end()} — flushed
 *  lazily into as few {@link Renderer#drawQuads} calls as possible (the batch breaks
 *  on texture change and fills at {@code maxSprites}).
 *
 *  <p>Vertices are built CPU-side; sprites draw in call order. */
public final class SpriteBatch {

    // Vertex layout: x, y, u, v, r, g, b, a.
    private static final int FLOATS_PER_SPRITE = Renderer.QUAD_FLOATS_PER_VERTEX * 4;

    private final Renderer renderer;
    private final int maxSprites;
    private final float[] data;
    private final Mat4 identity = new Mat4();

    private int count;          // sprites pending flush
    private int pos;            // float write index
    private int texture = -1;   // -1 = no texture bound yet
    private boolean drawing;
    private int drawCalls;

    // Current tint, baked into each vertex.
    private float cr = 1, cg = 1, cb = 1, ca = 1;

    /** @param maxSprites the batch flushes when this many quads accumulate. */
    public SpriteBatch(Renderer renderer, int maxSprites) {
        if (maxSprites < 1 || maxSprites > Renderer.MAX_QUADS) {
            throw new IllegalArgumentException("maxSprites must be 1..1024");
        }
        this.renderer = renderer;
        this.maxSprites = maxSprites;
        // 8 floats per vertex times 4 corners gives 32 floats per sprite. For example, 1024
        // sprites need 32768 floats.
        data = new float[maxSprites * FLOATS_PER_SPRITE];
    }

    /** Begin a batch with the given projection; sets the renderer's camera. */
    public void begin(Mat4 projection) {
        if (drawing) {
            throw new IllegalStateException("begin() called twice");
        }
        drawing = true;
        drawCalls = 0;
        count = 0;
        pos = 0;
        // Resetting the texture makes the first draw go through prepare's switch. The flush there
        // does nothing because count is 0.
        texture = -1;
        // An identity view means sprite positions are taken directly in projection units.
        renderer.setCamera(projection, identity);
    }

    /** Flush the pending batch and end. */
    public void end() {
        if (!drawing) {
            throw new IllegalStateException("end() without begin()");
        }
        flush();
        drawing = false;
    }

    /** Tint for subsequently batched sprites. Baked into vertices, so changing it
     *  mid-batch never breaks one. */
    public void setColor(float r, float g, float b, float a) {
        cr = r;
        cg = g;
        cb = b;
        ca = a;
    }

    /** Number of {@link Renderer#drawQuads} calls the last batch issued. */
    public int getDrawCalls() {
        return drawCalls;
    }

    /** Draw {@code region} at {@code x, y} (projection units) at its pixel size. */
    public void draw(TextureRegion region, float x, float y) {
        // Region width and height are pixel sizes, so a pixel-unit projection draws the region at
        // 1:1.
        draw(region, x, y, region.width, region.height);
    }

    /** Draw {@code region} at {@code x, y} with the given size. */
    public void draw(TextureRegion region, float x, float y, float width, float height) {
        prepare(region.texture);
        float x2 = x + width;
        float y2 = y + height;
        vertex(x, y, region.u0, region.v0);
        vertex(x2, y, region.u1, region.v0);
        vertex(x2, y2, region.u1, region.v1);
        vertex(x, y2, region.u0, region.v1);
        count++;
    }

    /** Draw {@code region} centered at {@code x, y}, rotated by {@code degrees}
     *  counter-clockwise about that center. Corners are transformed CPU-side. */
    public void drawRotated(TextureRegion region, float x, float y,
                            float width, float height, float degrees) {
        prepare(region.texture);
        double rad = degrees * (Math.PI / 180.0);
        float c = (float) Math.cos(rad);
        float s = (float) Math.sin(rad);
        float hw = width * 0.5f;
        float hh = height * 0.5f;
        // Offsets from center, counter-clockwise from bottom-left: BL, BR, TR, TL.
        vertex(x + (-hw * c + hh * s), y + (-hw * s - hh * c), region.u0, region.v0);
        vertex(x + (hw * c + hh * s), y + (hw * s - hh * c), region.u1, region.v0);
        vertex(x + (hw * c - hh * s), y + (hw * s + hh * c), region.u1, region.v1);
        vertex(x + (-hw * c - hh * s), y + (-hw * s + hh * c), region.u0, region.v1);
        count++;
    }

    // Flush if the texture changed or the batch is full, then switch texture.
    private void prepare(int tex) {
        if (!drawing) {
            throw new IllegalStateException("draw() outside begin()/end()");
        }
        // The check runs before the four vertices are written, so data never holds more than
        // maxSprites quads.
        if (tex != texture || count == maxSprites) {
            flush();
            // The texture is switched only after the flush, so the pending quads draw with the
            // texture they were batched under.
            texture = tex;
        }
    }

    private void vertex(float x, float y, float u, float v) {
        float[] d = data;
        int p = pos;
        d[p] = x;
        d[p + 1] = y;
        d[p + 2] = u;
        d[p + 3] = v;
        d[p + 4] = cr;
        d[p + 5] = cg;
        d[p + 6] = cb;
        d[p + 7] = ca;
        pos = p + Renderer.QUAD_FLOATS_PER_VERTEX;
    }

    private void flush() {
        // An empty batch issues no drawQuads call and does not count toward drawCalls.
        if (count == 0) {
            return;
        }
        renderer.drawQuads(texture, data, count);
        drawCalls++;
        count = 0;
        pos = 0;
    }
}
