package rennovel.core;

/** A rectangle on a texture as normalized UVs — the libGDX-style sub-image handle.
 *  Fill it in place with {@link #set} (rebind a region per frame without
 *  allocating) or slice a whole atlas with {@link #grid}. Pass regions to
 *  {@link SpriteBatch#draw(TextureRegion, float, float)}. */
public final class TextureRegion {

    /** Backend texture handle. */
    public int texture;

    /** Normalized UV rectangle; {@code u0,v0} is the top-left corner of the sub-image. */
    public float u0, v0, u1, v1;

    /** Region size in pixels, as given to {@link #set}. */
    public float width, height;

    public TextureRegion() {
    }

    /** Rebind this region (returned for chaining).
     *  @param w,h pixel size of the sub-image
     *  @param texW,texH the texture's pixel size
     *  @param x,y top-left corner of the sub-image, in pixels */
    public TextureRegion set(int texture, int texW, int texH, int x, int y, int w, int h) {
        this.texture = texture;
        // UVs are pixel positions divided by the texture size. For example, x 64 and w 32 on a
        // 256-wide texture give u0 0.25 and u1 0.375.
        u0 = x / (float) texW;
        v0 = y / (float) texH;
        u1 = (x + w) / (float) texW;
        v1 = (y + h) / (float) texH;
        // The pixel size is kept for SpriteBatch's default draw size.
        width = w;
        height = h;
        return this;
    }

    /** Split an atlas into a {@code cols x rows} grid of equal regions, row-major
     *  from the top-left cell. */
    public static TextureRegion[] grid(int texture, int texW, int texH,
                                       int cellW, int cellH, int cols, int rows) {
        TextureRegion[] out = new TextureRegion[cols * rows];
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                // Index r*cols + c; for example, with 4 columns, index 6 is row 1, column 2.
                out[r * cols + c] = new TextureRegion()
                    .set(texture, texW, texH, c * cellW, r * cellH, cellW, cellH);
            }
        }
        return out;
    }
}
