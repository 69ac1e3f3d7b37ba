package maze;

/**
 * Game input, independent of the platform: a desktop backend feeds keys and the mouse, other backends
 * feed whatever device they have, through the same methods every frame.
 *
 * <p>Axes range from -1 to 1 while held. {@code takeX()} methods consume the pending delta on read.
 */
public interface Pad {
    /**
     * The range also allows values between the ends; the keyboard backend yields only -1, 0 or 1.
     */
    float getWalkX();   // right − left, −1..1
    float getWalkY();   // forward − back, −1..1

    /** Turn axis, right − left, −1..1. */
    float getTurn();

    /** Horizontal look delta since the last read. Consumed on read. */
    float takeLookDx();

    /** Vertical look delta since the last read. Consumed on read. */
    float takeLookDy();

    /** Switches look mode (on desktop: captures the OS cursor). */
    void setLookMode(boolean captured);

}
