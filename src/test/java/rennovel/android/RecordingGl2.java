/*
 * Records every call made on the Gl2 interface as a string such as "bindBuffer 34962 3" in one
 * shared list, so tests can check the order and the number of GL calls a renderer makes without a
 * real GPU. The create and gen methods draw their ids from a single counter shared by shaders,
 * programs, buffers and textures, and log the id they hand out. Status queries answer from the two
 * public flags, so a test can force a compile or link failure. Static helpers supply image loaders
 * and a log that prints nothing.
 */
package rennovel.android;

import java.nio.Buffer;
import java.util.ArrayList;
import java.util.List;

import rennovel.core.Assets;
import rennovel.desktop.ImageDecoder;

/** A Gl2 test double: records each call as "name args", hands out ids and answers statuses. */
public final class RecordingGl2 implements Gl2 {
    /**
     * Kept in call order and public, so tests may clear it between phases and compare it or search
     * it directly.
     */
    public final List<String> calls = new ArrayList<>();
    /**
     * Both flags are read at query time, so setting one to false before the renderer builds its
     * shaders makes getShaderi or getProgrami report failure.
     */
    public boolean compileOk = true, linkOk = true;
    /**
     * Starts at 1 so that no handed-out id is 0.
     */
    private int nextId = 1;

    /**
     * Logs the call together with the id it returns, for example "genTexture 2" when one id has
     * already been used, and then advances the shared counter.
     */
    private int id(String call) {
        calls.add(call + " " + nextId);
        return nextId++;
    }

    private void rec(String call) {
        calls.add(call);
    }

    /**
     * Counts recorded entries that begin with the prefix, so "deleteTexture" matches every
     * deleteTexture call whatever its id.
     */
    public long count(String prefix) {
        return calls.stream().filter(c -> c.startsWith(prefix)).count();
    }

    /** Images read from the assets through ImageDecoder; upload records nothing. */
    public static GlImageLoader images(Assets assets) {
        // Both a missing asset and bytes the decoder cannot read give null, which the loader
        // passes on as "no image".
        return path -> {
            byte[] data = assets.readBytes(path);
            ImageDecoder.Image image = data == null ? null : ImageDecoder.decode(data);
            return image == null ? null : new GlImage() {
                @Override public int getWidth() { return image.width; }
                @Override public int getHeight() { return image.height; }
                @Override public void upload() { }
                @Override public void recycle() { }
            };
        };
    }

    /** Every path loads as a square image of the given size. */
    public static GlImageLoader squares(int size) {
        // The path is never looked at, so every request succeeds, with width and height both equal
        // to size.
        return path -> new GlImage() {
            @Override public int getWidth() { return size; }
            @Override public int getHeight() { return size; }
            @Override public void upload() { }
            @Override public void recycle() { }
        };
    }

    /**
     * Swallows all three levels, so tests print nothing even when shader compilation is forced to
     * fail.
     */
    public static final GlLog QUIET = new GlLog() {
        @Override public void info(String message) { }
        @Override public void warn(String message) { }
        @Override public void error(String message) { }
    };

