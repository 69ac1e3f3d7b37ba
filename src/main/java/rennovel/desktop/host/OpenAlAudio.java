package rennovel.desktop.host;

import static org.lwjgl.openal.AL10.*;
import static org.lwjgl.openal.ALC10.*;
import static org.lwjgl.stb.STBVorbis.stb_vorbis_decode_memory;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.Arrays;

import org.lwjgl.openal.AL;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALCCapabilities;
import org.lwjgl.system.libc.LibCStdlib;

import rennovel.android.GlLog;
import rennovel.core.Assets;
import rennovel.core.Audio;
import rennovel.desktop.WavDecoder;
import rennovel.desktop.WavDecoder.Pcm;

/**
 * {@link Audio} over OpenAL.
 *
 * <p>Short sounds decode once, upload to OpenAL buffers and play on any free one of a
 * pool of {@value #SOURCES} voices. Music plays through its own source; its decode
 * runs on a worker thread so the caller does not wait for it.
 *
 * <p>No OpenAL means the program still runs, just without sound.
 */
final class OpenAlAudio implements Audio {

    private static final int SOURCES = 32;

    private final Assets assets;
    private final GlLog log;
    private final long device;
    private final long context;

    private final int[] sources = new int[SOURCES];
    private final int musicSource;

    /** Sound handle - 1 -> buffer, {@code 0} when unloaded. */
    private int[] soundBuffers = new int[16];
    private int musicBuffer;
    private boolean musicLoop;
    private float musicVolume = 1f;
    private boolean paused;
    /** Guards a decode of a track that was since asked to stop or replaced. */
    private int musicRequest;
    /** A track decoded off-thread, waiting to be turned into a buffer by {@link #pump()}. */
    private volatile Decoded decoded;
    /** A decode is in flight. */
    private volatile boolean decoding;

    private static final class Decoded {
        final int request;
        final Pcm pcm;

        Decoded(int request, Pcm pcm) {
            this.request = request;
            this.pcm = pcm;
        }
    }

    private OpenAlAudio(Assets assets, GlLog log, long device, long context) {
        this.assets = assets;
        this.log = log;
        this.device = device;
        this.context = context;
        // 32 pool voices plus one music source; needs the context made current in create().
        for (int i = 0; i < SOURCES; i++) sources[i] = alGenSources();
        musicSource = alGenSources();
    }

    /** Starts OpenAL, or {@code null} when there is no usable sound. */
    static OpenAlAudio create(Assets assets, GlLog log) {
        long dev = 0;
        long ctx = 0;
        try {
            // ALC capabilities come from the device; AL capabilities can only be created once the
            // context is current.
            dev = alcOpenDevice((ByteBuffer) null);
            if (dev == 0) {
                log.warn("no sound device: the program runs without sound");
                return null;
            }
            ALCCapabilities caps = ALC.createCapabilities(dev);
            ctx = alcCreateContext(dev, (IntBuffer) null);
            if (ctx == 0) {
                alcCloseDevice(dev);
                log.warn("cannot create a sound context: the program runs without sound");
                return null;
            }
            alcMakeContextCurrent(ctx);
            AL.createCapabilities(caps);
            return new OpenAlAudio(assets, log, dev, ctx);
        } catch (Throwable e) {
            log.warn("sound is not available (" + e + "): the program runs without sound");
            return null;
        }
    }

    @Override
    public synchronized int loadSound(String resourcePath) {
        Pcm pcm = decode(assets.readBytes(resourcePath), resourcePath);
        if (pcm == null) {
            log.error("cannot load sound " + resourcePath + " (.wav or .ogg is needed)");
            return -1;
        }
        int buffer = upload(pcm);
        if (buffer == 0) return -1;
        for (int i = 0; i < soundBuffers.length; i++) {
            if (soundBuffers[i] == 0) {
                soundBuffers[i] = buffer;
                // Handles are index + 1, so 0 is never a valid handle and -1 marks failure.
                return i + 1;
            }
        }
        // No free slot: the table doubles, e.g. 16 slots grow to 32 and the new sound gets handle
        // 17.
        int[] grown = new int[soundBuffers.length * 2];
        System.arraycopy(soundBuffers, 0, grown, 0, soundBuffers.length);
        int index = soundBuffers.length;
        grown[index] = buffer;
        soundBuffers = grown;
        return index + 1;
    }

