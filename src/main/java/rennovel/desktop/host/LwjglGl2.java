/*
 * Implements the renderer's Gl2 interface by forwarding each call to the matching LWJGL OpenGL
 * function on the current context. Shader sources pass through ShaderTranslator, and buffer
 * uploads and client-side pointers are adapted to LWJGL's NIO and address-based signatures. Mipmap
 * generation takes one of three paths chosen once in the constructor from the context's
 * capabilities, and texParameteri and generateMipmap cooperate on the fallback path. The
 * constructor reads the capabilities of the current thread, so it has to run after a context is
 * current and GL.createCapabilities has been called.
 */
package rennovel.desktop.host;

import static org.lwjgl.opengl.GL11.*;
import static org.lwjgl.opengl.GL13.*;
import static org.lwjgl.opengl.GL15.*;
import static org.lwjgl.opengl.GL20.*;
import static org.lwjgl.opengl.GL30.*;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import org.lwjgl.opengl.EXTFramebufferObject;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GLCapabilities;
import org.lwjgl.system.MemoryUtil;

import rennovel.android.Gl2;
import rennovel.desktop.ShaderTranslator;

/**
 * {@link Gl2}-rajapinta LWJGL 3 -bindingeille. Shaderilähteet käännetään desktop-GLSL:ksi
 * ShaderTranslatorilla.
 *
 *  - mipmapit: GL30.glGenerateMipmap, EXT_framebuffer_object:n glGenerateMipmapEXT tai
 *    niiden puuttuessa GL_GENERATE_MIPMAP-automipmappi
 *  - Buffer-osoittimet välitetään suorien puskurien muistiosoitteina
 */
final class LwjglGl2 implements Gl2 {

    /** SGIS_generate_mipmap: vanhojen gl-versioiden tekstuurin automipmappi (core 1.4). */
    private static final int GL_GENERATE_MIPMAP = 0x8191;

    /**
     * At most one of these two flags is true, because mipmapExt requires mipmapCore to be false.
     */
    private final boolean mipmapCore;   // GL30.glGenerateMipmap
    private final boolean mipmapExt;    // EXT_framebuffer_object:n glGenerateMipmapEXT

    LwjglGl2() {
        GLCapabilities caps = GL.getCapabilities();
        mipmapCore = caps.OpenGL30;
        mipmapExt = !mipmapCore && caps.GL_EXT_framebuffer_object;
    }

    // --- shaderit ---
    @Override public int createShader(int type) { return glCreateShader(type); }

    @Override public void shaderSource(int shader, String source) {
        // The translation runs on every call, so the GLSL stored in the shader object is the
        // desktop form, not the source the caller passed.
        glShaderSource(shader, ShaderTranslator.toDesktop(source));
    }

    @Override public void compileShader(int shader) { glCompileShader(shader); }
    @Override public int getShaderi(int shader, int pname) { return glGetShaderi(shader, pname); }
    @Override public String getShaderInfoLog(int shader) { return glGetShaderInfoLog(shader); }
    @Override public void deleteShader(int shader) { glDeleteShader(shader); }

    // --- ohjelmat ---
    @Override public int createProgram() { return glCreateProgram(); }
    @Override public void attachShader(int program, int shader) { glAttachShader(program, shader); }
    @Override public void bindAttribLocation(int program, int index, String name) { glBindAttribLocation(program, index, name); }
    @Override public void linkProgram(int program) { glLinkProgram(program); }
    @Override public int getProgrami(int program, int pname) { return glGetProgrami(program, pname); }
    @Override public String getProgramInfoLog(int program) { return glGetProgramInfoLog(program); }
    @Override public void useProgram(int program) { glUseProgram(program); }
    @Override public void deleteProgram(int program) { glDeleteProgram(program); }
    @Override public int getUniformLocation(int program, String name) { return glGetUniformLocation(program, name); }
    @Override public void uniform1i(int location, int v0) { glUniform1i(location, v0); }
    @Override public void uniform3f(int location, float v0, float v1, float v2) { glUniform3f(location, v0, v1, v2); }
    /**
     * Transpose is always false, so the arrays must already be column-major.
     */
    @Override public void uniformMatrix3fv(int location, float[] value) { glUniformMatrix3fv(location, false, value); }
    @Override public void uniformMatrix4fv(int location, float[] value) { glUniformMatrix4fv(location, false, value); }

    // --- puskurit ---
    @Override public int genBuffer() { return glGenBuffers(); }
    @Override public void bindBuffer(int target, int buffer) { glBindBuffer(target, buffer); }

