/*
 * Checks the storage layer: Settings round trips through MemoryStorage and the folder-based
 * DesktopStorage, the tolerant line parser in Settings, name checks and whole-file replacement in
 * DesktopStorage, and the lookup order of DesktopAssets. Each test works under a fresh JUnit
 * temporary directory.
 */
package rennovel.desktop;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import rennovel.core.MemoryStorage;
import rennovel.core.Settings;
import rennovel.core.Storage;

class DataTest {
    @TempDir
    Path dir;

    @Test
    void settingsSurviveASaveAndLoadThroughEitherStorage() {
        // The same round trip must hold for the in-memory store and for files on disk.
        for (Storage storage : new Storage[] {new MemoryStorage(), new DesktopStorage(dir.resolve("game").toFile())}) {
            Settings settings = new Settings(5);
            settings.putInt("level", 7);
            settings.putBoolean("musicOn", false);
            settings.putFloat("volume", 0.25f);
            // The string contains a backslash and a newline, so the text format must escape both.
            settings.putString("name", "a\\b\nc");
            assertTrue(settings.save(storage, "s.txt"));

            Settings loaded = new Settings(5);
            assertTrue(loaded.load(storage, "s.txt"));
            assertEquals(7, loaded.getInt("level", 0));
            assertFalse(loaded.getBoolean("musicOn", true));
            assertEquals(0.25f, loaded.getFloat("volume", 0f));
            assertEquals("a\\b\nc", loaded.getString("name", null));
            assertEquals(3, loaded.getInt("volume", 3), "a value of another type reads as the default");
            assertFalse(loaded.load(storage, "none.txt"));
            assertTrue(storage.delete("s.txt"));
            assertFalse(storage.delete("s.txt"));
        }
    }

    @Test
    void settingsSkipBadLinesAndRefuseBadKeysAndOverflow() {
        Settings settings = new Settings(2);
        // Lines are "<type letter> <key> <value>": the unknown type 'x' and the unparsable int are
        // skipped, 'a' and 'c' fill both slots, and 'd' is refused, so the count is 2.
        assertEquals(2, settings.fromBytes("i a 1\nx junk\ni b nope\nf c 1.5\nb d 1\n".getBytes(StandardCharsets.UTF_8)));
        assertEquals(1.5f, settings.getFloat("c", 0f));
        assertFalse(settings.contains("d"), "full");
        // A key with a space is rejected by throwing, not by returning false.
        assertThrows(IllegalArgumentException.class, () -> settings.putInt("a b", 1));
        assertTrue(settings.putInt("a", 2), "an existing key still takes a value");
        // Output is one line per entry in insertion order, with a's new value.
        assertEquals("i a 2\nf c 1.5\n", new String(settings.toBytes(), StandardCharsets.UTF_8));
    }

    @Test
    void desktopStorageKeepsNamesInsideItsFolderAndReplacesWhole() throws Exception {
        File folder = dir.resolve("save").toFile();
        DesktopStorage storage = new DesktopStorage(folder);
        assertTrue(storage.save("a.txt", new byte[] {1, 2, 3}));
        // The second save replaces the first completely, so only the single byte remains.
        assertTrue(storage.save("a.txt", new byte[] {4}));
        assertArrayEquals(new byte[] {4}, storage.load("a.txt"));
        assertArrayEquals(new String[] {"a.txt"}, folder.list(), "no temp file stays");
        // Each name tries to leave the folder or is not a plain file name: parent steps, a
        // separator, a drive-style colon, and the empty name.
        for (String bad : new String[] {"../x", "a/b", "..", "c:x", ""}) {
            assertFalse(storage.save(bad, new byte[1]), bad);
            assertNull(storage.load(bad));
        }
        MemoryStorage memory = new MemoryStorage();
        byte[] data = {9};
        memory.save("k", data);
        data[0] = 0;
        assertArrayEquals(new byte[] {9}, memory.load("k"), "the store keeps its own copy");
    }

    @Test
    void assetsComeFromTheOverrideThenTheClassPathThenTheLocalFolder() throws Exception {
        Path override = Files.createDirectories(dir.resolve("override"));
        Path local = Files.createDirectories(dir.resolve("local"));
        Files.write(override.resolve("click.wav"), new byte[] {1});
        Files.write(local.resolve("grass.png"), new byte[] {2});
        Files.write(local.resolve("extra.txt"), new byte[] {3});
        // Lookups go to the override folder first, then the class path, then the local folder.
        DesktopAssets assets = new DesktopAssets(getClass().getClassLoader(), override.toFile(), local.toFile());
        assertArrayEquals(new byte[] {1}, assets.readBytes("click.wav"));
        // grass.png is also on the test class path, so the one-byte local copy is not used.
        assertTrue(assets.readBytes("grass.png").length > 8, "the shipped image wins over the local folder");
        assertArrayEquals(new byte[] {3}, assets.readBytes("extra.txt"));
        assertNull(assets.readBytes("missing.txt"));
        // Each of these paths is refused before any source is read.
        for (String bad : new String[] {"../local/extra.txt", "/etc/passwd", "a//b", "C:x", "a\\b", "."}) {
            assertNull(assets.readBytes(bad), bad);
        }
    }
}