    @Override
    public synchronized void unloadSound(int handle) {
        int index = handle - 1;
        if (index < 0 || index >= soundBuffers.length || soundBuffers[index] == 0) return;
        // a voice may still play what is about to vanish
        for (int s : sources) {
            if (alGetSourcei(s, AL_BUFFER) == soundBuffers[index]) {
                alSourceStop(s);
                // Detaching matters as well: a stopped source still holds its buffer, and OpenAL
                // will not delete a buffer that is attached.
                alSourcei(s, AL_BUFFER, 0);
            }
        }
        alDeleteBuffers(soundBuffers[index]);
        soundBuffers[index] = 0;
    }

    @Override
    public synchronized int playSound(int handle, float volume, float pitch, boolean loop) {
        int index = handle - 1;
        if (paused || index < 0 || index >= soundBuffers.length || soundBuffers[index] == 0) {
            return -1;
        }
        for (int s : sources) {
            int state = alGetSourcei(s, AL_SOURCE_STATE);
            // Paused voices are skipped so resumeAll() can continue them; stopped or never-played
            // ones are reused.
            if (state == AL_PLAYING || state == AL_PAUSED) continue;
            alSourcei(s, AL_BUFFER, soundBuffers[index]);
            alSourcef(s, AL_GAIN, clamp(volume, 0f, 1f));
            alSourcef(s, AL_PITCH, clamp(pitch, 0.5f, 2f));
            alSourcei(s, AL_LOOPING, loop ? AL_TRUE : AL_FALSE);
            alSourcePlay(s);
            // The source name serves as the stream id; stopStream() only accepts names from this
            // pool, so it cannot stop the music source.
            return s;
        }
        return -1;
    }

    @Override
    public synchronized void stopStream(int stream) {
        for (int s : sources) {
            if (s == stream) {
                alSourceStop(s);
                return;
            }
        }
    }

