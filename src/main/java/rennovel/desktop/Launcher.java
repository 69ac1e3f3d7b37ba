/*
 * Main picks one of two roles by whether the rennovel.child property is set. As parent, it reads
 * the arguments and detects the platform. It then gets the jar and natives folders from
 * Setup.ensure, builds a java command line that reruns this same class, and waits for that process
 * to end. As child, it hands control to Host. Failures in either role show a dialog and end the
 * process with status 1. The progress display is built only when Setup reports its first status.
 */
package rennovel.desktop;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import rennovel.desktop.host.Host;

/**
 * The program's start, the jar's Main-Class. The launcher prepares the libraries (Setup) and starts
 * the game in a child JVM with them on its class path; in that child (rennovel.child set) it runs
 * the Host.
 */
public final class Launcher {

    private static final String TITLE = "Rennovel";

    private Launcher() {
    }

    public static void main(String[] args) {
        // In the child, exit is always called: 1 after the dialog for any throwable, 0 once
        // Host.main returns. Control never falls through to the launch below.
        if (System.getProperty("rennovel.child") != null) {
            try {
                Host.main(args);
            } catch (Throwable t) {
                Errors.show(TITLE, t.getMessage() != null ? t.getMessage() : t.toString());
                System.exit(1);
            }
            System.exit(0);
        }
        try {
            // The parent's exit status is the child's exit status, or 0 after --check-links.
            System.exit(launch(args));
        } catch (Exception e) {
            Errors.show(TITLE, e.getMessage() != null ? e.getMessage() : e.toString());
            System.exit(1);
        }
    }

    private static int launch(String[] args) throws Exception {
        String game = null;
        boolean checkLinks = false;
        // A later --game= overrides an earlier one. Other arguments are ignored.
        for (String arg : args) {
            if (arg.startsWith("--game=")) {
                game = arg.substring("--game=".length());
            } else if (arg.equals("--check-links")) {
                checkLinks = true;
            }
        }
        Platform platform = Platform.detect();
        // With --check-links nothing is fetched or started. It prints one URL per artifact per
        // mirror, grouped by artifact.
        if (checkLinks) {
            List<String> mirrors = Libraries.mirrors();
            for (Libraries.Artifact artifact : Libraries.forPlatform(platform)) {
                for (String mirror : mirrors) {
                    System.out.println(artifact.url(mirror));
                }
            }
            return 0;
        }
        // This is the location the running classes came from. When it is a folder rather than a
        // jar file, no manifest is read.
        File program = new File(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        if (game == null && program.isFile()) {
            try (JarFile jar = new JarFile(program)) {
                Manifest manifest = jar.getManifest();
                // The manifest's Rennovel-Game attribute is used only when no --game argument was
                // given.
                game = manifest != null ? manifest.getMainAttributes().getValue("Rennovel-Game") : null;
            }
        }
        List<File> shared = new ArrayList<File>();
        // Shared library folders are listed in order: the rennovel.libs property first, then
        // rennovel-libs beside the program.
        if (System.getProperty("rennovel.libs") != null) {
            shared.add(new File(System.getProperty("rennovel.libs")));
        }
        shared.add(new File(program.getParentFile(), "rennovel-libs"));

        LazyProgress progress = new LazyProgress();
        Setup.Result libraries = Setup.ensure(platform, AppDirs.cacheDir(platform), progress, shared);
        // This is a no-op when Setup reported no status, because then no display was ever built.
        progress.done();

        List<String> command = new ArrayList<String>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        if (platform.os == Platform.Os.MACOS) {
            // GLFW on macOS needs the main thread, and this JVM option starts main there.
            command.add("-XstartOnFirstThread");
        }
        // The program itself comes first on the child's class path, followed by each library jar.
        StringBuilder classpath = new StringBuilder(program.getPath());
        for (File jar : libraries.jars) {
            classpath.append(File.pathSeparator).append(jar.getPath());
        }
        command.add("-cp");
        command.add(classpath.toString());
        command.add("-Dorg.lwjgl.librarypath=" + libraries.nativesDir.getPath());
        // The game property is always passed, as an empty value when neither the arguments nor the
        // manifest named one.
        command.add("-Drennovel.game=" + (game != null ? game : ""));
        command.add("-Drennovel.child=true");
        // Every other rennovel.* property, such as rennovel.mirrors, is forwarded to the child.
        // The two set just above are skipped so they are not given twice.
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("rennovel.") && !name.equals("rennovel.game") && !name.equals("rennovel.child")) {
                command.add("-D" + name + "=" + System.getProperty(name));
            }
        }
        command.add(Launcher.class.getName());
        // The child shares this process's console streams, and waitFor blocks until it ends.
        return new ProcessBuilder(command).inheritIO().start().waitFor();
    }

    /** Opens the progress window, or the console when headless, at the first status only. */
    private static final class LazyProgress implements Progress {
        /**
         * This stays null until the first status call. Before that, progress and done do nothing.
         */
        private Progress shown;

        @Override public void status(String message) {
            if (shown == null) {
                try {
                    // A headless JVM, or a Swing window that fails to open, falls back to console
                    // output.
                    shown = GraphicsEnvironment.isHeadless() ? new ConsoleProgress() : new SwingProgress(TITLE);
                } catch (Exception e) {
                    shown = new ConsoleProgress();
                }
            }
            shown.status(message);
        }

        @Override public void progress(long done, long total) {
            if (shown != null) {
                shown.progress(done, total);
            }
        }

        @Override public void done() {
            if (shown != null) {
                shown.done();
            }
        }
    }
}
