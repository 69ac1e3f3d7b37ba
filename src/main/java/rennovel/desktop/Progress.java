package rennovel.desktop;

/** Where the first-start preparation reports: a status line per step, download bytes, the end. */
public interface Progress {

    void status(String message);

    /** Bytes done of total; total is -1 when unknown. */
    void progress(long done, long total);

    void done();
}