    @Override
    public void bufferData(int target, int size, Buffer data, int usage) {
        if (data instanceof ByteBuffer) {
            ByteBuffer b = ((ByteBuffer) data).duplicate();   // kopio: ei kosketa kutsujan positioniin/limitiin
            b.limit(b.position() + size);
            glBufferData(target, b, usage);
        } else if (data instanceof ShortBuffer) {
            ShortBuffer s = ((ShortBuffer) data).duplicate();
            s.limit(s.position() + size / 2);
            glBufferData(target, s, usage);
        } else if (data instanceof FloatBuffer) {
            FloatBuffer f = ((FloatBuffer) data).duplicate();
            f.limit(f.position() + size / 4);
            glBufferData(target, f, usage);
        } else {
            throw new IllegalArgumentException("unsupported buffer " + data);
        }
    }

    @Override public void deleteBuffer(int buffer) { glDeleteBuffers(buffer); }

    // --- tekstuurit ---
    @Override public int genTexture() { return glGenTextures(); }
    @Override public void bindTexture(int target, int texture) { glBindTexture(target, texture); }
    @Override public void deleteTexture(int texture) { glDeleteTextures(texture); }
    @Override public void activeTexture(int texture) { glActiveTexture(texture); }

    /**
     * With neither generate function available, choosing LINEAR_MIPMAP_NEAREST also switches on
     * GL_GENERATE_MIPMAP before the filter is set, so later uploads build the levels; any other
     * parameter passes through unchanged.
     */
    @Override
    public void texParameteri(int target, int pname, int param) {
        // Ilman glGenerateMipmapia LINEAR_MIPMAP_NEAREST-minFilter tarvitsee automipmapin.
        if (!mipmapCore && !mipmapExt && pname == GL_TEXTURE_MIN_FILTER &&
                param == GL_LINEAR_MIPMAP_NEAREST)
            glTexParameteri(target, GL_GENERATE_MIPMAP, GL_TRUE);
        glTexParameteri(target, pname, param);
    }

    @Override
    public void generateMipmap(int target) {
        // On the fallback path this does nothing and relies on the automatic mipmapping that
        // texParameteri enabled.
        if (mipmapCore)
            glGenerateMipmap(target);
        else if (mipmapExt)
            EXTFramebufferObject.glGenerateMipmapEXT(target);
        // muuten: texParameteri on jo pyytänyt automipmapin
    }

    // --- attribuutit ja piirto ---
    @Override public void enableVertexAttribArray(int index) { glEnableVertexAttribArray(index); }
    @Override public void disableVertexAttribArray(int index) { glDisableVertexAttribArray(index); }

    @Override
    public void vertexAttribPointer(int index, int size, int type, boolean normalized, int stride, int offset) {
        // With a buffer object bound, offset is a byte offset into that buffer rather than a
        // pointer.
        glVertexAttribPointer(index, size, type, normalized, stride, offset);
    }

    @Override
    public void vertexAttribPointer(int index, int size, int type, boolean normalized, int stride, Buffer pointer) {
        // Client-side array: the pointer is the native address of the buffer at its current
        // position.
        glVertexAttribPointer(index, size, type, normalized, stride, address(pointer));
    }

    @Override public void drawElements(int mode, int count, int type, int offset) { glDrawElements(mode, count, type, offset); }

    @Override
    public void drawElements(int mode, int count, int type, Buffer indices) {
        // Same as the offset form, but the indices come from client memory at the buffer's current
        // position.
        glDrawElements(mode, count, type, address(indices));
    }

    // --- tilat ---
    @Override public void enable(int cap) { glEnable(cap); }
    @Override public void disable(int cap) { glDisable(cap); }
    @Override public void blendFunc(int sfactor, int dfactor) { glBlendFunc(sfactor, dfactor); }
    @Override public void depthMask(boolean flag) { glDepthMask(flag); }
    @Override public void frontFace(int mode) { glFrontFace(mode); }
    @Override public void cullFace(int mode) { glCullFace(mode); }
    @Override public void viewport(int x, int y, int width, int height) { glViewport(x, y, width, height); }
    @Override public void clearColor(float red, float green, float blue, float alpha) { glClearColor(red, green, blue, alpha); }
    @Override public void clear(int mask) { glClear(mask); }

    // --- kysely ---
    @Override public int getError() { return glGetError(); }
    @Override public String getString(int name) { return glGetString(name); }

    /**
     * Only direct buffers have a fixed native address, so heap buffers are rejected. The returned
     * address includes the buffer's position. IntBuffer is accepted here although bufferData
     * rejects it.
     */
    private static long address(Buffer buffer) {
        if (!buffer.isDirect())
            throw new IllegalArgumentException("a direct buffer is needed");
        if (buffer instanceof ByteBuffer) return MemoryUtil.memAddress((ByteBuffer) buffer);
        if (buffer instanceof ShortBuffer) return MemoryUtil.memAddress((ShortBuffer) buffer);
        if (buffer instanceof FloatBuffer) return MemoryUtil.memAddress((FloatBuffer) buffer);
        if (buffer instanceof IntBuffer) return MemoryUtil.memAddress((IntBuffer) buffer);
        throw new IllegalArgumentException("unsupported buffer " + buffer);
    }
}
