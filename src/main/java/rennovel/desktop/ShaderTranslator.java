package rennovel.desktop;

import java.util.regex.Pattern;

/**
 * Brings WebGL 1 shaders to desktop OpenGL (#version 110), a version with no precision
 * qualifiers: the precision statements are removed, and highp/mediump/lowp are made known as
 * empty macros to the compiler.
 */
public final class ShaderTranslator {

    /**
     * Only a statement alone on its line matches, e.g. "  precision mediump float;". One sharing a
     * line with other code stays.
     */
    private static final Pattern PRECISION_STATEMENT =
            Pattern.compile("(?m)^[ \\t]*precision[ \\t]+\\w+[ \\t]+\\w+[ \\t]*;[ \\t]*$");

    private ShaderTranslator() {
    }

    /** The WebGL 1 source handed in, ready to compile with #version 110. */
    public static String toDesktop(String webGl1Source) {
        String body = PRECISION_STATEMENT.matcher(webGl1Source).replaceAll("");
        // #version must come first, so the body must not carry its own #version line.
        return "#version 110\n"
                + "#define highp\n"
                + "#define mediump\n"
                + "#define lowp\n"
                + body;
    }
}
