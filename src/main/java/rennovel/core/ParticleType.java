package rennovel.core;

/** Appearance + physics template shared by any number of particles. */
public final class ParticleType {
    public final FrameAnimation animation;
    public boolean additive;
    public float gravity;        // world-units/tick added to vy
    /**
     * Drag applies every tick. Example: 0.98 leaves about 0.98^60 ≈ 0.30 of the velocity after 60
     * ticks.
     */
    public float drag = 1f;      // per-tick velocity multiplier (1 = none)
    public float sizeStart = 1f,   sizeEnd = 1f;
    public float r = 1f, g = 1f, b = 1f;   // tint
    /**
     * Alpha and size move linearly from the start value at age 0 toward the end value at expiry.
     * By default the particle fades out.
     */
    public float alphaStart = 1f, alphaEnd = 0f;

    public ParticleType(FrameAnimation animation) {
        if (animation == null) throw new IllegalArgumentException("animation is null");
        this.animation = animation;
    }

    /** Convenience: a single static frame. */
    public ParticleType(TextureRegion frame) {
        this(new FrameAnimation(new TextureRegion[] { frame }, 1, true));
    }
}
