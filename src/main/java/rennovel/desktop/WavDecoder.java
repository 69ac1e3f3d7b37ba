package rennovel.desktop;

/**
 * Reads a WAVE file from the bytes already in memory: integer PCM of 8, 16, 24 or 32 bits and
 * 32-bit float. Refuses (null) anything that is not a plain WAVE file of one or two channels; the
 * caller decides what a null asset means.
 */
public final class WavDecoder {

    /** The sound, already unfolded into short values; samples run back to back, channels interleaved. */
    public static final class Pcm {
        public final short[] samples;
        public final int channels;  // 1 or 2
        public final int sampleRate;

        public Pcm(short[] samples, int channels, int sampleRate) {
            this.samples = samples;
            this.channels = channels;
            this.sampleRate = sampleRate;
        }
    }

    private WavDecoder() {
    }

    /** Decodes a whole file; null when it is not a WAVE file the game can play. */
    public static Pcm decode(byte[] file) {
        // Twelve bytes is the smallest possible header: "RIFF", a 32-bit size, "WAVE".
        if (file == null || file.length < 12 || !tag(file, 0, "RIFF") || !tag(file, 8, "WAVE")) {
            return null;
        }
        int format = 0, channels = 0, sampleRate = 0, bits = 0;
        // Each chunk is a 4-byte tag, a little-endian 32-bit size, then its body.
        for (int pos = 12; pos + 8 <= file.length; ) {
            long size = u32(file, pos + 4);
            int data = pos + 8;
            // Within "fmt ", the format is at offset 0, channels at 2, the rate at 4 and the bits
            // per sample at 14. The block alignment is not read.
            if (tag(file, pos, "fmt ") && size >= 16 && data + 16 <= file.length) {
                format = u16(file, data);
                channels = u16(file, data + 2);
                sampleRate = (int) u32(file, data + 4);
                bits = u16(file, data + 14);
                if (format == 0xFFFE && size >= 26 && data + 26 <= file.length) {
                    // The first two bytes of the sub-format GUID hold the plain format code.
                    format = u16(file, data + 24); // extensible: the real format is in the sub-format
                }
            } else if (tag(file, pos, "data")) {
                // A "data" chunk before any "fmt " still has format 0, so it is refused. So are
                // rates under 1000 Hz.
                if ((format != 1 && format != 3) || channels < 1 || channels > 2 || sampleRate < 1000) {
                    return null;
                }
                // A truncated file is decoded as far as its bytes reach.
                return convert(file, data, (int) Math.min(size, file.length - data),
                        format, channels, sampleRate, bits);
            }
            // Example: a chunk of size 7 at pos 12 is followed by the next one at 20 + 7 + 1 = 28.
            long next = data + size + (size & 1); // chunks are two-byte aligned
            if (next > file.length) {
                return null;
            }
            // The cast is safe because next was just checked to be no more than file.length.
            pos = (int) next;
        }
        return null;
    }

    private static Pcm convert(byte[] file, int pos, int size, int format, int channels,
                               int sampleRate, int bits) {
        int width = bits / 8;
        boolean supported = format == 1
                ? bits == 8 || bits == 16 || bits == 24 || bits == 32
                : bits == 32;
        if (!supported) {
            return null;
        }
        // A partial trailing frame is dropped. Example: 1001 bytes of 16-bit stereo give 1001 / 4
        // = 250 frames.
        int frames = size / (width * channels);
        short[] samples = new short[frames * channels];
        int at = pos;
        for (int i = 0; i < samples.length; i++) {
            int value;
            if (format == 3) {
                float v = Float.intBitsToFloat((int) u32(file, at));
                // Floats are clamped to [-1, 1] first; 0.5 gives round(16383.5) = 16384.
                value = Math.round(Math.max(-1f, Math.min(1f, v)) * Short.MAX_VALUE);
            } else if (bits == 8) {
                // Examples: 0 gives -32768, 128 gives 0, 255 gives 32512.
                value = ((file[at] & 0xFF) - 128) << 8; // 8 bits PCM is unsigned
            } else if (bits == 16) {
                value = (short) u16(file, at);
            } else if (bits == 24) {
                // Samples are little-endian, so skipping the low byte keeps the top 16 bits.
                value = (short) u16(file, at + 1); // the top 16 bits carry the sound
            } else {
                value = (short) u16(file, at + 2); // the top 16 bits of 32 bits
            }
            samples[i] = (short) value;
            at += width;
        }
        return new Pcm(samples, channels, sampleRate);
    }

    private static boolean tag(byte[] file, int pos, String tag) {
        if (pos + 4 > file.length) {
            return false;
        }
        for (int i = 0; i < 4; i++) {
            if (file[pos + i] != (byte) tag.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    private static int u16(byte[] file, int pos) {
        return (file[pos] & 0xFF) | ((file[pos + 1] & 0xFF) << 8);
    }

    private static long u32(byte[] file, int pos) {
        // The mask keeps the value unsigned, so sizes above 2^31 stay positive.
        return (u16(file, pos) | ((long) u16(file, pos + 2) << 16)) & 0xFFFFFFFFL;
    }
}
