package rennovel.core;

/**
 * Tiny open-addressing hash map from int keys to int values, with a hard
 * size cap. Keys may be any int (including 0). Supports removal via
 * backward-shift deletion, so no tombstones are left behind.
 */
public final class IntIntMap {

    private final int[] keys;
    private final int[] values;
    private final boolean[] used;
    private final int mask;
    private final int maxSize;
    private int size;

    /**
     * Create a map that holds at most {@code maxSize} entries. The
     * internal table is sized to keep the load factor at or below 50%.
     */
    public IntIntMap(int maxSize) {
        // Capacity is the smallest power of two that is at least 4 and at least 2 * maxSize, so
        // mask = cap - 1 works. For example, maxSize 5 gives 4, then 8, then 16.
        int cap = 4;
        while (cap < maxSize * 2) {
            cap <<= 1;
        }
        this.keys = new int[cap];
        this.values = new int[cap];
        this.used = new boolean[cap];
        this.mask = cap - 1;
        this.maxSize = maxSize;
    }

    private int slot(int key) {
        // Multiply, then fold the high half into the low half, so the low bits kept by mask depend
        // on every bit of the key.
        int h = key * 0x9E3779B9;
        h ^= h >>> 16;
        return h & mask;
    }

    /**
     * Insert or overwrite the value for {@code key}.
     *
     * @return true on success; false when the size cap is reached.
     */
    public boolean put(int key, int value) {
        int i = slot(key);
        // This terminates because size never exceeds maxSize, which is at most half the table, so
        // an empty slot always exists.
        while (used[i]) {
            if (keys[i] == key) {
                values[i] = value;
                return true;
            }
            i = (i + 1) & mask;
        }
        // The cap is checked only after the search, so overwriting an existing key still succeeds
        // when the map is full.
        if (size >= maxSize) {
            return false;
        }
        used[i] = true;
        keys[i] = key;
        values[i] = value;
        size++;
        return true;
    }

    /**
     * Look up the value for {@code key}.
     *
     * @param key the key to look up.
     * @param def the value returned when the key is absent.
     *
     * @return the stored value, or def when the key is absent.
     */
    public int get(int key, int def) {
        int i = slot(key);
        while (used[i]) {
            if (keys[i] == key) {
                return values[i];
            }
            i = (i + 1) & mask;
        }
        return def;
    }

    /**
     * @return true when {@code key} is in the map.
     */
    public boolean containsKey(int key) {
        int i = slot(key);
        while (used[i]) {
            if (keys[i] == key) {
                return true;
            }
            i = (i + 1) & mask;
        }
        return false;
    }

    /**
     * Remove {@code key} from the map using backward-shift deletion, so
     * no tombstone is left behind.
     *
     * @return true when the key was present and removed, false otherwise.
     */
    public boolean remove(int key) {
        int i = slot(key);
        while (used[i] && keys[i] != key) {
            i = (i + 1) & mask;
        }
        if (!used[i]) {
            return false;
        }
        // Backward-shift deletion keeps probe chains intact without
        // tombstones.
        int j = i;
        while (true) {
            j = (j + 1) & mask;
            if (!used[j]) {
                break;
            }
            // The entry at j may fill the hole at i only if its home slot is outside the cyclic
            // range (i, j]. Otherwise it would sit before its home, and lookups would stop at the
            // gap.
            int home = slot(keys[j]);
            boolean between;
            if (i <= j) {
                between = i < home && home <= j;
            } else {
                between = i < home || home <= j;
            }
            if (!between) {
                keys[i] = keys[j];
                values[i] = values[j];
                i = j;
            }
        }
        // After the last shift, i is the only slot left to free.
        used[i] = false;
        size--;
        return true;
    }

    /**
     * @return the number of entries in the map.
     */
    public int size() {
        return size;
    }

    /**
     * Remove all entries; the table keeps its capacity for reuse.
     */
    public void clear() {
        // Only the used flags are reset; stale keys and values are ignored until overwritten.
        for (int i = 0; i < used.length; i++) {
            used[i] = false;
        }
        size = 0;
    }
}
