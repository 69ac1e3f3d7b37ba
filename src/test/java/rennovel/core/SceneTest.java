/*
 * Checks the scene layer: node transforms inherited through parents, frustum culling while
 * rendering through a GLES2 renderer on a recording GL, the node pool, Camera frustum planes, Mat4
 * composition and generated meshes. Nodes must be updated before rendering so that world positions
 * and radii are current. Render statistics on the scene are read back after each render call.
 */
package rennovel.core;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import rennovel.android.GLES2Renderer;
import rennovel.android.RecordingGl2;

class SceneTest {
    static final float E = 1e-4f;

    @Test
    void nodesInheritTransformsAndTheCameraCullsWhatIsOutOfView() {
        // The scene holds a pool of four nodes.
        Scene scene = new Scene(4);
        Node parent = scene.createNode(null);
        parent.setPosition(10f, 0f, 0f);
        parent.setRotation(0f, 90f, 0f);
        Node child = scene.createNode(parent);
        child.setPosition(0f, 0f, -2f);
        child.setScale(2f, 1f, 3f);
        // The world radius scales this bound by the largest axis scale: 0.5 × 3 = 1.5.
        child.boundRadius = 0.5f;
        child.mesh = 0;
        scene.update();
        // turned 90 degrees about Y, the child's -Z offset points along -X
        assertEquals(8f, child.worldX, E);
        assertEquals(0f, child.worldZ, E);
        assertEquals(1.5f, child.worldRadius, E);

        RecordingGl2 gl = new RecordingGl2();
        // The surface must be created before createMesh; the child's mesh index 0 relies on the
        // cube being the first mesh made.
        GLES2Renderer r = new GLES2Renderer(new Engine(), gl, path -> null, RecordingGl2.QUIET, null);
        r.onSurfaceCreated();
        r.createMesh(Shapes.cube(1f));
        Camera camera = new Camera();
        camera.setPerspective(60f, 1f, 0.1f, 100f);
        // From the origin looking along +X, the child at x 8 is in view and drawn.
        camera.lookAt(0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f, 0f);
        scene.render(r, camera);
        assertEquals(1, scene.statDrawn);

        // Turned to -X, the child lies behind the camera and is counted as culled.
        camera.lookAt(0f, 0f, 0f, -1f, 0f, 0f, 0f, 1f, 0f);
        scene.render(r, camera);
        assertEquals(1, scene.statCulled);
        assertEquals(0, scene.statDrawn);

        // a hidden parent hides its subtree
        parent.visible = false;
        scene.update();
        scene.render(r, camera);
        // A total of 0 shows that hidden subtrees are not visited at all, not merely culled.
        assertEquals(0, scene.statTotal);
    }

    @Test
    void destroyedSubtreesGoBackToThePool() {
        // A pool of three: three creates use every node, so the fourth returns null.
        Scene scene = new Scene(3);
        Node a = scene.createNode(null);
        scene.createNode(a);
        scene.createNode(null);
        assertNull(scene.createNode(null));
        // Destroying a also frees its child, leaving two free; the second destroy adds nothing.
        scene.destroyNode(a);
        scene.destroyNode(a);
        assertEquals(2, scene.getFreeNodes());
        // A node taken again from the pool starts reset: no mesh (-1) and no children.
        Node again = scene.createNode(null);
        assertEquals(-1, again.mesh);
        assertNull(again.firstChild);
    }

