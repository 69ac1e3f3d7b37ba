/*
 * Builds GLSL ES source strings for a mesh pipeline and a sprite pipeline. The mesh bodies guard
 * each optional feature with #ifdef, and a bit mask of flags becomes matching #define lines placed
 * before the body, so one pair of source strings yields sixteen shader variants. The sprite
 * sources take no flags and are returned as stored. The attribute slot constants and the name
 * table together fix the generic vertex slot each attribute name is bound to, so that programs and
 * vertex setup agree on layout.
 */
package rennovel.android;

/**
 * GLES 2.0 shader source builder and the attribute naming contract shared by the shaders and the GL
 * backend:
 * <ul>
 *   <li>{@link #meshVertex}/{@link #meshFragment} — the mesh pipeline (uMvp, aPos/aColor), optional flags:
 *       {@link #LIT} (uNormalMat + uLightDir/uAmbient/uLightColor, aNormal),
 *       {@link #TEX0} (aUv0, uTex0), {@link #LM} (aUv1, uTex1 lightmap),
 *       {@link #FOG} (uFog/uFogColor).
 *   <li>{@link #spriteVertex}/{@link #spriteFragment} — 2D sprites (uMvp, aPos/aUv0/aColor, uTex0).
 * </ul>
 * Fragment shaders use {@code highp} floats where the GPU supports them and {@code mediump} otherwise.
 */
public final class GLES2Shaders {
    /**
     * Private, so no instances are created outside the class.
     */
    private GLES2Shaders() {
    }

    /** Mesh-pipeline feature flags, OR'd into the variant key. */
    public static final int LIT = 0x1;
    public static final int TEX0 = 0x2;
    public static final int LM = 0x4;
    public static final int FOG = 0x8;
    /**
     * Four flag bits give 16 combinations, 0 through 15; for example LIT|FOG is 0x9, and VARIANTS
     * bounds any such key.
     */
    public static final int VARIANTS = 1 << 4;

    /** Fixed attribute-location contract: every program binds these generic-vertex slots. */
    public static final int ATTR_POS = 0;
    public static final int ATTR_NORMAL = 1;
    public static final int ATTR_COLOR = 2;
    public static final int ATTR_UV0 = 3;
    public static final int ATTR_UV1 = 4;
    /**
     * Slot count; ATTRIBUTE_NAMES below lists the names in slot order, so
     * ATTRIBUTE_NAMES[ATTR_UV0] is aUv0 and the two must change together.
     */
    public static final int ATTRIBUTES = 5;
    public static final String[] ATTRIBUTE_NAMES = {"aPos", "aNormal", "aColor", "aUv0", "aUv1"};

    /**
     * Emits one #define per set flag in the fixed order LIT, TEX0, LM, FOG; flags 0 gives an empty
     * prefix and bits above FOG are ignored, e.g. 0x9 yields the LIT and FOG lines.
     */
    private static String defines(int flags) {
        StringBuilder d = new StringBuilder();
        if ((flags & LIT) != 0) d.append("#define LIT\n");
        if ((flags & TEX0) != 0) d.append("#define TEX0\n");
        if ((flags & LM) != 0) d.append("#define LM\n");
        if ((flags & FOG) != 0) d.append("#define FOG\n");
        return d.toString();
    }

    /**
     * The defines come first so every #ifdef in the body sees them; give meshFragment the same
     * flags so the varyings declared in both stages match.
     */
    public static String meshVertex(int flags) {
        return defines(flags) + MESH_VERTEX;
    }

    /**
     * Applies lighting, then texture, then lightmap, then fog, so fog blends over the fully shaded
     * color; lighting adds uLightColor scaled by max(dot(normal, uLightDir), 0) to uAmbient and
     * clamps each channel to 1, so uLightDir points toward the light.
     */
    public static String meshFragment(int flags) {
        return defines(flags) + MESH_FRAGMENT;
    }

    /**
     * Sprites use 2D positions with z fixed at 0 and take no feature flags.
     */
    public static String spriteVertex() {
        return SPRITE_VERTEX;
    }

    public static String spriteFragment() {
        return SPRITE_FRAGMENT;
    }

    // -------------------------------- mesh pipeline ------------------------------------------

