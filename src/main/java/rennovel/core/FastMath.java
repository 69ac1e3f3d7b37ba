package rennovel.core;

/**
 * Sine/cosine from a lookup table with linear interpolation.
 *
 * Inputs are in degrees and work for any float value (including negative).
 */
public final class FastMath {

    private static final int N = 2048;
    private static final float SCALE = N / 360f;

    /**
     * One extra entry so index + 1 stays in range when index is N - 1.
     */
    private static final float[] SIN = new float[N + 1];

    static {
        for (int i = 0; i <= N; i++) {
            SIN[i] = (float) Math.sin(i * (Math.PI * 2.0 / N));
        }
    }

    private FastMath() {
    }

    /** @param degrees angle in degrees (0..360 per revolution) */
    public static float sin(float degrees) {
        float pos = degrees * SCALE;
        int index = (int) pos;
        float t = pos - index;
        // The cast truncates toward zero, so negative angles step down one index, e.g. -1 deg
        // gives pos -5.69, index -6, t 0.31.
        if (t < 0f) {
            t += 1f;
            index--;
        }
        // N is a power of two, so this masks any index, negative included, into 0..N-1.
        index &= N - 1;
        float a = SIN[index];
        return a + (SIN[index + 1] - a) * t;
    }

    /** @param degrees angle in degrees (0..360 per revolution) */
    public static float cos(float degrees) {
        return sin(degrees + 90f);
    }
}
