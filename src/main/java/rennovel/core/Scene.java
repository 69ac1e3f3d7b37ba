/*
 * A scene graph built from a fixed pool of nodes that is allocated up front. The tree is linked
 * through parent, firstChild and nextSibling. update walks the tree top-down, recomputing world
 * matrices, world positions and bounding radii for dirty nodes and their subtrees, and propagating
 * visibility. render then scans the pool and draws each active, visible node that has a mesh,
 * skipping nodes whose bounding sphere lies outside the camera. Call update before render, or
 * render draws with stale matrices.
 */
package rennovel.core;

public final class Scene {

    public final Node root;
    public boolean cullingEnabled = true;

    public boolean lightingEnabled;
    public float lightDx = -0.4f, lightDy = -1.0f, lightDz = -0.3f;
    public float lightR = 1.0f, lightG = 1.0f, lightB = 1.0f;
    public float ambientR = 0.3f, ambientG = 0.3f, ambientB = 0.3f;

    public int statTotal;
    public int statDrawn;
    public int statCulled;

    private final Node[] nodes;
    private final Node[] free;
    private int freeCount;
    /**
     * One past the highest pool index ever handed out. render scans only below it, and it is never
     * lowered.
     */
    private int highWater;

    public Scene(int maxNodes) {
        root = new Node(-1);
        root.active = true;
        root.worldVisible = true;
        nodes = new Node[maxNodes];
        free = new Node[maxNodes];
        for (int i = 0; i < maxNodes; i++) {
            nodes[i] = new Node(i);
        }
        // The free stack is filled in reverse so that allocation starts at index 0. With maxNodes
        // 3 the stack holds n2, n1, n0, and n0 is popped first.
        for (int i = maxNodes - 1; i >= 0; i--) {
            free[freeCount++] = nodes[i];
        }
    }

    /**
     * Returns null when the pool is exhausted. A null parent attaches the node to the root. The
     * new node becomes the first child, so siblings are listed in reverse order of creation.
     */
    public Node createNode(Node parent) {
        if (freeCount == 0) {
            return null;
        }
        Node n = free[--freeCount];
        n.resetState();
        n.active = true;
        if (n.index >= highWater) {
            highWater = n.index + 1;
        }

        Node p = parent != null ? parent : root;
        n.parent = p;
        n.nextSibling = p.firstChild;
        p.firstChild = n;
        return n;
    }

    /**
     * Ignores null, the root and inactive nodes. The node is unlinked from its parent's sibling
     * list before its whole subtree returns to the pool.
     */
    public void destroyNode(Node n) {
        if (n == null || n == root || !n.active) {
            return;
        }
        Node p = n.parent;
        if (p.firstChild == n) {
            p.firstChild = n.nextSibling;
        } else {
            Node prev = p.firstChild;
            while (prev != null && prev.nextSibling != n) {
                prev = prev.nextSibling;
            }
            if (prev != null) {
                prev.nextSibling = n.nextSibling;
            }
        }
        release(n);
    }

    /**
     * Recursion goes one level per tree depth. next is saved first because release clears each
     * child's nextSibling.
     */
    private void release(Node n) {
        Node c = n.firstChild;
        while (c != null) {
            Node next = c.nextSibling;
            release(c);
            c = next;
        }
        n.active = false;
        n.firstChild = null;
        n.nextSibling = null;
        n.parent = null;
        free[freeCount++] = n;
    }

    public int getFreeNodes() {
        return freeCount;
    }

    /**
     * The root's world matrix is never recomputed here. Its children use it as their parent
     * transform.
     */
    public void update() {
        for (Node c = root.firstChild; c != null; c = c.nextSibling) {
            updateNode(c, false);
        }
    }

    private void updateNode(Node n, boolean parentDirty) {
        Node p = n.parent;
        // A recomputed parent forces every descendant to recompute, because each world matrix
        // builds on the parent's.
        boolean recompute = n.dirty || parentDirty;

        // Visibility is refreshed on every update, even for nodes that are not dirty.
        n.worldVisible = p.worldVisible && n.visible;

        if (recompute) {
            // Builds the matrix as parent, then translate, rotate Y, X, Z, then scale. Zero angles
            // and unit scale skip their calls.
            Mat4 m = n.world;
            m.set(p.world);
            m.translate(n.x, n.y, n.z);
            if (n.ry != 0) {
                m.rotateY(n.ry);
            }
            if (n.rx != 0) {
                m.rotateX(n.rx);
            }
            if (n.rz != 0) {
                m.rotateZ(n.rz);
            }
            if (n.sx != 1 || n.sy != 1 || n.sz != 1) {
                m.scale(n.sx, n.sy, n.sz);
            }
            n.worldX = m.m[12];
            n.worldY = m.m[13];
            n.worldZ = m.m[14];
            // The squared lengths of the three axis columns give the squared scale on each axis.
            // The largest is used so the sphere still covers non-uniform scaling. Example: a node
            // scaled (1, 2, 3) with boundRadius 2 gets worldRadius 6.
            float s2 = m.m[0] * m.m[0] + m.m[1] * m.m[1] + m.m[2] * m.m[2];
            float t2 = m.m[4] * m.m[4] + m.m[5] * m.m[5] + m.m[6] * m.m[6];
            float u2 = m.m[8] * m.m[8] + m.m[9] * m.m[9] + m.m[10] * m.m[10];
            float max2 = s2 > t2 ? s2 : t2;
            if (u2 > max2) {
                max2 = u2;
            }
            n.worldRadius = n.boundRadius * (float) Math.sqrt(max2);
            n.dirty = false;
        }

        for (Node c = n.firstChild; c != null; c = c.nextSibling) {
            updateNode(c, recompute);
        }
    }

    /**
     * Draws in pool index order, not tree order. Light values are sent only when lighting is
     * enabled.
     */
    public void render(Renderer r, Camera cam) {
        r.setCamera(cam.projection, cam.view);
        r.setLighting(lightingEnabled);
        if (lightingEnabled) {
            r.setAmbientLight(ambientR, ambientG, ambientB);
            r.setDirectionalLight(lightDx, lightDy, lightDz,
                    lightR, lightG, lightB);
        }
        int total = 0;
        int drawn = 0;
        int culled = 0;
        boolean cull = cullingEnabled;

        for (int i = 0; i < highWater; i++) {
            Node n = nodes[i];
            if (n.active && n.mesh >= 0 && n.worldVisible) {
                total++;
                if (cull && !cam.isSphereVisible(n.worldX, n.worldY,
                        n.worldZ, n.worldRadius)) {
                    culled++;
                } else {
                    r.drawMesh(n.mesh, n.world);
                    drawn++;
                }
            }
        }
        // The statistics describe the most recent render call only.
        statTotal = total;
        statDrawn = drawn;
        statCulled = culled;
    }
}
