package rennovel.core;

/**
 * Mesh asset data as separate per-vertex arrays: positions (3 floats/vertex),
 * optional normals (3 floats/vertex), optional texture coordinates
 * (2 floats/vertex, up to two sets), per-vertex RGBA colors
 * (4 floats/vertex) and triangle indices.
 */
public final class MeshData {

    public final float[] positions;
    public final float[] normals;
    public final float[] colors;
    public final float[] uv0;
    public final float[] uv1;
    public final short[] indices;

    public MeshData(float[] positions, float[] colors, short[] indices) {
        this(positions, null, colors, indices);
    }

    public MeshData(float[] positions, float[] normals, float[] colors,
            short[] indices) {
        this(positions, normals, colors, null, null, indices);
    }

    /**
     * Create mesh data and validate its array shapes.
     *
     * @param positions three floats per vertex.
     * @param normals optional three floats per vertex.
     * @param colors four floats per vertex.
     * @param uv0 optional two floats per vertex.
     * @param uv1 optional two floats per vertex.
     * @param indices vertex indices, three per triangle.
     */
    public MeshData(float[] positions, float[] normals, float[] colors,
            float[] uv0, float[] uv1, short[] indices) {
        // The vertex count comes from positions, and colors must match it exactly: 4 vertices need
        // 12 position floats and 16 color floats.
        if (positions.length % 3 != 0 || colors.length % 4 != 0
                || positions.length / 3 != colors.length / 4) {
            throw new IllegalArgumentException(
                    "positions/colors size mismatch");
        }
        // normals must have exactly as many floats as positions, three per vertex.
        if (normals != null && normals.length != positions.length) {
            throw new IllegalArgumentException("normals size mismatch");
        }
        if (uv0 != null && uv0.length / 2 != positions.length / 3
                || uv1 != null && uv1.length / 2 != positions.length / 3) {
            throw new IllegalArgumentException("uv size mismatch");
        }
        // The arrays are kept by reference, so later changes by the caller show through. indices
        // is not checked here.
        this.positions = positions;
        this.normals = normals;
        this.uv0 = uv0;
        this.uv1 = uv1;
        this.colors = colors;
        this.indices = indices;
    }

    /**
     * @return the number of vertices in this mesh.
     */
    public int getVertexCount() {
        return positions.length / 3;
    }

    /**
     * @return the number of indices in this mesh.
     */
    public int getIndexCount() {
        return indices.length;
    }
}
