package rennovel.core;

/** Uniform-grid spatial index for broadphase collision: object AABBs are hashed into
 *  cells, and only objects sharing a cell are candidate pairs. Object-parallel
 *  storage (bounds / cell ranges / membership by object id) plus a linked-list-in-flat-
 *  arrays bucket layout, so a {@link #clear()}-and-repopulate per frame allocates nothing.
 *
 *  Each object is stored in every cell its AABB touches; {@link #findPairs} reports a
 *  pair only from the lowest-index cell in which both objects reside, so a pair is
 *  emitted exactly once with no dedup bookkeeping. */
public final class SpatialGrid {

    /**
     * The reciprocal is stored so that cell lookups multiply instead of divide.
     */
    private final float originX, originY, originZ, invCell;
    private final int nx, ny, nz;
    private final int maxObjects;

    // Cell buckets: head[cell] -> first entry index, -1 if empty. Entries form linked
    // lists through entryNext; entryObj holds the object id.
    private final int[] cellHead;
    private final int[] entryNext;
    private final int[] entryObj;
    private int entryCount;

    // Per-object data, indexed by object id (0..maxObjects-1).
    private final float[] bounds;   // minX,minY,minZ,maxX,maxY,maxZ, 6 per object
    private final int[] range;      // loX,loY,loZ,hiX,hiY,hiZ, 6 per object — tested cell-range
    private final boolean[] present;

    // Per-query stamp to dedupe objects spanning several cells in query().
    private final int[] stamp;
    private int stampId;

    private int pairTests;

    /**
     * @param originX,originY,originZ minimum corner of the index volume
     * @param cellSize                grid cell edge length
     * @param nx,ny,nz                number of cells along X / Y / Z
     * @param maxObjects              largest object id + 1
     * @param maxEntries              capacity for total cell-occupancy entries (sum of
     *                                per-object cell counts); insert beyond it returns false
     */
    public SpatialGrid(float originX, float originY, float originZ, float cellSize,
                       int nx, int ny, int nz, int maxObjects, int maxEntries) {
        this.originX = originX;
        this.originY = originY;
        this.originZ = originZ;
        this.invCell = 1f / cellSize;
        this.nx = nx;
        this.ny = ny;
        this.nz = nz;
        this.maxObjects = maxObjects;
        cellHead = new int[nx * ny * nz];
        entryNext = new int[maxEntries];
        entryObj = new int[maxEntries];
        bounds = new float[maxObjects * 6];
        range = new int[maxObjects * 6];
        present = new boolean[maxObjects];
        stamp = new int[maxObjects];
        clear();
    }

    /** Empty the index for the next frame (keeps capacity). O(cells + objects). */
    public void clear() {
        java.util.Arrays.fill(cellHead, -1);
        java.util.Arrays.fill(present, false);
        entryCount = 0;
    }

    private static int cell(float v, float origin, float invCell, int n) {
        float f = (v - origin) * invCell;
        // Coordinates below the origin, or beyond the last cell, clamp to the edge cells. Objects
        // outside the volume are therefore still indexed, in the border cells. A NaN coordinate
        // fails this test, and (int) NaN is 0.
        if (f <= 0f) {
            return 0;
        }
        int c = (int) f;
        return c >= n ? n - 1 : c;
    }

    /** Index an object's AABB under id {@code id}. Returns {@code false} (and does NOT index
     *  the object) if the id is out of range or it would overflow the entry buffer — an
     *  object straddling several cells consumes one entry per cell. */
    public boolean insert(int id, Aabb box) {
        if (id < 0 || id >= maxObjects) {
            return false;
        }
        int loX = cell(box.minX, originX, invCell, nx);
        int loY = cell(box.minY, originY, invCell, ny);
        int loZ = cell(box.minZ, originZ, invCell, nz);
        int hiX = cell(box.maxX, originX, invCell, nx);
        int hiY = cell(box.maxY, originY, invCell, ny);
        int hiZ = cell(box.maxZ, originZ, invCell, nz);
        // One entry per touched cell. For example, a box covering 2 x 1 x 3 cells needs 6 entries.
        int need = (hiX - loX + 1) * (hiY - loY + 1) * (hiZ - loZ + 1);
        // Capacity is checked before anything is written, so a rejected insert leaves the grid
        // unchanged.
        if (entryCount + need > entryObj.length) {
            return false;
        }

        // Each id is expected once between clear() calls. Re-inserting overwrites its bounds and
        // range, but its earlier cell entries stay in the lists.
        int b = id * 6;
        bounds[b] = box.minX;
        bounds[b + 1] = box.minY;
        bounds[b + 2] = box.minZ;
        bounds[b + 3] = box.maxX;
        bounds[b + 4] = box.maxY;
        bounds[b + 5] = box.maxZ;
        range[b] = loX;
        range[b + 1] = loY;
        range[b + 2] = loZ;
        range[b + 3] = hiX;
        range[b + 4] = hiY;
        range[b + 5] = hiZ;
        present[id] = true;

        for (int z = loZ; z <= hiZ; z++) {
            for (int y = loY; y <= hiY; y++) {
                for (int x = loX; x <= hiX; x++) {
                    // Cell layout is x fastest, then y, then z; findPairs and query use the same
                    // formula.
                    int cell = (z * ny + y) * nx + x;
                    int e = entryCount++;
                    entryObj[e] = id;
                    // New entries are pushed at the head, so each list holds entries in reverse
                    // insertion order.
                    entryNext[e] = cellHead[cell];
                    cellHead[cell] = e;
                }
            }
        }
        return true;
    }

