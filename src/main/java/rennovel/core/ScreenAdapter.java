package rennovel.core;

/** A Screen with empty bodies: a game overrides what it needs. */
public abstract class ScreenAdapter implements Screen {

    @Override
    public void init(Engine engine, Renderer renderer) {
    }

    @Override
    public void update() {
    }

    @Override
    public void render(Renderer renderer) {
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void dispose() {
    }
}
