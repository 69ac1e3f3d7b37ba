package rennovel.core;

/**
 * Preallocated fixed-capacity list of ints. The backing array is allocated
 * once at construction, so add/remove never touch the GC. add() fails
 * (returns false) at capacity.
 */
public final class IntList {

    private final int[] data;
    private int size;

    public IntList(int capacity) {
        data = new int[capacity];
    }

    /** Appends value; returns false (list unchanged) when full. */
    public boolean add(int value) {
        if (size == data.length) {
            return false;
        }
        // After this, size is always at most data.length.
        data[size++] = value;
        return true;
    }

    public int get(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException(
                    "index " + index + ", size " + size);
        }
        return data[index];
    }

    public void set(int index, int value) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException(
                    "index " + index + ", size " + size);
        }
        data[index] = value;
    }

    public int size() {
        return size;
    }

    public int capacity() {
        return data.length;
    }

    public void clear() {
        // Old values stay in the array, but get and set reject every index until new adds.
        size = 0;
    }

    /** First index whose value equals value, or -1. */
    public int indexOf(int value) {
        for (int i = 0; i < size; i++) {
            if (data[i] == value) {
                return i;
            }
        }
        return -1;
    }

    public boolean contains(int value) {
        return indexOf(value) >= 0;
    }

    /** Removes the element at index, keeping order (O(n)). */
    public void removeAt(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException(
                    "index " + index + ", size " + size);
        }
        // Shifts size - index - 1 elements left; removing the last element copies nothing.
        System.arraycopy(data, index + 1, data, index,
                size - index - 1);
        size--;
    }

    /** Removes the element at index by swapping with the last; O(1). */
    public void removeSwap(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException(
                    "index " + index + ", size " + size);
        }
        // Order is not kept: [a, b, c] with removeSwap(0) becomes [c, b]. Removing the last
        // element copies it onto itself.
        data[index] = data[--size];
    }
}
