/*
 * Runs GLES2Renderer at 640x480 against RecordingGl2, which logs each GL call as a string that
 * tests count or match. The image loader returns null for missing.png. Every other path yields an
 * image of the current imageSize width and height 32, whose upload is logged. Errors from the
 * renderer's log and its failure callbacks are collected in lists for assertions.
 */
package rennovel.android;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import rennovel.core.Engine;
import rennovel.core.Mat4;
import rennovel.core.Shapes;
import rennovel.core.Sky;

class GLES2RendererTest {
    private final RecordingGl2 gl = new RecordingGl2();
    private final List<String> failures = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private int imageSize = 64;

    private GLES2Renderer renderer() {
        GlImageLoader images = path -> path.equals("missing.png") ? null : new GlImage() {
            @Override public int getWidth() { return imageSize; }
            @Override public int getHeight() { return 32; }
            @Override public void upload() { gl.calls.add("upload " + path); }
            @Override public void recycle() { }
        };
        GlLog log = new GlLog() {
            @Override public void info(String message) { }
            @Override public void warn(String message) { }
            @Override public void error(String message) { errors.add(message); }
        };
        GLES2Renderer r = new GLES2Renderer(new Engine(), gl, images, log, failures::add);
        r.onSurfaceCreated();
        r.onSurfaceChanged(640, 480);
        return r;
    }

    @Test
    void buildsProgramsUploadsMeshesAndDrawsThem() {
        GLES2Renderer r = renderer();
        // the sprite program and the lit mesh program are built eagerly, each with the five slots
        assertEquals(2, gl.count("createProgram"));
        assertEquals(10, gl.count("bindAttribLocation"));
        assertTrue(gl.calls.contains("bindAttribLocation 3 aUv0"));

        int mesh = r.createMesh(Shapes.cube(1f));
        // 24 vertices of position, normal and colour bytes: 28 bytes each; 36 indices of 2 bytes
        assertTrue(gl.calls.contains("bufferData 34962 " + 24 * 28));
        assertTrue(gl.calls.contains("bufferData 34963 72"));

        r.clear(0f, 0f, 0f);
        r.setLighting(true);
        r.setCamera(new Mat4(), new Mat4());
        r.drawMesh(mesh, new Mat4());
        // The normal attribute is slot 1, with 3 floats, a 28-byte stride and an offset of 12.
        assertTrue(gl.calls.contains("vertexAttribPointer 1 3 28 12"), "normals at 12 when lit");
        assertTrue(gl.calls.contains("drawElements 36"));
        assertEquals(1, r.getDrawCalls());
        // 36 indices give 12 triangles.
        assertEquals(12, r.getTriangles());

        // fog uniforms go out once per change, not on every draw
        r.setFog(true, 10f, 20f, 0.5f, 0.5f, 0.5f);
        r.drawMesh(mesh, new Mat4());
        r.drawMesh(mesh, new Mat4());
        // Two draws after one fog change must send that fog uniform once.
        assertEquals(1, gl.count("uniform3f -0.1 2.0 0.0"));
    }

    @Test
    void texturesArePowerOfTwoAndMipmappedOnlyWhenSmoothAndRepeating() {
        GLES2Renderer r = renderer();
        int smooth = r.loadTexture("a.png", true, true);
        int clamped = r.loadTexture("b.png", true, false);
        assertTrue(smooth >= 0 && clamped >= 0);
        // Only a.png is both smooth and repeating, so only it gets a mipmap.
        assertEquals(1, gl.count("generateMipmap"));
        assertEquals(64, r.getTextureWidth(smooth));

        assertEquals(-1, r.loadTexture("missing.png", true));
        imageSize = 48;
        // A width of 48 is not a power of two, so this load is refused.
        assertEquals(-1, r.loadTexture("c.png", true));
        assertTrue(errors.get(errors.size() - 1).contains("powers of two"));
        // the refused slot is free again
        imageSize = 16;
        // d.png takes index 2, the slot that was free after the first two textures.
        assertEquals(2, r.loadTexture("d.png", false));
    }

    @Test
    void aShaderFailureTellsTheListenerOnceAndANewSurfaceRecovers() {
        gl.compileOk = false;
        GLES2Renderer r = renderer();
        // Two programs fail to compile, but the listener hears about it once.
        assertEquals(1, failures.size());
        assertTrue(failures.get(0).contains("does not compile"));
        assertTrue(r.hasFailed());

        // while failed, meshes and textures are only remembered, and frames just clear
        int mesh = r.createMesh(Shapes.cube(1f));
        int texture = r.loadTexture("a.png", true, true);
        gl.calls.clear();
        r.onDrawFrame();
        r.drawMesh(mesh, new Mat4());
        // 16384 is GL_COLOR_BUFFER_BIT: a failed renderer only clears, and drawMesh issues no GL
        // calls.
        assertEquals(List.of("clearColor 0.0 0.0 0.0", "clear 16384"), gl.calls);
        assertEquals(1, failures.size());

        // a new context rebuilds the programs and uploads what was remembered
        gl.compileOk = true;
        r.onSurfaceCreated();
        assertFalse(r.hasFailed());
        // The one remembered mesh is uploaded as two buffers, vertices and indices.
        assertEquals(2, gl.count("genBuffer"));
        assertEquals(1, gl.count("upload a.png"));
        assertTrue(texture >= 0);
    }

    @Test
    void aLinkFailureFailsAndTheSkyDrawsUnfogged() {
        gl.linkOk = false;
        GLES2Renderer r = renderer();
        assertTrue(failures.get(0).contains("does not link"));

        gl.linkOk = true;
        r.onSurfaceCreated();
        Sky sky = new Sky(r, 50f, 8, 4, 0f, 0f, 1f, 1f, 1f, 1f, 0f, 0f, 0f);
        r.setFog(true, 1f, 2f, 1f, 1f, 1f);
        r.setCamera(new Mat4(), new Mat4());
        gl.calls.clear();
        sky.draw(r);
        // the sky uses the plain program (variant 0): no fog, no lighting, no depth test
        assertEquals(0, gl.count("uniform3f"));
        // 2929 is GL_DEPTH_TEST.
        assertTrue(gl.calls.contains("disable 2929"));
        assertEquals(1, gl.count("drawElements"));
    }
}
