/*
 * Configures a 1280x720 desktop window for the maze and builds its screen, a maze screen whose pad
 * reads keys and mouse from the desktop input handed over by the host.
 */
package maze;

import rennovel.core.Engine;
import rennovel.core.Screen;
import rennovel.desktop.DesktopInput;
import rennovel.desktop.Game;
import rennovel.desktop.GameConfig;
import rennovel.desktop.InputAware;

/**
 * Desktop entry point: window configuration plus a maze screen driven by keyboard and mouse.
 */
public final class DesktopMaze implements Game, InputAware
{
   private DesktopInput input;

   @Override
   public GameConfig config()
   {
      GameConfig config = new GameConfig();
      config.title = "The Maze";
      config.width = 1280;
      config.height = 720;
      config.appName = "the-maze";
      return config;
   }

   @Override
   public void setInput(DesktopInput desktopInput)
   {
      input = desktopInput;
   }

   @Override
   public Screen createScreen(Engine engine)
   {
      MazeScreen screen = new MazeScreen();
      // setInput has to run first, since the pad keeps whatever input this field holds at this
      // moment.
      screen.setPad(new DesktopPad(input));
      return screen;
   }
}
