package rennovel.core;

/**
 * Pooled, capped, allocation-free particle simulation. Particles are plain
 * structs drawn as camera-facing {@link BillboardBatch} quads from a
 * {@link FrameAnimation} owned by their {@link ParticleType}; physics is
 * deliberately tiny (gravity + uniform drag).
 *
 * <p>No per-particle RNG state: a system-wide xorshift is drawn only by
 * {@link #burst}, never in {@code update()}. Expired particles are removed by
 * swap-with-last and returned to the pool, so the system allocates nothing after
 * the constructor. {@link #draw(BillboardBatch, Camera)} depth-sorts the actives
 * back-to-front and draws in two passes — alpha-blended types first, then
 * additive ones.
 */
public final class ParticleSystem {

    private static final class Particle {
        ParticleType type;
        float x, y, z, vx, vy, vz;
        int age, life;
        float depth; // scratch for the back-to-front sort
    }

    private final Pool<Particle> pool;
    private final Particle[] active;
    private final int capacity;
    private int count;
    /**
     * xorshift32 maps a zero state to zero forever, so the state must stay nonzero; setSeed()
     * keeps it that way.
     */
    private int seed = 0x2545F491;   // xorshift32 state (nonzero)

    /** {@code capacity} = hard cap on simultaneous particles; spawns beyond it are dropped. */
    public ParticleSystem(int capacity) {
        if (capacity < 1) throw new IllegalArgumentException("capacity must be >= 1");
        this.capacity = capacity;
        active = new Particle[capacity];
        pool = new Pool<Particle>(new Pool.Factory<Particle>() {
            @Override
            public Particle create() { return new Particle(); }
        }, capacity);
    }

    /**
     * Emit one particle at {@code (x, y, z)} moving with velocity {@code (vx,
     * vy, vz)} world-units/tick for {@code life} ticks. Returns true if spawned
     * (false for a null type, a life below 1, or when the pool is exhausted).
     */
    public boolean emit(ParticleType type, float x, float y, float z,
                        float vx, float vy, float vz, int life) {
        if (life < 1 || type == null) return false;
        Particle p = pool.obtain();
        if (p == null) return false;
        p.type = type;
        p.x = x; p.y = y; p.z = z;
        p.vx = vx; p.vy = vy; p.vz = vz;
        p.age = 0; p.life = life;
        // The pool holds exactly capacity instances, so obtain() returns null before count can run
        // past the end of active.
        active[count++] = p;
        return true;
    }

    /**
     * Emit up to {@code count} particles of {@code type} at {@code (x, y, z)}
     * scattered over the sphere with speed {@code speed} (× a random 0.5–1)
     * and a life of {@code minLife..maxLife} ticks. Stops at the first failed
     * emit. Returns how many spawned.
     */
    public int burst(ParticleType type, float x, float y, float z,
                     int count, float speed, int minLife, int maxLife) {
        int spawned = 0;
        for (int i = 0; i < count; i++) {
            // rejection-sample a point in the unit ball, normalize -> uniform sphere
            float dx = 0f, dy = 1f, dz = 0f;
            // At most 8 tries. If none lands inside the ball, the direction stays straight up (0,
            // 1, 0).
            for (int tries = 0; tries < 8; tries++) {
                float rx = rnd() * 2f - 1f, ry = rnd() * 2f - 1f, rz = rnd() * 2f - 1f;
                float len2 = rx * rx + ry * ry + rz * rz;
                // Only points inside the unit ball give uniform directions, because the cube's
                // corners would favour diagonals. Points with len2 <= 1e-4 are rejected so
                // normalizing never divides by a near-zero length.
                if (len2 > 1e-4f && len2 <= 1f) {
                    float inv = 1f / (float) Math.sqrt(len2);
                    dx = rx * inv; dy = ry * inv; dz = rz * inv;
                    break;
                }
            }
            float s = speed * (0.5f + 0.5f * rnd());
            // Example: minLife 10, maxLife 14 gives rnd() * 5 in [0, 5), truncated to 0..4, so
            // life is 10..14. The clamp covers the product rounding up to the full span.
            int life = minLife + (int) (rnd() * (maxLife - minLife + 1));
            if (life > maxLife) life = maxLife;
            // A failed emit means the pool is exhausted or type/life is invalid, so every later
            // emit in this burst would fail too.
            if (!emit(type, x, y, z, dx * s, dy * s, dz * s, life)) break;
            spawned++;
        }
        return spawned;
    }

