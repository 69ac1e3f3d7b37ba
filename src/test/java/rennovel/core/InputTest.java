/*
 * Checks touch and desktop input. Raw touch actions decode into an input queue whose events, once
 * polled, feed a TouchState that tracks pointers, drag distance and pinch. A small queue is filled
 * past capacity to show which events survive. The desktop path tracks held keys and turns cursor
 * moves into look deltas only while capture is active and no focus change has just happened.
 */
package rennovel.core;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import rennovel.desktop.DesktopInput;

class InputTest {

    @Test
    void touchesDecodeIntoTheQueueAndBuildDragAndPinch() {
        InputQueue queue = new InputQueue(16);
        TouchState state = new TouchState();
        // The pointer ids differ from their indices, so the test can check that events carry id 3
        // and id 7 rather than 0 and 1.
        int[] ids = {3, 7};
        TouchDecoder.decode(TouchDecoder.ACTION_DOWN, 0, 1, ids, new float[] {10f}, new float[] {10f}, queue);
        TouchDecoder.decode(TouchDecoder.ACTION_POINTER_DOWN, 1, 2, ids, new float[] {10f, 110f}, new float[] {10f, 10f}, queue);
        TouchDecoder.decode(TouchDecoder.ACTION_MOVE, 0, 2, ids, new float[] {10f, 110f}, new float[] {10f, 10f}, queue);
        // Pointer 3 moves from x 10 to 0 while pointer 7 moves from 110 to 130, so the gap grows
        // from 100 to 130.
        TouchDecoder.decode(TouchDecoder.ACTION_MOVE, 0, 2, ids, new float[] {0f, 130f}, new float[] {10f, 10f}, queue);
        InputEvent event = new InputEvent();
        while (queue.poll(event)) {
            state.feed(event);
        }
        assertEquals(2, state.getDownCount());
        assertEquals(7, state.getPointerId(1));
        assertEquals(10f, state.getDragDistance(3), 1e-5f);
        assertEquals(130f, state.getPinchDistance(), 1e-5f);
        // The earlier move at a gap of 100 set the baseline, so the first consume gives 130 - 100
        // = 30 and the next one gives 0.
        assertEquals(30f, state.consumePinch(), 1e-5f, "the first two-finger move is only the baseline");
        assertEquals(0f, state.consumePinch());

        // Lifting index 0 releases id 3; the cancel then ends id 7, the only pointer left.
        TouchDecoder.decode(TouchDecoder.ACTION_POINTER_UP, 0, 2, ids, new float[] {0f, 130f}, new float[] {10f, 10f}, queue);
        TouchDecoder.decode(TouchDecoder.ACTION_CANCEL, 0, 1, new int[] {7}, new float[] {130f}, new float[] {10f}, queue);
        // Index 5 with a pointer count of 1 points past the arrays, so nothing is queued.
        TouchDecoder.decode(TouchDecoder.ACTION_POINTER_DOWN, 5, 1, ids, new float[] {0f}, new float[] {0f}, queue);
        assertEquals(2, queue.size(), "an action index out of range gives no event");
        while (queue.poll(event)) {
            state.feed(event);
        }
        assertEquals(0, state.getDownCount());
        // With fewer than two pointers down the pinch distance reads as -1.
        assertEquals(-1f, state.getPinchDistance());
    }

    @Test
    void aFullQueueDropsMovesAndOverwritesTheYoungestWithPressesAndReleases() {
        InputQueue queue = new InputQueue(2);
        queue.push(InputEvent.DOWN, 0, 1f, 1f);
        queue.push(InputEvent.MOVE, 0, 2f, 2f);
        // With both slots taken the second move is dropped; the UP after it overwrites the
        // youngest entry, the first move, so the press and the release both survive.
        queue.push(InputEvent.MOVE, 0, 3f, 3f);
        queue.push(InputEvent.UP, 0, 4f, 4f);
        InputEvent event = new InputEvent();
        assertTrue(queue.poll(event));
        assertEquals(InputEvent.DOWN, event.type);
        assertTrue(queue.poll(event));
        assertEquals(InputEvent.UP, event.type);
        assertEquals(4f, event.x);
        assertFalse(queue.poll(event));

        TouchState state = new TouchState();
        // The event is reused after polling, with its pointer set beyond the range TouchState
        // tracks.
        event.type = InputEvent.DOWN;
        event.pointer = 40;
        state.feed(event);
        assertEquals(0, state.getDownCount(), "pointers past the table are ignored");
    }

    @Test
    void desktopKeysAndMouseLookFollowCaptureAndFocus() {
        DesktopInput input = new DesktopInput();
        input.keyEvent(DesktopInput.KEY_W, true);
        // Key code 400 is not tracked, so isKeyDown reports false for it.
        input.keyEvent(400, true);
        assertTrue(input.isKeyDown(DesktopInput.KEY_W));
        assertFalse(input.isKeyDown(400));
        input.focusChanged(false);
        assertFalse(input.isKeyDown(DesktopInput.KEY_W), "no key stays held without focus");

        input.cursorMoved(10, 10);
        assertEquals(0f, input.takeMouseDx(), "no look while the cursor is free");
        // Asking for capture does not make it active; the next syncCapture applies it and returns
        // true, and a second call returns false because nothing changed.
        input.setCursorCaptured(true);
        assertFalse(input.isCaptureActive());
        assertTrue(input.syncCapture());
        assertFalse(input.syncCapture());
        // The first move after capture only sets the reference point, so the deltas are 3 + 1 = 4
        // across and -2 down.
        input.cursorMoved(100, 50);
        input.cursorMoved(103, 48);
        input.cursorMoved(104, 48);
        assertEquals(4f, input.takeMouseDx());
        assertEquals(-2f, input.takeMouseDy());
        assertEquals(0f, input.takeMouseDx());
        input.focusChanged(true);
        // After a focus change the next move only resets the reference point, so the jump to 500,
        // 500 gives no look.
        input.cursorMoved(500, 500);
        assertEquals(0f, input.takeMouseDx(), "a jump after a focus change is no look");
    }
}
