package rennovel.core;

/**
 * Primitive collision tests (pure maths): sphere/sphere, sphere/AABB,
 * AABB/AABB.
 */
public final class Collision {

    /** Math primitives; not instantiable. */
    private Collision() {
    }

    /**
     * Normal points from sphere a to sphere b.
     *
     * @return true if the spheres overlap; fills contact.
     */
    public static boolean sphereSphere(float ax, float ay, float az, float ar,
                                       float bx, float by, float bz, float br,
                                       Contact contact) {
        float dx = bx - ax;
        float dy = by - ay;
        float dz = bz - az;
        float sum = ar + br;
        float distSq = dx * dx + dy * dy + dz * dz;
        // Spheres that only touch (distance == sum) do not count as overlapping.
        if (distSq >= sum * sum) {
            return false;
        }
        float dist = (float) Math.sqrt(distSq);
        // With coincident centers there is no direction, so +Y is used and depth equals the radius
        // sum.
        if (dist > 1e-6f) {
            float inv = 1f / dist;
            contact.nx = dx * inv;
            contact.ny = dy * inv;
            contact.nz = dz * inv;
        } else {
            contact.nx = 0f;
            contact.ny = 1f;
            contact.nz = 0f;
        }
        contact.depth = sum - dist;
        return true;
    }

    /**
     * Sphere/AABB. Normal points from the sphere center towards the box
     * (push the sphere along -normal). For a sphere center inside the box,
     * the shortest escape axis is used.
     *
     * @return true if it collides
     */
    public static boolean sphereAabb(float sx, float sy, float sz, float r,
                                     Aabb box, Contact c) {
        // Closest point of the box to the sphere center.
        float cx = sx < box.minX ? box.minX : (sx > box.maxX ? box.maxX : sx);
        float cy = sy < box.minY ? box.minY : (sy > box.maxY ? box.maxY : sy);
        float cz = sz < box.minZ ? box.minZ : (sz > box.maxZ ? box.maxZ : sz);
        float dx = cx - sx;
        float dy = cy - sy;
        float dz = cz - sz;
        float distSq = dx * dx + dy * dy + dz * dz;
        // Touching counts as a hit here, unlike sphereSphere.
        if (distSq > r * r) {
            return false;
        }
        // A zero distance means the center lies on or inside the box, where the closest point
        // gives no normal.
        if (distSq > 1e-12f) {
            float dist = (float) Math.sqrt(distSq);
            float inv = 1f / dist;
            c.nx = dx * inv;
            c.ny = dy * inv;
            c.nz = dz * inv;
            c.depth = r - dist;
            return true;
        }
        // Sphere center inside the box: escape via shallowest axis
        float depth = sx - box.minX;
        c.nx = 1f;
        c.ny = 0f;
        c.nz = 0f;
        float d = box.maxX - sx;
        if (d < depth) {
            depth = d;
            c.nx = -1f;
        }
        d = sy - box.minY;
        if (d < depth) {
            depth = d;
            c.nx = 0f;
            c.ny = 1f;
            c.nz = 0f;
        }
        d = box.maxY - sy;
        if (d < depth) {
            depth = d;
            c.nx = 0f;
            c.ny = -1f;
            c.nz = 0f;
        }
        d = sz - box.minZ;
        if (d < depth) {
            depth = d;
            c.nx = 0f;
            c.ny = 0f;
            c.nz = 1f;
        }
        d = box.maxZ - sz;
        if (d < depth) {
            depth = d;
            c.nx = 0f;
            c.ny = 0f;
            c.nz = -1f;
        }
        // The sphere must clear the face distance plus its radius, e.g. 0.2 inside with r 0.5
        // gives depth 0.7.
        c.depth = depth + r;
        return true;
    }

    /**
     * AABB/AABB. Normal points from a to b (push a along -normal, b along
     * +normal).
     *
     * @return true if it collides
     */
    public static boolean aabbAabb(Aabb a, Aabb b, Contact c) {
        float ox = Math.min(a.maxX, b.maxX) - Math.max(a.minX, b.minX);
        float oy = Math.min(a.maxY, b.maxY) - Math.max(a.minY, b.minY);
        float oz = Math.min(a.maxZ, b.maxZ) - Math.max(a.minZ, b.minZ);
        // Boxes that only share a face do not collide.
        if (ox <= 0f || oy <= 0f || oz <= 0f) {
            return false;
        }
        c.nx = 0f;
        c.ny = 0f;
        c.nz = 0f;
        // Separates along the axis of least overlap; ties prefer X, then Y.
        if (ox <= oy && ox <= oz) {
            // Equal centers give +1.
            c.nx = b.centerX() >= a.centerX() ? 1f : -1f;
            c.depth = ox;
        } else if (oy <= oz) {
            c.ny = b.centerY() >= a.centerY() ? 1f : -1f;
            c.depth = oy;
        } else {
            c.nz = b.centerZ() >= a.centerZ() ? 1f : -1f;
            c.depth = oz;
        }
        return true;
    }
}