    /** Advance one fixed tick: integrate, age, recycle expired particles. */
    public void update() {
        int i = 0;
        while (i < count) {
            Particle p = active[i];
            ParticleType t = p.type;
            // Gravity and drag change the velocity before the position moves, so this tick's
            // position already uses the new velocity.
            p.vy += t.gravity;
            p.vx *= t.drag; p.vy *= t.drag; p.vz *= t.drag;
            p.x += p.vx; p.y += p.vy; p.z += p.vz;
            p.age++;
            // Swap-with-last puts an unvisited particle at slot i, so i must not advance here.
            // Order is not kept; draw() re-sorts every frame anyway.
            if (p.age >= p.life) {
                active[i] = active[--count];
                active[count] = null;
                // Clearing type stops a pooled particle from keeping its type and animation
                // reachable.
                p.type = null;
                pool.free(p);
            } else {
                i++;
            }
        }
    }

    /**
     * Draw every active particle onto {@code batch}. Emits two passes —
     * non-additive first, additive second — both depth-sorted back-to-front.
     */
    public void draw(BillboardBatch batch, Camera camera) {
        // view-space z per particle; sorting ascending by view.z draws far first
        float[] vm = camera.view.m;
        int n = count;
        for (int i = 0; i < n; i++) {
            Particle p = active[i];
            // Entries 2, 6, 10 and 14 are the third row of a column-major view matrix, which gives
            // view-space z. Farther particles have a smaller z, so an ascending sort draws them
            // first.
            p.depth = vm[2] * p.x + vm[6] * p.y + vm[10] * p.z + vm[14];
        }
        // insertion sort by depth ascending
        for (int i = 1; i < n; i++) {
            Particle p = active[i];
            float d = p.depth;
            int j = i - 1;
            while (j >= 0 && active[j].depth > d) {
                active[j + 1] = active[j];
                j--;
            }
            active[j + 1] = p;
        }
        // two passes: ordinary alpha-blend types first, additive last
        drawPass(batch, false);
        drawPass(batch, true);
    }

    /** One blend pass of {@link #draw}: every active particle of matching blend. */
    private void drawPass(BillboardBatch batch, boolean additive) {
        // The blend mode is switched at most once per pass, and not at all when no particle of
        // that blend is active.
        boolean scoped = false;
        int n = count;
        for (int i = 0; i < n; i++) {
            Particle p = active[i];
            ParticleType t = p.type;
            if (t.additive != additive) continue;
            if (!scoped) { batch.setAdditive(additive); scoped = true; }
            // The ratio is in [0, 1) because a live particle has age < life and life >= 1, so
            // there is no division by zero.
            float age = (float) p.age / p.life;
            float a = t.alphaStart + (t.alphaEnd - t.alphaStart) * age;
            float size = t.sizeStart + (t.sizeEnd - t.sizeStart) * age;
            if (additive) {
                // additive fades to black by scaling its contribution
                batch.setColor(t.r * a, t.g * a, t.b * a, 1f);
            } else {
                batch.setColor(t.r, t.g, t.b, a);
            }
            batch.draw(t.animation.getFrame(p.age), p.x, p.y, p.z, size, size);
        }
    }

    /** Reset to empty, keeping the pool. */
    public void clear() {
        for (int i = 0; i < count; i++) {
            // The type is cleared as in update(), so pooled particles hold no type.
            active[i].type = null;
            pool.free(active[i]);
            active[i] = null;
        }
        count = 0;
    }

    public int getActiveCount() { return count; }
    public int getCapacity()    { return capacity; }

    /** Re-seed the burst RNG (0 is replaced by 1). */
    public void setSeed(int seed) { this.seed = (seed == 0) ? 1 : seed; }

    /** Next float in [0, 1) from the system-wide xorshift32. */
    private float rnd() {
        int s = seed;
        s ^= s << 13; s ^= s >>> 17; s ^= s << 5;   // xorshift32
        seed = s;
        return (s >>> 8) * (1f / (1 << 24));         // top 24 bits -> [0, 1)
    }
}
