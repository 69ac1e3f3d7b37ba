package rennovel.core;

import java.util.HashMap;

/**
 * In-memory Storage backend. Files live in a private map (stored
 * as copies, so callers cannot mutate stored data).
 */
public final class MemoryStorage implements Storage {

    private final HashMap<String, byte[]> files =
            new HashMap<String, byte[]>();

    @Override
    public byte[] load(String path) {
        byte[] data = files.get(path);
        if (data == null) {
            return null;
        }
        // Returns a fresh copy each time, so callers never share the stored array. A missing path
        // returns null.
        byte[] copy = new byte[data.length];
        System.arraycopy(data, 0, copy, 0, data.length);
        return copy;
    }

    @Override
    public boolean save(String path, byte[] data) {
        // Overwrites any existing entry for path and always reports success.
        byte[] copy = new byte[data.length];
        System.arraycopy(data, 0, copy, 0, data.length);
        files.put(path, copy);
        return true;
    }

    @Override
    public boolean delete(String path) {
        // False when nothing was stored under path.
        return files.remove(path) != null;
    }
}
