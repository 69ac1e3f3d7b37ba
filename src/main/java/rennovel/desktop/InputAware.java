package rennovel.desktop;

/**
 * A screen that wants the desktop input; the desktop shell hands it over after creation.
 */
public interface InputAware {
    /**
     * The shell's input object.
     */
    void setInput(DesktopInput input);
}
