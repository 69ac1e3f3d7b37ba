package rennovel.core;

/** A plain point or direction holder. */
public final class Vec3 {

    public float x, y, z;
}
