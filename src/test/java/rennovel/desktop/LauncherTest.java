/*
 * Runs the desktop launcher as a separate Java process against a temporary home, cache and data
 * folder, and checks its console output, exit code and the cache it leaves behind. Each test
 * builds the command with launcher, passing JVM options first and then the main class and its
 * arguments. The merged output is read either by lines, which also waits for the exit, or by a
 * reader thread of the test's own when the process runs until it is killed.
 */
package rennovel.desktop;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LauncherTest {
    @TempDir
    Path tmp;

    /** The launcher in a JVM of its own, from the compiled classes, its console merged. */
    private ProcessBuilder launcher(String... args) {
        List<String> command = new ArrayList<>();
        // Uses the same Java installation that runs the tests.
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.add("-cp");
        command.add(new File("target/classes").getAbsolutePath());
        // Cache, home and XDG data folder all point into the temporary folder, so a run never
        // reads or writes the real user folders.
        command.add("-Drennovel.cache=" + tmp.resolve("cache"));
        command.add("-Duser.home=" + tmp);
        // Extra arguments come after the defaults, so callers put JVM options before the main
        // class.
        for (String arg : args) {
            command.add(arg);
        }
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        builder.environment().put("XDG_DATA_HOME", tmp.resolve("data").toString());
        return builder;
    }

    private static List<String> lines(Process process) throws Exception {
        List<String> lines = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            // The output is read to its end before waiting, so the child cannot stall on a full
            // pipe; the exit must then follow within 30 seconds.
            for (String line; (line = in.readLine()) != null; ) {
                lines.add(line);
            }
        }
        assertTrue(process.waitFor(30, TimeUnit.SECONDS));
        return lines;
    }

    @Test
    void theFirstStartPreparesTheLibrariesAndTheGameWindowRenders() throws Exception {
        Process process = launcher("-Drennovel.libs=" + new File("target/rennovel-libs").getAbsolutePath(),
                "rennovel.desktop.Launcher", "--game=maze.DesktopMaze").start();
        List<String> seen = new ArrayList<>();
        // The game does not exit by itself, so this thread reads the output while the test thread
        // polls it; both touch seen only while holding its lock.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    synchronized (seen) {
                        seen.add(line);
                    }
                }
            } catch (Exception ignored) {
                // the process was ended
            }
        });
        reader.start();
        long deadline = System.currentTimeMillis() + 90_000;
        boolean rendered = false;
        try {
            // Polls every 200 ms until the renderer line appears, the process dies or 90 seconds
            // pass.
            while (!rendered && process.isAlive() && System.currentTimeMillis() < deadline) {
                Thread.sleep(200);
                synchronized (seen) {
                    rendered = seen.stream().anyMatch(l -> l.startsWith("rennovel: GL_RENDERER="));
                }
            }
            Thread.sleep(1000); // a few frames
        } finally {
            // Child processes are killed before the launcher itself, so none is left running after
            // the test.
            process.descendants().forEach(ProcessHandle::destroyForcibly);
            process.destroyForcibly();
            process.waitFor(10, TimeUnit.SECONDS);
            reader.join(10_000);
        }
        synchronized (seen) {
            // The whole output becomes the failure message, so a missing renderer line shows what
            // was printed instead.
            assertTrue(rendered, String.join("\n", seen));
            for (String line : seen) {
                assertFalse(line.startsWith("rennovel: error") || line.contains("Exception"), line);
            }
        }
        // The first start must leave the ready marker and five unpacked libraries in the platform
        // folder of the cache.
        assertTrue(tmp.resolve("cache/lwjgl-3.3.6").resolve(Platform.detect().id()).resolve("ready").toFile().isFile());
        assertEquals(5, tmp.resolve("cache/lwjgl-3.3.6").resolve(Platform.detect().id()).resolve("natives").toFile().list().length);
    }

    @Test
    void checkLinksListsEveryArtifactAtEveryMirror() throws Exception {
        Process process = launcher("-Drennovel.mirrors=http://mirror.invalid/maven2/", "rennovel.desktop.Launcher", "--check-links").start();
        List<String> lines = lines(process);
        assertEquals(0, process.exitValue());
        // Ten artifacts at two locations, the given mirror and the local Maven repository under
        // the home folder, give 20 lines; the first two expect the same jar at the mirror and then
        // at the local repository.
        assertEquals(20, lines.size());
        assertEquals("http://mirror.invalid/maven2/org/lwjgl/lwjgl/3.3.6/lwjgl-3.3.6.jar", lines.get(0));
        assertEquals(tmp.resolve(".m2/repository").toFile().toURI() + "/org/lwjgl/lwjgl/3.3.6/lwjgl-3.3.6.jar", lines.get(1));
    }

    @Test
    void aSetupFailureIsShownAndEndsWithCodeOne() throws Exception {
        // Headless mode and a cache under /dev/null, where no folder can be created, force a setup
        // failure whose message must come first.
        Process process = launcher("-Djava.awt.headless=true", "-Drennovel.cache=/dev/null/cache", "rennovel.desktop.Launcher").start();
        List<String> lines = lines(process);
        assertEquals(1, process.exitValue());
        assertTrue(lines.get(0).startsWith("rennovel: Rennovel: Cannot create the folder /dev/null/cache/lwjgl-3.3.6. Set -Drennovel.cache"),
                lines.get(0));
    }
}
