package maze;

import java.util.Arrays;
import java.util.Random;

/**
 * A generated maze with its solution: the path from the start cell to the goal cell through the
 * block grid. Cells sit on odd block coordinates; walls on even ones. {@code isWall} is the
 * collision query; {@code path}/{@code pathLen} hold the solver's route.
 */
public final class Maze {
    /**
     * w and h count blocks, which is 2 * cells + 1. For example, 10 x 8 cells give a 21 x 17 grid,
     * with wall blocks on the border and between cells.
     */
    public final int cellsX, cellsZ, w, h;
    private final boolean[] open;

    // Scratch for the BFS solve, sized w*h.
    private final int[] dist, parent, queue;
    public final int[] path;
    public int pathLen;

    // Start in block coords (top-left cell); the goal is set by solve().
    public int startBx = 1, startBz = 1, goalBx, goalBz;

    /**
     * generate needs at least one cell on each axis; with zero cells the stack is empty and the
     * first push throws.
     */
    public Maze(int cellsX, int cellsZ) {
        this.cellsX = cellsX;
        this.cellsZ = cellsZ;
        w = 2 * cellsX + 1;
        h = 2 * cellsZ + 1;
        open = new boolean[w * h];
        dist = new int[w * h];
        parent = new int[w * h];
        queue = new int[w * h];
        path = new int[w * h];
    }

    /**
     * Anything outside the grid reads as wall, so probes at the border need no separate bounds
     * check.
     */
    public boolean isWall(int x, int z) {
        if (x < 0 || z < 0 || x >= w || z >= h) return true;
        return !open[z * w + x];
    }

    private static final int[] DX = {1, -1, 0, 0};
    private static final int[] DZ = {0, 0, 1, -1};

    /**
     * Randomized depth-first carving that backtracks at dead ends. Each cell is marked visited
     * when pushed, so it is pushed once and the open blocks form a tree. The same seed gives the
     * same maze.
     */
    public void generate(Random rng) {
        Arrays.fill(open, false);
        boolean[] visited = new boolean[cellsX * cellsZ];
        int[] stack = new int[cellsX * cellsZ];
        int sp = 0;
        // Cell 0 is block (1,1), which matches startBx/startBz only while they keep their initial
        // values.
        stack[sp++] = 0;
        visited[0] = true;
        open[startBz * w + startBx] = true;

        int[] dirs = new int[4];
        while (sp > 0) {
            int cur = stack[sp - 1];
            int cx = cur % cellsX;
            int cz = cur / cellsX;
            int n = 0;
            for (int d = 0; d < 4; d++) {
                int nx = cx + DX[d], nz = cz + DZ[d];
                if (nx >= 0 && nz >= 0 && nx < cellsX && nz < cellsZ && !visited[nz * cellsX + nx]) dirs[n++] = d;
            }
            if (n == 0) {
                sp--;
                continue;
            }
            int d = dirs[rng.nextInt(n)];
            int nx = cx + DX[d], nz = cz + DZ[d];
            // Open the wall between the two cells and the new cell itself.
            open[(2 * cz + 1 + DZ[d]) * w + (2 * cx + 1 + DX[d])] = true;
            open[(2 * nz + 1) * w + (2 * nx + 1)] = true;
            visited[nz * cellsX + nx] = true;
            stack[sp++] = nz * cellsX + nx;
        }
        solve();
    }

    /** BFS from the start cell; the goal is the farthest reachable cell. Tree edges ⇒ a unique path. */
    private void solve() {
        // -1 marks unreached. Distances count blocks, so neighbouring cells lie 2 apart, with the
        // gap block between them at 1.
        Arrays.fill(dist, -1);
        int head = 0, tail = 0;
        int start = startBz * w + startBx;
        dist[start] = 0;
        parent[start] = -1;
        // Each block is queued at most once, so a queue of w*h never overflows.
        queue[tail++] = start;
        int far = start;
        while (head < tail) {
            int cur = queue[head++];
            int cx = cur % w, cz = cur / w;
            // Only cell blocks (both coordinates odd) can become the goal. The strict > keeps the
            // first block found among equally far ones.
            if ((cx & 1) == 1 && (cz & 1) == 1 && dist[cur] > dist[far]) far = cur;
            for (int d = 0; d < 4; d++) {
                int nx = cx + DX[d], nz = cz + DZ[d];
                if (isWall(nx, nz)) continue;
                int idx = nz * w + nx;
                if (dist[idx] >= 0) continue;
                dist[idx] = dist[cur] + 1;
                parent[idx] = cur;
                queue[tail++] = idx;
            }
        }
        goalBx = far % w;
        goalBz = far / w;
        // The path includes both ends: a goal 4 blocks away gives 5 entries, filled back to front
        // along parent links. A one-cell maze gives pathLen 1.
        int len = dist[far] + 1;
        int p = far;
        for (int k = len - 1; k >= 0; k--) {
            path[k] = p;
            p = parent[p];
        }
        pathLen = len;
    }
}
