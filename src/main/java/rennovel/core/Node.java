package rennovel.core;

/**
 * A pooled scene node: the tree links, the local transform (rotation in degrees) and what Scene
 * derives from it on update: the world matrix, the world position and the world bound radius.
 */
public final class Node {

    public final int index;
    public boolean active;
    public Node parent, firstChild, nextSibling;
    public boolean visible = true;
    public boolean worldVisible;
    public boolean dirty = true;

    public float x, y, z;
    public float rx, ry, rz;
    public float sx = 1f, sy = 1f, sz = 1f;

    /** The mesh handle to draw, -1 for none. */
    public int mesh = -1;
    public float boundRadius;

    public final Mat4 world = new Mat4();
    public float worldX, worldY, worldZ, worldRadius;

    Node(int index) {
        this.index = index;
    }

    /** Back to a fresh node: no links, no mesh, the identity transform, visible and dirty. */
    public void resetState() {
        parent = null;
        firstChild = null;
        nextSibling = null;
        visible = true;
        worldVisible = false;
        mesh = -1;
        boundRadius = 0f;
        world.setIdentity();
        worldX = 0f;
        worldY = 0f;
        worldZ = 0f;
        worldRadius = 0f;
        setPosition(0f, 0f, 0f);
        setRotation(0f, 0f, 0f);
        setScale(1f, 1f, 1f);
    }

    public void setPosition(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
        dirty = true;
    }

    public void setRotation(float rx, float ry, float rz) {
        this.rx = rx;
        this.ry = ry;
        this.rz = rz;
        dirty = true;
    }

    public void setScale(float sx, float sy, float sz) {
        this.sx = sx;
        this.sy = sy;
        this.sz = sz;
        dirty = true;
    }
}
