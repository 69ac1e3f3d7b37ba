package rennovel.core;

/**
 * A loaded level: the scene nodes/models it created, the physics bodies
 * backing its boxes, the camera defaults from the file and the spawn
 * points. unload() destroys everything the level owns and nothing else.
 */
public final class Level {

    public static final int MAX_OBJECTS = 256;
    public static final int MAX_SPAWNS = 64;
    public static final int MAX_BODIES = 128;

    /** Camera defaults from the level ('camera' command). */
    public float camTargetX;
    public float camTargetY;
    public float camTargetZ;
    public float camRadius = 20.0f;
    public float camHeight = 10.0f;

    /** Spawn points, x,y,z per spawn. */
    public final float[] spawns = new float[MAX_SPAWNS * 3];
    public int spawnCount;

    /**
     * nodes and models are parallel: index i pairs a node with the model it displays. Both stay
     * package-private so LevelLoader can fill them.
     */
    final Node[] nodes = new Node[MAX_OBJECTS];
    final ResourceManager.Model[] models = new ResourceManager.Model[MAX_OBJECTS];
    int objectCount;

    final Body[] bodies = new Body[MAX_BODIES];
    int bodyCount;

    /** @return the number of models this level created. */
    public int getObjectCount() {
        return objectCount;
    }

    /** @return the model node created at {@code 0 <= i < getObjectCount()}. */
    public Node getNode(int i) {
        return nodes[i];
    }

    /** @return the model created at {@code 0 <= i < getObjectCount()}. */
    public ResourceManager.Model getModel(int i) {
        return models[i];
    }

    /** @return the number of static bodies this level created. */
    public int getBodyCount() {
        return bodyCount;
    }

    /**
     * Destroy everything this level created: nodes, model references
     * and static bodies (world may be null when it was never created).
     */
    public void unload(Scene scene, PhysicsWorld world,
            ResourceManager resources) {
        for (int i = 0; i < objectCount; i++) {
            scene.destroyNode(nodes[i]);
            // Releases each model once, matching the one getModel call the loader made for it.
            resources.releaseModel(models[i]);
            nodes[i] = null;
            models[i] = null;
        }
        objectCount = 0;
        for (int i = 0; i < bodyCount; i++) {
            // With a null world, the body slots are still cleared and counted down.
            if (world != null) {
                world.destroyBody(bodies[i]);
            }
            bodies[i] = null;
        }
        bodyCount = 0;
        // The camera fields keep their loaded values.
        spawnCount = 0;
    }
}
