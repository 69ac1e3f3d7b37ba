/*
 * Checks particles, frame animation and billboard batching. The particle system moves and ages a
 * capped pool of particles and draws them through a BillboardBatch, alpha-blended ones first and
 * additive ones after. Billboard expansion and batch breaks are checked against a proxy renderer
 * that captures drawBillboards data, and against a recording GL for the blend order.
 */
package rennovel.core;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import rennovel.android.GLES2Renderer;
import rennovel.android.RecordingGl2;

class ParticlesTest {
    final RecordingGl2 gl = new RecordingGl2();
    /**
     * Every texture loads as a 16 by 16 square, matching the region set up for spark.png.
     */
    final GLES2Renderer renderer = new GLES2Renderer(new Engine(), gl, RecordingGl2.squares(16), RecordingGl2.QUIET, null);

    ParticlesTest() {
        renderer.onSurfaceCreated();
    }

    @Test
    void particlesMoveAgeAndDrawSortedAlphaFirstThenAdditive() {
        TextureRegion frame = new TextureRegion().set(renderer.loadTexture("spark.png", true), 16, 16, 0, 0, 16, 16);
        ParticleType smoke = new ParticleType(frame);
        smoke.gravity = -0.5f;
        smoke.drag = 0.5f;
        ParticleType spark = new ParticleType(frame);
        spark.additive = true;

        // The pool holds three particles; the last argument of emit is the life in ticks.
        ParticleSystem system = new ParticleSystem(3);
        assertTrue(system.emit(smoke, 0f, 10f, 0f, 2f, 0f, 0f, 2));
        assertTrue(system.emit(spark, 0f, 0f, -5f, 0f, 0f, 0f, 5));
        assertTrue(system.emit(smoke, 0f, 0f, -9f, 0f, 0f, 0f, 5));
        // The fourth emit fails because all three slots are taken, and a life of 0 is refused even
        // when there is room.
        assertFalse(system.emit(smoke, 0f, 0f, 0f, 0f, 0f, 0f, 5), "the cap");
        assertFalse(system.emit(smoke, 0f, 0f, 0f, 0f, 0f, 0f, 0));
        system.update();
        assertEquals(3, system.getActiveCount());
        system.update();
        assertEquals(2, system.getActiveCount(), "the first one lived two ticks");

        Camera camera = new Camera();
        camera.setPerspective(60f, 1f, 0.1f, 50f);
        camera.lookAt(0f, 0f, 0f, 0f, 0f, -1f, 0f, 1f, 0f);
        renderer.setCamera(camera.projection, camera.view);
        BillboardBatch batch = new BillboardBatch(renderer, 8);
        gl.calls.clear();
        batch.begin();
        system.draw(batch, camera);
        batch.end();
        // Alpha-blended particles and additive ones go out in separate draws.
        assertEquals(2, batch.getDrawCalls());
        // 770 is GL_SRC_ALPHA, 771 is GL_ONE_MINUS_SRC_ALPHA and 1 is GL_ONE, so these mark normal
        // alpha blending and additive blending.
        int alpha = gl.calls.indexOf("blendFunc 770 771");
        int additive = gl.calls.indexOf("blendFunc 770 1");
        assertTrue(alpha >= 0 && additive > alpha);

        // Two of the three particles are still alive, so the burst of five places only one and
        // returns that count.
        assertEquals(1, system.burst(spark, 0f, 0f, 0f, 5, 1f, 3, 4), "only one place was left");
        system.clear();
        assertEquals(0, system.getActiveCount());
        assertEquals(3, system.burst(spark, 0f, 0f, 0f, 3, 1f, 3, 4));
    }

