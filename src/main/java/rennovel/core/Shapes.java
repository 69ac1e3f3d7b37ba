package rennovel.core;

/** Procedural mesh primitives — no asset files needed. A cube with a different
 *  flat colour per face (cheap colour variety without textures), and a lat/long
 *  sphere. Both are plain {@link MeshData} ready for {@code Renderer.createMesh}. */
public final class Shapes {

    private Shapes() {
    }

    // Per face: front, back, right, left, top, bottom.
    private static final float[][] FACE_COLORS = {
        {0.95f, 0.25f, 0.25f, 1f}, {0.25f, 0.85f, 0.35f, 1f},
        {0.30f, 0.45f, 0.95f, 1f}, {0.95f, 0.85f, 0.25f, 1f},
        {0.25f, 0.85f, 0.90f, 1f}, {0.90f, 0.35f, 0.85f, 1f},
    };
    private static final float[][] FACE_NORMALS = {
        {0, 0, 1}, {0, 0, -1}, {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0},
    };

    /** A cube of edge {@code size}, centred at the origin, six flat faces in
     *  varying colours. */
    public static MeshData cube(float size) {
        // A null colour makes buildCube take each face's own entry from FACE_COLORS.
        return buildCube(size, null);
    }

    /** A cube of edge {@code size} using a single colour on every face. */
    public static MeshData cube(float size, float r, float g, float b) {
        return buildCube(size, new float[] {r, g, b, 1f});
    }

    private static MeshData buildCube(float s, float[] single) {
        // Half the edge, so the cube spans -h..h on every axis, centred at the origin.
        float h = s * 0.5f;
        // 6 faces x 4 corners; each corner listed once per face, with that face's
        // colour and normal.
        float[] pos = {
            // front (+z)
            -h, -h, h,  h, -h, h,  h, h, h,  -h, h, h,
            // back (-z)
            h, -h, -h,  -h, -h, -h,  -h, h, -h,  h, h, -h,
            // right (+x)
            h, -h, h,  h, -h, -h,  h, h, -h,  h, h, h,
            // left (-x)
            -h, -h, -h,  -h, -h, h,  -h, h, h,  -h, h, -h,
            // top (+y)
            -h, h, h,  h, h, h,  h, h, -h,  -h, h, -h,
            // bottom (-y)
            -h, -h, -h,  h, -h, -h,  h, -h, h,  -h, -h, h,
        };
        // 24 vertices, because corners are not shared between faces: 72 normal floats, 96 colour
        // floats, and 36 indices for two triangles per face.
        float[] nrm = new float[6 * 4 * 3];
        float[] col = new float[6 * 4 * 4];
        short[] idx = new short[6 * 6];
        for (int f = 0; f < 6; f++) {
            float[] c = single != null ? single : FACE_COLORS[f];
            for (int v = 0; v < 4; v++) {
                // Colour slot of vertex v on face f. For example, face 2, vertex 1 starts at
                // (2*4+1)*4 = 36.
                int ci = (f * 4 + v) * 4;
                col[ci] = c[0]; col[ci + 1] = c[1]; col[ci + 2] = c[2]; col[ci + 3] = c[3];
                int ni = (f * 4 + v) * 3;
                nrm[ni] = FACE_NORMALS[f][0]; nrm[ni + 1] = FACE_NORMALS[f][1]; nrm[ni + 2] = FACE_NORMALS[f][2];
            }
            int base = f * 4;
            int ii = f * 6;
            // Two triangles per face, (0,1,2) and (0,2,3), over the four corners in the order pos
            // lists them. Every face therefore keeps the same winding as its corner order.
            idx[ii] = (short) base; idx[ii + 1] = (short) (base + 1); idx[ii + 2] = (short) (base + 2);
            idx[ii + 3] = (short) base; idx[ii + 4] = (short) (base + 2); idx[ii + 5] = (short) (base + 3);
        }
        return new MeshData(pos, nrm, col, idx);
    }

    /** A UV sphere of {@code radius}, centred at the origin, {@code slices}
     *  longitude segments and {@code stacks} latitude segments, one solid colour. */
    public static MeshData sphere(float radius, int slices, int stacks, float r, float g, float b) {
        // Each ring repeats its first column at j = slices (360 degrees), so a ring holds slices+1
        // vertices. For example, slices 8 and stacks 4 give 9*5 = 45. Indices are cast to short,
        // so counts above 32767 wrap negative.
        int vCount = (slices + 1) * (stacks + 1);
        float[] pos = new float[vCount * 3];
        float[] nrm = new float[vCount * 3];
        float[] col = new float[vCount * 4];

        int vi = 0;
        for (int i = 0; i <= stacks; i++) {
            float lat = 180f * i / stacks;            // degrees, 0..180
            float cosLat = FastMath.cos(lat);
            float sinLat = FastMath.sin(lat);
            for (int j = 0; j <= slices; j++) {
                float lon = 360f * j / slices;        // degrees, 0..360
                float x = sinLat * FastMath.cos(lon);
                float y = cosLat;
                float z = sinLat * FastMath.sin(lon);
                pos[vi * 3] = x * radius;
                pos[vi * 3 + 1] = y * radius;
                pos[vi * 3 + 2] = z * radius;
                nrm[vi * 3] = x;
                nrm[vi * 3 + 1] = y;
                nrm[vi * 3 + 2] = z;
                col[vi * 4] = r; col[vi * 4 + 1] = g; col[vi * 4 + 2] = b; col[vi * 4 + 3] = 1f;
                vi++;
            }
        }

        // Degenerate triangles at the poles are skipped, so the index array is trimmed afterwards.
        short[] full = new short[slices * stacks * 6];
        int ii = 0;
        for (int i = 0; i < stacks; i++) {
            for (int j = 0; j < slices; j++) {
                // a is column j on ring i, and c is the same column on ring i+1.
                int a = i * (slices + 1) + j;
                int c = a + slices + 1;
                // The top band keeps only its second triangle and the bottom band only its first.
                // The kept count is slices*(stacks-1)*6, for example 144 of 192 for 8 slices and 4
                // stacks. With stacks = 1 nothing is kept.
                if (i != 0) { full[ii++] = (short) a; full[ii++] = (short) (a + 1); full[ii++] = (short) c; }
                if (i != stacks - 1) { full[ii++] = (short) (a + 1); full[ii++] = (short) (c + 1); full[ii++] = (short) c; }
            }
        }
        // Only the first ii entries were written, so the unused tail of full is dropped.
        short[] idx = new short[ii];
        System.arraycopy(full, 0, idx, 0, ii);
        return new MeshData(pos, nrm, col, idx);
    }
}
