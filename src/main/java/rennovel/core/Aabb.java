/*
 * Holds a box as six public corner fields that callers read and write directly, and answers
 * overlap and centre queries. Nothing here checks that each min stays at or below its max.
 */
package rennovel.core;

/** An axis-aligned box by its corners. */
public final class Aabb {

    public float minX, minY, minZ, maxX, maxY, maxZ;

    public void set(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxY = maxY;
        this.maxZ = maxZ;
    }

    /** Whether the boxes overlap; touching faces count, as in SpatialGrid.query. */
    public boolean overlaps(Aabb o) {
        return minX <= o.maxX && maxX >= o.minX
                && minY <= o.maxY && maxY >= o.minY
                && minZ <= o.maxZ && maxZ >= o.minZ;
    }

    /**
     * Each centre is the midpoint of its two corners. For example, minX 2 and maxX 6 give 4.
     */
    public float centerX() {
        return (minX + maxX) * 0.5f;
    }

    public float centerY() {
        return (minY + maxY) * 0.5f;
    }

    public float centerZ() {
        return (minZ + maxZ) * 0.5f;
    }
}
