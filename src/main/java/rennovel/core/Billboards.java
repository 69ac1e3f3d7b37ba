package rennovel.core;

/**
 * Camera-facing billboards: pure maths, testable on the JVM without an OpenGL context.
 *
 * A billboard is a quad that always turns its face to the camera.
 *
 * Vertex layout (9 floats): x,y,z, u,v, r,g,b,a.
 */
public final class Billboards {

    public static final int VERTEX_FLOATS = 9;

    private Billboards() {
    }

    /**
     * Expands N billboards to camera-facing quads (4 vertices each).
     *
     * @param poses  stride 13: x,y,z = center, w,h = width/height
     *               (extent along the view axes; negative h = lying flat on the
     *               floor), u0,v0 = top-left uv, u1,v1 = bottom-right uv,
     *               r,g,b,a = color
     * @param number number of billboards in poses
     * @param view   view matrix; right axis at 0,4,8, up axis at 1,5,9
     * @param out    stride VERTEX_FLOATS, at least 4*N*VERTEX_FLOATS floats
     */
    public static void expand(float[] poses, int number, float[] view,
                              float[] out) {
        // Right axis comes from indices 0,4,8 and up from 1,5,9, as the expand doc gives them.
        float rx = view[0];
        float ry = view[4];
        float rz = view[8];
        float ux = view[1];
        float uy = view[5];
        float uz = view[9];
        int s = 0;
        int d = 0;
        // Writes 4 * number * VERTEX_FLOATS floats; number 0 writes nothing.
        for (int i = 0; i < number; i++) {
            float px = poses[s];
            float py = poses[s + 1];
            float pz = poses[s + 2];
            // Half extents, e.g. w=2, h=1 with an identity view gives corners at x +-1, y +-0.5.
            float hw = poses[s + 3] * 0.5f;
            float hh = poses[s + 4] * 0.5f;
            float u0 = poses[s + 5];
            float v0 = poses[s + 6];
            float u1 = poses[s + 7];
            float v1 = poses[s + 8];
            float r = poses[s + 9];
            float g = poses[s + 10];
            float b = poses[s + 11];
            float a = poses[s + 12];
            // view right/up scaled by the half extents -> corners
            float rhx, rhy, rhz, uhx, uhy, uhz;
            // A flat billboard ignores the view: it lies in the plane y = py, and its top (v0)
            // edge lies toward -Z.
            if (hh < 0f) {
                // Negative height = lying flat on the floor: right along X,
                // "up" along Z
                rhx = hw;
                rhy = 0f;
                rhz = 0f;
                uhx = 0f;
                uhy = 0f;
                uhz = hh;
            } else {
                rhx = rx * hw;
                rhy = ry * hw;
                rhz = rz * hw;
                uhx = ux * hh;
                uhy = uy * hh;
                uhz = uz * hh;
            }

            //            Tl -- Tr          (screen top)
            //            |     |
            //            Bl -- Br          (screen bottom)
            d = vertex(out, d, px - rhx + uhx, py - rhy + uhy,
                    pz - rhz + uhz, u0, v0, r, g, b, a);
            // Corners are written Tl, Tr, Br, Bl, so each billboard is one quad in winding order;
            // any index buffer must follow this.
            d = vertex(out, d, px + rhx + uhx, py + rhy + uhy,
                    pz + rhz + uhz, u1, v0, r, g, b, a);
            d = vertex(out, d, px + rhx - uhx, py + rhy - uhy,
                    pz + rhz - uhz, u1, v1, r, g, b, a);
            d = vertex(out, d, px - rhx - uhx, py - rhy - uhy,
                    pz - rhz - uhz, u0, v1, r, g, b, a);
            // Same 13-float stride that BillboardBatch writes.
            s += Renderer.BILLBOARD_FLOATS;
        }
    }

    private static int vertex(float[] out, int p, float x, float y, float z,
                              float u, float v, float r, float g, float b,
                              float a) {
        out[p] = x;
        out[p + 1] = y;
        out[p + 2] = z;
        out[p + 3] = u;
        out[p + 4] = v;
        out[p + 5] = r;
        out[p + 6] = g;
        out[p + 7] = b;
        out[p + 8] = a;
        return p + VERTEX_FLOATS;
    }
}
