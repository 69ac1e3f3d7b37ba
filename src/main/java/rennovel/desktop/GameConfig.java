package rennovel.desktop;

/**
 * What a finished game desires about its window.
 */
public final class GameConfig {

    public String title = "Rennovel";

    /** Desired image size. */
    public int width = 1280;
    /**
     * Together with width, this gives a 16:9 default of 1280 by 720.
     */
    public int height = 720;

    /**
     * Off by default, so a game must set it to ask for fullscreen.
     */
    public boolean fullscreen;

    public boolean vsync = true;

    /**
     * Folder name for the game's save data.
     */
    public String appName = "rennovel-game";

    /**
     * Escape quits. A game that uses the key itself turns this off.
     */
    public boolean escapeCloses = true;

    /**
     * The frame rate in the window title. Off by default.
     */
    public boolean fpsInTitle;
}
