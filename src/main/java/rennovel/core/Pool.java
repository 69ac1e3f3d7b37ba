package rennovel.core;

/**
 * Tiny fixed-capacity free-list. All instances are created up front by the
 * {@link Factory}; after construction, obtain()/free() allocate nothing.
 *
 * <p>obtain() pops the most recently freed instance. Types implementing
 * {@link Poolable} get reset() called when they are freed; instances that were
 * never freed come straight from the factory.
 */
public final class Pool<T> {

    /** Opt into reset-on-free: reset() is called on free(). */
    public interface Poolable { void reset(); }

    /** Creates each pooled instance once, up front. */
    public interface Factory<E> { E create(); }

    private final Object[] items;
    private final int capacity;
    private int count;

    public Pool(Factory<T> factory, int capacity) {
        this.capacity = capacity;
        items = new Object[capacity];
        // Every instance is created here, and the pool never grows.
        for (int i = 0; i < capacity; i++) items[i] = factory.create();
        count = capacity;
    }

    /** Next free object, or null when exhausted. Never allocates. */
    @SuppressWarnings("unchecked")
    public T obtain() {
        if (count == 0) return null;
        // LIFO: this pops the most recently freed instance first.
        return (T) items[--count];
    }

    /** Return an object to the free list (resetting it if it is Poolable). */
    public void free(T o) {
        // When the list is full, the object is neither reset nor stored.
        if (count == capacity) return; // full: ignore over-free rather than corrupt state
        // Reset happens on free, not on obtain, so instances that were never freed are not reset.
        if (o instanceof Poolable) ((Poolable) o).reset();
        items[count++] = o;
    }

    public int getFreeCount() { return count; }
    public int getCapacity() { return capacity; }
}
