/*
 * Checks the desktop host: WAV decoding of several sample formats, Ogg decoding and music
 * switching inside OpenAlAudio (reached by reflection), window icons and PNG decoding, GLSL
 * translation, per-OS app folders, HTTP redirects, and the library downloader with checksums,
 * retries, mirrors and pins. Network and downloads use a local HttpServer or lambda transports, so
 * no outside host is contacted. The audio test needs the silent null device set up by the build.
 */
package rennovel.desktop;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import rennovel.android.GlLog;
import rennovel.core.Assets;
import rennovel.core.Audio;

class DesktopPiecesTest {
    @TempDir
    Path dir;

    /**
     * Builds a little-endian RIFF/WAVE file: a 1-byte LIST chunk with its pad byte, a 16-byte fmt
     * chunk, then the data chunk; the 10 extra bytes are that LIST chunk's header, payload and
     * pad.
     */
    static byte[] wav(int format, int channels, int rate, int bits, byte[] data) {
        ByteBuffer b = ByteBuffer.allocate(44 + data.length + 10).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + data.length).put("WAVE".getBytes());
        // an odd-sized chunk before the format is skipped with its pad byte
        b.put("LIST".getBytes()).putInt(1).put((byte) 0).put((byte) 0);
        b.put("fmt ".getBytes()).putInt(16).putShort((short) format).putShort((short) channels).putInt(rate)
                .putInt(rate * channels * bits / 8).putShort((short) (channels * bits / 8)).putShort((short) bits);
        b.put("data".getBytes()).putInt(data.length).put(data);
        return java.util.Arrays.copyOf(b.array(), b.position());
    }

    @Test
    void wavFilesDecodeToSixteenBitSamplesAndOddOnesAreRefused() {
        // A stereo 16-bit frame is 4 bytes, so 5 bytes give one frame (1, -1) plus a stray byte.
        WavDecoder.Pcm pcm = WavDecoder.decode(wav(1, 2, 22050, 16, new byte[] {1, 0, (byte) 0xFF, (byte) 0xFF, 9}));
        assertEquals(2, pcm.channels);
        assertEquals(22050, pcm.sampleRate);
        assertArrayEquals(new short[] {1, -1}, pcm.samples, "the partial frame is dropped");
        // Unsigned 8-bit samples are centred and shifted left by 8: 0 → -32768, 128 → 0, 255 → 127
        // × 256 = 32512.
        assertArrayEquals(new short[] {-32768, 0, 32512},
                WavDecoder.decode(wav(1, 1, 8000, 8, new byte[] {0, (byte) 128, (byte) 255})).samples);
        // A 24-bit sample keeps its top two bytes: 0x34127F becomes 0x3412.
        assertArrayEquals(new short[] {0x3412},
                WavDecoder.decode(wav(1, 1, 8000, 24, new byte[] {0x7F, 0x12, 0x34})).samples);
        byte[] half = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(0.5f).array();
        // A float sample of 0.5 scales to 0.5 × 32768 = 16384.
        assertArrayEquals(new short[] {16384}, WavDecoder.decode(wav(3, 1, 8000, 32, half)).samples);
        assertNull(WavDecoder.decode(wav(1, 3, 8000, 16, new byte[6])), "three channels");
        assertNull(WavDecoder.decode(wav(1, 1, 500, 16, new byte[2])), "too slow a rate");
        assertNull(WavDecoder.decode(wav(2, 1, 8000, 16, new byte[2])), "not PCM");
        assertNull(WavDecoder.decode(wav(3, 1, 8000, 16, new byte[2])), "16-bit float");
        assertNull(WavDecoder.decode("RIFF....WAVE".getBytes()));
        assertNotNull(WavDecoder.decode(new DesktopAssets(getClass().getClassLoader(), null, null).readBytes("music.wav")));
    }

    @Test
    void oggVorbisSoundsDecodeThroughTheAudioHost() throws Exception {
        // The host's own decoder, picked by the leading bytes; stb and libc come from the natives.
        Method decode = Class.forName("rennovel.desktop.host.OpenAlAudio")
                .getDeclaredMethod("decode", byte[].class, String.class);
        decode.setAccessible(true);
        byte[] ogg;
        try (InputStream in = getClass().getResourceAsStream("/tone.ogg")) {
            ogg = in.readAllBytes();
        }
        WavDecoder.Pcm pcm = (WavDecoder.Pcm) decode.invoke(null, ogg, "tone.ogg");
        assertEquals(1, pcm.channels);
        assertEquals(22050, pcm.sampleRate);
        // 11025 mono samples at 22050 Hz is half a second.
        assertEquals(11025, pcm.samples.length, "half a second");
        int peak = 0;
        for (short s : pcm.samples) peak = Math.max(peak, Math.abs(s));
        assertTrue(peak > 10000, "not silent");
    }

    @Test
    void theNewerOfTwoMusicRequestsPlaysWhenTheOlderDecodeEndsLast() throws Exception {
        // A long track, then a short one: the short decode ends first and the long one's is stale.
        byte[] longTrack = wav(1, 2, 44100, 16, new byte[16 << 20]);
        byte[] shortTrack = wav(1, 1, 22050, 16, new byte[4410]);
        Class<?> type = Class.forName("rennovel.desktop.host.OpenAlAudio");
        Method create = type.getDeclaredMethod("create", Assets.class, GlLog.class);
        Method pump = type.getDeclaredMethod("pump");
        create.setAccessible(true);
        pump.setAccessible(true);
        // OpenAL's null device (ALSOFT_DRIVERS=null in the pom) plays in real time and is silent.
        Audio audio = (Audio) create.invoke(null, (Assets) path -> path.equals("long") ? longTrack : shortTrack,
                new ConsoleLog());
        assertNotNull(audio);
        try {
            audio.playMusic("long", false);
            audio.playMusic("short", false);
            // Joining every decoder thread makes sure both decodes are finished before pump runs,
            // so the order of their finishes cannot decide the outcome.
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t.getName().equals("rennovel-music-decoder")) t.join();
            }
            pump.invoke(audio);
            // The short track lasts 0.1 s, so stopping within three seconds shows it won; if the
            // long track had won, it would still be playing at the deadline.
            long end = System.nanoTime() + 3_000_000_000L;
            while (audio.isMusicPlaying() && System.nanoTime() < end) Thread.sleep(10);
            assertFalse(audio.isMusicPlaying(), "the short track played to its end");
        } finally {
            audio.release();
        }
    }

    @Test
    void theWindowIconScalesTheShippedArtToEverySizeAndDecodesToRgba() throws IOException {
        List<BufferedImage> icons = WindowIcon.load();
        assertEquals(WindowIcon.SIZES.length, icons.size());
        for (int i = 0; i < icons.size(); i++) {
            assertEquals(WindowIcon.SIZES[i], icons.get(i).getWidth());
        }
        // Bytes that are not an image yield no icons, not an exception.
        assertTrue(WindowIcon.scaled(new byte[] {1, 2, 3}).isEmpty());

        BufferedImage image = new BufferedImage(2, 1, BufferedImage.TYPE_INT_ARGB);
        // Half-transparent red and opaque green; the decoded bytes must be in R, G, B, A order
        // with alpha kept as 0x80.
        image.setRGB(0, 0, 0x80FF0000);
        image.setRGB(1, 0, 0xFF00FF00);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        ImageDecoder.Image decoded = ImageDecoder.decode(png.toByteArray());
        assertEquals(2, decoded.width);
        assertTrue(decoded.rgba.isDirect());
        byte[] rgba = new byte[8];
        decoded.rgba.get(rgba);
        assertArrayEquals(new byte[] {(byte) 255, 0, 0, (byte) 0x80, 0, (byte) 255, 0, (byte) 255}, rgba);
        assertNull(ImageDecoder.decode(new byte[] {1, 2, 3}));
    }

    @Test
    void shadersLosePrecisionStatementsAndGainTheDesktopVersion() {
        // Precision statements alone on a line are removed even with surrounding spaces; the
        // output starts with a version line and defines that blank out the precision qualifiers.
        String out = ShaderTranslator.toDesktop("precision mediump float;\n  precision highp int; \nvoid main() { precision lowp float; }\n");
        assertTrue(out.startsWith("#version 110\n#define highp\n#define mediump\n#define lowp\n"));
        assertFalse(out.contains("precision mediump float;"));
        assertFalse(out.contains("precision highp int;"));
        assertTrue(out.contains("{ precision lowp float; }"), "one that shares its line stays");
    }

    @Test
    void appFoldersFollowEachPlatformsRules() {
        // The relative XDG_CACHE_HOME is ignored in favour of home/.cache, while the absolute
        // XDG_DATA_HOME is used as given.
        Map<String, String> env = Map.of("XDG_CACHE_HOME", "relative", "XDG_DATA_HOME", "/data", "APPDATA", "C:\\Roaming");
        assertEquals(new File("/home/u/.cache", "app"), AppDirs.cacheDir(Platform.Os.LINUX, "app", env, "/home/u"));
        assertEquals(new File("/data", "app"), AppDirs.dataDir(Platform.Os.LINUX, "app", env, "/home/u"));
        assertEquals(new File("/Users/u/Library/Caches", "app"), AppDirs.cacheDir(Platform.Os.MACOS, "app", env, "/Users/u"));
        assertEquals(new File("/Users/u/Library/Application Support", "app"), AppDirs.dataDir(Platform.Os.MACOS, "app", env, "/Users/u"));
        // With an empty environment on Windows, the cache goes under home\AppData\Local, built
        // with this platform's separator.
        String local = "/w" + File.separator + "AppData" + File.separator + "Local";
        assertEquals(new File(local, "app"), AppDirs.cacheDir(Platform.Os.WINDOWS, "app", Map.of(), "/w"));
    }

    @Test
    void httpFollowsRedirectsUpToItsLimitAndNamesFailures() throws Exception {
        // Port 0 lets the system choose a free port, which is read back to build the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = "hello".getBytes(StandardCharsets.UTF_8);
            if (path.equals("/a")) {
                // The relative Location "sub/../b", resolved against /a, becomes /b.
                exchange.getResponseHeaders().add("Location", "sub/../b");
                exchange.sendResponseHeaders(302, -1);
            } else if (path.equals("/loop")) {
                exchange.getResponseHeaders().add("Location", "/loop");
                exchange.sendResponseHeaders(307, -1);
            } else if (path.equals("/b")) {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            Transport.Response response = new HttpTransport().open(base + "/a");
            // The length comes from the 200 response's content length of 5.
            assertEquals(5, response.length);
            assertEquals("hello", new String(response.in.readAllBytes(), StandardCharsets.UTF_8));
            response.in.close();
            assertEquals("too many redirects", assertThrows(IOException.class, () -> new HttpTransport().open(base + "/loop")).getMessage());
            assertEquals("HTTP 404", assertThrows(IOException.class, () -> new HttpTransport().open(base + "/none")).getMessage());
        } finally {
            server.stop(0);
        }
    }

    @Test
    void theDownloaderChecksSumsRetriesAndTriesTheNextMirror() throws Exception {
        byte[] jar = "jar bytes".getBytes(StandardCharsets.UTF_8);
        String good = Downloader.hex(java.security.MessageDigest.getInstance("SHA-1").digest(jar));
        List<String> opened = new ArrayList<>();
        int[] flaky = new int[1];
        // The fake transport records every URL. The "bad" mirror answers everything with "other".
        // Checksum files give the upper-case sum followed by a file name. The first jar fetch from
        // "flaky" sends 3 of the 9 bytes it announces.
        Transport transport = url -> {
            opened.add(url);
            if (url.startsWith("bad")) {
                return new Transport.Response(new ByteArrayInputStream("other".getBytes()), 5);
            }
            if (url.endsWith(".sha1")) {
                return new Transport.Response(new ByteArrayInputStream((good.toUpperCase() + "  x.jar\n").getBytes()), -1);
            }
            if (url.startsWith("flaky") && flaky[0]++ == 0) {
                return new Transport.Response(new ByteArrayInputStream(jar, 0, 3), jar.length);
            }
            InputStream in = new ByteArrayInputStream(jar);
            return new Transport.Response(in, jar.length);
        };
        // The first artifact listed for Linux x64 is the one whose paths appear below.
        Libraries.Artifact artifact = Libraries.forPlatform(new Platform(Platform.Os.LINUX, "x64")).get(0);
        File target = dir.resolve(artifact.fileName()).toFile();
        Progress quiet = new ConsoleProgress();

        Downloader downloader = new Downloader(transport, List.of("bad/", "flaky/"), Map.of(), 2, 0);
        // bad/'s checksum body is "other", not a sum, so the sum comes from flaky/, matched
        // regardless of case and with the trailing file name dropped.
        assertEquals(good, downloader.expectedSha1(artifact, new StringBuilder()), "bad/ has no sum, flaky/ has");
        opened.clear();
        downloader.download(artifact, good, target, quiet);
        assertArrayEquals(jar, Files.readAllBytes(target.toPath()));
        // one try at the wrong file, then the cut-off one and its retry
        assertEquals(List.of("bad/org/lwjgl/lwjgl/3.3.6/lwjgl-3.3.6.jar",
                "flaky/org/lwjgl/lwjgl/3.3.6/lwjgl-3.3.6.jar", "flaky/org/lwjgl/lwjgl/3.3.6/lwjgl-3.3.6.jar"), opened);

        // A pinned sum for this file name means no mirror is asked for a checksum, and every fetch
        // fails with "offline".
        Downloader pinned = new Downloader(url -> { throw new IOException("offline"); }, List.of("m/"), Map.of(artifact.fileName(), good), 1, 0);
        assertEquals(good, pinned.expectedSha1(artifact, new StringBuilder()), "a pin asks no mirror");
        SetupException failed = assertThrows(SetupException.class, () -> pinned.download(artifact, good, dir.resolve("y.jar").toFile(), quiet));
        // The failure message names each URL with its cause and mentions rennovel-libs, and no
        // y.jar.part file remains.
        assertTrue(failed.getMessage().contains("m/org/lwjgl/lwjgl/3.3.6/lwjgl-3.3.6.jar: offline"));
        assertTrue(failed.getMessage().contains("rennovel-libs"));
        assertFalse(dir.resolve("y.jar.part").toFile().exists());
    }
}
