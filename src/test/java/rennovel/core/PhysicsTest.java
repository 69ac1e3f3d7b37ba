/*
 * Checks the physics layer from the narrow-phase collision functions up to a stepped PhysicsWorld.
 * It covers bodies settling under gravity, ray casts, body removal, both broad phases, Ray
 * intersection helpers and SpatialGrid pair finding. Each test builds its own world or shapes,
 * runs steps or queries, and compares positions, normals and depths with values worked out from
 * the geometry.
 */
package rennovel.core;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class PhysicsTest {
    static final float E = 1e-4f;

    @Test
    void bodiesFallToRestOnTheFloorAndOnEachOtherAndARayFindsTheNearest() {
        PhysicsWorld world = new PhysicsWorld(8, -10f, 0f, -10f, 10f, 20f, 10f, 2f);
        Body ball = world.createSphere(0f, 5f, 0f, 0.5f, 1f);
        Body crate = world.createBox(4f, 0.5f, 0f, 0.5f, 0.5f, 0.5f, 0f);
        Body top = world.createSphere(4f, 4f, 0f, 0.5f, 1f);
        // Six hundred steps give the ball time to fall 5 units and settle; with radius 0.5 it
        // rests with its centre at 0.5, so the floor is at y 0.
        for (int i = 0; i < 600; i++) {
            world.step();
        }
        assertEquals(0.5f, ball.y, E);
        assertEquals(0f, ball.vy, E);
        // The box's centre is 0.5 and its half height 0.5, so its top is at 1.0 and a sphere of
        // radius 0.5 resting on it sits at 1.5; the tolerance is looser than E.
        assertEquals(1.5f, top.y, 0.02f, "the sphere rests on the static box");
        assertEquals(0.5f, crate.y, E, "static bodies do not move");

        // The hit at x = -0.5 lies 8.5 from the origin at x = -9, and t equals that distance
        // although the direction has length 2, so t is in world units.
        Ray ray = new Ray().set(-9f, 0.5f, 0f, 2f, 0f, 0f);
        RayHit hit = new RayHit();
        assertTrue(world.raycast(ray, 100f, hit));
        assertSame(ball, hit.body);
        assertEquals(8.5f, hit.t, E);
        assertEquals(-0.5f, hit.x, E);
        // A maxT of 8 stops short of the surface at 8.5, so nothing is hit.
        assertFalse(world.raycast(ray, 8f, hit), "beyond maxT");

        assertTrue(ball.onFloor, "a resting body is on the floor");
        assertFalse(top.onFloor, "resting on a box is not the floor");
        // A drift of 1e-4 on a body that rests on the floor must be cleared by a single step.
        ball.vx = 1e-4f;
        world.step();
        assertTrue(ball.onFloor);
        assertEquals(0f, ball.vx, 0f, "leftover drift on the floor is snapped to zero");

        // The second destroy of the same body must change nothing: the count falls from 3 to 2
        // only once.
        world.destroyBody(ball);
        world.destroyBody(ball);
        assertEquals(2, world.getBodyCount());
        // With the ball gone, the ray at height 0.5 travels on to the crate, which spans x
        // 3.5..4.5.
        assertTrue(world.raycast(ray, 100f, hit));
        assertSame(crate, hit.body);
    }

    @Test
    void theGridAndTheBruteForceBroadPhaseFindTheSameContacts() {
        for (boolean grid : new boolean[] {true, false}) {
            // The spheres at x 0 and x 1.5 with radius 1 overlap by 0.5, while the third sphere is
            // far away; with gravity off, only that contact moves anything.
            PhysicsWorld world = new PhysicsWorld(4, -10f, 0f, -10f, 10f, 10f, 10f, 1f);
            world.useGrid = grid;
            world.gravityY = 0f;
            Body a = world.createSphere(0f, 2f, 0f, 1f, 1f);
            Body b = world.createSphere(1.5f, 2f, 0f, 1f, 1f);
            world.createSphere(8f, 2f, 8f, 1f, 1f);
            world.step();
            // Exactly one candidate pair and one contact mean each broad phase skipped the distant
            // sphere and reported a–b once.
            assertEquals(1, world.statPairs);
            assertEquals(1, world.statContacts);
            assertTrue(b.x - a.x > 1.5f, "pushed apart");
        }
    }

    @Test
    void collisionTestsGiveNormalsFromTheFirstShapeToTheSecond() {
        Contact c = new Contact();
        // The centres are 1.5 apart against a radius sum of 2, so the depth is 0.5 and the normal
        // is +X, pointing from the first sphere to the second.
        assertTrue(Collision.sphereSphere(0f, 0f, 0f, 1f, 1.5f, 0f, 0f, 1f, c));
        assertEquals(1f, c.nx, E);
        assertEquals(0.5f, c.depth, E);
        assertFalse(Collision.sphereSphere(0f, 0f, 0f, 1f, 2f, 0f, 0f, 1f, c), "touching is no contact");

        Aabb box = new Aabb();
        box.set(0f, 0f, 0f, 2f, 2f, 2f);
        // The sphere centre at y 2.5 is 0.5 above the box top at y 2 and the radius is 1, so the
        // depth is 0.5 and the normal points down from the sphere into the box.
        assertTrue(Collision.sphereAabb(1f, 2.5f, 1f, 1f, box, c));
        assertEquals(-1f, c.ny, E);
        assertEquals(0.5f, c.depth, E);
        // a centre inside the box leaves through the nearest face
        assertTrue(Collision.sphereAabb(1.8f, 1f, 1f, 0.5f, box, c));
        assertEquals(-1f, c.nx, E);
        // The centre at x 1.8 is 0.2 from the face at x 2, so the depth is that 0.2 plus the
        // radius 0.5, giving 0.7.
        assertEquals(0.7f, c.depth, E);

        Aabb other = new Aabb();
        other.set(1.5f, 1f, 1f, 3f, 3f, 3f);
        // The overlaps are 0.5 on X and 1 on Y and Z, so the smallest axis, X, gives the normal
        // and the depth 0.5.
        assertTrue(Collision.aabbAabb(box, other, c));
        assertEquals(1f, c.nx, E);
        assertEquals(0.5f, c.depth, E);
        // These boxes only share the face x = 2: the narrow phase finds no contact, but overlaps()
        // still counts them.
        other.set(2f, 0f, 0f, 3f, 2f, 2f);
        assertFalse(Collision.aabbAabb(box, other, c));
        assertTrue(box.overlaps(other), "bounds that touch still overlap for the broad phase");
    }

    @Test
    void raysHitSpheresBoxesAndPlanesFromOutsideAndInside() {
        Ray ray = new Ray().set(0f, 0f, -5f, 0f, 0f, 3f);
        // From z -5 the unit sphere's near side at z -1 is 4 units away; t is again a distance,
        // not a multiple of the length-3 direction.
        assertEquals(4f, ray.intersectSphere(0f, 0f, 0f, 1f), E);
        // A sphere centred at y 3 with radius 1 never meets the line x = y = 0, so the result is
        // the -1 miss value.
        assertEquals(-1f, ray.intersectSphere(0f, 3f, 0f, 1f), E);
        Aabb box = new Aabb();
        box.set(-1f, -1f, -1f, 1f, 1f, 1f);
        assertEquals(4f, ray.intersectAabb(box), E);
        Vec3 p = new Vec3();
        ray.pointAt(4f, p);
        assertEquals(-1f, p.z, E);

        // From the centre, the sphere is left at distance 1, the box reports 0 because the origin
        // is already inside, and the plane y = 2 parallel to the ray gives -1.
        Ray inside = new Ray().set(0f, 0f, 0f, 1f, 0f, 0f);
        assertEquals(1f, inside.intersectSphere(0f, 0f, 0f, 1f), E);
        assertEquals(0f, inside.intersectAabb(box), E);
        assertEquals(-1f, inside.intersectPlaneY(2f), E);
        // A ray starting at x 5 and pointing away from the box misses it.
        assertEquals(-1f, new Ray().set(5f, 0f, 0f, 1f, 0f, 0f).intersectAabb(box), E);
        assertEquals(2f, new Ray().set(0f, 3f, 0f, 0f, -1f, 0f).intersectPlaneY(1f), E);
    }

    @Test
    void theGridReportsEachPairOnceAndQueriesWithoutDuplicates() {
        // With unit cells from the origin, big covers cells 0..2 on each axis (27 cells), small
        // covers cells 1..2 (8 cells, all shared with big), and far covers only cell 3.
        SpatialGrid grid = new SpatialGrid(0f, 0f, 0f, 1f, 4, 4, 4, 3, 64);
        Aabb big = new Aabb();
        big.set(0f, 0f, 0f, 2.5f, 2.5f, 2.5f);
        Aabb small = new Aabb();
        small.set(1.2f, 1.2f, 1.2f, 2.2f, 2.2f, 2.2f);
        Aabb far = new Aabb();
        far.set(3.5f, 3.5f, 3.5f, 3.9f, 3.9f, 3.9f);
        assertTrue(grid.insert(0, big));
        assertTrue(grid.insert(1, small));
        assertTrue(grid.insert(2, far));
        int[] pairs = new int[8];
        // big and small share eight cells, yet the pair comes back once; far shares no cell with
        // either.
        assertEquals(1, grid.findPairs(pairs, 4));
        assertArrayEquals(new int[] {0, 1}, new int[] {pairs[0], pairs[1]});

        int[] found = new int[3];
        Aabb probe = new Aabb();
        probe.set(2f, 2f, 2f, 3.6f, 3.6f, 3.6f);
        // The probe covers cells 2..3, which reach all three boxes, and the three-slot array holds
        // each index once.
        assertEquals(3, grid.query(probe, found));

        SpatialGrid tiny = new SpatialGrid(0f, 0f, 0f, 1f, 4, 4, 4, 2, 4);
        // big needs 27 cell entries, so a grid whose last argument is 4 refuses the insert.
        assertFalse(tiny.insert(0, big), "27 cells do not fit in 4 entries");
    }
}
