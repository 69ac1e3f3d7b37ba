/*
 * A ray made of an origin and a unit-length direction, with intersection tests against a sphere,
 * an axis-aligned box and a horizontal plane. Because set normalizes the direction, every t these
 * tests return is a distance along the ray. Each test returns the nearest non-negative t, or -1 on
 * a miss.
 */
package rennovel.core;

public final class Ray {

    public float ox, oy, oz;
    public float dx, dy, dz;

    /**
     * A zero-length direction is stored as zero rather than being divided by zero.
     */
    public Ray set(float ox, float oy, float oz,
                   float dx, float dy, float dz) {
        this.ox = ox;
        this.oy = oy;
        this.oz = oz;
        float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (len > 0) {
            float inv = 1.0f / len;
            dx *= inv;
            dy *= inv;
            dz *= inv;
        }
        this.dx = dx;
        this.dy = dy;
        this.dz = dz;
        return this;
    }

    /**
     * Writes the point into out rather than allocating a new result.
     */
    public void pointAt(float t, Vec3 out) {
        out.x = ox + dx * t;
        out.y = oy + dy * t;
        out.z = oz + dz * t;
    }

    /**
     * Uses the half-b form of the quadratic, which holds because the direction has length one.
     * Example: origin 0, direction +x, sphere at (5,0,0) with radius 1 gives b=-5, c=24, disc=1,
     * t=4.
     */
    public float intersectSphere(float cx, float cy, float cz, float radius) {
        float ex = ox - cx;
        float ey = oy - cy;
        float ez = oz - cz;

        float b = ex * dx + ey * dy + ez * dz;
        float c = ex * ex + ey * ey + ez * ez - radius * radius;
        float disc = b * b - c;
        if (disc < 0) return -1.0f;

        float sq = (float) Math.sqrt(disc);
        float t = -b - sq;
        // A near root behind the origin means the origin is inside the sphere, so the far exit
        // point is used instead.
        if (t < 0) {
            t = -b + sq;
        }
        return t < 0 ? -1.0f : t;
    }

    /**
     * Slab test that narrows [tmin, tmax] one axis at a time. It returns 0 when the origin is
     * already inside the box.
     */
    public float intersectAabb(Aabb box) {
        float tmin = -Float.MAX_VALUE;
        float tmax = Float.MAX_VALUE;

        for (int axis = 0; axis < 3; axis++) {
            float o, d, bmin, bmax;
            if (axis == 0) {
                o = ox;
                d = dx;
                bmin = box.minX;
                bmax = box.maxX;
            } else if (axis == 1) {
                o = oy;
                d = dy;
                bmin = box.minY;
                bmax = box.maxY;
            } else {
                o = oz;
                d = dz;
                bmin = box.minZ;
                bmax = box.maxZ;
            }

            // When the direction is parallel to this slab, the ray misses unless the origin lies
            // between its two faces.
            if (d > -1e-9f && d < 1e-9f) {
                if (o < bmin || o > bmax) return -1.0f;
                continue;
            }

            float t1 = (bmin - o) / d;
            float t2 = (bmax - o) / d;
            if (t1 > t2) {
                float tmp = t1;
                t1 = t2;
                t2 = tmp;
            }
            if (t1 > tmin) tmin = t1;
            if (t2 < tmax) tmax = t2;
            if (tmin > tmax) return -1.0f;
        }

        if (tmax < 0) return -1.0f;
        return tmin > 0 ? tmin : 0.0f;
    }

    public float intersectPlaneY(float planeY) {
        // A ray parallel to the plane is reported as a miss.
        if (dy > -1e-9f && dy < 1e-9f) return -1.0f;
        float t = (planeY - oy) / dy;
        return t < 0 ? -1.0f : t;
    }
}
