package rennovel.core;

import java.util.Arrays;

/**
 * A perspective camera: its projection and view matrices, and the frustum of projection·view for
 * culling. The frustum follows each setPerspective and lookAt.
 */
public final class Camera {

    public final Mat4 projection = new Mat4();
    public final Mat4 view = new Mat4();

    private final Mat4 viewProj = new Mat4();
    // six planes, a, b, c, d each, normalised: left, right, bottom, top, near, far
    private final float[] planes = new float[24];

    public Camera() {
        updateFrustum();
    }

    public void setPerspective(float fovY, float aspect, float near, float far) {
        float f = 1f / (float) Math.tan(Math.toRadians(fovY) * 0.5);
        float[] p = projection.m;
        Arrays.fill(p, 0f);
        p[0] = f / aspect;
        p[5] = f;
        p[10] = (far + near) / (near - far);
        p[11] = -1f;
        p[14] = 2f * far * near / (near - far);
        updateFrustum();
    }

    public void lookAt(float eyeX, float eyeY, float eyeZ, float targetX, float targetY, float targetZ,
                       float upX, float upY, float upZ) {
        float fx = targetX - eyeX, fy = targetY - eyeY, fz = targetZ - eyeZ;
        float fl = (float) Math.sqrt(fx * fx + fy * fy + fz * fz);
        fx /= fl;
        fy /= fl;
        fz /= fl;
        // side = forward × up, then the true up = side × forward
        float sx = fy * upZ - fz * upY, sy = fz * upX - fx * upZ, sz = fx * upY - fy * upX;
        float sl = (float) Math.sqrt(sx * sx + sy * sy + sz * sz);
        sx /= sl;
        sy /= sl;
        sz /= sl;
        float ux = sy * fz - sz * fy, uy = sz * fx - sx * fz, uz = sx * fy - sy * fx;
        float[] v = view.m;
        v[0] = sx;  v[4] = sy;  v[8] = sz;   v[12] = -(sx * eyeX + sy * eyeY + sz * eyeZ);
        v[1] = ux;  v[5] = uy;  v[9] = uz;   v[13] = -(ux * eyeX + uy * eyeY + uz * eyeZ);
        v[2] = -fx; v[6] = -fy; v[10] = -fz; v[14] = fx * eyeX + fy * eyeY + fz * eyeZ;
        v[3] = 0f;  v[7] = 0f;  v[11] = 0f;  v[15] = 1f;
        updateFrustum();
    }

    /** Whether a sphere reaches into the frustum of the current projection·view. */
    public boolean isSphereVisible(float x, float y, float z, float radius) {
        for (int i = 0; i < 24; i += 4) {
            if (planes[i] * x + planes[i + 1] * y + planes[i + 2] * z + planes[i + 3] < -radius) {
                return false;
            }
        }
        return true;
    }

    // Each plane is the last row of projection·view plus or minus one of the other rows.
    private void updateFrustum() {
        viewProj.multiply(projection, view);
        float[] m = viewProj.m;
        for (int i = 0; i < 6; i++) {
            int row = i / 2;
            float sign = (i & 1) == 0 ? 1f : -1f;
            float a = m[3] + sign * m[row];
            float b = m[7] + sign * m[4 + row];
            float c = m[11] + sign * m[8 + row];
            float d = m[15] + sign * m[12 + row];
            float len = (float) Math.sqrt(a * a + b * b + c * c);
            if (len > 0f) {
                a /= len;
                b /= len;
                c /= len;
                d /= len;
            }
            planes[i * 4] = a;
            planes[i * 4 + 1] = b;
            planes[i * 4 + 2] = c;
            planes[i * 4 + 3] = d;
        }
    }
}
