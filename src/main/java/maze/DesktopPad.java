package maze;

import rennovel.desktop.DesktopInput;

/**
 * Keyboard and mouse pad for desktop. Axes range over [-1, 1].
 *
 * <ul>
 *   <li>W/S or Up/Down — walk forward / back</li>
 *   <li>A/D — strafe left / right</li>
 *   <li>Left/Right — turn</li>
 *   <li>Mouse — look, read as a delta</li>
 * </ul>
 */
public final class DesktopPad implements Pad {
    private final DesktopInput in;

    public DesktopPad(DesktopInput in) {
        this.in = in;
    }

    /**
     * Returns only -1, 0 or 1: both keys held cancel to 0, the same as neither.
     */
    private static float axis(boolean positive, boolean negative) {
        return (positive ? 1f : 0f) - (negative ? 1f : 0f);
    }

    @Override public float getWalkX() { return axis(in.isKeyDown(DesktopInput.KEY_D), in.isKeyDown(DesktopInput.KEY_A)); }
    /**
     * The keys of a pair are OR'd before axis, so W and Up held together still give 1, not 2.
     */
    @Override public float getWalkY() { return axis(in.isKeyDown(DesktopInput.KEY_W) || in.isKeyDown(DesktopInput.KEY_UP),
                                                   in.isKeyDown(DesktopInput.KEY_S) || in.isKeyDown(DesktopInput.KEY_DOWN)); }
    @Override public float getTurn()  { return axis(in.isKeyDown(DesktopInput.KEY_RIGHT), in.isKeyDown(DesktopInput.KEY_LEFT)); }

    /**
     * The delta passes through unscaled, so any sensitivity is applied by the caller.
     */
    @Override public float takeLookDx() { return in.takeMouseDx(); }
    @Override public float takeLookDy() { return in.takeMouseDy(); }
    @Override public void  setLookMode(boolean captured) { in.setCursorCaptured(captured); }
}
