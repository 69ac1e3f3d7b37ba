package rennovel.core;

/**
 * Wandelt Android-MotionEvents in die Ereignisform der Engine.
 *
 * <p>Reine Funktion ohne Zustand, ohne Android-Abhaengigkeit.
 *
 * <p>DOWN meldet den ersten Pointer, UP und CANCEL melden alle Pointer als
 * losgelassen, MOVE meldet alle Pointer, POINTER_DOWN/UP je nur den
 * jeweiligen Index.
 */
public final class TouchDecoder {

    /** Android {@code ACTION_DOWN}. */
    public static final int ACTION_DOWN = 0;
    /** Android {@code ACTION_UP}. */
    public static final int ACTION_UP = 1;
    /** Android {@code ACTION_MOVE}. */
    public static final int ACTION_MOVE = 2;
    /** Android {@code ACTION_CANCEL}. */
    public static final int ACTION_CANCEL = 3;
    /** Android {@code ACTION_POINTER_DOWN}. */
    public static final int ACTION_POINTER_DOWN = 5;
    /** Android {@code ACTION_POINTER_UP}. */
    public static final int ACTION_POINTER_UP = 6;

    private TouchDecoder() {
    }

    /**
     * Hängt die zu {@code maskedAction} korrespondierenden Ereignisse an
     * {@code out} an (Typ 0 = Down, 1 = Up, 2 = Move).
     *
     * @param maskedAction {@code MotionEvent.getActionMasked()}
     * @param actionIndex  {@code MotionEvent.getActionIndex()} (bei Pointer-Ereignissen)
     * @param pointerCount {@code MotionEvent.getPointerCount()}
     * @param pointerIds   {@code MotionEvent.getPointerId(i)} für {@code i in [0, pointerCount)}
     * @param x            {@code MotionEvent.getX(i)}
     * @param y            {@code MotionEvent.getY(i)}
     * @param out          Puffer für die abgeleiteten Ereignisse
     */
    public static void decode(int maskedAction, int actionIndex, int pointerCount,
                              int[] pointerIds, float[] x, float[] y, InputQueue out) {
        switch (maskedAction) {
            case ACTION_DOWN:
                // On ACTION_DOWN the pressed finger is at index 0. A pointerCount of zero yields
                // no event.
                if (pointerCount > 0) {
                    out.push(InputEvent.DOWN, pointerIds[0], x[0], y[0]);
                }
                break;
            case ACTION_POINTER_DOWN:
                // An actionIndex outside [0, pointerCount) is dropped rather than used as an
                // index.
                if (actionIndex >= 0 && actionIndex < pointerCount) {
                    out.push(InputEvent.DOWN, pointerIds[actionIndex],
                            x[actionIndex], y[actionIndex]);
                }
                break;
            case ACTION_UP:
            // CANCEL ends the gesture too, so every listed pointer gets an Up. Without that,
            // TouchState would keep those fingers marked as held.
            case ACTION_CANCEL:
                for (int i = 0; i < pointerCount; i++) {
                    out.push(InputEvent.UP, pointerIds[i], x[i], y[i]);
                }
                break;
            // Only the lifted finger is released, and the remaining fingers stay held.
            case ACTION_POINTER_UP:
                if (actionIndex >= 0 && actionIndex < pointerCount) {
                    out.push(InputEvent.UP, pointerIds[actionIndex],
                            x[actionIndex], y[actionIndex]);
                }
                break;
            case ACTION_MOVE:
                for (int i = 0; i < pointerCount; i++) {
                    out.push(InputEvent.MOVE, pointerIds[i], x[i], y[i]);
                }
                break;
            default:
                // Andere Actions: kein Ereignis
                break;
        }
    }
}