    @Override
    public synchronized boolean playMusic(String resourcePath, boolean loop) {
        stopMusic();
        byte[] data = assets.readBytes(resourcePath);
        if (data == null) {
            log.error("cannot open music " + resourcePath);
            return false;
        }
        // Each call takes a new request number and the worker tags its result with it; pump()
        // drops any result whose number is no longer current, so a slow decode of a replaced track
        // never starts playing.
        final int request = ++musicRequest;
        final String path = resourcePath;
        musicLoop = loop;
        decoding = true;
        // decode off the calling thread; pump() picks up the result
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                Pcm pcm = null;
                try {
                    pcm = decode(data, path);
                } catch (Throwable t) {
                    // a bad file stops here, not the worker
                }
                // Written only while the request is current, so a stale result cannot replace a
                // newer one; a null pcm tells pump() to log the failure.
                synchronized (OpenAlAudio.this) {
                    if (request == musicRequest) decoded = new Decoded(request, pcm);
                }
            }
        }, "rennovel-music-decoder");
        // Daemon, so a decode still running does not keep the JVM alive at exit.
        worker.setDaemon(true);
        worker.start();
        return true;
    }

    @Override
    public synchronized void stopMusic() {
        musicRequest++; // a decode still in flight is now a decode no one wants
        decoding = false;
        decoded = null;
        alSourceStop(musicSource);
        alSourcei(musicSource, AL_BUFFER, 0);
        if (musicBuffer != 0) {
            alDeleteBuffers(musicBuffer);
            musicBuffer = 0;
        }
    }

    @Override
    public synchronized void setMusicVolume(float volume) {
        musicVolume = clamp(volume, 0f, 1f);
        // Stored as well as applied, so pump() gives a track that is still decoding the same
        // volume.
        alSourcef(musicSource, AL_GAIN, musicVolume);
    }

    @Override
    public synchronized boolean isMusicPlaying() {
        // Counts a decode in flight as playing, so a caller polling right after playMusic() does
        // not see the track as already over.
        return decoding || alGetSourcei(musicSource, AL_SOURCE_STATE) == AL_PLAYING;
    }

    @Override
    public synchronized void pauseAll() {
        paused = true;
        for (int s : sources) {
            if (alGetSourcei(s, AL_SOURCE_STATE) == AL_PLAYING) alSourcePause(s);
        }
        if (alGetSourcei(musicSource, AL_SOURCE_STATE) == AL_PLAYING) alSourcePause(musicSource);
    }

    @Override
    public synchronized void resumeAll() {
        paused = false;
        for (int s : sources) {
            if (alGetSourcei(s, AL_SOURCE_STATE) == AL_PAUSED) alSourcePlay(s);
        }
        if (alGetSourcei(musicSource, AL_SOURCE_STATE) == AL_PAUSED) alSourcePlay(musicSource);
    }

    /**
     * Uploads what the worker decoded and starts the music.
     * Does nothing when nothing arrived.
     */
    synchronized void pump() {
        final Decoded d = decoded;
        if (d == null) return;
        decoded = null;
        // stopMusic(), playMusic() and release() all bump musicRequest and clear decoded, and the
        // worker writes only a current result; a result of an older request is dropped all the same.
        if (d.request != musicRequest) return; // abandoned while on the road
        decoding = false;
        if (d.pcm == null) {
            log.error("cannot decode the music");
            return;
        }
        int buffer = upload(d.pcm);
        if (buffer == 0) return;
        musicBuffer = buffer;
        alSourcei(musicSource, AL_BUFFER, buffer);
        alSourcef(musicSource, AL_GAIN, musicVolume);
        alSourcei(musicSource, AL_LOOPING, musicLoop ? AL_TRUE : AL_FALSE);
        alSourcePlay(musicSource);
        // A track that arrives while paused is started and paused at once, because resumeAll()
        // only restarts sources in the paused state.
        if (paused) alSourcePause(musicSource);
    }

    @Override
    public synchronized void release() {
        musicRequest++;
        decoded = null;
        for (int s : sources) {
            alSourceStop(s);
            alDeleteSources(s);
        }
        alSourceStop(musicSource);
        alDeleteSources(musicSource);
        for (int b : soundBuffers) {
            if (b != 0) alDeleteBuffers(b);
        }
        Arrays.fill(soundBuffers, 0);
        if (musicBuffer != 0) {
            alDeleteBuffers(musicBuffer);
            musicBuffer = 0;
        }
        // The context is released from the current thread before it is destroyed, and the device
        // is closed last.
        alcMakeContextCurrent(0);
        alcDestroyContext(context);
        alcCloseDevice(device);
    }

    /** Uploads PCM to one buffer and checks it was taken, or throws it away. */
    private int upload(Pcm pcm) {
        int format = pcm.channels == 1 ? AL_FORMAT_MONO16 : AL_FORMAT_STEREO16;
        // Two bytes per 16-bit sample, in native byte order as OpenAL reads it.
        ShortBuffer data = ByteBuffer.allocateDirect(pcm.samples.length * 2)
                .order(ByteOrder.nativeOrder()).asShortBuffer();
        data.put(pcm.samples).flip();
        int buffer = alGenBuffers();
        alBufferData(buffer, format, data, pcm.sampleRate);
        // A rejected format or rate frees the buffer here, so callers only ever get 0 or a buffer
        // with data.
        if (alGetError() != AL_NO_ERROR) {
            alDeleteBuffers(buffer);
            log.error("OpenAL cannot take this sound");
            return 0;
        }
        return buffer;
    }

    /** Picks the decoder by the file's leading bytes: WAV or Ogg Vorbis. */
    private static Pcm decode(byte[] data, String path) {
        if (data == null) return null;
        // More than 4 bytes are needed; anything that is neither RIFF nor OggS gives null.
        if (data.length > 4 && data[0] == 'R' && data[1] == 'I' && data[2] == 'F' && data[3] == 'F') {
            return WavDecoder.decode(data);
        }
        if (data.length > 4 && data[0] == 'O' && data[1] == 'g' && data[2] == 'g'
                && data[3] == 'S') {
            ByteBuffer direct = ByteBuffer.allocateDirect(data.length);
            direct.put(data).flip();
            // stb_vorbis writes through native memory, so these buffers must be direct.
            IntBuffer channels = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder()).asIntBuffer();
            IntBuffer rate = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder()).asIntBuffer();
            ShortBuffer pcm = stb_vorbis_decode_memory(direct, channels, rate);
            if (pcm == null) return null;
            try {
                int ch = channels.get(0);
                // upload() maps only mono or stereo 16-bit, so any other channel count is refused.
                if (ch < 1 || ch > 2) return null;
                short[] samples = new short[pcm.remaining()];
                pcm.get(0, samples);
                return new Pcm(samples, ch, rate.get(0));
            } finally {
                // Frees stb's native sample memory on every path, including the refused channel
                // count.
                LibCStdlib.free(pcm);
            }
        }
        return null;
    }

    private static float clamp(float v, float min, float max) {
        return v < min ? min : (v > max ? max : v);
    }
}
