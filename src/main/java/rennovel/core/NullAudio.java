/*
 * Answers each Audio call without producing sound, returning fixed results that callers can rely
 * on.
 */
package rennovel.core;

/**
 * Silent Audio implementation: every call does nothing, so the engine
 * and games run unchanged without sound.
 */
public final class NullAudio implements Audio {

    @Override
    public int loadSound(String name) {
        // Every load returns the same handle 0, so handles cannot tell sounds apart.
        return 0;
    }

    @Override
    public void unloadSound(int sound) {
    }

    @Override
    public int playSound(int sound, float volume, float pan, boolean loop) {
        // No stream is ever started, so -1 comes back instead of a stream id.
        return -1;
    }

    @Override
    public void stopStream(int stream) {
    }

    @Override
    public boolean playMusic(String fileName, boolean loop) {
        // Reports success even though isMusicPlaying always answers false.
        return true;
    }

    @Override
    public void stopMusic() {
    }

    @Override
    public void setMusicVolume(float volume) {
    }

    @Override
    public boolean isMusicPlaying() {
        return false;
    }

    @Override
    public void pauseAll() {
    }

    @Override
    public void resumeAll() {
    }

    @Override
    public void release() {
    }
}
