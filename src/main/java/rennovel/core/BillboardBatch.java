package rennovel.core;

/**
 * Camera-facing billboards batched per texture and blend mode.
 *
 * begin -> draw x N -> end
 *
 * Each billboard takes 13 floats (x,y,z, w,h, u0,v0,u1,v1, r,g,b,a); the batch
 * is handed to Renderer.drawBillboards on a texture or blend switch, when full,
 * and at end().
 */
public final class BillboardBatch {

    private final Renderer renderer;
    private final int maxBillboards;
    private final float[] data;

    private int count;
    private int pos;
    private int texture = -1;
    private boolean drawing;
    private boolean additive;
    private int drawCalls;

    private float cr = 1f;
    private float cg = 1f;
    private float cb = 1f;
    private float ca = 1f;

    public BillboardBatch(Renderer renderer, int maxBillboards) {
        if (maxBillboards < 1 || maxBillboards > Renderer.MAX_BILLBOARDS) {
            throw new IllegalArgumentException("maxBillboards must be 1..512");
        }
        this.renderer = renderer;
        this.maxBillboards = maxBillboards;
        // 13 floats per billboard, so at most 512 * 13 = 6656 floats.
        this.data = new float[maxBillboards * Renderer.BILLBOARD_FLOATS];
    }

    public void begin() {
        if (drawing) throw new IllegalStateException("begin() called twice");
        drawing = true;
        drawCalls = 0;
        count = 0;
        pos = 0;
        // -1 matches no texture, so the first draw sets it; that flush has nothing queued and does
        // nothing.
        texture = -1;
    }

    public void end() {
        if (!drawing) throw new IllegalStateException("end() without begin()");
        flush();
        drawing = false;
    }

    /**
     * Stored per billboard at draw time, so no flush is needed; queued billboards keep their
     * color.
     */
    public void setColor(float r, float g, float b, float a) {
        cr = r;
        cg = g;
        cb = b;
        ca = a;
    }

    public void setAdditive(boolean additive) {
        if (additive != this.additive) {
            // Queued billboards are sent with the old blend mode before it changes; flushing an
            // empty batch does nothing.
            flush();
            this.additive = additive;
        }
    }

    public int getDrawCalls() { return drawCalls; }

    /**
     * Draws one camera-facing quad centered at (x,y,z), width sx along the
     * view's right axis, height sy along the view's up axis.
     */
    public void draw(TextureRegion r, float x, float y, float z,
                     float sx, float sy) {
        if (!drawing) {
            throw new IllegalStateException("draw() outside begin()/end()");
        }
        // One draw call covers one texture and at most maxBillboards entries.
        if (r.texture != texture || count == maxBillboards) {
            flush();
            texture = r.texture;
        }
        float[] d = data;
        int p = pos;
        d[p] = x;
        d[p + 1] = y;
        d[p + 2] = z;
        d[p + 3] = sx;
        d[p + 4] = sy;
        d[p + 5] = r.u0;
        d[p + 6] = r.v0;
        d[p + 7] = r.u1;
        d[p + 8] = r.v1;
        d[p + 9] = cr;
        d[p + 10] = cg;
        d[p + 11] = cb;
        d[p + 12] = ca;
        pos = p + Renderer.BILLBOARD_FLOATS;
        count++;
    }

    /**
     * A billboard lying flat on the floor instead of facing the camera:
     * sx is the X extent, sy the Z extent. Encoded as a negative height.
     */
    public void drawFlat(TextureRegion r, float x, float y, float z,
                         float sx, float sy) {
        // Billboards.expand treats a negative height as lying flat, so sy should be positive here.
        draw(r, x, y, z, sx, -sy);
    }

    private void flush() {
        if (count == 0) return;
        // The whole array is passed; only the first count entries are valid.
        renderer.drawBillboards(texture, data, count, additive);
        drawCalls++;
        count = 0;
        pos = 0;
    }
}
