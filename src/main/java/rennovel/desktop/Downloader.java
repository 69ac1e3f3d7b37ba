package rennovel.desktop;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Download and check: a downloaded library is moved into place only when its bytes give
 * the expected checksum. Written against {@link Transport}, so the network can be swapped out.
 */
final class Downloader {

    /**
     * The hint that follows an error message.
     */
    static final String OFFLINE_HINT =
        "\nThe first start needs the internet once. Without it: put the library files into a folder "
            + "named rennovel-libs next to the program jar (or use -Drennovel.libs=FOLDER). "
            + "java -jar PROGRAM.jar --check-links lists the addresses.";

    private final Transport transport;
    private final List<String> bases;
    private final Map<String, String> pins;
    private final int attempts;
    private final long retryPauseMs;

    /**
     * @param pins       known checksums by file name; on those the source is not asked
     * @param attempts   how often a base gets tried (the first plus retries); at least 1
     * @param pauseMs    the wait between attempts in the same base, in ms
     */
    Downloader(Transport transport, List<String> bases, Map<String, String> pins,
               int attempts, long pauseMs) {
        this.transport = transport;
        this.bases = bases;
        this.pins = pins;
        // Fewer than one attempt would skip every base, so the count is raised to 1.
        this.attempts = attempts < 1 ? 1 : attempts;
        this.retryPauseMs = pauseMs;
    }

    /**
     * The expected checksum: the known one, and only when there is none the one from the source.
     */
    String expectedSha1(Libraries.Artifact a, StringBuilder errors) throws SetupException {
        // A pinned checksum skips the .sha1 requests entirely.
        String pin = pins.get(a.fileName());
        if (pin != null) return pin;
        for (String base : bases) {
            String url = a.url(base) + ".sha1";
            try {
                Transport.Response r = transport.open(url);
                try {
                    byte[] hash = new byte[256];
                    int n = r.in.read(hash);
                    String hex = (n > 0 ? new String(hash, 0, n, "US-ASCII").trim() : "")
                        .split("\\s+")[0].toLowerCase(Locale.ROOT);
                    if (Pins.isSha1(hex)) return hex;
                    errors.append("\n  ").append(url).append(": not a SHA-1 sum");
                } finally {
                    r.in.close();
                }
            } catch (IOException e) {
                errors.append("\n  ").append(url).append(": ").append(why(e));
            }
        }
        // Every base failed, and the message lists each URL with its reason.
        throw new SetupException("Could not get the checksum of " + a + "." + errors + OFFLINE_HINT);
    }

    /**
     * Load the file: hash while writing, move into place only on a matching checksum. The
     * next base is asked only when the one before gave up; everything goes into
     * the message if the download fails.
     */
    void download(Libraries.Artifact a, String expectedSha1, File target, Progress progress)
        throws SetupException {
        StringBuilder errors = new StringBuilder();
        // Bytes go to a .part file beside the target, so the target only ever receives a checked
        // file.
        File part = new File(target.getPath() + ".part");
        for (String base : bases) {
            String url = a.url(base);
            for (int attempt = 1; attempt <= attempts; attempt++) {
                try {
                    String got = fetch(url, part, progress);
                    if (!got.equals(expectedSha1)) {
                        errors.append("\n  ").append(url).append(": wrong checksum (got ")
                            .append(got).append(")");
                        // A wrong checksum is not retried on the same base; the next base is asked
                        // instead.
                        break;
                    }
                    if (target.exists() && !target.delete())
                        throw new IOException("cannot replace " + target);
                    if (!part.renameTo(target))
                        throw new IOException("cannot rename " + part + " to " + target);
                    return;
                } catch (IOException e) {
                    errors.append("\n  ").append(url).append(": ").append(why(e));
                    // There is no pause after the last attempt on a base; the next base starts at
                    // once.
                    if (attempt < attempts && retryPauseMs > 0) {
                        try {
                            Thread.sleep(retryPauseMs);
                        } catch (InterruptedException ie) {
                            // The interrupt flag is restored for the caller before giving up.
                            Thread.currentThread().interrupt();
                            throw new SetupException("Interrupted.");
                        }
                    }
                }
            }
        }
        // The .part file left by the last failed attempt is removed.
        part.delete();
        throw new SetupException("Could not download " + a + " from any server:" + errors + OFFLINE_HINT);
    }

    private String fetch(String url, File part, Progress progress) throws IOException {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("no SHA-1 in this Java");
        }
        Transport.Response r = transport.open(url);
        InputStream in = r.in;
        OutputStream out = null;
        try {
            out = new FileOutputStream(part);
            byte[] buffer = new byte[16 * 1024];
            long got = 0;
            // Hashing the same chunks as they are written means the file never has to be read back
            // to check it.
            for (int n; (n = in.read(buffer)) > 0; ) {
                md.update(buffer, 0, n);
                out.write(buffer, 0, n);
                got += n;
                // r.length is -1 when unknown and is passed on as is.
                progress.progress(got, r.length);
            }
            // With a known length, a short body counts as an I/O failure and is retried, e.g. "cut
            // off after 1000 of 4096 bytes".
            if (r.length >= 0 && got != r.length)
                throw new IOException("cut off after " + got + " of " + r.length + " bytes");
        } finally {
            in.close();
            if (out != null) out.close();
        }
        return hex(md.digest());
    }

    /**
     * The message by itself: "HTTP 404" as a sentence, not wrapped in a class name.
     */
    static String why(IOException e) {
        String m = e.getMessage();
        String cls = e.getClass().getSimpleName();
        // Only a plain IOException with a message shows the bare text, such as "HTTP 404";
        // subclasses keep their simple name in front.
        return e.getClass() == IOException.class && m != null ? m
            : cls + (m != null ? ": " + m : "");
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Two lowercase digits per byte, high nibble first: 0x0A gives "0a", matching the
            // lowercased sums it is compared with.
            sb.append(Character.forDigit((b >> 4) & 0xF, 16));
            sb.append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    /**
     * This uses the same lowercase hex as fetch, so results compare with equals.
     */
    static String sha1Of(File f) throws IOException {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("no SHA-1 in this Java");
        }
        FileInputStream in = new FileInputStream(f);
        try {
            byte[] buffer = new byte[16 * 1024];
            for (int n; (n = in.read(buffer)) > 0; ) md.update(buffer, 0, n);
        } finally {
            in.close();
        }
        return hex(md.digest());
    }
}
