/*
 * Backend interface for drawing, in which meshes and textures are referred to by int handles.
 * ResourceManager treats a negative handle from loadTexture or createMesh as a failure and passes
 * -1 to setMeshTextures when a mesh has no texture. Scene sets the camera and lighting before it
 * calls drawMesh for each node.
 */
package rennovel.core;

public interface Renderer {

    int MAX_QUADS = 1024;

    /**
     * Eight floats per quad vertex, grouped as two, two and four.
     */
    int QUAD_FLOATS_PER_VERTEX = 2 + 2 + 4;

    int MAX_BILLBOARDS = 512;

    /**
     * Number of floats that describe one billboard in the data array passed to drawBillboards.
     */
    int BILLBOARD_FLOATS = 13;

    String getBackendName();

    int getWidth();

    int getHeight();

    int createMesh(MeshData data);

    int loadTexture(String path, boolean smooth);

    int loadTexture(String path, boolean smooth, boolean repeat);

    void deleteTexture(int handle);

    void deleteMesh(int handle);

    void setMeshTextures(int meshHandle, int texture, int lightmapTexture);

    boolean supportsLightmaps();

    void setLightmapsEnabled(boolean enabled);

    int getTextureWidth(int handle);

    int getTextureHeight(int handle);

    void clear(float r, float g, float b);

    int getDrawCalls();

    int getTriangles();

    boolean usesBufferObjects();

    void setLighting(boolean enabled);

    void setAmbientLight(float r, float g, float b);

    void setDirectionalLight(float dx, float dy, float dz,
                             float r, float g, float b);

    void setFog(boolean enabled, float near, float far,
                float r, float g, float b);

    void setCamera(Mat4 projection, Mat4 view);

    void drawSky(int mesh);

    void drawBillboards(int texture, float[] data, int count,
                        boolean additive);

    void drawMesh(int meshHandle, Mat4 world);

    void drawQuads(int texture, float[] vertexData, int vertexCount);
}
