package rennovel.core;

/**
 * Audio service: sound effects loaded up front and played by id, music
 * played by path.
 *
 * All volumes are 0..1.
 */
public interface Audio {

    /**
     * @param path bundled asset path, e.g. "sfx/jump.wav"
     * @return sound id
     */
    int loadSound(String path);

    /**
     * Releases a sound id returned by loadSound.
     */
    void unloadSound(int sound);

    /**
     * @param pan -1 = left, 0 = center, 1 = right
     * @return stream id
     */
    int playSound(int sound, float volume, float pan, boolean loop);

    /** Stops one playing stream. */
    void stopStream(int stream);

    /**
     * Starts playing music.
     *
     * @return false if the track could not be started
     */
    boolean playMusic(String path, boolean loop);

    void stopMusic();

    void setMusicVolume(float volume);

    boolean isMusicPlaying();

    /**
     * Engine.pause calls this and Engine.resume calls resumeAll, so both must handle any mix of
     * playing streams and music.
     */
    void pauseAll();

    void resumeAll();

    void release();
}
