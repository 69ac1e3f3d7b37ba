package rennovel.core;

/**
 * Sphere/AABB physics in a fixed world box: a body pool allocated once at
 * construction, a SpatialGrid broad phase, and narrow-phase tests producing a
 * contact normal and depth. Gravity, world bounds with a frictional floor,
 * normal and tangential friction impulses, bounded penetration correction
 * (slop + fraction), a rest deadzone for slow contacts, and a final bounds pass
 * per step so bodies come to rest on the floor.
 *
 * <p>One tick is one {@link #step()}; velocities are per-tick. No rotation.
 * Statistics (pair tests vs. pairs vs. contacts) are counters, so flipping
 * {@link #useGrid} off gives an O(n^2) comparison on the same scene.
 */
public final class PhysicsWorld {

    /** Body kind: ball (radius) or box (half-extents), positioned at its center. */
    public static final int SPHERE = 0;
    public static final int BOX    = 1;

    /** Physics knobs, public so callers can change them at runtime. */
    public float gravityY         = -0.0055f;
    public float damping          = 0.999f;   // per-step velocity multiplier
    public float floorFriction    = 0.03f;    // 0..1 — velocity loss per step on the floor
    public float contactFriction  = 0.05f;    // 0..1 — tangential impulse at contacts
    public float wallRestitution  = 0.5f;     // bounce damping against world bounds
    public float maxSpeed         = 0.6f;     // per-axis velocity clamp (tunnel safety)
    public int   solverIterations = 2;
    /** true = SpatialGrid broad phase; false = O(n^2) all-pairs (for measurement). */
    public boolean useGrid = true;

    private static final float SLOP = 0.005f;
    private static final float CORRECTION_PERCENT = 0.8f;

    // ---- world ----
    private final float minX, minY, minZ, maxX, maxZ;
    private final Body[] bodies;
    private final Body[] freeList;
    private int freeCount;
    /**
     * highWater never shrinks on destroyBody(). Every loop scans up to it and skips inactive
     * slots.
     */
    private int highWater;       // one past the last slot ever used
    private int activeCount;

    private final SpatialGrid grid;
    private final int[] pairs;
    private final int maxPairs;
    private final Contact contact = new Contact();

    /** Last step's counters — grid vs the O(n^2) baseline. */
    public int statPairTests, statPairs, statContacts, statDropped;

    /**
     * @param capacity max bodies (pool size)
     * @param minX..maxZ fixed world box (floor at minY, side walls; maxY only
     *                   sizes the broad-phase grid)
     * @param cellSize broad-phase cell size
     */
    public PhysicsWorld(int capacity, float minX, float minY, float minZ,
                        float maxX, float maxY, float maxZ, float cellSize) {
        this.minX = minX; this.minY = minY; this.minZ = minZ;
        this.maxX = maxX; this.maxZ = maxZ;
        bodies = new Body[capacity];
        freeList = new Body[capacity];
        for (int i = 0; i < capacity; i++) bodies[i] = new Body(i);
        // Filled in reverse so the first obtain() pops bodies[0], which keeps the used slots low
        // and highWater small.
        for (int i = capacity - 1; i >= 0; i--) freeList[freeCount++] = bodies[i];

        // Cells per axis are ceil(extent / cellSize), at least 1. Example: extent 10 and cellSize
        // 3 give 4 cells.
        int cx = Math.max(1, (int) Math.ceil((maxX - minX) / cellSize));
        int cy = Math.max(1, (int) Math.ceil((maxY - minY) / cellSize));
        int cz = Math.max(1, (int) Math.ceil((maxZ - minZ) / cellSize));
        grid = new SpatialGrid(minX, minY, minZ, cellSize, cx, cy, cz, capacity, capacity * 16);
        // At most 8 recorded pairs per body on average. Overlaps beyond maxPairs get no contact
        // response this step.
        maxPairs = capacity * 8;
        pairs = new int[maxPairs * 2];
    }