    @Override public int createShader(int type) { return id("createShader"); }
    @Override public void shaderSource(int shader, String source) { rec("shaderSource " + shader); }
    @Override public void compileShader(int shader) { rec("compileShader " + shader); }
    /**
     * Returns 1 for any shader and parameter while compileOk holds, and 0 otherwise.
     */
    @Override public int getShaderi(int shader, int pname) { return compileOk ? 1 : 0; }
    @Override public String getShaderInfoLog(int shader) { return "bad shader"; }
    @Override public void deleteShader(int shader) { rec("deleteShader " + shader); }
    @Override public int createProgram() { return id("createProgram"); }
    @Override public void attachShader(int program, int shader) { rec("attachShader " + program + " " + shader); }
    @Override public void bindAttribLocation(int program, int index, String name) { rec("bindAttribLocation " + index + " " + name); }
    @Override public void linkProgram(int program) { rec("linkProgram " + program); }
    @Override public int getProgrami(int program, int pname) { return linkOk ? 1 : 0; }
    @Override public String getProgramInfoLog(int program) { return "bad link"; }
    @Override public void useProgram(int program) { rec("useProgram " + program); }
    @Override public void deleteProgram(int program) { rec("deleteProgram " + program); }
    /**
     * Derives a location from the name alone, masked to the range 0 to 65535, so the same name
     * gets the same location in every program.
     */
    @Override public int getUniformLocation(int program, String name) { return name.hashCode() & 0xFFFF; }
    @Override public void uniform1i(int location, int value) { rec("uniform1i"); }
    @Override public void uniform3f(int location, float x, float y, float z) { rec("uniform3f " + x + " " + y + " " + z); }
    @Override public void uniformMatrix3fv(int location, float[] m) { rec("uniformMatrix3fv"); }
    @Override public void uniformMatrix4fv(int location, float[] m) { rec("uniformMatrix4fv"); }
    @Override public int genBuffer() { return id("genBuffer"); }
    @Override public void bindBuffer(int target, int buffer) { rec("bindBuffer " + target + " " + buffer); }
    /**
     * Only the target and the size are logged; the data is ignored.
     */
    @Override public void bufferData(int target, int size, Buffer data, int usage) { rec("bufferData " + target + " " + size); }
    @Override public void deleteBuffer(int buffer) { rec("deleteBuffer " + buffer); }
    @Override public int genTexture() { return id("genTexture"); }
    @Override public void bindTexture(int target, int texture) { rec("bindTexture " + texture); }
    @Override public void deleteTexture(int texture) { rec("deleteTexture " + texture); }
    @Override public void activeTexture(int texture) { rec("activeTexture " + texture); }
    @Override public void texParameteri(int target, int pname, int param) { rec("texParameteri " + pname + " " + param); }
    @Override public void generateMipmap(int target) { rec("generateMipmap"); }
    @Override public void enableVertexAttribArray(int location) { rec("enableVertexAttribArray " + location); }
    @Override public void disableVertexAttribArray(int location) { rec("disableVertexAttribArray " + location); }
    @Override public void vertexAttribPointer(int location, int size, int type, boolean normalized, int stride, int offset) {
        // The two overloads are told apart in the log: this one ends with the byte offset into the
        // bound buffer, the other with the word "client".
        rec("vertexAttribPointer " + location + " " + size + " " + stride + " " + offset);
    }
    @Override public void vertexAttribPointer(int location, int size, int type, boolean normalized, int stride, Buffer client) {
        rec("vertexAttribPointer " + location + " " + size + " " + stride + " client");
    }
    /**
     * A client-side index draw is logged with "client" after the count, so a test can see which
     * overload the renderer used.
     */
    @Override public void drawElements(int mode, int count, int type, Buffer indices) { rec("drawElements " + count + " client"); }
    @Override public void drawElements(int mode, int count, int type, int offset) { rec("drawElements " + count); }
    @Override public void enable(int cap) { rec("enable " + cap); }
    @Override public void disable(int cap) { rec("disable " + cap); }
    @Override public void blendFunc(int src, int dst) { rec("blendFunc " + src + " " + dst); }
    @Override public void depthMask(boolean mask) { rec("depthMask " + mask); }
    @Override public void frontFace(int mode) { rec("frontFace"); }
    @Override public void cullFace(int mode) { rec("cullFace"); }
    /**
     * Only the width and height are logged; x and y are dropped.
     */
    @Override public void viewport(int x, int y, int width, int height) { rec("viewport " + width + " " + height); }
    @Override public void clearColor(float r, float g, float b, float a) { rec("clearColor " + r + " " + g + " " + b); }
    @Override public void clear(int mask) { rec("clear " + mask); }
    /**
     * Always reports no error, so error checks in the renderer never fire.
     */
    @Override public int getError() { return 0; }
    @Override public String getString(int name) { return "recording"; }
}