    // @formatter:off
    private static final String MESH_VERTEX =
        "uniform mat4 uMvp;\n"
        + "attribute vec3 aPos;\n"
        + "attribute vec4 aColor;\n"
        + "varying vec4 vColor;\n"
        + "#ifdef LIT\n"
        + "uniform mat3 uNormalMat;\n"
        + "attribute vec3 aNormal;\n"
        + "varying vec3 vNormal;\n"
        + "#endif\n"
        + "#ifdef TEX0\n"
        + "attribute vec2 aUv0;\n"
        + "varying vec2 vUv0;\n"
        + "#endif\n"
        + "#ifdef LM\n"
        + "attribute vec2 aUv1;\n"
        + "varying vec2 vUv1;\n"
        + "#endif\n"
                + "#ifdef FOG\n"
                + "uniform vec3 uFog;\n"
                + "varying float vFog;\n"
                + "#endif\n"
                + "void main() {\n"
                + "    gl_Position = uMvp * vec4(aPos, 1.0);\n"
                + "    vColor = aColor;\n"
                + "#ifdef LIT\n"
                + "    vNormal = uNormalMat * aNormal;\n"
                + "#endif\n"
                + "#ifdef TEX0\n"
                + "    vUv0 = aUv0;\n"
                + "#endif\n"
                + "#ifdef LM\n"
                + "    vUv1 = aUv1;\n"
                + "#endif\n"
                + "#ifdef FOG\n"
                + "    vFog = gl_Position.w * uFog.x + uFog.y;\n"
                + "#endif\n"
                + "}\n";
	/**
	 * The fog factor vFog comes from the vertex stage as clip w times uFog.x plus uFog.y, is
	 * clamped to 0..1, and mixes from uFogColor at 0 to the surface color at 1; for example uFog.x
	 * = -1/55 and uFog.y = 85/55 give 1 at w = 30 and 0 at w = 85.
	 */
	private static final String MESH_FRAGMENT =
			"#ifdef GL_FRAGMENT_PRECISION_HIGH\n"
					+ "precision highp float;\n"
                    + "#else\n"
                    + "precision mediump float;\n"
                    + "#endif\n"
                    + "varying vec4 vColor;\n"
                    + "#ifdef LIT\n"
                    + "uniform vec3 uLightDir;\n"
                    + "uniform vec3 uAmbient;\n"
                    + "uniform vec3 uLightColor;\n"
                    + "varying vec3 vNormal;\n"
                    + "#endif\n"
                    + "#ifdef TEX0\n"
                    + "uniform sampler2D uTex0;\n"
                    + "varying vec2 vUv0;\n"
                    + "#endif\n"
                    + "#ifdef LM\n"
                    + "uniform sampler2D uTex1;\n"
                    + "varying vec2 vUv1;\n"
                    + "#endif\n"
                    + "#ifdef FOG\n"
                    + "uniform vec3 uFogColor;\n"
                    + "varying float vFog;\n"
                    + "#endif\n"
                    + "void main() {\n"
                    + "    vec4 c = vColor;\n"
                    + "#ifdef LIT\n"
                    + "    float d = max(dot(normalize(vNormal), uLightDir), 0.0);\n"
                    + "    c.rgb = min(c.rgb * (uAmbient + uLightColor * d), vec3(1.0));\n"
                    + "#endif\n"
                    + "#ifdef TEX0\n"
                    + "    c *= texture2D(uTex0, vUv0);\n"
                    + "#endif\n"
                    + "#ifdef LM\n"
                    + "    c.rgb *= texture2D(uTex1, vUv1).rgb;\n"
                    + "#endif\n"
                    + "#ifdef FOG\n"
                    + "    c.rgb = mix(uFogColor, c.rgb, clamp(vFog, 0.0, 1.0));\n"
                    + "#endif\n"
                    + "    gl_FragColor = c;\n"
                    + "}\n";

    // -------------------------------- sprite pipeline ----------------------------------------

    private static final String SPRITE_VERTEX =
            "uniform mat4 uMvp;\n"
                    + "attribute vec2 aPos;\n"
                    + "attribute vec2 aUv0;\n"
                    + "attribute vec4 aColor;\n"
                    + "varying vec2 vUv0;\n"
                    + "varying vec4 vColor;\n"
                    + "void main() {\n"
                    + "    gl_Position = uMvp * vec4(aPos, 0.0, 1.0);\n"
                    + "    vUv0 = aUv0;\n"
                    + "    vColor = aColor;\n"
                    + "}\n";

    /**
     * Sprite output is vertex color times the texel, alpha included, so a white opaque aColor
     * shows the texture unchanged.
     */
    private static final String SPRITE_FRAGMENT =
            "#ifdef GL_FRAGMENT_PRECISION_HIGH\n"
                    + "precision highp float;\n"
                    + "#else\n"
                    + "precision mediump float;\n"
                    + "#endif\n"
                    + "uniform sampler2D uTex0;\n"
                    + "varying vec2 vUv0;\n"
                    + "varying vec4 vColor;\n"
                    + "void main() {\n"
                    + "    gl_FragColor = vColor * texture2D(uTex0, vUv0);\n"
                    + "}\n";
    // @formatter:on
}
