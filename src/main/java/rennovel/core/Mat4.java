package rennovel.core;

/**
 * A 4x4 matrix in column-major order, as GL takes it: the translation sits at 12..14. A new matrix
 * is the identity. Every transform is applied after what the matrix already holds (this = this·T),
 * with angles in degrees.
 */
public final class Mat4 {

    public final float[] m = new float[16];

    private final float[] tmp = new float[16];

    public Mat4() {
        setIdentity();
    }

    public void set(Mat4 other) {
        System.arraycopy(other.m, 0, m, 0, 16);
    }

    public void setIdentity() {
        for (int i = 0; i < 16; i++) {
            m[i] = i % 5 == 0 ? 1f : 0f;
        }
    }

    /** this = a·b; either argument may be this matrix itself. */
    public void multiply(Mat4 a, Mat4 b) {
        for (int col = 0; col < 4; col++) {
            for (int row = 0; row < 4; row++) {
                float sum = 0f;
                for (int k = 0; k < 4; k++) {
                    sum += a.m[k * 4 + row] * b.m[col * 4 + k];
                }
                tmp[col * 4 + row] = sum;
            }
        }
        System.arraycopy(tmp, 0, m, 0, 16);
    }

    public void translate(float x, float y, float z) {
        for (int i = 0; i < 4; i++) {
            m[12 + i] += m[i] * x + m[4 + i] * y + m[8 + i] * z;
        }
    }

    public void rotateX(float degrees) {
        rotate(1, 2, degrees);
    }

    public void rotateY(float degrees) {
        rotate(2, 0, degrees);
    }

    public void rotateZ(float degrees) {
        rotate(0, 1, degrees);
    }

    public void scale(float x, float y, float z) {
        for (int i = 0; i < 4; i++) {
            m[i] *= x;
            m[4 + i] *= y;
            m[8 + i] *= z;
        }
    }

    /** An orthographic projection; bottom above top gives a y-down view. */
    public void setOrtho(float left, float right, float bottom, float top, float near, float far) {
        setIdentity();
        m[0] = 2f / (right - left);
        m[5] = 2f / (top - bottom);
        m[10] = -2f / (far - near);
        m[12] = -(right + left) / (right - left);
        m[13] = -(top + bottom) / (top - bottom);
        m[14] = -(far + near) / (far - near);
    }

    // Turns column a toward column b by the angle: a rotation about the remaining axis.
    private void rotate(int a, int b, float degrees) {
        double rad = Math.toRadians(degrees);
        float c = (float) Math.cos(rad);
        float s = (float) Math.sin(rad);
        for (int i = 0; i < 4; i++) {
            float x = m[a * 4 + i];
            float y = m[b * 4 + i];
            m[a * 4 + i] = c * x + s * y;
            m[b * 4 + i] = c * y - s * x;
        }
    }
}
