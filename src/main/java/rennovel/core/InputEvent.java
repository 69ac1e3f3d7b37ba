package rennovel.core;

/** Reusable input event, filled by InputQueue.poll - zero garbage. */
public final class InputEvent {

    public static final int DOWN = 0;
    public static final int UP = 1;
    public static final int MOVE = 2;

    /**
     * One of DOWN, UP or MOVE.
     */
    public int type;
    public int pointer;
    public float x;
    public float y;
}
