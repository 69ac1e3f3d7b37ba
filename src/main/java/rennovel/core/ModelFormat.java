package rennovel.core;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Own model asset format: a small header, then little-endian blocks
 * (positions as 3 floats, normals as 3 floats when present, colors
 * quantized to 4 bytes, UV sets as 2 floats when present, indices).
 * Loading is bounds-checked: a truncated or lying header throws instead
 * of reading out of bounds.
 *
 * Layout (integers/floats little-endian):
 * <pre>
 * "MDL1"                      4 bytes magic + version
 * vertexCount                 int
 * indexCount                  int (multiple of 3)
 * flags                       int (1 = normals, 2 = colors, 4 = uv0, 8 = uv1)
 * diffuseName  padded string  int byteLength + bytes + pad to 4-byte boundary
 * lightmapName padded string  (byteLength 0 = none)
 * positions    vertexCount*3 floats
 * normals      vertexCount*3 floats    [flag 1]
 * colors       vertexCount*4 bytes     [flag 2, clamped on write]
 * uv0          vertexCount*2 floats    [flag 4]
 * uv1          vertexCount*2 floats    [flag 8]
 * indices      indexCount shorts
 * </pre>
 */
public final class ModelFormat {

    /** Header flag: packed vertex normals follow positions. */
    public static final int FLAG_NORMALS = 1;
    /** Header flag: packed vertex colors follow positions/normals. */
    public static final int FLAG_COLORS = 2;
    /** Header flag: first texture-coordinate set follows colors. */
    public static final int FLAG_UV0 = 4;
    /** Header flag: second texture-coordinate set follows the first. */
    public static final int FLAG_UV1 = 8;

    private ModelFormat() {
    }

    /** Parse and bounds-check an asset blob; throws IllegalArgumentException on bad data. */
    public static ModelData parse(byte[] data) {
        // 20 bytes cover the magic (4), three ints (12) and the first string length (4).
        if (data == null || data.length < 20) {
            throw new IllegalArgumentException("model file is too short");
        }
        ByteBuffer buf = ByteBuffer.wrap(data)
                .order(ByteOrder.LITTLE_ENDIAN);
        if (data[0] != 'M' || data[1] != 'D'
                || data[2] != 'L' || data[3] != '1') {
            throw new IllegalArgumentException("not a model file (bad magic)");
        }
        buf.position(4);
        int vertexCount = buf.getInt();
        int indexCount = buf.getInt();
        int flags = buf.getInt();
        // Capped at 65535 so every index fits in an unsigned short.
        if (vertexCount < 1 || vertexCount > 65535) {
            throw new IllegalArgumentException("bad vertex count " + vertexCount);
        }
        if (indexCount < 3 || indexCount % 3 != 0) {
            throw new IllegalArgumentException("bad index count " + indexCount);
        }
        String diffuse = readString(buf);
        String lightmap = readString(buf);
        // Exact remaining-size check before any block is read.
        long need = vertexCount * 12L;
        if ((flags & FLAG_NORMALS) != 0) {
            need += vertexCount * 12L;
        }
        if ((flags & FLAG_COLORS) != 0) {
            need += vertexCount * 4L;
        }
        if ((flags & FLAG_UV0) != 0) {
            need += vertexCount * 8L;
        }
        if ((flags & FLAG_UV1) != 0) {
            need += vertexCount * 8L;
        }
        need += indexCount * 2L;
        // Because of this check, the bulk reads below cannot underflow.
        if (buf.remaining() < need) {
            throw new IllegalArgumentException("model file is truncated");
        }
        float[] positions = new float[vertexCount * 3];
        // The float view starts at the current position but does not move buf, hence the explicit
        // advance. The view uses buf's little-endian order.
        buf.asFloatBuffer().get(positions);
        buf.position(buf.position() + vertexCount * 12);
        float[] normals = null;
        if ((flags & FLAG_NORMALS) != 0) {
            normals = new float[vertexCount * 3];
            buf.asFloatBuffer().get(normals);
            buf.position(buf.position() + vertexCount * 12);
        }
        // Colors are always present in MeshData. Without the flag, every channel is 1.0.
        float[] colors = new float[vertexCount * 4];
        if ((flags & FLAG_COLORS) != 0) {
            for (int i = 0; i < vertexCount * 4; i++) {
                // Bytes read as unsigned and scaled: 255 becomes 1.0, 128 about 0.502.
                colors[i] = (buf.get() & 0xFF) / 255.0f;
            }
        } else {
            for (int i = 0; i < colors.length; i++) {
                colors[i] = 1.0f;
            }
        }
        float[] uv0 = null;
        if ((flags & FLAG_UV0) != 0) {
            uv0 = new float[vertexCount * 2];
            buf.asFloatBuffer().get(uv0);
            buf.position(buf.position() + vertexCount * 8);
        }
        float[] uv1 = null;
        if ((flags & FLAG_UV1) != 0) {
            uv1 = new float[vertexCount * 2];
            buf.asFloatBuffer().get(uv1);
            buf.position(buf.position() + vertexCount * 8);
        }
        short[] indices = new short[indexCount];
        for (int i = 0; i < indexCount; i++) {
            // Read as unsigned, so 32768..65534 are valid indices. They are stored back as
            // negative shorts, and readers must mask with 0xFFFF.
            int idx = buf.getShort() & 0xFFFF;
            if (idx >= vertexCount) {
                throw new IllegalArgumentException(
                        "index " + idx + " out of range (vertices: "
                        + vertexCount + ")");
            }
            indices[i] = (short) idx;
        }
        return new ModelData(new MeshData(positions, normals, colors, uv0, uv1, indices),
                diffuse, lightmap);
    }