    private Body obtain(float x, float y, float z, float mass, int type) {
        if (freeCount == 0) return null;
        Body b = freeList[--freeCount];
        b.x = x; b.y = y; b.z = z;
        b.vx = 0; b.vy = 0; b.vz = 0;
        // A mass of zero or below gives invMass 0. The body is skipped by integration and is never
        // moved by corrections or impulses.
        b.invMass = mass > 0f ? 1f / mass : 0f;
        b.restitution = 0.5f;
        b.tag = 0;
        b.onFloor = false;
        b.type = type;
        b.active = true;
        if (b.index >= highWater) highWater = b.index + 1;
        activeCount++;
        return b;
    }

    /** Spawn a ball; returns the body, or null if the pool is exhausted. mass 0 = static. */
    public Body createSphere(float x, float y, float z, float radius, float mass) {
        Body b = obtain(x, y, z, mass, SPHERE);
        if (b != null) {
            b.radius = radius;
            b.hx = radius; b.hy = radius; b.hz = radius;
            b.updateBounds();
        }
        return b;
    }

    /** Spawn a box; returns the body, or null if the pool is exhausted. mass 0 = static. */
    public Body createBox(float x, float y, float z, float hx, float hy, float hz, float mass) {
        Body b = obtain(x, y, z, mass, BOX);
        if (b != null) {
            b.hx = hx; b.hy = hy; b.hz = hz;
            b.radius = 0f;
            b.updateBounds();
        }
        return b;
    }

    /** Free a body back to the pool. Null and already-free bodies are ignored. */
    public void destroyBody(Body b) {
        if (b != null && b.active) {
            b.active = false;
            // The body keeps its index, and obtain() hands that slot out again later.
            freeList[freeCount++] = b;
            activeCount--;
        }
    }

    public int getBodyCount() { return activeCount; }
    public int getFreeBodies() { return freeCount; }

    /** One fixed tick: integrate, collide (broad + narrow + floor), solve contacts. */
    public void step() {
        float g = gravityY;
        // Example: gravityY -0.0055 gives restSpeed 0.0165 per tick.
        float restSpeed = 3f * (g < 0 ? -g : g);   // below three ticks of gravity counts as rest

        // 1. integrate: gravity, damping, clamp, advance, hard world bounds
        for (int i = 0; i < highWater; i++) {
            Body b = bodies[i];
            if (!b.active) continue;
            if (b.invMass > 0f) {
                b.vy += g;
                b.vx *= damping;
                b.vy *= damping;
                b.vz *= damping;
                b.vx = clamp(b.vx, maxSpeed);
                b.vy = clamp(b.vy, maxSpeed);
                b.vz = clamp(b.vz, maxSpeed);
                b.x += b.vx; b.y += b.vy; b.z += b.vz;
                b.onFloor = false;
                collideArena(b, restSpeed);
            }
            // Bounds are refreshed for static bodies too, so a position set from outside reaches
            // the broad phase.
            b.updateBounds();
        }

        // 2. broad phase
        int pairCount = broadPhase();
        statPairs = pairCount;
        statContacts = 0;

        // 3. narrow phase + solver iterations
        for (int it = 0; it < solverIterations; it++) {
            for (int p = 0; p < pairCount; p++) {
                Body a = bodies[pairs[p * 2]];
                Body b = bodies[pairs[p * 2 + 1]];
                // Two static bodies would make invMassSum 0, and resolve() divides by it.
                if (a.invMass + b.invMass == 0f) continue;   // static vs static
                if (!narrowPhase(a, b, contact)) continue;
                // Counted only in the first iteration, so a contact is not counted once per solver
                // iteration.
                if (it == 0) statContacts++;
                resolve(a, b, contact, restSpeed);
                // Bounds are refreshed right away because later pairs in this iteration, and the
                // box tests that read bounds, must see the corrected positions.
                a.updateBounds();
                b.updateBounds();
            }
        }

        // 4. settle pass: one more floor/bounds sweep so the world box is a hard
        //    containment bound (contact impulses can nudge bodies past the floor)
        for (int i = 0; i < highWater; i++) {
            Body b = bodies[i];
            if (!b.active || b.invMass <= 0f) continue;
            collideArena(b, restSpeed);
            // The threshold is on squared speed (about 3.2e-4 per tick), so leftover horizontal
            // drift on the floor is snapped to zero.
            if (b.onFloor && b.vx * b.vx + b.vz * b.vz < 1e-7f) { b.vx = 0f; b.vz = 0f; }
            b.updateBounds();
        }
    }

