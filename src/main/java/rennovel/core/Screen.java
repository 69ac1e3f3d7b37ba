/*
 * Callbacks a screen implements, receiving the Engine and Renderer at init.
 */
package rennovel.core;

public interface Screen {

    void init(Engine engine, Renderer renderer);

    void update();

    void render(Renderer renderer);

    void pause();

    void resume();

    void dispose();
}
