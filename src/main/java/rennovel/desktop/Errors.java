package rennovel.desktop;

import java.awt.GraphicsEnvironment;
import java.util.Locale;

import javax.swing.JOptionPane;

/**
 * A fatal problem gets a dialog, not only text.
 * The text always goes to stderr first, so a console still has it.
 */
public final class Errors {
    private Errors() {
    }

    /**
     * Show the text as a dialog; degrades quietly to stderr only (e.g. headless).
     */
    public static void show(String title, String message) {
        // The text goes to stderr first, so it survives even when no dialog can be shown.
        System.err.println("rennovel: " + title + ": " + message);
        // With rennovel.child set on macOS, osascript shows the dialog and Swing is never touched.
        if (System.getProperty("rennovel.child") != null && isMac()) {
            macDialog(title, message);
            return;
        }
        if (GraphicsEnvironment.isHeadless()) return;
        try {
            JOptionPane.showMessageDialog(null, message, title,
                    JOptionPane.ERROR_MESSAGE);
        } catch (Throwable ignored) {
            // no dialog possible: the text is out already
        }
    }

    private static boolean isMac() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac");
    }

    // a dialog through osascript instead of Swing
    private static void macDialog(String title, String message) {
        try {
            // Backslashes are doubled and double quotes become single quotes, so the text cannot
            // end the AppleScript string literal.
            String m = message.replace("\\", "\\\\").replace("\"", "'");
            String t = title.replace("\\", "\\\\").replace("\"", "'");
            // waitFor blocks until the dialog is closed.
            new ProcessBuilder("osascript", "-e", "display dialog \"" + m + "\" with title \""
                    + t + "\" buttons {\"OK\"} with icon stop").start().waitFor();
        } catch (Exception ignored) {
            // the text is out already
        }
    }
}
