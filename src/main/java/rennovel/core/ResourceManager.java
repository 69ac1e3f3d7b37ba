/*
 * Reference-counted caches that map resource paths to renderer textures and models, stored in
 * fixed-capacity arrays. getModel reads bytes through Assets, parses them with ModelFormat,
 * acquires the model's textures through getTexture and then creates the mesh. releaseModel undoes
 * each of those steps once the last reference is gone. Every get must be matched by exactly one
 * release. Failures return -1 or null and record a message in lastError.
 */
package rennovel.core;

public final class ResourceManager {

    /**
     * Shared loaded model. A texture field of -1 means that texture is absent.
     */
    public static final class Model {

        public final String name;
        public final int mesh;
        public final float boundRadius;
        public final int diffuseTexture;
        public final int lightmapTexture;

        /**
         * Outstanding getModel calls for this model. Only the manager changes this value.
         */
        int refs;

        Model(String name, int mesh, float boundRadius,
              int diffuseTexture, int lightmapTexture) {
            this.name = name;
            this.mesh = mesh;
            this.boundRadius = boundRadius;
            this.diffuseTexture = diffuseTexture;
            this.lightmapTexture = lightmapTexture;
        }

        public boolean hasLightmap() {
            return lightmapTexture >= 0;
        }
    }

    private final Assets assets;
    private final Renderer renderer;

    /**
     * Parallel arrays filled in slots 0 to texCount-1. An entry is identified by path, smooth and
     * repeat together.
     */
    private final String[] texNames;
    private final boolean[] texSmooth;
    private final boolean[] texRepeat;
    private final int[] texHandles;
    private final int[] texRefs;
    private int texCount;

    private final Model[] models;
    private int modelCount;

    private String lastError;

    public ResourceManager(Assets assets, Renderer renderer,
                           int textureCapacity, int modelCapacity) {
        this.assets = assets;
        this.renderer = renderer;
        this.texNames = new String[textureCapacity];
        this.texSmooth = new boolean[textureCapacity];
        this.texRepeat = new boolean[textureCapacity];
        this.texHandles = new int[textureCapacity];
        this.texRefs = new int[textureCapacity];
        this.models = new Model[modelCapacity];
    }

    public String getLastError() {
        return lastError;
    }

    public int getTextureCount() {
        return texCount;
    }

    public int getModelCount() {
        return modelCount;
    }

    /**
     * Returns 0 when every get has been matched by a release. A loaded model that has a diffuse
     * texture contributes 2: one reference for the model and one for the texture it holds.
     */
    public int getTotalRefs() {
        int refs = 0;
        for (int i = 0; i < texCount; i++) {
            refs += texRefs[i];
        }
        for (int i = 0; i < modelCount; i++) {
            refs += models[i].refs;
        }
        return refs;
    }

    /**
     * The same path requested with different smooth or repeat flags gets its own entry and its own
     * renderer handle.
     */
    public int getTexture(String path, boolean smooth, boolean repeat) {
        for (int i = 0; i < texCount; i++) {
            if (texNames[i].equals(path)
                    && texSmooth[i] == smooth && texRepeat[i] == repeat) {
                texRefs[i]++;
                return texHandles[i];
            }
        }
        // The table is checked before loading, so the renderer never creates a texture that the
        // table could not track.
        if (texCount == texNames.length) {
            lastError = "texture table is full (" + path + ")";
            return -1;
        }
        int handle = renderer.loadTexture(path, smooth, repeat);
        if (handle < 0) {
            lastError = "cannot load texture " + path;
            return -1;
        }
        int slot = texCount++;
        texNames[slot] = path;
        texSmooth[slot] = smooth;
        texRepeat[slot] = repeat;
        texHandles[slot] = handle;
        texRefs[slot] = 1;
        return handle;
    }

    /**
     * A handle that is not in the table is ignored. On the last release the entry is swap-removed:
     * the final slot is copied into slot i, so slot order is not stable. Example: with texCount 3,
     * releasing slot 0 moves slot 2 into slot 0 and leaves texCount at 2.
     */
    public void releaseTexture(int handle) {
        for (int i = 0; i < texCount; i++) {
            if (texHandles[i] == handle) {
                if (--texRefs[i] <= 0) {
                    renderer.deleteTexture(texHandles[i]);
                    texCount--;
                    texNames[i] = texNames[texCount];
                    texSmooth[i] = texSmooth[texCount];
                    texRepeat[i] = texRepeat[texCount];
                    texHandles[i] = texHandles[texCount];
                    texRefs[i] = texRefs[texCount];
                    // Only the name is cleared. The other arrays keep stale values beyond
                    // texCount, where nothing reads them.
                    texNames[texCount] = null;
                }
                return;
            }
        }
    }

    /**
     * Models are cached by path alone. A cache hit increments refs and returns the same Model
     * instance.
     */
    public Model getModel(String path) {
        for (int i = 0; i < modelCount; i++) {
            if (models[i].name.equals(path)) {
                models[i].refs++;
                return models[i];
            }
        }
        if (modelCount == models.length) {
            lastError = "model table is full (" + path + ")";
            return null;
        }

        byte[] bytes = assets.readBytes(path);
        if (bytes == null) {
            lastError = "cannot read " + path;
            return null;
        }
        ModelData data;
        try {
            data = ModelFormat.parse(bytes);
        } catch (IllegalArgumentException e) {
            lastError = path + ": " + e.getMessage();
            return null;
        }

        int diffuse = -1;
        int lightmap = -1;
        if (data.diffuseTexture != null) {
            // Diffuse textures repeat, while lightmaps below do not. Both use smooth filtering.
            diffuse = getTexture(data.diffuseTexture, true, true);
            if (diffuse < 0) {
                // getTexture has already set lastError.
                return null;
            }
        }
        if (data.lightmapTexture != null) {
            lightmap = getTexture(data.lightmapTexture, true, false);
            if (lightmap < 0) {
                // The diffuse reference taken just above is returned so the texture counts stay
                // balanced.
                if (diffuse >= 0) {
                    releaseTexture(diffuse);
                }
                return null;
            }
        }

        int mesh = renderer.createMesh(data.mesh);
        // This message is used for any negative mesh handle, not only for a full table.
        if (mesh < 0) {
            lastError = "mesh table is full (" + path + ")";
            if (diffuse >= 0) {
                releaseTexture(diffuse);
            }
            if (lightmap >= 0) {
                releaseTexture(lightmap);
            }
            return null;
        }
        renderer.setMeshTextures(mesh, diffuse, lightmap);

        Model model = new Model(path, mesh, data.boundRadius, diffuse, lightmap);
        model.refs = 1;
        models[modelCount++] = model;
        return model;
    }

    /**
     * Models are matched by identity. On the last reference the mesh is deleted and both textures
     * are released, which deletes them only if nothing else still holds them. The slot is then
     * swap-removed in the same way as for textures.
     */
    public void releaseModel(Model model) {
        for (int i = 0; i < modelCount; i++) {
            if (models[i] == model) {
                if (--model.refs <= 0) {
                    renderer.deleteMesh(model.mesh);
                    if (model.diffuseTexture >= 0) {
                        releaseTexture(model.diffuseTexture);
                    }
                    if (model.lightmapTexture >= 0) {
                        releaseTexture(model.lightmapTexture);
                    }
                    modelCount--;
                    models[i] = models[modelCount];
                    models[modelCount] = null;
                }
                return;
            }
        }
    }
}
