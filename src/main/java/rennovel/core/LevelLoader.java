package rennovel.core;

import java.io.UnsupportedEncodingException;

/**
 * Parser for the text level format: a line-based, whitespace-separated
 * command list.
 *
 * <pre>
 * # comments start with # and run to the end of the line
 * ambient  r g b                   ambient light color
 * light    dx dy dz  r g b         directional light (direction + color)
 * camera   tx ty tz  radius height camera defaults
 * spawn    x y z                   spawn point (repeatable)
 * object   model  [x y z  [rx ry rz  [sx sy sz]]]
 * box      x y z  hx hy hz  [w]    static box collider
 * </pre>
 *
 * Unknown commands and malformed lines throw IllegalArgumentException
 * with the offending line number.
 */
public final class LevelLoader {

    private LevelLoader() {
    }

    /**
     * Build a level from level text: creates the model nodes through the
     * resource manager and scene, and the static collision boxes through
     * the physics world. world may be null to skip physics.
     *
     * @throws IllegalArgumentException on malformed lines or missing
     *         resources (message includes the line number)
     * @throws IllegalStateException when limits are exhausted
     *
     * @return the loaded level.
     */
    public static Level load(byte[] data, ResourceManager resources,
            Scene scene, PhysicsWorld world) {
        String text;
        try {
            // The whole file is decoded before parsing, so a byte sequence is never split across
            // lines.
            text = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException("UTF-8 not supported");
        }
        Level level = new Level();
        try {
            // A trailing "\r" from CRLF files is removed by the trim below.
            String[] lines = text.split("\n");
            for (int n = 0; n < lines.length; n++) {
                String line = lines[n];
                // A '#' anywhere ends the line, even in the middle of a token.
                int hash = line.indexOf('#');
                if (hash >= 0) {
                    line = line.substring(0, hash);
                }
                line = line.trim();
                if (line.length() == 0) {
                    continue;
                }
                // The trim guarantees there is no leading empty token, so tok[0] is always the
                // command word.
                String[] tok = line.split("\\s+");
                parseLine(tok, n + 1, level, resources, scene, world);
            }
            return level;
        } catch (RuntimeException e) {
            // destroy whatever was created before the failure
            level.unload(scene, world, resources);
            throw e;
        }
    }

    /**
     * Parses the numeric value at tok[i], returning def when the line
     * has no such token. line is the 1-based line number for error
     * messages.
     */
    private static float num(String[] tok, int i, float def, int line) {
        // Missing trailing values take def; required values are enforced by need(), not here.
        if (i >= tok.length) {
            return def;
        }
        try {
            return Float.parseFloat(tok[i]);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(
                    "line " + line + ": bad number '" + tok[i] + "'");
        }
    }

    /** Requires at least count tokens (command word included) or throws. */
    private static void need(String[] tok, int count, int line) {
        // count includes the command word: need(tok, 4, line) demands three values.
        if (tok.length < count) {
            throw new IllegalArgumentException(
                    "line " + line + ": '" + tok[0] + "' needs "
                    + (count - 1) + " values");
        }
    }

    /**
     * Apply one tokenized line to level/scene/world. Box commands are
     * skipped when world is null. line is the 1-based line number for
     * error messages.
     */
    private static void parseLine(String[] tok, int line, Level level,
            ResourceManager resources, Scene scene, PhysicsWorld world) {
        String cmd = tok[0];
        if (cmd.equals("ambient")) {
            need(tok, 4, line);
            scene.ambientR = num(tok, 1, 0.0f, line);
            scene.ambientG = num(tok, 2, 0.0f, line);
            scene.ambientB = num(tok, 3, 0.0f, line);
        } else if (cmd.equals("light")) {
            need(tok, 7, line);
            scene.lightDx = num(tok, 1, 0.0f, line);
            scene.lightDy = num(tok, 2, 0.0f, line);
            scene.lightDz = num(tok, 3, 0.0f, line);
            scene.lightR = num(tok, 4, 1.0f, line);
            scene.lightG = num(tok, 5, 1.0f, line);
            scene.lightB = num(tok, 6, 1.0f, line);
        } else if (cmd.equals("camera")) {
            need(tok, 6, line);
            level.camTargetX = num(tok, 1, 0.0f, line);
            level.camTargetY = num(tok, 2, 0.0f, line);
            level.camTargetZ = num(tok, 3, 0.0f, line);
            level.camRadius = num(tok, 4, 20.0f, line);
            level.camHeight = num(tok, 5, 10.0f, line);
        } else if (cmd.equals("object")) {
            need(tok, 2, line);
            // The limit is checked before getModel, so a full level never acquires a model it
            // cannot record.
            if (level.objectCount >= Level.MAX_OBJECTS) {
                throw new IllegalStateException(
                        "level has too many objects");
            }
            ResourceManager.Model model =
                    resources.getModel(tok[1]);
            if (model == null) {
                throw new IllegalArgumentException(
                        "line " + line + ": "
                        + resources.getLastError());
            }
            Node node = scene.createNode(null);
            if (node == null) {
                // The model is not yet stored in level, so unload would not release it.
                resources.releaseModel(model);
                throw new IllegalStateException("scene is full");
            }
            // The pair is recorded before the transform numbers are parsed, so a bad number
            // afterwards still lets unload destroy the node and release the model.
            level.nodes[level.objectCount] = node;
            level.models[level.objectCount] = model;
            level.objectCount++;
            node.mesh = model.mesh;
            node.boundRadius = model.boundRadius;
            node.setPosition(num(tok, 2, 0.0f, line),
                    num(tok, 3, 0.0f, line),
                    num(tok, 4, 0.0f, line));
            node.setRotation(num(tok, 5, 0.0f, line),
                    num(tok, 6, 0.0f, line),
                    num(tok, 7, 0.0f, line));
            node.setScale(num(tok, 8, 1.0f, line),
                    num(tok, 9, 1.0f, line),
                    num(tok, 10, 1.0f, line));
        } else if (cmd.equals("box")) {
            need(tok, 7, line);
            // The value count is validated even when physics is skipped, but the numbers are not
            // parsed.
            if (world == null) {
                return;
            }
            if (level.bodyCount >= Level.MAX_BODIES) {
                throw new IllegalStateException(
                        "level has too many boxes");
            }
            // need(tok, 7, line) guarantees the first six values; only w at index 7 can fall back
            // to its default of 0.
            Body body = world.createBox(
                    num(tok, 1, 0.0f, line),
                    num(tok, 2, 0.0f, line),
                    num(tok, 3, 0.0f, line),
                    num(tok, 4, 0.5f, line),
                    num(tok, 5, 0.5f, line),
                    num(tok, 6, 0.5f, line),
                    num(tok, 7, 0.0f, line));
            if (body == null) {
                throw new IllegalStateException(
                        "physics world is full");
            }
            level.bodies[level.bodyCount++] = body;
        } else if (cmd.equals("spawn")) {
            need(tok, 4, line);
            if (level.spawnCount >= Level.MAX_SPAWNS) {
                throw new IllegalStateException(
                        "level has too many spawn points");
            }
            // The third spawn (spawnCount 2) fills spawns[6..8].
            int base = level.spawnCount * 3;
            level.spawns[base] = num(tok, 1, 0.0f, line);
            level.spawns[base + 1] = num(tok, 2, 0.0f, line);
            level.spawns[base + 2] = num(tok, 3, 0.0f, line);
            level.spawnCount++;
        } else {
            throw new IllegalArgumentException(
                    "line " + line + ": unknown command '" + cmd + "'");
        }
    }
}
