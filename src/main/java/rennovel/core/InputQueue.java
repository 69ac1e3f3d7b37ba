package rennovel.core;

/**
 * Fixed-capacity ring buffer of input events: the platform calls push from
 * any thread, the consumer calls poll/clear; all methods are synchronized.
 *
 * Overflow: MOVE events are dropped; DOWN/UP overwrite the youngest queued
 * entry.
 */
public final class InputQueue {

    private final int capacity;
    private final int[] types;
    private final int[] pointers;
    private final float[] xs;
    private final float[] ys;

    private int head;
    private int count;

    /**
     * capacity must be at least 1, otherwise the modulo in push and poll divides by zero.
     */
    public InputQueue(int capacity) {
        this.capacity = capacity;
        this.types = new int[capacity];
        this.pointers = new int[capacity];
        this.xs = new float[capacity];
        this.ys = new float[capacity];
    }

    /** Any thread. */
    public synchronized void push(int type, int pointer, float x, float y) {
        int slot;
        if (count == capacity) {
            if (type == InputEvent.MOVE) {
                return; // moves are dropped when full
            }
            // DOWN/UP overwrite the youngest queued entry
            slot = (head + count - 1) % capacity;
        } else {
            slot = (head + count) % capacity;
            count++;
        }
        types[slot] = type;
        pointers[slot] = pointer;
        xs[slot] = x;
        ys[slot] = y;
    }

    /** Fills event; false = empty. */
    public synchronized boolean poll(InputEvent event) {
        if (count == 0) {
            return false;
        }
        event.type = types[head];
        event.pointer = pointers[head];
        event.x = xs[head];
        event.y = ys[head];
        // Wraps head around the ring.
        head = (head + 1) % capacity;
        count--;
        return true;
    }

    public synchronized void clear() {
        // Moving head back to 0 is harmless since count is 0; the arrays are not cleared.
        head = 0;
        count = 0;
    }

    public synchronized int size() {
        return count;
    }
}