    /** Whether two stored objects' bounds overlap (touching faces count). */
    private boolean boundsOverlap(int a, int b) {
        int ab = a * 6, bb = b * 6;
        return bounds[ab] <= bounds[bb + 3] && bounds[ab + 3] >= bounds[bb]
            && bounds[ab + 1] <= bounds[bb + 4] && bounds[ab + 4] >= bounds[bb + 1]
            && bounds[ab + 2] <= bounds[bb + 5] && bounds[ab + 5] >= bounds[bb + 2];
    }

    /** Find overlapping object pairs. Writes {@code (i, j)} index pairs with
     *  {@code i < j} into {@code out}, up to {@code maxPairs} pairs; returns the count.
     *  Each overlapping pair appears exactly once. Allocates nothing. */
    public int findPairs(int[] out, int maxPairs) {
        int found = 0;
        pairTests = 0;
        for (int cz = 0; cz < nz; cz++) {
            for (int cy = 0; cy < ny; cy++) {
                for (int cx = 0; cx < nx; cx++) {
                    int cell = (cz * ny + cy) * nx + cx;
                    for (int e1 = cellHead[cell]; e1 >= 0; e1 = entryNext[e1]) {
                        int a = entryObj[e1];
                        // e2 starts after e1, so each unordered pair in a cell is visited once.
                        for (int e2 = entryNext[e1]; e2 >= 0; e2 = entryNext[e2]) {
                            int b = entryObj[e2];
                            // Report from the lowest cell both objects share: skip this
                            // shared cell if it isn't the lowest of their shared range.
                            int ra = a * 6, rb = b * 6;
                            // Both objects sit in this cell, so the per-axis maximum of their low
                            // corners is the lowest cell they share. For example, x ranges 1..3
                            // and 2..5 share from x = 2, so only cells with cx = 2 report the
                            // pair.
                            int lx = range[ra] > range[rb] ? range[ra] : range[rb];
                            int ly = range[ra + 1] > range[rb + 1] ? range[ra + 1] : range[rb + 1];
                            int lz = range[ra + 2] > range[rb + 2] ? range[ra + 2] : range[rb + 2];
                            // This is skipped before the bounds test, so pairTests counts each
                            // candidate pair once.
                            if (lx != cx || ly != cy || lz != cz) {
                                continue;
                            }
                            pairTests++;
                            if (!boundsOverlap(a, b)) {
                                continue;
                            }
                            // When out is full the scan stops early, and both the result and
                            // pairTests cover only the cells scanned so far.
                            if (found >= maxPairs) {
                                return found;
                            }
                            out[found * 2] = a < b ? a : b;
                            out[found * 2 + 1] = a < b ? b : a;
                            found++;
                        }
                    }
                }
            }
        }
        return found;
    }

    /** Number of candidate pairs actually bounds-tested by the last {@link #findPairs}.
     *  Read after {@code findPairs} returns. */
    public int getPairTests() {
        return pairTests;
    }

    /** Collect object ids whose bounds overlap {@code box} into {@code out} (deduped
     *  across cells). Returns the count. */
    public int query(Aabb box, int[] out) {
        int loX = cell(box.minX, originX, invCell, nx);
        int loY = cell(box.minY, originY, invCell, ny);
        int loZ = cell(box.minZ, originZ, invCell, nz);
        int hiX = cell(box.maxX, originX, invCell, nx);
        int hiY = cell(box.maxY, originY, invCell, ny);
        int hiZ = cell(box.maxZ, originZ, invCell, nz);
        // stamp starts at all zeros and the first query uses 1, so no object matches a stale
        // stamp.
        stampId++;
        int found = 0;
        for (int z = loZ; z <= hiZ; z++) {
            for (int y = loY; y <= hiY; y++) {
                for (int x = loX; x <= hiX; x++) {
                    for (int e = cellHead[(z * ny + y) * nx + x]; e >= 0; e = entryNext[e]) {
                        int obj = entryObj[e];
                        // The stamp is set before the bounds test, so an object spanning several
                        // cells is tested once whether it overlaps or not.
                        if (stamp[obj] == stampId) {
                            continue;
                        }
                        stamp[obj] = stampId;
                        int b = obj * 6;
                        if (bounds[b] <= box.maxX && bounds[b + 3] >= box.minX
                            && bounds[b + 1] <= box.maxY && bounds[b + 4] >= box.minY
                            && bounds[b + 2] <= box.maxZ && bounds[b + 5] >= box.minZ) {
                            // Results beyond out.length are dropped and the scan stops.
                            if (found >= out.length) {
                                return found;
                            }
                            out[found++] = obj;
                        }
                    }
                }
            }
        }
        return found;
    }
}
