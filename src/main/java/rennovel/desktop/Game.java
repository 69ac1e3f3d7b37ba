package rennovel.desktop;

import rennovel.core.Engine;
import rennovel.core.Screen;

/**
 * What a finished game shows the desktop shell: its window settings and its first screen.
 */
public interface Game {
    /**
     * The desired window size and title.
     */
    GameConfig config();

    /**
     * The first screen. Loading, input and so on are the screen's own business from here,
     * through the {@link Engine} it gets.
     */
    Screen createScreen(Engine engine);
}