    private static String readString(ByteBuffer buf) {
        if (buf.remaining() < 4) {
            throw new IllegalArgumentException("model file is truncated");
        }
        int len = buf.getInt();
        if (len < 0 || len > 1024) {
            throw new IllegalArgumentException("bad string length " + len);
        }
        // Rounds up to a multiple of 4: len 5 gives 8.
        int padded = (len + 3) & ~3;
        if (buf.remaining() < padded) {
            throw new IllegalArgumentException("model file is truncated");
        }
        if (len == 0) {
            // Length 0 becomes null, so a null name and an empty name both read back as null.
            return null;
        }
        byte[] bytes = new byte[len];
        buf.get(bytes);
        // Skips the zero padding after the text.
        buf.position(buf.position() + (padded - len));
        try {
            return new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException("UTF-8 not supported");
        }
    }

    /** Serialize a model asset blob in the layout described above. */
    public static byte[] write(ModelData model) {
        MeshData m = model.mesh;
        int vertexCount = m.getVertexCount();
        int indexCount = m.getIndexCount();
        int flags = 0;
        if (m.normals != null) {
            flags |= FLAG_NORMALS;
        }
        // Always set, because MeshData requires colors.
        flags |= FLAG_COLORS;
        if (m.uv0 != null) {
            flags |= FLAG_UV0;
        }
        if (m.uv1 != null) {
            flags |= FLAG_UV1;
        }
        byte[] diffuse = utf8(model.diffuseTexture);
        byte[] lightmap = utf8(model.lightmapTexture);
        // 20 covers the magic, the three ints and the diffuse length; the extra 4 is the lightmap
        // length. For example, names "ab" and none give 20 + 4 + 0 + 4 = 28 bytes before
        // positions.
        int size = 20
                + ((diffuse.length + 3) & ~3) + ((lightmap.length + 3) & ~3) + 4
                + vertexCount * 12 + vertexCount * 4 + indexCount * 2;
        if (m.normals != null) {
            size += vertexCount * 12;
        }
        if (m.uv0 != null) {
            size += vertexCount * 8;
        }
        if (m.uv1 != null) {
            size += vertexCount * 8;
        }
        ByteBuffer buf = ByteBuffer.allocate(size)
                .order(ByteOrder.LITTLE_ENDIAN);
        buf.put((byte) 'M').put((byte) 'D').put((byte) 'L').put((byte) '1');
        buf.putInt(vertexCount).putInt(indexCount).putInt(flags);
        putString(buf, diffuse);
        putString(buf, lightmap);
        for (int i = 0; i < vertexCount * 3; i++) {
            buf.putFloat(m.positions[i]);
        }
        if (m.normals != null) {
            for (int i = 0; i < vertexCount * 3; i++) {
                buf.putFloat(m.normals[i]);
            }
        }
        for (int i = 0; i < vertexCount * 4; i++) {
            // Rounded, then clamped to 0..255: 1.2 gives 306, written as 255, and -0.1 gives 0.
            int c = Math.round(m.colors[i] * 255.0f);
            buf.put((byte) (c < 0 ? 0 : (c > 255 ? 255 : c)));
        }
        if (m.uv0 != null) {
            for (int i = 0; i < vertexCount * 2; i++) {
                buf.putFloat(m.uv0[i]);
            }
        }
        if (m.uv1 != null) {
            for (int i = 0; i < vertexCount * 2; i++) {
                buf.putFloat(m.uv1[i]);
            }
        }
        for (int i = 0; i < indexCount; i++) {
            // putShort writes the low 16 bits, matching the unsigned read in parse.
            buf.putShort(m.indices[i]);
        }
        // Copies only the bytes written, up to the current position.
        byte[] out = new byte[buf.position()];
        System.arraycopy(buf.array(), 0, out, 0, out.length);
        return out;
    }

    private static byte[] utf8(String s) {
        if (s == null) {
            // null is written as length 0, which parse turns back into null.
            return new byte[0];
        }
        try {
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException("UTF-8 not supported");
        }
    }

    private static void putString(ByteBuffer buf, byte[] bytes) {
        buf.putInt(bytes.length);
        buf.put(bytes);
        // Pads to a 4-byte boundary: length 5 writes 3 zeros, length 4 writes none.
        for (int i = bytes.length; (i & 3) != 0; i++) {
            buf.put((byte) 0);
        }
    }
}
