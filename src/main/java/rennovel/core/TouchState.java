package rennovel.core;

/**
 * Aktueller Beruehr-Zustand, aus den Eingabeereignissen berechnet.
 *
 * <p>Haelt pro Finger (Pointer-ID) die aktuelle Position, die
 * Niederdrueck-Position und den Haltezustand; {@link #feed} wendet ein
 * entschluesseltes Beruehr-Ereignis an. Grundlage fuer Tap, Drag und Pinch.
 *
 * <p>Beim Pinch wird der Vergleichswert verworfen, sobald ein Finger
 * aufgesetzt oder losgelassen wird, und erst wieder aufgenommen, wenn
 * genau zwei Finger gehalten und bewegt werden.
 */
public final class TouchState {

    /** Obergrenze der verfolgten Pointer-IDs. */
    public static final int MAX_POINTERS = 16;

    /**
     * Pointer IDs index these arrays directly. IDs outside 0..MAX_POINTERS-1 are dropped in feed.
     */
    private final boolean[] pressed = new boolean[MAX_POINTERS];
    private final float[] pointerX = new float[MAX_POINTERS];
    private final float[] pointerY = new float[MAX_POINTERS];
    private final float[] startX = new float[MAX_POINTERS];
    private final float[] startY = new float[MAX_POINTERS];

    private int downCount;
    private float lastPinch = -1f;
    private float pinchAccum;

    /** Wendet ein entschluesseltes Beruehr-Ereignis an. Ungueltige Pointer werden ignoriert. */
    public void feed(InputEvent event) {
        int pointer = event.pointer;
        if (pointer < 0 || pointer >= MAX_POINTERS) {
            return;
        }
        switch (event.type) {
            case InputEvent.DOWN:
                // A repeated Down for a held pointer does not count twice, but it does restart
                // that pointer's drag origin.
                if (!pressed[pointer]) {
                    pressed[pointer] = true;
                    downCount++;
                }
                startX[pointer] = event.x;
                startY[pointer] = event.y;
                pointerX[pointer] = event.x;
                pointerY[pointer] = event.y;
                lastPinch = -1f; // neuer Griff: kein Vergleichswert ueber Luecken hinweg
                break;
            case InputEvent.UP:
                // An Up for a pointer that is not held leaves the count and the position
                // unchanged.
                if (pressed[pointer]) {
                    pressed[pointer] = false;
                    downCount--;
                    pointerX[pointer] = event.x;
                    pointerY[pointer] = event.y;
                }
                lastPinch = -1f; // ein Griff verloren: auch der Vergleichswert waere verzerrt
                break;
            case InputEvent.MOVE:
                // Moves of pointers that are not held are ignored, so they never change the pinch
                // value.
                if (pressed[pointer]) {
                    pointerX[pointer] = event.x;
                    pointerY[pointer] = event.y;
                    updatePinch();
                }
                break;
            default:
                break;
        }
    }

    /** Anzahl der gerade gehaltenen Finger. */
    public int getDownCount() {
        return downCount;
    }

    public boolean isDown(int pointer) {
        return pointer >= 0 && pointer < MAX_POINTERS && pressed[pointer];
    }

    public float getX(int pointer) {
        return pointerX[pointer];
    }

    public float getY(int pointer) {
        return pointerY[pointer];
    }

    public float getStartX(int pointer) {
        return startX[pointer];
    }

    public float getStartY(int pointer) {
        return startY[pointer];
    }

    /** Luftlinie zwischen Niederdrueck- und aktueller Position. */
    public float getDragDistance(int pointer) {
        // For a released pointer, this measures up to the position of its Up event.
        float dx = pointerX[pointer] - startX[pointer];
        float dy = pointerY[pointer] - startY[pointer];
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Die Pointer-ID eines gehaltenen Fingers, {@code ordinal}-ter nach
     * aufsteigender ID (0 = niedrigste). Liefert {@code -1}, wenn weniger
     * Finger gehalten werden.
     */
    public int getPointerId(int ordinal) {
        // IDs are walked in ascending order, so ordinals 0 and 1 give a stable pair for the pinch.
        int seen = 0;
        for (int pointer = 0; pointer < MAX_POINTERS; pointer++) {
            if (pressed[pointer]) {
                if (seen == ordinal) {
                    return pointer;
                }
                seen++;
            }
        }
        return -1;
    }

    /** Vergisst alle gehaltenen Finger und das Pinch-Signal. */
    public void reset() {
        // Positions and start points are kept; only the held flags and the pinch state are
        // cleared.
        for (int i = 0; i < MAX_POINTERS; i++) {
            pressed[i] = false;
        }
        downCount = 0;
        lastPinch = -1f;
        pinchAccum = 0f;
    }

    /** Nimmt die Distanzaenderung der zwei Finger auf, wenn genau zwei gehalten werden. */
    private void updatePinch() {
        // With any count other than two fingers the baseline is dropped, so the next two-finger
        // move starts fresh.
        if (downCount != 2) {
            lastPinch = -1f;
            return;
        }
        int a = getPointerId(0);
        int b = getPointerId(1);
        float dx = pointerX[a] - pointerX[b];
        float dy = pointerY[a] - pointerY[b];
        float distance = (float) Math.sqrt(dx * dx + dy * dy);
        // The first move with two fingers only records the baseline. For example, distances 100
        // then 110 add 10 to pinchAccum, not 110.
        if (lastPinch >= 0f) {
            pinchAccum += distance - lastPinch;
        }
        lastPinch = distance;
    }

    /**
     * Die laufende Zwei-Finger-Distanz, oder {@code -1}, wenn nicht genau
     * zwei Finger gehalten werden.
     */
    public float getPinchDistance() {
        if (downCount != 2) {
            return -1f;
        }
        int a = getPointerId(0);
        int b = getPointerId(1);
        float dx = pointerX[a] - pointerX[b];
        float dy = pointerY[a] - pointerY[b];
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Das seit dem letzten Aufruf angesammelte Pinch-Signal:
     * positiv bei spreizenden, negativ bei zusammenziehenden Fingern.
     * Liest und leert die Aufnahme.
     */
    public float consumePinch() {
        float value = pinchAccum;
        pinchAccum = 0f;
        return value;
    }

}
