/*
 * Drives Setup.ensure for a fixed Linux x64 platform against mirrors built on disk, and checks
 * downloading, pin checks, unpacking and reuse of the cache. Each test first builds a mirror,
 * which also fills pins from the jars it writes, then calls ensure, whose status messages land in
 * statuses. Transports written as lambdas record or refuse the URLs opened, showing which jars had
 * to be fetched.
 */
package rennovel.desktop;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SetupTest {
    @TempDir
    Path tmp;

    final Platform linux = new Platform(Platform.Os.LINUX, "x64");
    final List<Libraries.Artifact> wanted = Libraries.forPlatform(linux);
    /**
     * Filled by mirror with the checksum of each jar as written; a test may overwrite an entry
     * afterwards.
     */
    final Map<String, String> pins = new HashMap<>();
    final List<String> statuses = new ArrayList<>();
    /**
     * Keeps only the status messages; numeric progress and completion are ignored.
     */
    final Progress progress = new Progress() {
        @Override public void status(String message) { statuses.add(message); }
        @Override public void progress(long done, long total) { }
        @Override public void done() { }
    };

    /** A Maven-layout mirror of small jars; the natives jars hold one library each. */
    private File mirror(String name, boolean emptyNatives) throws IOException {
        File root = tmp.resolve(name).toFile();
        for (Libraries.Artifact a : wanted) {
            File jar = new File(a.url(root.getPath()));
            jar.getParentFile().mkdirs();
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(jar))) {
                // Every jar holds an entry named after itself, so the bytes and checksums of
                // different jars differ.
                zip.putNextEntry(new ZipEntry("META-INF/" + a.fileName()));
                if (a.isNatives() && !emptyNatives) {
                    // The library's body is the jar file name, so its length later tells whether
                    // it came from this jar; the .sha1 entry is not a library and must not be
                    // unpacked.
                    zip.putNextEntry(new ZipEntry("linux/x64/org/lwjgl/lib" + a.fileName().replace(".jar", ".so")));
                    zip.write(a.fileName().getBytes());
                    zip.putNextEntry(new ZipEntry("linux/x64/org/lwjgl/" + a.fileName() + ".sha1"));
                }
            }
            pins.put(a.fileName(), Downloader.sha1Of(jar));
        }
        return root;
    }

    private Setup.Result ensure(Transport transport, List<String> mirrors, List<File> shared) throws SetupException {
        return Setup.ensure(linux, tmp.resolve("cache").toFile(), transport, mirrors, pins, shared, 1, 0L, progress);
    }

    @Test
    void aFirstStartDownloadsVerifiesAndUnpacksAndTheNextTakesTheQuickPath() throws Exception {
        File mirror = mirror("mirror", false);
        // Ten artifacts are wanted: five class jars are returned, lwjgl-3.3.6.jar first, and the
        // five natives jars yield five libraries.
        Setup.Result result = ensure(new HttpTransport(), List.of(mirror.toURI().toString()), List.of());
        assertEquals(5, result.jars.size());
        assertEquals("lwjgl-3.3.6.jar", result.jars.get(0).getName());
        assertEquals(5, result.nativesDir.list().length, "only the libraries are unpacked");
        assertEquals("Preparing lwjgl-3.3.6.jar (1 of 10)", statuses.get(0));
        File platformDir = tmp.resolve("cache/lwjgl-3.3.6/linux-x64").toFile();
        assertTrue(new File(platformDir, "ready").isFile());

        statuses.clear();
        // Any open fails, so the second call can only succeed by reusing the cache without the
        // network.
        Transport offline = url -> { throw new IOException("offline"); };
        Setup.Result again = ensure(offline, List.of("x"), List.of());
        assertEquals(result.jars, again.jars);
        assertTrue(statuses.isEmpty(), "the quick path reports nothing");

        // a changed library sends it the slow way, where the checked jars are kept
        File lib = new File(result.nativesDir, "liblwjgl-glfw-3.3.6-natives-linux.so");
        Files.write(lib.toPath(), new byte[] {1});
        ensure(offline, List.of("x"), List.of());
        // The slow way reports one status per jar, ten in all, without fetching anything, and
        // restores the library to the length of the jar name that the mirror wrote into it.
        assertEquals(10, statuses.size());
        assertEquals("lwjgl-glfw-3.3.6-natives-linux.jar".length(), lib.length());
    }

    @Test
    void sharedCopiesAreTakenOnlyWhenTheyMatchTheirPin() throws Exception {
        File shared = mirror("shared", false);
        // A flat folder holding every jar by file name serves as the shared copies.
        File flat = tmp.resolve("flat").toFile();
        flat.mkdirs();
        for (Libraries.Artifact a : wanted) {
            Files.copy(new File(a.url(shared.getPath())).toPath(), new File(flat, a.fileName()).toPath());
        }
        // one shared copy is foreign: it must come from the mirror instead
        Files.write(new File(flat, "lwjgl-stb-3.3.6.jar").toPath(), new byte[] {1, 2});
        List<String> opened = new ArrayList<>();
        Transport transport = url -> {
            opened.add(url);
            return new HttpTransport().open(url);
        };
        // The nonexistent folder comes first and must be passed over; only the foreign stb jar may
        // be fetched, so exactly one URL is opened.
        ensure(transport, List.of(shared.toURI().toString()), List.of(tmp.resolve("nowhere").toFile(), flat));
        assertEquals(1, opened.size());
        assertTrue(opened.get(0).endsWith("lwjgl-stb-3.3.6.jar"));
    }

    @Test
    void aMirrorCopyThatContradictsThePinIsRefused() throws Exception {
        File mirror = mirror("mirror", false);
        pins.put("lwjgl-opengl-3.3.6.jar", "0000000000000000000000000000000000000000");
        // The download fails naming that jar and a wrong checksum, and no ready marker is written.
        SetupException e = assertThrows(SetupException.class,
                () -> ensure(new HttpTransport(), List.of(mirror.toURI().toString()), List.of()));
        assertTrue(e.getMessage().startsWith("Could not download lwjgl-opengl-3.3.6.jar"));
        assertTrue(e.getMessage().contains("wrong checksum"));
        assertFalse(new File(tmp.resolve("cache/lwjgl-3.3.6/linux-x64").toFile(), "ready").exists());
    }

    @Test
    void aNativesJarWithoutLibrariesIsDeleted() throws Exception {
        File mirror = mirror("empty", true);
        // Natives jars without libraries make setup fail and delete the cached jar, so the next
        // start fetches it again.
        SetupException e = assertThrows(SetupException.class,
                () -> ensure(new HttpTransport(), List.of(mirror.toURI().toString()), List.of()));
        assertEquals("lwjgl-3.3.6-natives-linux.jar has no native libraries in it. It was deleted: start the program again.",
                e.getMessage());
        assertFalse(tmp.resolve("cache/lwjgl-3.3.6/jars/lwjgl-3.3.6-natives-linux.jar").toFile().exists());
    }

    @Test
    void theShippedPinsCoverEveryJarOfEveryPlatform() throws SetupException {
        // The bundled pins must give a valid SHA-1 for every artifact of every OS on both
        // architectures, 35 entries in all.
        Map<String, String> shipped = Pins.load();
        for (Platform.Os os : Platform.Os.values()) {
            for (String arch : new String[] {"x64", "arm64"}) {
                for (Libraries.Artifact a : Libraries.forPlatform(new Platform(os, arch))) {
                    assertTrue(Pins.isSha1(shipped.get(a.fileName())), a.fileName());
                }
            }
        }
        assertEquals(35, shipped.size());
        // Uppercase hex is not accepted as a pin.
        assertFalse(Pins.isSha1("ABCDEF0000000000000000000000000000000000"));
        // Expects the tests to run on Linux, x64 or arm64.
        assertTrue(Platform.detect().id().matches("linux-(x64|arm64)"));
    }
}