    private static float clamp(float v, float limit) {
        return v > limit ? limit : (v < -limit ? -limit : v);
    }

    /** Floor/bounds resolution for one body; sets onFloor. */
    private void collideArena(Body b, float restSpeed) {
        // Spheres use their radius on every axis, boxes their half-extents.
        float rx = b.type == SPHERE ? b.radius : b.hx;
        float ry = b.type == SPHERE ? b.radius : b.hy;
        float rz = b.type == SPHERE ? b.radius : b.hz;

        if (b.x - rx < minX) {
            b.x = minX + rx;
            if (b.vx < 0f) b.vx = -b.vx * wallRestitution;
        } else if (b.x + rx > maxX) {
            b.x = maxX - rx;
            if (b.vx > 0f) b.vx = -b.vx * wallRestitution;
        }
        if (b.z - rz < minZ) {
            b.z = minZ + rz;
            if (b.vz < 0f) b.vz = -b.vz * wallRestitution;
        } else if (b.z + rz > maxZ) {
            b.z = maxZ - rz;
            if (b.vz > 0f) b.vz = -b.vz * wallRestitution;
        }

        // onFloor is cleared once a step, before the first sweep, so a body the settle pass finds
        // resting exactly on the floor stays on it without a second dose of friction.
        if (b.y - ry < minY) {
            b.y = minY + ry;
            // The body bounces only when it lands faster than restSpeed. Slower landings zero vy
            // so it rests instead of jittering.
            if (b.vy < 0f) b.vy = (-b.vy > restSpeed) ? -b.vy * wallRestitution : 0f;
            b.onFloor = true;
            // floor friction on horizontal velocity
            b.vx *= (1f - floorFriction);
            b.vz *= (1f - floorFriction);
        }
    }

    private int broadPhase() {
        if (useGrid) {
            grid.clear();
            statDropped = 0;
            for (int i = 0; i < highWater; i++) {
                Body b = bodies[i];
                if (!b.active) continue;
                // Bodies the grid refuses are only counted in statDropped.
                if (!grid.insert(i, b.bounds)) statDropped++;
            }
            int n = grid.findPairs(pairs, maxPairs);
            statPairTests = grid.getPairTests();
            return n;
        }
        int n = 0;
        int tests = 0;
        for (int i = 0; i < highWater; i++) {
            Body a = bodies[i];
            if (!a.active) continue;
            for (int j = i + 1; j < highWater; j++) {
                Body b = bodies[j];
                if (!b.active) continue;
                tests++;
                // Every active pair counts as a test, even after the pair buffer is full.
                if (a.bounds.overlaps(b.bounds) && n < maxPairs) {
                    pairs[n * 2] = i;
                    pairs[n * 2 + 1] = j;
                    n++;
                }
            }
        }
        statPairTests = tests;
        statDropped = 0;
        return n;
    }

    private static boolean narrowPhase(Body a, Body b, Contact out) {
        if (a.type == SPHERE) {
            if (b.type == SPHERE) {
                return Collision.sphereSphere(a.x, a.y, a.z, a.radius,
                        b.x, b.y, b.z, b.radius, out);
            }
            return Collision.sphereAabb(a.x, a.y, a.z, a.radius, b.bounds, out);
        }
        if (b.type == SPHERE) {
            if (!Collision.sphereAabb(b.x, b.y, b.z, b.radius, a.bounds, out)) return false;
            // flip the normal to the a->b convention
            out.nx = -out.nx; out.ny = -out.ny; out.nz = -out.nz;
            return true;
        }
        return Collision.aabbAabb(a.bounds, b.bounds, out);
    }

