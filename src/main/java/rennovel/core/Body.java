package rennovel.core;

/**
 * A physics body with public fields: position, velocity, shape, mass,
 * restitution and tag, plus its bounding box.
 */
public final class Body {

    public float x;
    public float y;
    public float z;

    /** Linear velocity. */
    public float vx;
    public float vy;
    public float vz;

    public float radius;    // spheres
    public float hx;        // boxes: half extent per axis
    public float hy;
    public float hz;

    /**
     * Zero inverse mass makes the body static; isStatic tests exactly 0.
     */
    public float invMass;   // 0 = static
    public float restitution = 0.5f;
    public int tag;         // free for game use
    public boolean onFloor;

    public final Aabb bounds = new Aabb();

    /**
     * Picks which fields updateBounds reads: radius for 0, hx/hy/hz otherwise.
     */
    int type;               // 0 = sphere, otherwise box
    final int index;        // slot index
    boolean active;

    Body(int index) {
        this.index = index;
    }

    public int getType() {
        return type;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isStatic() {
        return invMass == 0f;
    }

    /** Rebuilds the bounding box from position + shape. */
    public void updateBounds() {
        // Not called automatically; bounds go stale after x/y/z or the shape change until this
        // runs.
        if (type == PhysicsWorld.SPHERE) {
            bounds.set(x - radius, y - radius, z - radius,
                    x + radius, y + radius, z + radius);
        } else {
            bounds.set(x - hx, y - hy, z - hz,
                    x + hx, y + hy, z + hz);
        }
    }
}
