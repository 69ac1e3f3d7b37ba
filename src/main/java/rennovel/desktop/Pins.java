/*
 * Reads the bundled pin list into a map from jar file name to its SHA-1 hex. load throws
 * SetupException when the resource is absent or cannot be read. isSha1 screens each line's hash
 * field.
 */
package rennovel.desktop;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/** The known SHA-1 of every library jar, by file name, for all six platforms. */
public final class Pins {

    /** "sha1 fileName" per line, shipped in the jar. */
    static final String RESOURCE = "/rennovel/desktop/pins.txt";

    private Pins() {
    }

    public static Map<String, String> load() throws SetupException {
        Map<String, String> pins = new HashMap<String, String>();
        InputStream in = Pins.class.getResourceAsStream(RESOURCE);
        if (in == null) {
            throw new SetupException("The program jar is damaged: " + RESOURCE + " is missing.");
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
            for (String line; (line = reader.readLine()) != null; ) {
                // After trimming, each line is split on runs of whitespace. Any line without
                // exactly two fields and a 40-digit lowercase hash is skipped, so blank lines and
                // uppercase hashes are dropped. A repeated file name keeps the hash from its last
                // line.
                String[] parts = line.trim().split("\\s+");
                if (parts.length == 2 && isSha1(parts[0])) {
                    pins.put(parts[1], parts[0]);
                }
            }
        } catch (IOException e) {
            throw new SetupException("Cannot read " + RESOURCE + ": " + e.getMessage(), e);
        }
        return pins;
    }

    /** 40 lowercase hex digits. */
    public static boolean isSha1(String text) {
        return text != null && text.matches("[0-9a-f]{40}");
    }
}
