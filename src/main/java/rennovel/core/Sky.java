package rennovel.core;

/** A procedural vertical-gradient sky dome. Build a {@link MeshData} via
 *  {@link #dome}; the constructor uploads it, and {@link #draw} submits it each
 *  frame. Call {@link #release} to free the mesh. */
public final class Sky {

    private final int mesh;

    public int getMesh() {
        return mesh;
    }

    /** Render this sky. No-op if the mesh handle is invalid. */
    public void draw(Renderer renderer) {
        // A negative handle is treated as no mesh and is skipped.
        if (mesh >= 0) {
            renderer.drawSky(mesh);
        }
    }

    /** Free the sky's GPU mesh now. */
    public void release(Renderer renderer) {
        // A negative handle is skipped, so there is nothing to delete.
        if (mesh >= 0) {
            renderer.deleteMesh(mesh);
        }
    }

    /**
     * The handle from createMesh is kept for draw and release. All arguments go straight to dome,
     * including the clamping of slices and stacks.
     */
    public Sky(Renderer renderer, float radius,
               int slices, int stacks,
               float zenithR, float zenithG, float zenithB,
               float horizonR, float horizonG, float horizonB,
               float nadirR, float nadirG, float nadirB) {
        // Build a dome of the given radius. See dome(...) below.
        mesh = renderer.createMesh(dome(radius, slices, stacks,
            zenithR, zenithG, zenithB, horizonR, horizonG, horizonB, nadirR, nadirG, nadirB));
    }

