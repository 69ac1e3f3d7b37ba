package rennovel.desktop;

/**
 * The common core of desktop input: the keyboard and the mouse look.
 * The window callbacks write into this and the loop reads from it once per frame.
 * No GLFW import here: key numbers are GLFW's codes, the common ones named as the
 * {@code KEY_*} constants, so this stays testable without a native library.
 */
public final class DesktopInput {

    // the common keys by the common names; anything else by its GLFW number
    public static final int KEY_W = 87, KEY_A = 65, KEY_S = 83, KEY_D = 68;
    public static final int KEY_UP = 265, KEY_DOWN = 264, KEY_LEFT = 263, KEY_RIGHT = 262;

    /**
     * Only codes 0 to 348 are tracked; negative codes and codes at or above this are ignored.
     */
    public static final int MAX_KEY = 349;

    private final boolean[] down = new boolean[MAX_KEY];

    private boolean captureWanted;   // what the game asks for
    private boolean captureActive;   // what is in effect
    private boolean haveLast;
    private double lastX, lastY;
    private float mouseDx, mouseDy;

    /** Whether the key is held. Out of range is never held. */
    public boolean isKeyDown(int key) {
        return key >= 0 && key < MAX_KEY && down[key];
    }

    /** To lock the cursor in or out. Takes effect on the next {@link #syncCapture}. */
    public void setCursorCaptured(boolean captured) {
        this.captureWanted = captured;
    }

    public boolean isCursorCaptureWanted() {
        return captureWanted;
    }

    /** The horizontal look since the last query. Zero when it is not locked in. */
    public float takeMouseDx() {
        // Deltas accumulate over callbacks until taken, so several events within one frame add up.
        float v = mouseDx;
        mouseDx = 0f;
        return v;
    }

    /** The vertical look since the last query. */
    public float takeMouseDy() {
        float v = mouseDy;
        mouseDy = 0f;
        return v;
    }

    // ---- from the callbacks ----

    /**
     * A key state changed. Out-of-range keys are ignored.
     */
    public void keyEvent(int key, boolean isDown) {
        if (key >= 0 && key < MAX_KEY) down[key] = isDown;
    }

    public void cursorMoved(double x, double y) {
        // While capture is off, positions are not tracked, so no look builds up while the cursor
        // is free.
        if (!captureActive) return;
        // The first position after a sync or focus change only sets the start point; after
        // (100,50) then (103,48) the deltas grow by 3 and -2.
        if (haveLast) {
            mouseDx += (float) (x - lastX);
            mouseDy += (float) (y - lastY);
        }
        lastX = x;
        lastY = y;
        haveLast = true;
    }

    // ---- from the frame loop ----

    /**
     * Close the gap between wanted and actual capture.
     * The first cursor position after that only serves as a start point, and pending
     * deltas are thrown away, so a jump of the cursor is not a look movement.
     *
     * @return whether it switched (so the caller can drive the window)
     */
    public boolean syncCapture() {
        if (captureWanted == captureActive) return false;
        captureActive = captureWanted;
        // The start point and pending deltas reset in the same step, so a cursor jump caused by
        // the switch is not read as look.
        haveLast = false;
        mouseDx = 0f;
        mouseDy = 0f;
        return true;
    }

    public boolean isCaptureActive() {
        return captureActive;
    }

    /**
     * The window lost or regained the focus. No key stays held on an unfocused window -
     * its release would never come - so every key goes up.
     */
    public void focusChanged(boolean focused) {
        // Regaining focus also drops the start point, since the cursor may have moved meanwhile.
        haveLast = false;
        if (!focused) for (int k = 0; k < MAX_KEY; k++) down[k] = false;
    }
}
