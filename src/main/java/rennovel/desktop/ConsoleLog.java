/*
 * Sends engine log messages to the console: info lines go to standard output, while warnings and
 * errors go to standard error, each prefixed "rennovel:".
 */
package rennovel.desktop;

import rennovel.android.GlLog;

/** Log on the console. */
public final class ConsoleLog implements GlLog {

    @Override public void info(String message) {
        System.out.println("rennovel: " + message);
    }

    @Override public void warn(String message) {
        System.err.println("rennovel: warning: " + message);
    }

    /**
     * Errors share the warning stream and differ only by their label.
     */
    @Override public void error(String message) {
        System.err.println("rennovel: error: " + message);
    }
}
