package rennovel.desktop;

import java.io.IOException;
import java.io.InputStream;

/**
 * How the first-start preparation fetches a file, kept behind an interface so another
 * implementation can be put in its place.
 */
public interface Transport {

    /** What an open download looks like: its bytes and their length, when the server knows it. */
    final class Response {
        /**
         * The stream is handed over still open.
         */
        public final InputStream in;
        /**
         * The length is the byte count the server announced; it may be absent when the server
         * sends none.
         */
        public final long length;

        public Response(InputStream in, long length) {
            this.in = in;
            this.length = length;
        }
    }

    /**
     * Opens a download.
     *
     * @throws IOException when it cannot be opened.
     */
    Response open(String url) throws IOException;
}
