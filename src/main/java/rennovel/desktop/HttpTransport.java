package rennovel.desktop;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/** {@link Transport} over URL connections, ten seconds to connect, thirty to read; it follows its own redirects. */
public final class HttpTransport implements Transport {
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int READ_TIMEOUT_MS = 30_000;
    private static final int MAX_REDIRECTS = 5;

    @Override
    public Response open(String url) throws IOException {
        String target = url;
        // Hop 0 is the first request, and up to MAX_REDIRECTS more follow, so six requests at most
        // before giving up.
        for (int hop = 0; hop <= MAX_REDIRECTS; hop++) {
            URLConnection conn = new URL(target).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setRequestProperty("User-Agent", "rennovel-desktop");
            if (!(conn instanceof HttpURLConnection)) {
                // jar/file URLs have no redirects
                return new Response(conn.getInputStream(), conn.getContentLength());
            }
            HttpURLConnection http = (HttpURLConnection) conn;
            http.setInstanceFollowRedirects(false); // so the only place with a limit is this loop and not the runtime
            int code = http.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                long length = http.getContentLength(); // -1 when the server hides the length
                return new Response(http.getInputStream(), length);
            }
            // Only these codes redirect; any other non-200 code, including 304, fails with its
            // number.
            boolean moved = code == HttpURLConnection.HTTP_MOVED_PERM
                    || code == HttpURLConnection.HTTP_MOVED_TEMP
                    || code == HttpURLConnection.HTTP_SEE_OTHER
                    || code == 307 || code == 308; // 307/308 have no name in HttpURLConnection
            if (!moved) {
                http.disconnect();
                throw new IOException("HTTP " + code);
            }
            String location = http.getHeaderField("Location");
            // Each hop is released before the next, so every redirect opens a fresh connection.
            http.disconnect();
            if (location == null) throw new IOException("HTTP " + code + " without Location");
            // A Location such as "../x" is resolved against the URL just requested.
            target = new URL(new URL(target), location).toString(); // resolve relative redirects too
        }
        throw new IOException("too many redirects");
    }
}