    @Test
    void frustumPlanesBoundEveryDirection() {
        Camera c = new Camera();
        // The vertical field of view is 90 degrees with aspect 2, so at depth 10 the view reaches
        // ±10 vertically and ±20 horizontally, between near 1 and far 50.
        c.setPerspective(90f, 2f, 1f, 50f);
        c.lookAt(0f, 0f, 0f, 0f, 0f, -1f, 0f, 1f, 0f);
        assertTrue(c.isSphereVisible(0f, 0f, -10f, 0.1f));
        assertFalse(c.isSphereVisible(0f, 0f, -60f, 1f), "beyond far");
        assertTrue(c.isSphereVisible(0f, 0f, -50.5f, 1f), "reaching into far");
        assertFalse(c.isSphereVisible(0f, 0f, 0.5f, 0.1f), "before near");
        // At depth 10 the top plane is at y 10; a centre at y 12 is about 1.41 outside that plane,
        // more than the radius 1.
        assertFalse(c.isSphereVisible(0f, 12f, -10f, 1f), "above");
        assertTrue(c.isSphereVisible(19f, 0f, -10f, 1f), "the wider aspect reaches further sideways");
        // At x 24 the centre is about 1.79 beyond the side plane at x 20, more than its radius.
        assertFalse(c.isSphereVisible(24f, 0f, -10f, 1f));
    }

    @Test
    void matricesComposeInOrder() {
        Mat4 m = new Mat4();
        // Each call post-multiplies, so a point is transformed by the last call first.
        m.translate(1f, 2f, 3f);
        m.rotateZ(90f);
        m.scale(2f, 2f, 2f);
        // a point (1,0,0): scaled to (2,0,0), turned to (0,2,0), moved to (1,4,3)
        float x = m.m[0] + m.m[12], y = m.m[1] + m.m[13], z = m.m[2] + m.m[14];
        assertArrayEquals(new float[] {1f, 4f, 3f}, new float[] {x, y, z}, E);

        Mat4 rx = new Mat4();
        rx.rotateX(90f);
        assertEquals(1f, rx.m[6], E); // Y goes to +Z
        Mat4 ry = new Mat4();
        ry.rotateY(90f);
        assertEquals(-1f, ry.m[2], E); // X goes to -Z

        Mat4 product = new Mat4();
        product.multiply(m, rx);
        product.multiply(product, ry); // aliasing the result is allowed
        Mat4 expected = new Mat4();
        // Building the same matrix by rotating a copy of m in place shows that rotateX and rotateY
        // post-multiply just as multiply(m, r) does.
        expected.set(m);
        expected.rotateX(90f);
        expected.rotateY(90f);
        assertArrayEquals(expected.m, product.m, E);

        Mat4 ortho = new Mat4();
        ortho.setOrtho(0f, 200f, 100f, 0f, -1f, 1f);
        // y-down: the top-left corner maps to (-1, 1), the bottom-right to (1, -1)
        assertEquals(1f, ortho.m[13], E);
        // The right edge, x = 200, maps to clip x 1.
        assertEquals(1f, 200f * ortho.m[0] + ortho.m[12], E);
        assertEquals(-1f, 100f * ortho.m[5] + ortho.m[13], E);
    }

    @Test
    void shapesAndTheSkyDomeHaveConsistentMeshes() {
        // The sphere has radius 2: every vertex must lie 2 from the centre, and every short index
        // must address an existing vertex.
        MeshData sphere = Shapes.sphere(2f, 8, 4, 1f, 0f, 0f);
        for (int i = 0; i < sphere.positions.length; i += 3) {
            float p = sphere.positions[i], q = sphere.positions[i + 1], s = sphere.positions[i + 2];
            assertEquals(2f, (float) Math.sqrt(p * p + q * q + s * s), 1e-3f);
        }
        for (short index : sphere.indices) {
            assertTrue(index >= 0 && index < sphere.getVertexCount());
        }
        // odd stacks round up: 2 poles and 3 rings of 16
        MeshData dome = Sky.dome(10f, 16, 3, 0f, 0f, 1f, 1f, 1f, 1f, 0f, 0f, 0f);
        assertEquals(2 + 3 * 16, dome.getVertexCount());
        // The dome carries colours instead of normals.
        assertNull(dome.normals);
        assertEquals(1f, dome.colors[2], E); // the zenith is blue
        // The first vertex is the zenith, at the dome's radius straight up.
        assertEquals(10f, dome.positions[1], E);
    }
}
