/*
 * Checks the engine's small utilities against reference behaviour: FastMath against Math.sin and
 * Math.cos, IntIntMap against a HashMap over random operations, and the bounded IntList and Pool
 * against hand-traced sequences.
 */
package rennovel.core;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.junit.jupiter.api.Test;

class UtilitiesTest {

    @Test
    void fastSineFollowsTheRealOneForAnyAngle() {
        // Steps of 7.3 degrees across ±1000 cover several turns and negative angles at uneven
        // offsets.
        for (float degrees = -1000f; degrees < 1000f; degrees += 7.3f) {
            double rad = Math.toRadians(degrees);
            assertEquals(Math.sin(rad), FastMath.sin(degrees), 1e-4, "sin " + degrees);
            assertEquals(Math.cos(rad), FastMath.cos(degrees), 1e-4, "cos " + degrees);
        }
    }

    @Test
    void theMapAgreesWithAHashMapThroughPutsAndRemoves() {
        // The map holds at most 64 keys, and keys are drawn from 100 values, so it regularly fills
        // up; put must then refuse new keys while still updating existing ones.
        IntIntMap map = new IntIntMap(64);
        Map<Integer, Integer> expected = new HashMap<>();
        // A fixed seed makes the operation sequence repeatable.
        Random random = new Random(3);
        for (int i = 0; i < 5000; i++) {
            int key = random.nextInt(100) - 50;
            if (random.nextBoolean()) {
                boolean room = expected.size() < 64 || expected.containsKey(key);
                assertEquals(room, map.put(key, i));
                if (room) {
                    expected.put(key, i);
                }
            } else {
                assertEquals(expected.remove(key) != null, map.remove(key));
            }
            assertEquals(expected.size(), map.size());
        }
        for (int key = -50; key < 50; key++) {
            assertEquals(expected.getOrDefault(key, -1), map.get(key, -1));
            assertEquals(expected.containsKey(key), map.containsKey(key));
        }
        map.clear();
        assertEquals(-1, map.get(0, -1));
    }

    @Test
    void theListIsBoundedAndRemovesInOrderOrBySwap() {
        IntList list = new IntList(4);
        for (int v : new int[] {5, 6, 7, 8}) {
            assertTrue(list.add(v));
        }
        assertFalse(list.add(9));
        // removeAt shifts the rest down, giving [6,7,8]; removeSwap then moves the last value into
        // slot 0, giving [8,7].
        list.removeAt(0);
        assertEquals(6, list.get(0));
        list.removeSwap(0);
        assertEquals(8, list.get(0));
        assertEquals(2, list.size());
        assertTrue(list.contains(7));
        assertEquals(-1, list.indexOf(6));
        assertThrows(IndexOutOfBoundsException.class, () -> list.get(2));
        assertThrows(IndexOutOfBoundsException.class, () -> list.set(-1, 0));
    }

    static final class Thing implements Pool.Poolable {
        int resets;
        @Override public void reset() { resets++; }
    }

    @Test
    void thePoolHandsOutWhatItMadeAndResetsWhatComesBack() {
        int[] made = new int[1];
        // The pool creates both objects up front and never calls the factory again.
        Pool<Thing> pool = new Pool<>(() -> { made[0]++; return new Thing(); }, 2);
        assertEquals(2, made[0]);
        Thing a = pool.obtain();
        Thing b = pool.obtain();
        assertNull(pool.obtain());
        pool.free(a);
        assertEquals(1, a.resets);
        // Freeing resets the object and pushes it, so obtain hands back the most recently freed
        // one.
        assertSame(a, pool.obtain(), "last freed first");
        pool.free(a);
        pool.free(b);
        // With both slots full, freeing an object the pool never made is dropped.
        pool.free(new Thing());
        assertEquals(2, pool.getFreeCount(), "an over-free is ignored");
        assertEquals(2, made[0]);
    }
}
