package rennovel.core;

/** Key-value persistence. Keys are strings; values are byte[] so callers choose their
 *  own encoding. */
public interface Storage {

    /** The stored bytes for {@code key}, or null if absent. */
    byte[] load(String key);

    /** Store {@code data} under {@code key}; returns true on success. */
    boolean save(String key, byte[] data);

    /** Remove {@code key}; returns true on success. */
    boolean delete(String key);
}
