package rennovel.android;

import java.nio.Buffer;

/**
 * OpenGL ES 2.0 calls in plain terms: ints for handles/enums, buffers for uploads, so the backend
 * does not depend on a particular GL binding.
 *
 * Kept small: only the calls the backend needs.
 */
public interface Gl2 {
    // -- constants (standard GL enum values) --------------------------------------------------
    int GL_FALSE = 0, GL_TRUE = 1;
    /**
     * These are the OpenGL ES 2.0 enum numbers, so they can be handed to a native binding as they
     * are.
     */
    int GL_NO_ERROR = 0;
    int GL_DEPTH_BUFFER_BIT = 0x0100, GL_COLOR_BUFFER_BIT = 0x4000;
    int GL_TRIANGLES = 0x0004;
    int GL_ONE = 1, GL_SRC_ALPHA = 0x0302, GL_ONE_MINUS_SRC_ALPHA = 0x0303;
    int GL_CULL_FACE = 0x0B44, GL_DEPTH_TEST = 0x0B71, GL_DITHER = 0x0BD0, GL_BLEND = 0x0BE2;
    int GL_BACK = 0x0405, GL_CCW = 0x0901;
    int GL_TEXTURE_2D = 0x0DE1, GL_UNSIGNED_BYTE = 0x1401, GL_UNSIGNED_SHORT = 0x1403, GL_FLOAT = 0x1406;
    int GL_VENDOR = 0x1F00, GL_RENDERER = 0x1F01, GL_VERSION = 0x1F02;
    int GL_NEAREST = 0x2600, GL_LINEAR = 0x2601, GL_LINEAR_MIPMAP_NEAREST = 0x2701;
    int GL_TEXTURE_MAG_FILTER = 0x2800, GL_TEXTURE_MIN_FILTER = 0x2801;
    int GL_TEXTURE_WRAP_S = 0x2802, GL_TEXTURE_WRAP_T = 0x2803, GL_REPEAT = 0x2901, GL_CLAMP_TO_EDGE = 0x812F;
    int GL_TEXTURE0 = 0x84C0, GL_TEXTURE1 = 0x84C1;
    int GL_ARRAY_BUFFER = 0x8892, GL_ELEMENT_ARRAY_BUFFER = 0x8893, GL_STATIC_DRAW = 0x88E4;
    int GL_FRAGMENT_SHADER = 0x8B30, GL_VERTEX_SHADER = 0x8B31;
    int GL_COMPILE_STATUS = 0x8B81, GL_LINK_STATUS = 0x8B82;

    // -- shaders & programs ------------------------------------------------------------------
    int createShader(int type);

    void shaderSource(int shader, String source);

    void compileShader(int shader);

    /**
     * For GL_COMPILE_STATUS this returns GL_TRUE or GL_FALSE; read the info log before deleting
     * the shader.
     */
    int getShaderi(int shader, int pname); // e.g. GL_COMPILE_STATUS

    String getShaderInfoLog(int shader);

    /**
     * Once a shader is attached to a program, deleting it only flags it; GL frees it when it is
     * detached or the program is deleted.
     */
    void deleteShader(int shader);

    int createProgram();

    void attachShader(int program, int shader);

    /**
     * Takes effect at the next linkProgram, so it must be called before linking.
     */
    void bindAttribLocation(int program, int index, String name);

    void linkProgram(int program);

    int getProgrami(int program, int pname);  // e.g. GL_LINK_STATUS

    String getProgramInfoLog(int program);

    void useProgram(int program);

    void deleteProgram(int program);

    // -- uniforms ----------------------------------------------------------------------------
    int getUniformLocation(int program, String name);

    /**
     * Sampler uniforms take the unit index (0, 1), not GL_TEXTURE0 or GL_TEXTURE1; those enums go
     * to activeTexture.
     */
    void uniform1i(int location, int value);

    void uniform3f(int location, float x, float y, float z);

    /**
     * There is no transpose flag, because ES 2.0 accepts only column-major data.
     */
    void uniformMatrix3fv(int location, float[] m);

    void uniformMatrix4fv(int location, float[] m);

    // -- buffers & textures ------------------------------------------------------------------
    int genBuffer();

    void bindBuffer(int target, int buffer);

    /**
     * size is in bytes, not elements.
     */
    void bufferData(int target, int size, Buffer data, int usage);

    void deleteBuffer(int buffer);

    int genTexture();

    void bindTexture(int target, int texture);

    void deleteTexture(int texture);

    void activeTexture(int texture);

    void texParameteri(int target, int pname, int param);

    /**
     * Acts on the texture bound to target. Core ES 2.0 rejects this for non-power-of-two sizes.
     */
    void generateMipmap(int target);

    // -- vertex attribs ----------------------------------------------------------------------
    void enableVertexAttribArray(int location);

    void disableVertexAttribArray(int location);

    /** Attrib bound to a VBO (pointer is a byte offset into the bound buffer). */
    void vertexAttribPointer(int location, int size, int type, boolean normalized, int stride, int offset);

    /** Attrib fed straight from a client buffer. */
    void vertexAttribPointer(int location, int size, int type, boolean normalized, int stride, Buffer client);

    // -- drawing -----------------------------------------------------------------------------
    /** Client-buffer indices. */
    void drawElements(int mode, int count, int type, Buffer indices);

    /** Indices from the bound element-array buffer (byte offset). */
    void drawElements(int mode, int count, int type, int offset);

    // -- state -------------------------------------------------------------------------------
    void enable(int cap);

    void disable(int cap);

    void blendFunc(int src, int dst);

    void depthMask(boolean mask);

    /**
     * With GL_CCW front faces and cullFace(GL_BACK), triangles wound clockwise on screen are
     * dropped.
     */
    void frontFace(int mode);

    void cullFace(int mode);

    void viewport(int x, int y, int width, int height);

    void clearColor(float r, float g, float b, float a);

    void clear(int mask);

    /**
     * Returns GL_NO_ERROR (0) when nothing is pending. Each call clears one flag, so loop until 0
     * to drain them all.
     */
    int getError();

    String getString(int name);  // GL_VENDOR / GL_RENDERER / GL_VERSION
}
