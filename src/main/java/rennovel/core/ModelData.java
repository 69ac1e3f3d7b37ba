package rennovel.core;

/**
 * Decoded model asset: mesh plus textures referenced by name. The
 * textures are not decoded here.
 */
public final class ModelData {

    public final MeshData mesh;
    /** Diffuse texture name, or null when none. */
    public final String diffuseTexture;
    /** Lightmap texture name, or null when none. */
    public final String lightmapTexture;
    /**
     * Radius of a bounding sphere around the local origin, derived from
     * the positions on construction.
     */
    public final float boundRadius;

    public ModelData(MeshData mesh, String diffuseTexture,
            String lightmapTexture) {
        this.mesh = mesh;
        this.diffuseTexture = diffuseTexture;
        this.lightmapTexture = lightmapTexture;
        // Measures from the local origin, not from the mesh centre: a vertex at (3, 4, 0) alone
        // gives radius 5.
        float maxSq = 0.0f;
        float[] p = mesh.positions;
        for (int i = 0; i < p.length; i += 3) {
            float d = p[i] * p[i] + p[i + 1] * p[i + 1]
                    + p[i + 2] * p[i + 2];
            if (d > maxSq) {
                maxSq = d;
            }
        }
        // Only one sqrt is taken, after comparing squared lengths. An empty positions array gives
        // 0.
        this.boundRadius = (float) Math.sqrt(maxSq);
    }
}
