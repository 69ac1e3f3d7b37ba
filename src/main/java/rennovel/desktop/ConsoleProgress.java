package rennovel.desktop;

/** Progress on the console: only the status lines are shown. */
public final class ConsoleProgress implements Progress {

    @Override public void status(String message) {
        System.err.println("rennovel: " + message);
    }

    /**
     * Byte counts and completion are dropped, so only status text reaches stderr.
     */
    @Override public void progress(long done, long total) {
    }

    @Override public void done() {
    }
}
