/*
 * Sink for log messages at three severity levels: info, warning and error.
 */
package rennovel.android;

public interface GlLog {
	void info(String message);

	void warn(String message);

	void error(String message);
}
