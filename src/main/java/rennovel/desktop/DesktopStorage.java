package rennovel.desktop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import rennovel.core.Storage;

/**
 * Small save data in files, one per name straight under the folder.
 * Writes go to a temp file first, and replace the real one only after fsync.
 */
public final class DesktopStorage implements Storage {
    private final File dir;

    /**
     * @param dir the game's own folder; it gets created with the first write
     */
    public DesktopStorage(File dir) {
        this.dir = dir;
    }

    /**
     * A name is a name: nothing that could reach a path other than one straight in the folder.
     */
    private File file(String name) {
        // Separators, colons and dot names are refused, so every accepted name resolves directly
        // inside dir.
        if (name == null || name.length() == 0 || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0
                || name.equals(".") || name.equals("..") || name.indexOf(':') >= 0)
            return null;
        return new File(dir, name);
    }

    @Override public byte[] load(String name) {
        File f = file(name);
        if (f == null || !f.isFile()) return null;
        try {
            FileInputStream in = new FileInputStream(f);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                for (int n; (n = in.read(chunk)) > 0; ) out.write(chunk, 0, n);
                return out.toByteArray();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    @Override public boolean save(String name, byte[] data) {
        File f = file(name);
        if (f == null) return false;
        if (!dir.isDirectory() && !dir.mkdirs()) return false;
        // The temp file sits beside the real one, so the final rename stays within the folder.
        File tmp = new File(dir, name + ".tmp");
        try {
            FileOutputStream out = new FileOutputStream(tmp);
            try {
                out.write(data);
                // The bytes reach the disk before the old file is removed, so a crash after the
                // delete below still leaves a complete .tmp file.
                out.getFD().sync();
            } finally {
                out.close();
            }
            // The old file goes first; between the delete and the rename, no file of that name
            // exists.
            if (f.exists() && !f.delete()) return false;
            return tmp.renameTo(f);
        } catch (IOException e) {
            // A failed write leaves no stale .tmp behind.
            tmp.delete();
            return false;
        }
    }

    @Override public boolean delete(String name) {
        File f = file(name);
        // An invalid name and a missing file both give false.
        return f != null && f.delete();
    }
}
