/*
 * Tests Maze on 20 seeded mazes of varying size. It counts open blocks and their adjacencies, then
 * runs its own breadth-first search from the start and compares the result with the stored
 * solution path. Variant.pick is checked over 2000 draws.
 */
package maze;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayDeque;
import java.util.Random;

import org.junit.jupiter.api.Test;

class MazeTest {

    @Test
    void theCarvedMazeIsATreeAndTheSolutionRunsToTheFarthestCell() {
        for (long seed = 0; seed < 20; seed++) {
            Maze maze = new Maze(3 + (int) (seed % 5), 2 + (int) (seed % 4));
            maze.generate(new Random(seed));
            int open = 0, edges = 0;
            for (int z = 0; z < maze.h; z++) {
                for (int x = 0; x < maze.w; x++) {
                    if (!maze.isWall(x, z)) {
                        open++;
                        // Counting only the right and lower neighbours counts each open adjacency
                        // exactly once.
                        edges += (maze.isWall(x + 1, z) ? 0 : 1) + (maze.isWall(x, z + 1) ? 0 : 1);
                    }
                }
            }
            // every cell and the gaps between them: a spanning tree has one edge less than blocks
            assertEquals(2 * maze.cellsX * maze.cellsZ - 1, open);
            assertEquals(open - 1, edges);

            // The array holds breadth-first distances by block index, with -1 meaning not reached.
            int[] dist = new int[maze.w * maze.h];
            java.util.Arrays.fill(dist, -1);
            ArrayDeque<Integer> queue = new ArrayDeque<>();
            int start = maze.startBz * maze.w + maze.startBx;
            dist[start] = 0;
            queue.add(start);
            int far = 0;
            while (!queue.isEmpty()) {
                int b = queue.poll();
                far = Math.max(far, dist[b]);
                // These neighbour indices are not bounds-checked. That holds as long as no open
                // block lies on the grid's outer ring.
                for (int n : new int[] {b + 1, b - 1, b + maze.w, b - maze.w}) {
                    if (!maze.isWall(n % maze.w, n / maze.w) && dist[n] < 0) {
                        dist[n] = dist[b] + 1;
                        queue.add(n);
                    }
                }
            }
            assertEquals(open, java.util.Arrays.stream(dist).filter(d -> d >= 0).count(), "all connected");
            // The solution ends at a block of greatest distance from the start, so its length is
            // that distance plus one.
            assertEquals(far + 1, maze.pathLen);
            assertEquals(start, maze.path[0]);
            assertEquals(maze.goalBz * maze.w + maze.goalBx, maze.path[maze.pathLen - 1]);
            // Both goal coordinates are odd, which is what makes the goal a cell rather than a
            // gap.
            assertEquals(1, maze.goalBx & maze.goalBz & 1, "the goal is a cell");
            for (int k = 1; k < maze.pathLen; k++) {
                int step = Math.abs(maze.path[k] - maze.path[k - 1]);
                assertTrue(step == 1 || step == maze.w);
                assertFalse(maze.isWall(maze.path[k] % maze.w, maze.path[k] / maze.w));
            }
        }
        assertTrue(new Maze(2, 2).isWall(-1, 0));
    }

    @Test
    void aPickedVariantAvoidsBothGivenOnes() {
        Random random = new Random(1);
        boolean[] seen = new boolean[Variant.COUNT];
        for (int i = 0; i < 2000; i++) {
            // With 3 and 12 excluded, 2000 draws are expected to reach 14 distinct values.
            int v = Variant.pick(random, 3, 12);
            assertTrue(v != 3 && v != 12 && v >= 0 && v < Variant.COUNT);
            seen[v] = true;
        }
        int count = 0;
        for (boolean s : seen) {
            count += s ? 1 : 0;
        }
        assertEquals(14, count);
        assertTrue(Variant.isNight(12) && Variant.isLeaves(12) && Variant.season(12) == 0);
        assertTrue(Variant.fogEnd(8) < Variant.fogEnd(0));
    }
}
