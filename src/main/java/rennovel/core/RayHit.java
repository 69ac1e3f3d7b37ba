/*
 * Result of a ray query: the body hit, the distance t and the hit point.
 */
package rennovel.core;

public final class RayHit {

    public Body body;
    public float t;
    public float x, y, z;
}
