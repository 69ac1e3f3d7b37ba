package maze;

import java.util.Random;

/**
 * The maze's look: colors for walls, floor and sky, plus fog and light settings, all derived from a
 * variant id.
 *
 * <p>Bit layout of the 4-bit variant id:
 * <pre>
 *   bit 3 ( 8): night  — near fog + moon light
 *   bit 2 ( 4): leaves — low hedge walls
 *   bits 1-0  : season — index into the palettes (S0 S1 S2 S3)
 * </pre>
 */
public final class Variant {

    /** 4-bit style id: 16 variants, bit 3 = night, bit 2 = leaves, bits 1-0 = season. */
    public static final int COUNT = 16;

    //                      S0               S1               S2               S3
    // @formatter:off
    private static final float[][] BRICK = {
            {0.85f, 0.42f, 0.33f}, {0.88f, 0.74f, 0.48f}, {0.62f, 0.36f, 0.30f}, {0.62f, 0.68f, 0.80f},
    };
    /**
     * Every palette has exactly four rows, indexed by variant & 3, one per season.
     */
    private static final float[][] LEAF = {
            {0.62f, 0.92f, 0.38f}, {0.22f, 0.66f, 0.22f}, {0.95f, 0.48f, 0.12f}, {0.90f, 0.94f, 1.0f},
    };
    private static final float[][] GRASS = {
            {0.48f, 0.86f, 0.32f}, {0.28f, 0.66f, 0.22f}, {0.70f, 0.58f, 0.28f}, {0.94f, 0.96f, 1.0f},
    };
    private static final float[][] DAY_SKY = {            // night uses the single NIGHT_SKY color
            {0.60f, 0.80f, 0.96f}, {0.50f, 0.74f, 0.98f}, {0.72f, 0.78f, 0.84f}, {0.82f, 0.87f, 0.93f},
    };
    // @formatter:on

    private Variant() {
    }

    /** Night = near fog + moon light. */
    public static boolean isNight(int variant) { return (variant & 8) != 0; }

    /** Hedges (low leaf walls) instead of brick. */
    public static boolean isLeaves(int variant) { return (variant & 4) != 0; }

    /**
     * Bits above 3 are ignored by every accessor, so 21 behaves as 5.
     */
    public static int season(int variant) { return variant & 3; }

    /**
     * Returns the shared static array; writing into it changes the color for every variant that
     * uses that row.
     */
    public static float[] wallColor(int variant) { return isLeaves(variant) ? LEAF[variant & 3] : BRICK[variant & 3]; }

    public static float[] floorColor(int variant) { return GRASS[variant & 3]; }

    public static float[] clearColor(int variant) { return isNight(variant) ? NIGHT_SKY : DAY_SKY[variant & 3]; }

    // @formatter:off
    private static final float[] NIGHT_SKY = {0.06f, 0.09f, 0.19f};
    // @formatter:on

    public static float wallHeight(int variant) { return isLeaves(variant) ? 1.7f : 2.6f; }

    /**
     * Night fog is far nearer (5..24 against 30..85); in both modes start stays below end.
     */
    public static float fogStart(int variant) { return isNight(variant) ? 5f : 30f; }

    public static float fogEnd(int variant) { return isNight(variant) ? 24f : 85f; }

    /** direction (xyz) + color (rgb). */
    public static float[] light(int variant) { return isNight(variant) ? MOON : SUN; }

    public static float[] ambient(int variant) { return isNight(variant) ? NIGHT_AMBIENT : DAY_AMBIENT; }

    // @formatter:off
    private static final float[] SUN = {-0.45f, -1.0f, -0.30f,  1.00f, 0.96f, 0.86f};
    /**
     * The first three values are the direction and the last three the color. The direction is not
     * unit length (about 1.13).
     */
    private static final float[] MOON = {0.40f, -1.0f, 0.35f,    0.42f, 0.46f, 0.66f};
    private static final float[] DAY_AMBIENT = {0.52f, 0.54f, 0.58f};
    private static final float[] NIGHT_AMBIENT = {0.30f, 0.33f, 0.46f};
    // @formatter:on

    /** A random variant that differs from both given variants. */
    public static int pick(Random random, int startVariant, int previousGoalVariant) {
        // Draws again until it hits neither excluded id. With 16 ids and two distinct exclusions,
        // the expected number of draws is 16/14, about 1.14.
        int variant;
        do {
            variant = random.nextInt(COUNT);
        } while (variant == startVariant || variant == previousGoalVariant);
        return variant;
    }
}
