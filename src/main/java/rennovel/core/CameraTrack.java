package rennovel.core;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A pre-recorded sequence of camera poses, one per tick.
 *
 * Per tick, 7 floats: eye X/Y/Z, target X/Y/Z and the vertical field of view.
 * The world-up of the view is implied as (0,1,0).
 *
 * Binary format: 'C','A','M','1', 4-byte LE tick count, then 7 little-endian
 * floats per tick.
 * Validation: all values finite, fov within 1..170 degrees, no straight
 * up/down view, tick count within 1..MAX_TICKS.
 */
public final class CameraTrack {

    public static final int FLOATS = 7;
    public static final int EYE_X = 0;
    public static final int EYE_Y = 1;
    public static final int EYE_Z = 2;
    public static final int TARGET_X = 3;
    public static final int TARGET_Y = 4;
    public static final int TARGET_Z = 5;
    public static final int FOV = 6;

    /** Upper bound on the tick count. */
    public static final int MAX_TICKS = 216_000;

    private final float[] poses;
    private final int count;

    public CameraTrack(float[] poses, int count) {
        if (count < 1 || count > MAX_TICKS) {
            throw new IllegalArgumentException("bad tick count " + count);
        }
        // Longer arrays are accepted; only the first count * FLOATS floats are used.
        if (poses == null || poses.length < count * FLOATS) {
            throw new IllegalArgumentException("pose array is too short");
        }
        this.count = count;
        // Copies the poses, so later changes to the caller's array do not reach the track.
        this.poses = new float[count * FLOATS];
        System.arraycopy(poses, 0, this.poses, 0, count * FLOATS);
        // Sanity per tick: finite values, usable fov and view direction
        for (int t = 0; t < count; t++) {
            validate(this.poses, t);
        }
    }

    private static void validate(float[] poses, int tick) {
        int base = tick * FLOATS;
        for (int k = 0; k < FLOATS; k++) {
            float v = poses[base + k];
            // Rejects NaN and infinities before any range check, since NaN would fail no
            // comparison.
            if (Float.isNaN(v) || Float.isInfinite(v)) {
                throw new IllegalArgumentException("tick " + tick
                        + ": value " + k + " is not a finite number");
            }
        }
        float fov = poses[base + FOV];
        // fov is in degrees.
        if (fov < 1f || fov > 170f) {
            throw new IllegalArgumentException("tick " + tick + ": fov "
                    + fov + " out of range 1..170");
        }
        float dx = poses[base + TARGET_X] - poses[base + EYE_X];
        float dz = poses[base + TARGET_Z] - poses[base + EYE_Z];
        // Only the horizontal distance matters because lookAt uses world-up (0,1,0). A view
        // parallel to it has no defined right axis. The bound needs roughly 1e-4 of horizontal
        // distance.
        if (dx * dx + dz * dz < 1e-8f) {
            throw new IllegalArgumentException("tick " + tick
                    + ": the camera looks straight up/down or eye == target");
        }
    }

    /**
     * Parses the binary format.
     *
     * @throws IllegalArgumentException on short, truncated or invalid input
     */
    public static CameraTrack parse(byte[] data) {
        if (data == null || data.length < 8) {
            throw new IllegalArgumentException("camera track is too short");
        }
        if (data[0] != 'C' || data[1] != 'A' || data[2] != 'M' || data[3] != '1') {
            throw new IllegalArgumentException("not a camera track (bad magic)");
        }
        ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        buf.position(4);
        int count = buf.getInt();
        if (count < 1 || count > MAX_TICKS) {
            throw new IllegalArgumentException("bad tick count " + count);
        }
        // The count is already at most MAX_TICKS, so this needs at most 6,048,000 bytes; trailing
        // bytes are ignored.
        if (buf.remaining() < (long) count * FLOATS * 4) {
            throw new IllegalArgumentException("camera track is truncated");
        }
        float[] poses = new float[count * FLOATS];
        // The float view starts at the current position 8 and keeps the little-endian order.
        buf.asFloatBuffer().get(poses);
        // The constructor copies and validates again, so parsed tracks meet the same rules.
        return new CameraTrack(poses, count);
    }

    public byte[] toBytes() {
        // 8 header bytes plus 28 per tick, e.g. 100 ticks give 2808 bytes.
        ByteBuffer buf = ByteBuffer.allocate(8 + count * FLOATS * 4)
                .order(ByteOrder.LITTLE_ENDIAN);
        buf.put((byte) 'C').put((byte) 'A').put((byte) 'M').put((byte) '1');
        buf.putInt(count);
        // Written through a view starting at position 8; array() returns the whole backing array,
        // header included.
        buf.asFloatBuffer().put(poses);
        return buf.array();
    }

    public int getTickCount() {
        return count;
    }

    /** True past the last tick; lookups there keep returning the last pose. */
    public boolean isFinished(int tick) {
        return tick >= count;
    }

    /** One of the 7 pose floats (EYE_X..FOV) at the tick, clamped to the track. */
    public float get(int tick, int field) {
        // Only the tick is clamped; field must be one of EYE_X..FOV.
        return poses[clamp(tick) * FLOATS + field];
    }

    /** Points the camera at the pose of the tick (clamped to the track). */
    public void apply(int tick, Camera camera) {
        int base = clamp(tick) * FLOATS;
        camera.lookAt(poses[base + EYE_X], poses[base + EYE_Y], poses[base + EYE_Z],
                poses[base + TARGET_X], poses[base + TARGET_Y], poses[base + TARGET_Z], 0f, 1f, 0f);
    }

    public float getFov(int tick) {
        return poses[clamp(tick) * FLOATS + FOV];
    }

    private int clamp(int tick) {
        // Negative ticks map to the first pose and ticks past the end to the last.
        return tick < 0 ? 0 : tick >= count ? count - 1 : tick;
    }
}
