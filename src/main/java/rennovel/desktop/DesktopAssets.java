package rennovel.desktop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import rennovel.core.Assets;

/**
 * Assets from an override folder, then from the {@code assets/} resources of the class loader,
 * then from a local folder. A missing or unsafe name gives {@code null}.
 */
public final class DesktopAssets implements Assets {
    private final ClassLoader loader;
    private final File overrideDir;
    private final File localDir;

    /**
     * @param overrideDir looked at first; may be null
     * @param localDir    looked at last; may be null
     */
    public DesktopAssets(ClassLoader loader, File overrideDir, File localDir) {
        this.loader = loader;
        this.overrideDir = overrideDir;
        this.localDir = localDir;
    }

    @Override public byte[] readBytes(String path) {
        String safe = clean(path);
        if (safe == null) return null;
        try {
            if (overrideDir != null) {
                byte[] b = readFile(new File(overrideDir, safe));
                if (b != null) return b;
            }
            // Resource names always use '/', which clean already guarantees; the prefix keeps
            // lookups under assets/.
            InputStream in = loader.getResourceAsStream("assets/" + safe);
            if (in != null) return readAll(in);
            if (localDir == null) return null;
            return readFile(new File(localDir, safe));
        } catch (IOException e) {
            // A read error is treated like a missing asset, so the caller gets null either way.
            return null;
        }
    }

    /**
     * A path that gets looked up must be relative and clean; everything else is refused.
     */
    static String clean(String path) {
        if (path == null || path.length() == 0) return null;
        // Backslashes, a leading slash and colons are refused, so a name cannot become absolute or
        // a drive path such as "C:x".
        if (path.indexOf('\\') >= 0 || path.startsWith("/") || path.indexOf(':') >= 0) return null;
        // The -1 limit keeps trailing empty segments, so "a/" and "a//b" are refused along with
        // "." and ".." steps.
        for (String segment : path.split("/", -1)) {
            if (segment.length() == 0 || segment.equals(".") || segment.equals("..")) return null;
        }
        return path;
    }

    private static byte[] readFile(File file) throws IOException {
        if (!file.isFile()) return null;
        return readAll(new FileInputStream(file));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            // available() is only a size hint; the buffer grows as needed.
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(in.available(), 1024));
            byte[] chunk = new byte[8192];
            for (int n; (n = in.read(chunk)) > 0; ) out.write(chunk, 0, n);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
