package rennovel.desktop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The first-start libraries: downloads, verifies and prepares, in the program's folder, the LWJGL
 * jars and natives for the given platform. The pins decide what is accepted.
 */
public final class Setup {

    /** The finished environment: the jars for the classpath and the natives folder to point at. */
    public static final class Result {
        public final List<File> jars;
        public final File nativesDir;

        Result(List<File> jars, File nativesDir) {
            this.jars = jars;
            this.nativesDir = nativesDir;
        }
    }

    private Setup() {
    }

    /** Prepares everything needed with the defaults, reporting through the given progress object. */
    public static Result ensure(Platform platform, File root, Progress progress, List<File> sharedDirs)
            throws SetupException {
        // The two trailing values reach the Downloader as its attempts and backoffMillis: two
        // tries with 1500 ms between them.
        return ensure(platform, root, new HttpTransport(), Libraries.mirrors(), Pins.load(),
                sharedDirs, 2, 1500L, progress);
    }

    /** The configurable core: the transport, the list of sources, the pins and the retries. */
    public static Result ensure(Platform platform, File root, Transport transport, List<String> mirrors,
                                Map<String, String> pins, List<File> sharedDirs, int attempts,
                                long backoffMillis, Progress progress) throws SetupException {
        // The folder name carries the library version. The jars folder is shared by every
        // platform, while the natives and the ready marker live in a folder per platform id.
        File libRoot = new File(root, "lwjgl-" + Libraries.VERSION);
        File jars = new File(libRoot, "jars");
        File platformDir = new File(libRoot, platform.id());
        File natives = new File(platformDir, "natives");
        File ready = new File(platformDir, "ready");
        List<Libraries.Artifact> wanted = Libraries.forPlatform(platform);

        // The quick answer is tried before any lock is taken, so an already prepared start never
        // waits on another copy.
        Result quick = readyResult(wanted, jars, natives, ready);
        if (quick != null) {
            return quick;
        }
        // && binds tighter than ||, so this fails when either folder is missing and cannot be
        // made.
        if (!jars.isDirectory() && !jars.mkdirs() || !natives.isDirectory() && !natives.mkdirs()) {
            throw new SetupException("Cannot create the folder " + libRoot
                    + ". Set -Drennovel.cache=FOLDER to use another one.");
        }

        // One at a time: two copies of the program must not prepare the same libraries at once.
        RandomAccessFile lockFile = null;
        FileLock lock = null;
        try {
            lockFile = new RandomAccessFile(new File(libRoot, "lock"), "rw");
            lock = lockFile.getChannel().lock();
            // This is checked again under the lock, because the first check ran unlocked.
            Result afterLock = readyResult(wanted, jars, natives, ready);
            if (afterLock != null) {
                return afterLock; // the other copy finished while we waited
            }
            Downloader downloader = new Downloader(transport, mirrors, pins, attempts, backoffMillis);
            List<File> classpath = new ArrayList<File>();
            int index = 0;
            for (Libraries.Artifact artifact : wanted) {
                index++;
                progress.status("Preparing " + artifact + " (" + index + " of " + wanted.size() + ")");
                File jar = new File(jars, artifact.fileName());
                obtain(artifact, jar, downloader, pins, sharedDirs, progress);
                // Native jars are only unpacked into the natives folder and never go on the
                // classpath.
                if (artifact.isNatives()) {
                    int count = extractNatives(jar, natives);
                    if (count == 0) {
                        jar.delete(); // a jar without any native is corrupt: it must not have a chance the next time
                        throw new SetupException(artifact
                                + " has no native libraries in it. It was deleted: start the program again.");
                    }
                } else {
                    classpath.add(jar);
                }
            }
            // The marker is written only after every artifact got in. Any exception before this
            // leaves no new marker, so the next start takes the slow path again.
            writeReady(ready, wanted, jars);
            return new Result(classpath, natives);
        } catch (IOException e) {
            throw new SetupException("Cannot prepare the libraries in " + libRoot + ": " + e.getMessage(), e);
        } finally {
            // The lock is released before its file is closed. Failures in either are ignored, so
            // they cannot hide the real result or error.
            try {
                if (lock != null) {
                    lock.release();
                }
                if (lockFile != null) {
                    lockFile.close();
                }
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Gets one jar: an existing good one, a copy from a shared folder or, finally, a freshly
     * downloaded one. Every accepted jar gets its sha1 file, checked again on the next start.
     */
    private static void obtain(Libraries.Artifact artifact, File target, Downloader downloader,
                               Map<String, String> pins, List<File> sharedDirs, Progress progress)
            throws SetupException, IOException {
        // The hash sits next to the jar, e.g. "x.jar" has "x.jar.sha1".
        File sha1 = new File(target.getPath() + ".sha1");
        // 1. An existing jar whose recorded sha1 matches its contents and the pin, if any.
        if (target.isFile() && sha1.isFile()) {
            // Three conditions must hold: the recorded text must have sha1 form, it must match the
            // contents, and it must match the pin when one exists. Without a pin, contents and
            // record agreeing is enough.
            String recorded = readText(sha1).trim();
            if (Pins.isSha1(recorded) && recorded.equals(Downloader.sha1Of(target))
                    && (!pins.containsKey(artifact.fileName()) || pins.get(artifact.fileName()).equals(recorded))) {
                return;
            }
            // The stale .sha1 stays behind; every later step overwrites it.
            target.delete(); // damaged: it goes away the same moment, every start
        }
        // 2. A shared folder: a copy that contradicts its pin is skipped.
        for (File dir : sharedDirs) {
            File candidate = new File(dir, artifact.fileName());
            if (!candidate.isFile()) {
                continue;
            }
            String hash = Downloader.sha1Of(candidate);
            String pinned = pins.get(artifact.fileName());
            // Without a pin, any shared copy is accepted, and its own hash becomes the record.
            if (pinned != null && !pinned.equals(hash)) {
                continue; // a foreign copy never gets in
            }
            copy(candidate, target);
            writeText(sha1, hash);
            return;
        }
        // 3. The download, against the expected sha1.
        StringBuilder errors = new StringBuilder();
        String sha = downloader.expectedSha1(artifact, errors);
        downloader.download(artifact, sha, target, progress);
        // The .sha1 is written only after download returns. A failed download leaves none, so step
        // 1 cannot accept a partial jar.
        writeText(sha1, sha);
    }

    /**
     * Answers from the marker file without reading the jars when every jar is present and the
     * native libraries are still there with the sizes they had. Null means the slow, complete way.
     */
    private static Result readyResult(List<Libraries.Artifact> wanted, File jars, File natives, File ready) {
        // Jars are checked for presence only, not hashed. Natives are checked by name and exact
        // size.
        if (!ready.isFile()) {
            return null;
        }
        List<File> classpath = new ArrayList<File>();
        for (Libraries.Artifact artifact : wanted) {
            File jar = new File(jars, artifact.fileName());
            if (!jar.isFile()) {
                return null;
            }
            if (!artifact.isNatives()) {
                classpath.add(jar);
            }
        }
        try {
            for (String line : readText(ready).split("\n")) {
                // The last colon splits the line, so "liblwjgl.so:123456" gives the name
                // "liblwjgl.so" and the size 123456. An empty marker lists no natives, so only the
                // jars are checked.
                int colon = line.lastIndexOf(':');
                if (line.trim().length() == 0 || colon < 0) {
                    continue;
                }
                File nativeFile = new File(natives, line.substring(0, colon));
                if (!nativeFile.isFile()
                        || nativeFile.length() != Long.parseLong(line.substring(colon + 1).trim())) {
                    return null;
                }
            }
        } catch (IOException e) {
            // An unreadable marker or a malformed size sends the caller the slow, complete way
            // rather than failing.
            return null;
        } catch (NumberFormatException e) {
            return null;
        }
        return new Result(classpath, natives);
    }

    /** The marker: every native with its exact size, sorted, one per line. */
    private static void writeReady(File ready, List<Libraries.Artifact> wanted, File jars)
            throws IOException {
        // This is the same platformDir/natives folder that ensure extracts into.
        File natives = new File(ready.getParentFile(), "natives");
        StringBuilder out = new StringBuilder();
        File[] files = natives.listFiles();
        if (files != null) {
            // Sorting makes the marker's contents independent of the order the file system lists
            // the files in.
            Arrays.sort(files);
            for (File lib : files) {
                // Every regular file in the folder is listed, not only the ones this run
                // extracted.
                if (lib.isFile()) {
                    out.append(lib.getName()).append(':').append(lib.length()).append('\n');
                }
            }
        }
        writeText(ready, out.toString());
    }

    /**
     * Extracts the native libraries from a native jar. Replacing goes by temporary file and rename;
     * a library that cannot be deleted fails the extraction. Returns the number that got in.
     */
    static int extractNatives(File jar, File nativesDir) throws IOException {
        int count = 0;
        ZipFile zip = new ZipFile(jar);
        try {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }
                String name = entry.getName();
                // Only the file name, only a native: a jar never writes outside its own folder.
                String fileName = name.substring(name.lastIndexOf('/') + 1);
                String lower = fileName.toLowerCase(Locale.ROOT);
                boolean isNative = lower.endsWith(".dll") || lower.endsWith(".so")
                        || lower.endsWith(".dylib") || lower.endsWith(".jnilib");
                // Backslashes are refused because Windows treats them as separators. Names
                // starting with "." are skipped as well, such as a bare ".so".
                if (!isNative || fileName.indexOf('\\') >= 0 || fileName.startsWith(".")) {
                    continue;
                }
                File target = new File(nativesDir, fileName);
                // The temporary file sits in the same folder, so the rename stays on one file
                // system.
                File temp = new File(nativesDir, fileName + ".tmp");
                InputStream in = zip.getInputStream(entry);
                FileOutputStream out = new FileOutputStream(temp);
                try {
                    byte[] buffer = new byte[16384];
                    int read;
                    while ((read = in.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                    }
                } finally {
                    in.close();
                    out.close();
                }
                if (target.exists() && !target.delete()) {
                    // A library in use: it is not touched.
                    throw new IOException("cannot replace " + target);
                }
                if (!temp.renameTo(target)) {
                    throw new IOException("cannot create " + target);
                }
                // Only natives that reached their final name are counted; zero makes the caller
                // delete the jar.
                count++;
            }
        } finally {
            zip.close();
        }
        return count;
    }

    private static void copy(File from, File to) throws IOException {
        FileInputStream in = new FileInputStream(from);
        FileOutputStream out = new FileOutputStream(to);
        try {
            byte[] buffer = new byte[16384];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    private static String readText(File file) throws IOException {
        FileInputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), "UTF-8");
        } finally {
            in.close();
        }
    }

    private static void writeText(File file, String text) throws IOException {
        // FileOutputStream truncates, so an existing marker or hash file is replaced whole.
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