    @Test
    void dragAndGravityShapeTheFlight() {
        TextureRegion frame = new TextureRegion().set(0, 16, 16, 0, 0, 16, 16);
        ParticleType type = new ParticleType(frame);
        type.gravity = -1f;
        type.drag = 0.5f;
        type.additive = false;
        // A pool of one holds the single particle whose position is checked.
        ParticleSystem system = new ParticleSystem(1);
        system.emit(type, 0f, 0f, 0f, 4f, 0f, 0f, 10);
        system.update();
        system.update();
        // x: 2 then 1 more; y: -0.5 then (-0.5 - 1) * 0.5 = -0.75 more
        Camera camera = new Camera();
        camera.lookAt(0f, 0f, 10f, 0f, 0f, 0f, 0f, 1f, 0f);
        Capture capture = new Capture("drawBillboards");
        // The batch goes to the capturing proxy, so data(0) holds the floats of the first
        // drawBillboards call.
        BillboardBatch batch = new BillboardBatch(capture.renderer, 4);
        batch.begin();
        system.draw(batch, camera);
        batch.end();
        float[] seen = capture.data(0);
        assertEquals(3f, seen[0], 1e-5f);
        assertEquals(-1.25f, seen[1], 1e-5f);
        // After 2 of 10 ticks of life, alpha is 1 - 2/10 = 0.8.
        assertEquals(0.8f, seen[12], 1e-5f, "alpha fades from 1 to 0 over the life");
    }

    @Test
    void animationsLoopOrHoldTheirLastFrame() {
        TextureRegion a = new TextureRegion(), b = new TextureRegion();
        // Each frame lasts 3 ticks, so tick 4 falls on frame 1 and tick 7 on frame 2, which a loop
        // wraps back to a.
        FrameAnimation loop = new FrameAnimation(new TextureRegion[] {a, b}, 3, true);
        FrameAnimation once = new FrameAnimation(new TextureRegion[] {a, b}, 3, false);
        assertSame(b, loop.getFrame(4));
        assertSame(a, loop.getFrame(7));
        // Without looping, a late tick holds the last frame and a negative tick holds the first.
        assertSame(b, once.getFrame(70));
        assertSame(a, once.getFrame(-2));
        // Two frames of 3 ticks end at tick 6.
        assertTrue(once.isFinished(6));
        assertFalse(loop.isFinished(600));
        assertThrows(IllegalArgumentException.class, () -> new FrameAnimation(new TextureRegion[] {a}, 0, true));
    }

    @Test
    void billboardsFaceTheCameraOrLieFlatAndBatchesBreakOnTextureAndSize() {
        // Room for two billboards of four corners each.
        float[] out = new float[2 * 4 * Billboards.VERTEX_FLOATS];
        // The second pose has height -4, a negative height, which asks for a flat billboard.
        float[] poses = {
            0f, 0f, 0f, 2f, 1f, 0f, 0f, 1f, 1f, 1f, 1f, 1f, 1f,
            5f, 0f, 0f, 2f, -4f, 0f, 0f, 1f, 1f, 1f, 1f, 1f, 1f,
        };
        // The identity matrix stands in for the view, so the corners come out in world axes.
        Billboards.expand(poses, 2, new Mat4().m, out);
        // top-left corner of the first: x -1, y 0.5
        assertArrayEquals(new float[] {-1f, 0.5f, 0f}, java.util.Arrays.copyOfRange(out, 0, 3), 1e-6f);
        // the flat one lies in y = 0 with its top edge toward -Z
        assertArrayEquals(new float[] {4f, 0f, -2f}, java.util.Arrays.copyOfRange(out, 36, 39), 1e-6f);

        Capture capture = new Capture("drawBillboards");
        // A capacity of two forces a flush after the second draw, and the texture change forces
        // another, which gives three calls.
        BillboardBatch batch = new BillboardBatch(capture.renderer, 2);
        TextureRegion one = new TextureRegion().set(1, 8, 8, 0, 0, 8, 8);
        TextureRegion two = new TextureRegion().set(2, 8, 8, 0, 0, 8, 8);
        batch.begin();
        batch.draw(one, 0f, 0f, 0f, 1f, 1f);
        batch.draw(one, 0f, 0f, 0f, 1f, 1f);
        batch.draw(one, 0f, 0f, 0f, 1f, 1f);
        batch.drawFlat(two, 0f, 0f, 0f, 1f, 1f);
        batch.end();
        assertEquals(3, capture.calls.size());
        assertTrue(capture.data(2)[4] < 0f, "a flat one has a negative height");
        // end called again after the batch has already ended throws.
        assertThrows(IllegalStateException.class, batch::end);
    }
}
