package rennovel.core;

/**
 * Read-only access to the bundled assets.
 */
public interface Assets {

    /**
     * Reads a bundled asset fully into memory.
     *
     * @param path forward-slash relative path, e.g. "gfx/player.bin"
     */
    byte[] readBytes(String path);
}