    /** Build a sky dome as {@link MeshData}: a sphere of {@code radius}, centred at
     *  the origin, with a per-vertex colour — {@code zenith} at the top,
     *  {@code horizon} at the equator, {@code nadir} at the bottom, lerped between.
     *
     *  <p>The dome has no normals — it is unlit.
     *  @param slices longitude segments (>= 3)
     *  @param stacks latitude bands (>= 2; odd values round up by one) */
    public static MeshData dome(float radius,
                                int slices, int stacks,
                                float zenithR, float zenithG, float zenithB,
                                float horizonR, float horizonG, float horizonB,
                                float nadirR, float nadirG, float nadirB) {
        // Below 3 slices the rings would not enclose any area, so the count is clamped up.
        if (slices < 3) {
            slices = 3;
        }
        if (stacks < 2) {
            stacks = 2;
        }
        // Two pole vertices plus a ring at each of the interior latitude bands
        // (lats 0..stacks; the interior rows are z = 1 ..(stacks-1)).
        if ((stacks & 1) != 0) {
            stacks++;
        }
        // stacks is at least 2 here, so there is always at least one ring.
        int ringCount = stacks - 1;        // interior latitude rings (at least 1)
        // For example, 16 slices and 8 stacks give 2 + 7*16 = 114 vertices. Indices are stored as
        // short, so this must stay within 32767.
        int vertexCount = 2 + ringCount * slices;
        float[] pos = new float[vertexCount * 3];
        float[] clr = new float[vertexCount * 4];

        // Vertex buffer. Index 0 is the zenith (north pole); the last index is the
        // nadir (south pole); interior ring z (1..stacks-1) holds slices vertices at
        // 1 + (z-1)*slices + i.
        int south = vertexCount - 1;
        int vi = 0;
        // Zenith.
        setVertex(pos, clr, vi++, 0f, radius, 0f, zenithR, zenithG, zenithB);

        // Interior rings, top to bottom. t blends zenith->horizon over the upper
        // hemisphere and horizon->nadir over the lower.
        for (int z = 1; z < stacks; z++) {
            // phi from +PI/2 (zenith) to -PI/2 (nadir).
            float phi = (float) (Math.PI / 2.0) - (float) Math.PI * z / stacks;
            float sinP = (float) Math.sin(phi);
            float cosP = (float) Math.cos(phi);
            // Ring height and ring radius on the sphere of the given radius.
            float y = radius * sinP;
            float ringR = radius * cosP;
            // For example, with stacks 4 the rings get t = -0.5, 0 and 0.5. t = ±1 is reached only
            // by the poles, which take the zenith and nadir colours directly.
            float t = (2f * z) / stacks - 1f; // negative above the equator, positive below
            float cr;
            float cg;
            float cb;
            if (t <= 0f) {
                float u = -t; // 0 horizon .. 1 zenith
                cr = horizonR + (zenithR - horizonR) * u;
                cg = horizonG + (zenithG - horizonG) * u;
                cb = horizonB + (zenithB - horizonB) * u;
            } else {
                float u = t; // 0 horizon .. 1 nadir
                cr = horizonR + (nadirR - horizonR) * u;
                cg = horizonG + (nadirG - horizonG) * u;
                cb = horizonB + (nadirB - horizonB) * u;
            }
            // A ring has no duplicated seam vertex, so the index loops below close the ring with %
            // slices.
            for (int i = 0; i < slices; i++) {
                float theta = (float) (2.0 * Math.PI * i / slices);
                setVertex(pos, clr, vi++, ringR * (float) Math.cos(theta), y, ringR * (float) Math.sin(theta), cr, cg, cb);
            }
        }
        // South pole.
        setVertex(pos, clr, vi++, 0f, -radius, 0f, nadirR, nadirG, nadirB);

        // Index buffer.
        short[] idx = new short[slices * ringCount * 6];
        // The array fills exactly: slices*3 per cap plus (stacks-2)*slices*6 for the bands equals
        // slices*(stacks-1)*6.
        int ii = 0;
        // Top cap: zenith to the first interior ring.
        for (int i = 0; i < slices; i++) {
            int a = 1 + i;
            int b = 1 + (i + 1) % slices;
            // The order (pole, next, current) matches the middle bands' (b,d,c) triangles, so the
            // cap winds the same way as the bands.
            idx[ii++] = 0;
            idx[ii++] = (short) b;
            idx[ii++] = (short) a;
        }
        // Middle bands between interior ring z<->z+1, same winding as Shapes.sphere:
        // (a,b,c) then (b,d,c) for a=a0+i, b=a0+k, c=a1+i, d=a1+k.
        for (int z = 1; z < stacks - 1; z++) {
            // a0 is the first vertex of ring z and a1 the first vertex of ring z+1.
            int a0 = 1 + (z - 1) * slices;
            int a1 = 1 + z * slices;
            for (int i = 0; i < slices; i++) {
                int k = (i + 1) % slices;
                int a = a0 + i;
                int b = a0 + k;
                int c = a1 + i;
                int d = a1 + k;
                idx[ii++] = (short) a;
                idx[ii++] = (short) b;
                idx[ii++] = (short) c;
                idx[ii++] = (short) b;
                idx[ii++] = (short) d;
                idx[ii++] = (short) c;
            }
        }
        // Bottom cap: last interior ring to the south pole.
        int lastRing = 1 + (stacks - 2) * slices;
        for (int i = 0; i < slices; i++) {
            int a = lastRing + i;
            int b = lastRing + (i + 1) % slices;
            // The order (pole, current, next) matches the (a,b,c) band triangles, which keeps the
            // winding consistent from the bottom.
            idx[ii++] = (short) south;
            idx[ii++] = (short) a;
            idx[ii++] = (short) b;
        }

        // No normal array is passed; colours only.
        return new MeshData(pos, clr, idx);
    }

    private static void setVertex(float[] pos, float[] clr, int vi,
                                  float x, float y, float z,
                                  float cr, float cg, float cb) {
        pos[vi * 3] = x;
        pos[vi * 3 + 1] = y;
        pos[vi * 3 + 2] = z;
        clr[vi * 4] = cr;
        clr[vi * 4 + 1] = cg;
        clr[vi * 4 + 2] = cb;
        clr[vi * 4 + 3] = 1f;
    }
}
