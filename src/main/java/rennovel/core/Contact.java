package rennovel.core;

/** Result buffer of the Collision tests - reusable across calls. */
public final class Contact {

    public float nx, ny, nz;    // contact normal
    /**
     * Positive on a hit; the tests write fields only when they return true.
     */
    public float depth;         // penetration depth
}
