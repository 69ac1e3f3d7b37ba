/*
 * Runs the asset path from end to end: model files and level text kept in an in-memory map feed a
 * ResourceManager that uploads through a recording GL renderer. Levels are checked for sharing and
 * reference counting of models and textures, for undoing partial work when a line fails, and for
 * skipped boxes when no physics world is given. The model format is checked by round trip and by
 * damaged files. The texture table is checked for sharing by name and filter and for what happens
 * when it is full.
 */
package rennovel.core;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import rennovel.android.GLES2Renderer;
import rennovel.android.RecordingGl2;

class AssetsTest {
    /**
     * Serves as the asset source: the ResourceManager reads through files::get, so a missing name
     * reads as null.
     */
    final Map<String, byte[]> files = new HashMap<>();
    final RecordingGl2 gl = new RecordingGl2();
    /**
     * Every texture path loads as an 8 by 8 square, so texture loading succeeds for any file name,
     * even one that was never stored.
     */
    final GLES2Renderer renderer = new GLES2Renderer(new Engine(), gl, RecordingGl2.squares(8), RecordingGl2.QUIET, null);
    /**
     * The texture table here holds four entries, as the last test shows when the fifth name is
     * refused.
     */
    final ResourceManager resources = new ResourceManager(files::get, renderer, 4, 4);

    AssetsTest() {
        // Called before anything is loaded so the renderer has its GL state when the first mesh or
        // texture is uploaded.
        renderer.onSurfaceCreated();
        MeshData cube = Shapes.cube(2f);
        // The cube's mesh gets two zero-filled float arrays of 48 entries each as texture
        // coordinates, which gives the stored model UVs; the round-trip test later checks that uv1
        // has that length.
        MeshData textured = new MeshData(cube.positions, cube.normals, cube.colors,
                new float[48], new float[48], cube.indices);
        files.put("crate.mdl", ModelFormat.write(new ModelData(textured, "wood.png", "light.png")));
    }

    @Test
    void aLevelLoadsSharedModelsAndUnloadsThemByReference() {
        // The text covers a comment line, a CRLF line ending, an object with and without rotation
        // and scale, a box and a spawn point.
        files.put("room.txt", ("# a room\n"
                + "ambient 0.1 0.2 0.3\n"
                + "object crate.mdl 1 0 0\n"
                + "object crate.mdl 2 0 0  0 90 0  2 2 2\r\n"
                + "box 0 -1 0  5 1 5\n"
                + "spawn 1 2 3\n").getBytes(StandardCharsets.UTF_8));
        Scene scene = new Scene(8);
        PhysicsWorld world = new PhysicsWorld(8, -10, -10, -10, 10, 10, 10, 2f);
        Level level = LevelLoader.load(files.get("room.txt"), resources, scene, world);

        assertEquals(2, level.getObjectCount());
        // Both object lines name crate.mdl, so the level holds one shared model and the resource
        // table counts it once.
        assertSame(level.getModel(0), level.getModel(1));
        assertEquals(1, resources.getModelCount());
        assertEquals(2, resources.getTextureCount());
        // One of the model's two textures gets mipmaps and the other does not, so a single
        // generateMipmap call is expected.
        assertEquals(1, gl.count("generateMipmap"), "the diffuse repeats, the lightmap does not");
        assertEquals(0.3f, scene.ambientB);
        assertEquals(1, level.getBodyCount());
        assertEquals(3f, level.spawns[2]);
        assertEquals(90f, level.getNode(1).ry);
        // The square root of 3, about 1.732, is the distance from the origin to the corner (1, 1,
        // 1) of the size-2 cube.
        assertEquals((float) Math.sqrt(3), level.getModel(0).boundRadius, 1e-5f);
        assertTrue(level.getModel(0).hasLightmap());

        // Unloading must release every reference the load took, free all eight scene nodes and
        // remove the box from the world.
        level.unload(scene, world, resources);
        assertEquals(0, resources.getModelCount());
        assertEquals(0, resources.getTextureCount());
        assertEquals(0, resources.getTotalRefs());
        // Each count of 2 shows that the shared model's GPU objects are deleted once, not once per
        // object line.
        assertEquals(2, gl.count("deleteBuffer"));
        assertEquals(2, gl.count("deleteTexture"));
        assertEquals(8, scene.getFreeNodes());
        assertEquals(0, world.getBodyCount());
    }

