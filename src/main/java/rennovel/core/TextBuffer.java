package rennovel.core;

/** A fixed-capacity character buffer for building text without allocating — the GC-free counterpart
 *  to {@code StringBuilder}. Allocate one up front and append instead of
 *  {@code + / String.valueOf / String.format} every frame.
 *  Append-only and bounds-safe: anything past capacity is silently dropped rather than throwing.
 *  Methods return {@code this} for chaining.
 *
 *  <pre>
 *  TextBuffer status = new TextBuffer(48);          // built once
 *  status.clear().append("HP ").append(hp).append('/').append(maxHp);
 *  </pre> */
public final class TextBuffer {

    private final char[] buf;
    private int len;

    /** A buffer holding at most {@code capacity} characters. */
    public TextBuffer(int capacity) {
        buf = new char[capacity];
    }

    /** Empty the buffer for reuse (no allocation). */
    public TextBuffer clear() {
        len = 0;
        return this;
    }

    /** Length in characters. */
    public int length() {
        return len;
    }

    /** Character at index {@code i} (0..length-1). */
    public char charAt(int i) {
        return buf[i];
    }

    /** Append one character (dropped if full). */
    public TextBuffer append(char c) {
        if (len < buf.length) {
            buf[len++] = c;
        }
        return this;
    }

    /** Append a string (clamped to the remaining capacity). */
    public TextBuffer append(String s) {
        // A null string throws NullPointerException here.
        int n = s.length();
        // The string is clamped to the remaining room, so a full buffer appends nothing.
        if (n > buf.length - len) {
            n = buf.length - len;
        }
        s.getChars(0, n, buf, len);
        len += n;
        return this;
    }

    /** Append an integer in plain decimal. */
    public TextBuffer append(int v) {
        return append((long) v);
    }

    /** Append a long in plain decimal. */
    public TextBuffer append(long v) {
        if (v < 0) {
            append('-');
            // -Long.MIN_VALUE is still negative in two's complement, so its magnitude's digits are
            // written directly.
            if (v == Long.MIN_VALUE) {
                // negating MIN_VALUE overflows; emit its fixed digits/magnitude
                return append("9223372036854775808");
            }
            v = -v;
        }
        long point = 1;
        // point becomes the largest power of ten not above v; for example, 4071 gives 1000.
        // Dividing v instead of multiplying point keeps point from overflowing near
        // Long.MAX_VALUE.
        while (v / point >= 10) {
            point *= 10;
        }
        for (; point > 0; point /= 10) {
            append((char) ('0' + (int) ((v / point) % 10)));
        }
        return this;
    }

    /** Append a float rounded half-up to {@code decimals} places, without grouping. */
    public TextBuffer append(float v, int decimals) {
        if (v != v) {
            return append("NaN");
        }
        if (v < 0) {
            append('-');
            v = -v;
        }
        // Magnitudes above 1e15 print as INF, or -INF for negative values, which also covers
        // infinity. This keeps the scaled value within long range for small decimals.
        if (v > 1e15f) {
            return append("INF");
        }
        long scale = 1;
        for (int i = 0; i < decimals; i++) {
            scale *= 10;
        }
        // Half-up rounding applied to the scaled value. For example, 3.14159 with 2 decimals gives
        // 314.159 + 0.5, which truncates to 314 and prints "3.14". Decimals of 19 or more overflow
        // scale.
        long scaled = (long) (v * scale + 0.5f);
        append(scaled / scale);
        if (decimals > 0) {
            append('.');
            long frac = scaled % scale;
            // Leading zeros of the fraction are kept. For example, frac 5 with 3 decimals prints
            // "005".
            for (long p = scale / 10; p > 0; p /= 10) {
                append((char) ('0' + (int) ((frac / p) % 10)));
            }
        }
        return this;
    }

    /** Copy the first {@link #length()} characters into {@code dst} and return the count. */
    public int getChars(char[] dst) {
        // dst must hold at least length() characters.
        System.arraycopy(buf, 0, dst, 0, len);
        return len;
    }

    /** Debug/tooling convenience — builds a String (allocates); avoid on a hot path. */
    @Override
    public String toString() {
        return new String(buf, 0, len);
    }
}