    /**
     * Impulse resolution between a and b (normal points a -> b) with bounded
     * penetration correction. Each body is moved by its inverse-mass share of
     * the excess depth, so a static body receives zero. Normal impulse with a
     * rest deadzone (restitution -> 0 on a slow approach), then a tangential
     * friction impulse.
     */
    private void resolve(Body a, Body b, Contact c, float restSpeed) {
        float invMassSum = a.invMass + b.invMass;
        float nx = c.nx, ny = c.ny, nz = c.nz;

        float depth = c.depth - SLOP;
        if (depth > 0f) {
            // This moves 80% of the depth beyond SLOP. Example: depth 0.105 with two unit masses
            // gives corr = 0.8 * 0.1 / 2 = 0.04, and each body moves 0.04.
            float corr = CORRECTION_PERCENT * depth / invMassSum;
            a.x -= nx * corr * a.invMass;
            a.y -= ny * corr * a.invMass;
            a.z -= nz * corr * a.invMass;
            b.x += nx * corr * b.invMass;
            b.y += ny * corr * b.invMass;
            b.z += nz * corr * b.invMass;
        }

        float rvx = b.vx - a.vx, rvy = b.vy - a.vy, rvz = b.vz - a.vz;
        float velN = rvx * nx + rvy * ny + rvz * nz;
        // This test runs after the position correction, which never changes velocity.
        if (velN >= 0f) return;      // already separating

        // The less bouncy body sets the restitution.
        float e = a.restitution < b.restitution ? a.restitution : b.restitution;
        if (-velN < restSpeed) e = 0f;   // rest deadzone: slow contacts do not bounce
        // Example: velN -0.2, e 0.5 and two unit masses give j = 1.5 * 0.2 / 2 = 0.15, so each
        // body's normal speed changes by 0.15.
        float j = -(1f + e) * velN / invMassSum;
        a.vx -= j * nx * a.invMass; a.vy -= j * ny * a.invMass; a.vz -= j * nz * a.invMass;
        b.vx += j * nx * b.invMass; b.vy += j * ny * b.invMass; b.vz += j * nz * b.invMass;

        // tangential friction impulse (from the pre-impulse relative velocity)
        float tx = rvx - velN * nx, ty = rvy - velN * ny, tz = rvz - velN * nz;
        float jt = contactFriction / invMassSum;
        a.vx += tx * jt * a.invMass; a.vy += ty * jt * a.invMass; a.vz += tz * jt * a.invMass;
        b.vx -= tx * jt * b.invMass; b.vy -= ty * jt * b.invMass; b.vz -= tz * jt * b.invMass;
    }

    /** Nearest body hit by {@code ray} within {@code maxT}, filled into out; false if none. */
    public boolean raycast(Ray ray, float maxT, RayHit out) {
        // best starts at maxT, so hits at or beyond maxT are ignored. A negative t counts as no
        // hit.
        float best = maxT;
        Body hit = null;
        for (int i = 0; i < highWater; i++) {
            Body b = bodies[i];
            if (!b.active) continue;
            float t = b.type == SPHERE
                    ? ray.intersectSphere(b.x, b.y, b.z, b.radius)
                    : ray.intersectAabb(b.bounds);
            if (t >= 0f && t < best) {
                best = t;
                hit = b;
            }
        }
        if (hit == null) return false;
        out.body = hit;
        out.t = best;
        out.x = ray.ox + ray.dx * best;
        out.y = ray.oy + ray.dy * best;
        out.z = ray.oz + ray.dz * best;
        return true;
    }
}