    @Test
    void levelErrorsNameTheLineAndUndoWhatWasBuilt() {
        Scene scene = new Scene(8);
        String[][] cases = {
            {"ambient 1 1\n", "line 1: 'ambient' needs 3 values"},
            {"\nobject crate.mdl 1 x 0\n", "line 2: bad number 'x'"},
            {"object crate.mdl\nfly 1\n", "line 2: unknown command 'fly'"},
            {"object ghost.mdl\n", "line 1: cannot read ghost.mdl"},
        };
        for (String[] c : cases) {
            IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                    () -> LevelLoader.load(c[0].getBytes(StandardCharsets.UTF_8), resources, scene, null));
            assertEquals(c[1], e.getMessage());
            // After each failure no reference may remain and every scene node must be free again,
            // so whatever the earlier lines built is undone.
            assertEquals(0, resources.getTotalRefs());
            assertEquals(8, scene.getFreeNodes());
        }
        // without a world the boxes are skipped
        assertEquals(0, LevelLoader.load("box 0 0 0 1 1 1\n".getBytes(StandardCharsets.UTF_8), resources, scene, null)
                .getBodyCount());
    }

    @Test
    void modelFilesRoundTripAndBrokenOnesAreRefused() {
        // Parsing what ModelFormat.write produced in the constructor must give back the same
        // arrays and texture names.
        ModelData model = ModelFormat.parse(files.get("crate.mdl"));
        MeshData cube = Shapes.cube(2f);
        assertArrayEquals(cube.positions, model.mesh.positions);
        assertArrayEquals(cube.normals, model.mesh.normals);
        assertArrayEquals(cube.indices, model.mesh.indices);
        assertEquals("wood.png", model.diffuseTexture);
        assertEquals("light.png", model.lightmapTexture);
        assertEquals(48, model.mesh.uv1.length);

        byte[] data = files.get("crate.mdl");
        // Removing just the last byte is enough to be reported as a truncated file.
        assertEquals("model file is truncated",
                assertThrows(IllegalArgumentException.class,
                        () -> ModelFormat.parse(java.util.Arrays.copyOf(data, data.length - 1))).getMessage());
        byte[] badMagic = data.clone();
        // Changing one header byte must make the file be refused.
        badMagic[3] = '2';
        assertThrows(IllegalArgumentException.class, () -> ModelFormat.parse(badMagic));
        byte[] badIndex = data.clone();
        // The test relies on the byte before the last one being index data, so writing 99 there
        // gives an index past the cube's vertices.
        badIndex[badIndex.length - 2] = 99;
        assertTrue(assertThrows(IllegalArgumentException.class, () -> ModelFormat.parse(badIndex))
                .getMessage().startsWith("index 99 out of range"));
    }

    @Test
    void texturesAreSharedByNameAndFilterAndFullTablesSayWhy() {
        // The second argument takes part in the key: the same name with false gets its own id and
        // its own table slot.
        int a = resources.getTexture("a.png", true, true);
        assertEquals(a, resources.getTexture("a.png", true, true));
        int b = resources.getTexture("a.png", false, true);
        assertNotEquals(a, b);
        resources.getTexture("c.png", true, true);
        resources.getTexture("d.png", true, true);
        // a.png with true, a.png with false, c.png and d.png fill all four slots, so e.png gets -1
        // and the reason is kept in getLastError.
        assertEquals(-1, resources.getTexture("e.png", true, true));
        assertEquals("texture table is full (e.png)", resources.getLastError());

        // a.png with true was taken twice, so its first release keeps the entry and only the
        // second release frees the slot.
        resources.releaseTexture(a);
        assertEquals(4, resources.getTextureCount());
        resources.releaseTexture(a);
        assertEquals(3, resources.getTextureCount());
        // The model needs two texture slots but only one is free; loading fails and the diffuse it
        // had already taken is released, leaving the count at 3.
        assertNull(resources.getModel("crate.mdl"), "no room for the model's two textures");
        assertEquals(3, resources.getTextureCount(), "the diffuse taken is given back");
    }
}
