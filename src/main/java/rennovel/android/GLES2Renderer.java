package rennovel.android;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import android.opengl.GLES20;

import rennovel.core.Billboards;
import rennovel.core.Engine;
import rennovel.core.Mat4;
import rennovel.core.MeshData;
import rennovel.core.Renderer;

// * Renderer backend for OpenGL ES 2.0, built on shaders.
//
// Mesh data is uploaded once into buffer objects; per-frame quads and
// billboards are written into pre-allocated direct buffers and drawn from
// client memory.
public final class GLES2Renderer implements Renderer {
	public interface FailureListener {
		void onFailure(String reason);
	}

	private static final class GlFailure extends RuntimeException {
		GlFailure(String message) {
			super(message);
		}
	}

	/**
	 * drawSky passes IDENTITY as the model matrix, so the sky uses skyViewProj unchanged.
	 */
	private static final Mat4 IDENTITY = new Mat4();

	// SPRITE is one shader; the other sixteen are meshes with baked-in
	// pieces, indexed by the flag mask: 1=lighting, 2=diffuse,
	// 4=lightmap, 8=fog.
	private static final int MAX_MESHES = 64;
	private static final int MAX_TEXTURES = 32;
	private static final int SPRITE = GLES2Shaders.VARIANTS;
	private static final int PROGRAMS = GLES2Shaders.VARIANTS + 1;

	// vertex layout - xy + uv + rgba - overwritten in place each frame
	private static final int QUAD_STRIDE = 4 * QUAD_FLOATS_PER_VERTEX;

	private final Engine engine;
	private final Gl2 gl;
	private final GlImageLoader images;
	private final GlLog log;
	private final FailureListener listener;

	private boolean failed;
	private int width;
	private int height;

	// * Shader programs and the GL state they last set.
	private final int[] program = new int[PROGRAMS];
	private final int[] locMvp = new int[PROGRAMS];
	private final int[] locNormalMat = new int[PROGRAMS];
	private final int[] locLightDir = new int[PROGRAMS];
	private final int[] locAmbient = new int[PROGRAMS];
	private final int[] locLightColor = new int[PROGRAMS];
	private final int[] locFog = new int[PROGRAMS];
	private final int[] locFogColor = new int[PROGRAMS];
	// the fog stamp each program last received (see setFog)
	private final int[] fogStampSent = new int[PROGRAMS];
	private int currentProgram;
	private final boolean[] attribOn = new boolean[GLES2Shaders.ATTRIBUTES];

	// * Meshes. Direct buffers are kept after upload so a lost GL context can
	// recreate the buffer objects.
	private final boolean[] meshUsed = new boolean[MAX_MESHES];
	private final ByteBuffer[] vertexData = new ByteBuffer[MAX_MESHES];
	private final ShortBuffer[] indexData = new ShortBuffer[MAX_MESHES];
	private final int[] vbo = new int[MAX_MESHES];
	private final int[] ibo = new int[MAX_MESHES];
	private final int[] indexCounts = new int[MAX_MESHES];
	private final int[] meshStride = new int[MAX_MESHES];
	private final int[] offNormal = new int[MAX_MESHES];
	private final int[] offColor = new int[MAX_MESHES];
	private final int[] offUv0 = new int[MAX_MESHES];
	private final int[] offUv1 = new int[MAX_MESHES];
	private final int[] meshDiffuse = new int[MAX_MESHES];
	private final int[] meshLightmap = new int[MAX_MESHES];
	private int meshCount;

	// * Frame statistics.
	private int drawCalls;
	private int triangles;

	// * Textures - remembered with their filter so a lost context can reload.
	private final String[] texturePaths = new String[MAX_TEXTURES];
	private final boolean[] textureSmooth = new boolean[MAX_TEXTURES];
	private final boolean[] textureRepeat = new boolean[MAX_TEXTURES];
	private final int[] textureGlIds = new int[MAX_TEXTURES];
	private final int[] textureWidths = new int[MAX_TEXTURES];
	private final int[] textureHeights = new int[MAX_TEXTURES];
	private int textureCount;

	private final Mat4 viewProj = new Mat4();
	private final Mat4 projection = new Mat4();
	private final Mat4 viewMatrix = new Mat4();
	// the skybox's projection * view, without the view translation
	private final Mat4 skyViewProj = new Mat4();
	private boolean skyPass;
	private final Mat4 mvp = new Mat4();
	private final float[] normalMat = new float[9];

	// One directional light. The light direction is given pointing FROM the
	// light and stored normalized and negated.
	private boolean lightingRequested;
	private boolean lightmapsEnabled = true;
	private final float[] lightDir = { 0f, 1f, 0f };
	private final float[] lightColor = { 1f, 1f, 1f };
	private final float[] ambient = { 0.3f, 0.3f, 0.3f };

	// linear fog: factor = distance * fogScale + fogOffset
	private boolean fogOn;
	private float fogScale;
	private float fogOffset;
	private final float[] fogColor = { 0f, 0f, 0f };
	// bumped by every setFog - each program compares it with fogStampSent to
	// know when its uFog uniforms are stale, with no re-sending of the
	// unchanged ones (see sendFog)
	private int fogStamp;

	// * Quad batching: 1024 quads = 131072 bytes of vertices, 12288 bytes of indices.
	private final FloatBuffer quadVertices;
	private final ShortBuffer quadIndices;

	// * Vertex stride of a billboard: 3 floats of position, 2 of uv, rgba.
	private static final int BB_STRIDE = 36;

	// * Expansion scratch for drawBillboards - 512 billboards = 18432 floats.
	private final float[] billboardVertices = new float[MAX_BILLBOARDS * 4 * Billboards.VERTEX_FLOATS];
	private final FloatBuffer billboardBuffer;

	public GLES2Renderer(Engine engine, Gl2 gl, GlImageLoader images, GlLog log, FailureListener listener) {
		this.engine = engine;
		this.gl = gl;
		this.images = images;
		this.log = log;
		this.listener = listener;

		for (int i = 0; i < MAX_MESHES; i++) {
			meshDiffuse[i] = -1;
			meshLightmap[i] = -1;
		}

		// QUAD_STRIDE serves two purposes. It is 32 bytes per vertex as the GL stride, and 32
		// floats per quad (4 vertices of 8 floats) when copying the caller's array. So 1024 * 32 *
		// 4 = 131072 bytes holds exactly 1024 quads.
		quadVertices = ByteBuffer.allocateDirect(MAX_QUADS * QUAD_STRIDE * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

		quadIndices = ByteBuffer.allocateDirect(MAX_QUADS * 6 * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
		// Quad q uses vertices 4q to 4q+3, so the highest index is 4095, well within an unsigned
		// short. drawQuads and drawBillboards both draw from this one shared list.
		for (int q = 0; q < MAX_QUADS; q++) {
			short b00 = (short) (q * 4), b01 = (short)(b00 + 1);
			short b10 = (short)(b00 + 2), b11 = (short)(b00 + 3);
			// 2 triangles per quad: 0,1,2 and 0,2,3
			quadIndices.put(b00).put(b01).put(b10);
			quadIndices.put(b00).put(b10).put(b11);
		}
		quadIndices.position(0);

		billboardBuffer = ByteBuffer.allocateDirect(MAX_BILLBOARDS * 4 * BB_STRIDE).order(ByteOrder.nativeOrder()).asFloatBuffer();
	}

	public void onSurfaceCreated() {
		// A new surface clears an earlier failure, so shaders, buffers and textures are all tried
		// again on it.
		failed = false;

		// * The context is new - every GL object of the old one is gone.
		for (int i = 0; i < PROGRAMS; i++) program[i] = 0;
		for (int i = 0; i < textureCount; i++) textureGlIds[i] = 0;
		currentProgram = 0;
		for (int i = 0; i < attribOn.length; i++) attribOn[i] = false;

		gl.disable(GLES20.GL_DITHER);
		gl.enable(GLES20.GL_DEPTH_TEST);
		gl.enable(GLES20.GL_CULL_FACE);
		gl.frontFace(GLES20.GL_CCW);
		gl.cullFace(GLES20.GL_BACK);

		log.info("GL_RENDERER=" + gl.getString(GLES20.GL_RENDERER)
				+ " GL_VERSION=" + gl.getString(GLES20.GL_VERSION)
				+ " backend=OpenGL ES 2.0");

		// * Compile eagerly: a driver that cannot build the shaders is
		// caught here rather than in the middle of the first frame.
		if (ensureProgram(SPRITE) == 0 || ensureProgram(GLES2Shaders.LIT) == 0) return;

		// vertexData and indexData are kept from createMesh, so each used mesh gets fresh buffer
		// objects. The old vbo and ibo values are simply overwritten.
		for (int mesh = 0; mesh < meshCount; mesh++)
			if (meshUsed[mesh]) createBuffers(mesh);
		for (int tex = 0; tex < textureCount; tex++) {
			if (texturePaths[tex] != null && !uploadTexture(tex))
				log.error("could not reload texture " + texturePaths[tex]);
		}
	}

	public void onSurfaceChanged(int width, int height) {
		this.width = width;
		this.height = height;
		gl.viewport(0, 0, width, height);
	}

	public void onDrawFrame() {
		if (failed) {
			gl.clearColor(0, 0, 0, 1);
			gl.clear(GLES20.GL_COLOR_BUFFER_BIT);
			return;
		}
		engine.frame(System.nanoTime(), this);
	}

	public boolean hasFailed() {
		return failed;
	}

	// * The fallback (onFailure) fires once; after that the renderer is dead
	// and every frame clears black instead of touching GL again.
	private void fail(String reason) {
		// failed is cleared only by onSurfaceCreated, so the listener fires at most once per
		// surface.
		if (failed) return;
		failed = true;
		log.error("OpenGL ES 2.0 backend failed: " + reason);
		if (listener != null) listener.onFailure(reason);
	}

	// ---------------------------------------------------------------------
	// * Shaders. Every step checks its compile and link status so a broken
	// driver fails with the driver's own message instead of at the first
	// draw call.
	// ---------------------------------------------------------------------

	private int compile(int kind, String source, String name) {
		int shader = gl.createShader(kind);
		if (shader == 0) throw new GlFailure("glCreateShader failed for " + name);
		gl.shaderSource(shader, source);
		gl.compileShader(shader);
		if (gl.getShaderi(shader, GLES20.GL_COMPILE_STATUS) == 0) {
			String message = gl.getShaderInfoLog(shader);
			gl.deleteShader(shader);
			throw new GlFailure(name + " does not compile: " + message);
		}
		return shader;
	}

	private int ensureProgram(int variant) {
		if (program[variant] != 0) return program[variant];
		if (failed) return 0;

		try {
			// * The shader objects are deleted once the program is linked,
			// and on every failure path.
			String vertex, fragment, name;
			if (variant == SPRITE) {
				vertex = GLES2Shaders.spriteVertex();
				fragment = GLES2Shaders.spriteFragment();
				name = "sprite shader";
			} else {
				vertex = GLES2Shaders.meshVertex(variant);
				fragment = GLES2Shaders.meshFragment(variant);
				name = "mesh shader " + variant;
			}

			int vertexShader = compile(GLES20.GL_VERTEX_SHADER, vertex, name + " (vertex)");
			int fragmentShader;
			try {
				fragmentShader = compile(GLES20.GL_FRAGMENT_SHADER, fragment, name + " (fragment)");
			} catch (GlFailure noFragment) {
				gl.deleteShader(vertexShader);
				throw noFragment;
			}

			int glProgram = gl.createProgram();
			if (glProgram == 0) {
				gl.deleteShader(vertexShader);
				gl.deleteShader(fragmentShader);
				throw new GlFailure("glCreateProgram failed for " + name);
			}
			gl.attachShader(glProgram, vertexShader);
			gl.attachShader(glProgram, fragmentShader);
			// Attribute slots are bound before linking, because a binding only takes effect at the
			// next link. Slots 0-4 are position, normal, color, uv0 and uv1, as drawMesh feeds
			// them.
			for (int i = 0; i < GLES2Shaders.ATTRIBUTES; i++)
				gl.bindAttribLocation(glProgram, i, GLES2Shaders.ATTRIBUTE_NAMES[i]);

			gl.linkProgram(glProgram);

			// linked or not, the shaders are spent
			gl.deleteShader(vertexShader);
			gl.deleteShader(fragmentShader);

			if (gl.getProgrami(glProgram, GLES20.GL_LINK_STATUS) == 0) {
				String message = gl.getProgramInfoLog(glProgram);
				gl.deleteProgram(glProgram);
				throw new GlFailure(name + " does not link: " + message);
			}

			program[variant] = glProgram;
			locMvp[variant] = gl.getUniformLocation(glProgram, "uMvp");
			locNormalMat[variant] = gl.getUniformLocation(glProgram, "uNormalMat");
			locLightDir[variant] = gl.getUniformLocation(glProgram, "uLightDir");
			locAmbient[variant] = gl.getUniformLocation(glProgram, "uAmbient");
			locLightColor[variant] = gl.getUniformLocation(glProgram, "uLightColor");
			locFog[variant] = gl.getUniformLocation(glProgram, "uFog");
			locFogColor[variant] = gl.getUniformLocation(glProgram, "uFogColor");
			// uniforms do not survive a new program - force the fog to be
			// sent to it before its first draw call
			fogStampSent[variant] = fogStamp - 1;
			// sampler units are fixed: uTex0 on unit 0, uTex1 on unit 1
			gl.useProgram(glProgram);
			// ensureProgram leaves the new program current. If currentProgram did not follow it,
			// useProgram could skip a glUseProgram that is needed.
			currentProgram = glProgram;
			gl.uniform1i(gl.getUniformLocation(glProgram, "uTex0"), 0);
			gl.uniform1i(gl.getUniformLocation(glProgram, "uTex1"), 1);
			return glProgram;
		} catch (GlFailure shaderFailure) {
			fail(shaderFailure.getMessage());
			return 0;
		}
	}

	// skips glUseProgram when the program is already current
	private boolean useProgram(int variant) {
		int glProgram = ensureProgram(variant);
		if (glProgram == 0) return false;
		if (glProgram != currentProgram) {
			gl.useProgram(glProgram);
			currentProgram = glProgram;
		}
		return true;
	}

	private void attrib(int slot, boolean on) {
		// Enable state is cached, so every enable or disable of slots 0-4 must go through here.
		// Otherwise the cache falls out of step with GL.
		if (attribOn[slot] == on) return;
		attribOn[slot] = on;
		if (on) gl.enableVertexAttribArray(slot);
		else gl.disableVertexAttribArray(slot);
	}

	// ---------------------------------------------------------------------
	// * Renderer.
	// ---------------------------------------------------------------------

	@Override
	public String getBackendName() {
		return "OpenGL ES 2.0 (shaders)";
	}

	@Override
	public int getWidth() {
		return width;
	}

	@Override
	public int getHeight() {
		return height;
	}

	@Override
	public boolean usesBufferObjects() {
		return true;
	}

	@Override
	public boolean supportsLightmaps() {
		return true;
	}

	@Override
	public void setLightmapsEnabled(boolean enabled) {
		lightmapsEnabled = enabled;
	}

	@Override
	public void setLighting(boolean enabled) {
		lightingRequested = enabled;
	}

	@Override
	public void setAmbientLight(float r, float g, float b) {
		ambient[0] = r;
		ambient[1] = g;
		ambient[2] = b;
	}

	@Override
	public void setDirectionalLight(float dx, float dy, float dz, float r, float g, float b) {
		float len = (float)Math.sqrt(dx * dx + dy * dy + dz * dz);
		if (len > 0f) {
			// Negating while normalizing stores the direction toward the light: (0, -2, 0) gives
			// len 2, scale -0.5, stored (0, 1, 0). A zero vector keeps the previous direction but
			// still updates the color.
			float scale = -1f / len;
			lightDir[0] = dx * scale;
			lightDir[1] = dy * scale;
			lightDir[2] = dz * scale;
		}
		lightColor[0] = r;
		lightColor[1] = g;
		lightColor[2] = b;
	}

	@Override
	public void setFog(boolean enabled, float start, float end, float r, float g, float b) {
		if (enabled && end > start) {
			fogOn = true;
			// factor = (end - distance) / (end - start)
			float scale = 1f / (end - start);
			fogScale = -scale;
			fogOffset = end * scale;
			fogColor[0] = r;
			fogColor[1] = g;
			fogColor[2] = b;
		} else {
			fogOn = false;
		}
		// marks the fog uniforms of every program stale
		fogStamp++;
	}

	@Override
	public int getDrawCalls() {
		return drawCalls;
	}

	@Override
	public int getTriangles() {
		return triangles;
	}

	@Override
	public void clear(float r, float g, float b) {
		// The counters reset even while failed, so statistics read zero rather than last frame's
		// values.
		drawCalls = 0;
		triangles = 0;
		if (failed) return;
		gl.clearColor(r, g, b, 1);
		gl.clear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
	}

	@Override
	public void setCamera(Mat4 projection, Mat4 view) {
		this.projection.set(projection);
		this.viewMatrix.set(view);
		viewProj.multiply(projection, view);
	}

	@Override
	public void drawSky(int mesh) {
		if (failed || mesh < 0 || mesh >= meshCount || !meshUsed[mesh]) return;
		// drawn with the view translation removed, so the sky stays centred
		// on the camera, and without depth test or culling
		float[] v = viewMatrix.m;
		// In the column-major matrix, elements 12-14 hold the translation. viewMatrix is patched
		// in place and restored straight after, because drawBillboards passes it to
		// Billboards.expand.
		float tx = v[12], ty = v[13], tz = v[14];
		v[12] = 0f;
		v[13] = 0f;
		v[14] = 0f;
		skyViewProj.multiply(projection, viewMatrix);
		v[12] = tx;
		v[13] = ty;
		v[14] = tz;
		gl.disable(GLES20.GL_DEPTH_TEST);
		gl.disable(GLES20.GL_CULL_FACE);
		skyPass = true;
		drawMesh(mesh, IDENTITY);
		skyPass = false;
		// Depth test and culling are re-enabled unconditionally, so drawSky assumes both were on
		// when it was called.
		gl.enable(GLES20.GL_CULL_FACE);
		gl.enable(GLES20.GL_DEPTH_TEST);
	}

	@Override
	public int createMesh(MeshData data) {
		int slot = -1;
		// Freed slots are reused before meshCount grows. meshCount never shrinks, and -1 is
		// returned once all 64 slots are in use.
		for (int i = 0; i < meshCount; i++) if (!meshUsed[i]) { slot = i; break; }
		if (slot < 0) {
			if (meshCount >= MAX_MESHES) return -1;
			slot = meshCount++;
		}

		int vertexCount = data.getVertexCount();
		boolean hasNormal = data.normals != null;
		boolean hasUv0 = data.uv0 != null;
		boolean hasUv1 = data.uv1 != null;

		// Layout is position, optional normal, 4 color bytes, optional uv0, optional uv1. With
		// everything present: stride 44, normal at 12, color at 24, uv0 at 28, uv1 at 36. With
		// only uv1: stride 24, color at 12, uv1 at 16. An absent part gets offset -1, which
		// drawMesh tests.
		int stride = 12 + (hasNormal ? 12 : 0) + 4 + (hasUv0 ? 8 : 0) + (hasUv1 ? 8 : 0);
		offNormal[slot] = hasNormal ? 12 : -1;
		offColor[slot] = 12 + (hasNormal ? 12 : 0);
		offUv0[slot] = hasUv0 ? offColor[slot] + 4 : -1;
		offUv1[slot] = hasUv1 ? offColor[slot] + 4 + (hasUv0 ? 8 : 0) : -1;
		meshStride[slot] = stride;

		ByteBuffer bytes = ByteBuffer.allocateDirect(vertexCount * stride).order(ByteOrder.nativeOrder());
		for (int i = 0; i < vertexCount; i++) {
			bytes.putFloat(data.positions[i * 3]).putFloat(data.positions[i * 3 + 1]).putFloat(data.positions[i * 3 + 2]);
			if (hasNormal) bytes.putFloat(data.normals[i * 3]).putFloat(data.normals[i * 3 + 1]).putFloat(data.normals[i * 3 + 2]);

			// colors are stored as clamped unsigned bytes
			for (int c = 0; c < 4; c++) {
				// Example: 1.2 * 255 rounds to 306 and is clamped to 255. drawMesh reads these
				// bytes as normalized. colors must hold four values per vertex.
				int b = Math.round(data.colors[i * 4 + c] * 255f);
				bytes.put((byte)(b < 0 ? 0 : b > 255 ? 255 : b));
			}
			if (hasUv0) bytes.putFloat(data.uv0[i * 2]).putFloat(data.uv0[i * 2 + 1]);
			if (hasUv1) bytes.putFloat(data.uv1[i * 2]).putFloat(data.uv1[i * 2 + 1]);
		}
		bytes.position(0);

		ShortBuffer indices = ByteBuffer.allocateDirect(data.indices.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
		indices.put(data.indices).position(0);

		vertexData[slot] = bytes;
		indexData[slot] = indices;
		indexCounts[slot] = data.indices.length;
		meshDiffuse[slot] = -1;
		meshLightmap[slot] = -1;
		meshUsed[slot] = true;

		// While failed, only the CPU copy is made, and onSurfaceCreated uploads it later.
		if (!failed) createBuffers(slot);
		return slot;
	}

	private void createBuffers(int mesh) {
		ByteBuffer bytes = vertexData[mesh];
		bytes.position(0);
		vbo[mesh] = gl.genBuffer();
		gl.bindBuffer(GLES20.GL_ARRAY_BUFFER, vbo[mesh]);
		// Sizes are in bytes: the vertex ByteBuffer's capacity, and the index count * 2 for
		// shorts.
		gl.bufferData(GLES20.GL_ARRAY_BUFFER, bytes.capacity(), bytes, GLES20.GL_STATIC_DRAW);

		ShortBuffer indices = indexData[mesh];
		indices.position(0);
		ibo[mesh] = gl.genBuffer();
		gl.bindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, ibo[mesh]);
		gl.bufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indices.capacity() * 2, indices, GLES20.GL_STATIC_DRAW);

		gl.bindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		gl.bindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
	}

	@Override
	public void deleteMesh(int mesh) {
		if (mesh < 0 || mesh >= meshCount || !meshUsed[mesh]) return;
		// While failed, GL is not touched, but the slot is still freed for reuse.
		if (!failed) {
			gl.deleteBuffer(vbo[mesh]);
			gl.deleteBuffer(ibo[mesh]);
		}
		vbo[mesh] = 0;
		ibo[mesh] = 0;
		vertexData[mesh] = null;
		indexData[mesh] = null;
		meshDiffuse[mesh] = -1;
		meshLightmap[mesh] = -1;
		meshUsed[mesh] = false;
	}

	@Override
	public void setMeshTextures(int mesh, int diffuse, int lightmap) {
		// -1 means no texture, and drawMesh tests for it.
		meshDiffuse[mesh] = diffuse;
		meshLightmap[mesh] = lightmap;
	}

	@Override
	public void drawMesh(int mesh, Mat4 model) {
		if (failed) return;

		// A lightmap counts only when uv1 is in the layout and its texture has a GL id.
		boolean lightmapGiven = meshLightmap[mesh] >= 0 && offUv1[mesh] >= 0
				&& textureGlIds[meshLightmap[mesh]] != 0;
		boolean textured = meshDiffuse[mesh] >= 0 && offUv0[mesh] >= 0
				&& textureGlIds[meshDiffuse[mesh]] != 0;

		// lightmapped meshes and the sky keep their baked shading instead
		// of dynamic lighting; the sky is never fogged
		boolean lightmapActive = lightmapGiven && lightmapsEnabled;
		// A mesh with a lightmap stays unlit even when lightmaps are switched off, because lit
		// tests lightmapGiven, not lightmapActive.
		boolean lit = lightingRequested && offNormal[mesh] >= 0
				&& !lightmapGiven && !skyPass;

		// The bits match the program table (1 lit, 2 diffuse, 4 lightmap, 8 fog), so variant stays
		// within 0-15 and never selects SPRITE.
		int variant = (lit ? GLES2Shaders.LIT : 0) | (textured ? GLES2Shaders.TEX0 : 0)
				| (lightmapActive ? GLES2Shaders.LM : 0) | (fogOn && !skyPass ? GLES2Shaders.FOG : 0);
		if (!useProgram(variant)) return;

		mvp.multiply(skyPass ? skyViewProj : viewProj, model);
		gl.uniformMatrix4fv(locMvp[variant], mvp.m);

		// fog uniforms go out only when this program's copy is stale
		if ((variant & GLES2Shaders.FOG) != 0 && fogStampSent[variant] != fogStamp)
			sendFog(variant, false);

		if (lit) {
			normalMatrix(model, normalMat);
			gl.uniformMatrix3fv(locNormalMat[variant], normalMat);
			gl.uniform3f(locLightDir[variant], lightDir[0], lightDir[1], lightDir[2]);
			gl.uniform3f(locAmbient[variant], ambient[0], ambient[1], ambient[2]);
			gl.uniform3f(locLightColor[variant], lightColor[0], lightColor[1], lightColor[2]);
		}

		int stride = meshStride[mesh];
		gl.bindBuffer(GLES20.GL_ARRAY_BUFFER, vbo[mesh]);
		attrib(GLES2Shaders.ATTR_POS, true);
		gl.vertexAttribPointer(GLES2Shaders.ATTR_POS, 3, GLES20.GL_FLOAT, false, stride, 0);
		attrib(GLES2Shaders.ATTR_COLOR, true);
		gl.vertexAttribPointer(GLES2Shaders.ATTR_COLOR, 4, GLES20.GL_UNSIGNED_BYTE, true, stride, offColor[mesh]);

		attrib(GLES2Shaders.ATTR_NORMAL, lit);
		if (lit) gl.vertexAttribPointer(GLES2Shaders.ATTR_NORMAL, 3, GLES20.GL_FLOAT, false, stride, offNormal[mesh]);

		attrib(GLES2Shaders.ATTR_UV0, textured);
		if (textured) {
			gl.vertexAttribPointer(GLES2Shaders.ATTR_UV0, 2, GLES20.GL_FLOAT, false, stride, offUv0[mesh]);
			gl.activeTexture(GLES20.GL_TEXTURE0);
			gl.bindTexture(GLES20.GL_TEXTURE_2D, textureGlIds[meshDiffuse[mesh]]);
		}

		attrib(GLES2Shaders.ATTR_UV1, lightmapActive);
		if (lightmapActive) {
			gl.vertexAttribPointer(GLES2Shaders.ATTR_UV1, 2, GLES20.GL_FLOAT, false, stride, offUv1[mesh]);
			gl.activeTexture(GLES20.GL_TEXTURE1);
			gl.bindTexture(GLES20.GL_TEXTURE_2D, textureGlIds[meshLightmap[mesh]]);
		}

		gl.bindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, ibo[mesh]);
		gl.drawElements(GLES20.GL_TRIANGLES, indexCounts[mesh], GLES20.GL_UNSIGNED_SHORT, 0);
		drawCalls++;
		triangles += indexCounts[mesh] / 3;
	}

	// * Upload the fog uniforms. With clearOnly the fog color is sent as
	// black and the program stays marked stale, so the real color is sent
	// again on its next fogged draw.
	private void sendFog(int variant, boolean clearOnly) {
		gl.uniform3f(locFog[variant], fogScale, fogOffset, 0f);
		if (clearOnly) {
			gl.uniform3f(locFogColor[variant], 0, 0, 0);
			fogStampSent[variant] = fogStamp - 1;
		} else {
			gl.uniform3f(locFogColor[variant], fogColor[0], fogColor[1], fogColor[2]);
			fogStampSent[variant] = fogStamp;
		}
	}

	// * The inverse transpose of the upper-left 3x3 of the model matrix,
	// written into out as a column-major mat3 (cofactor matrix over the
	// determinant).
	public static void normalMatrix(Mat4 model, float[] out) {
		float[] m = model.m;
		float a = m[0], b = m[1], c = m[2];
		float d = m[4], e = m[5], f = m[6];
		float g = m[8], h = m[9], k = m[10];

		float c00 = e * k - h * f;
		float c10 = h * c - b * k;
		float c20 = b * f - e * c;

		float c01 = g * f - d * k;
		float c11 = a * k - g * c;
		float c21 = d * c - a * f;

		float c02 = d * h - g * e;
		float c12 = g * b - a * h;
		float c22 = a * e - d * b;

		float det = a * c00 + d * c10 + g * c20;
		// Determinants within 1e-12 of zero count as singular. The fallback writes 1 at indices 0,
		// 4 and 8, which form the diagonal of a 3x3.
		if (det > -1e-12f && det < 1e-12f) {
			// degenerate model matrix - no inverse exists, fall back to
			// the identity rather than dividing by zero
			for (int i = 0; i < 9; i++) out[i] = (i % 4 == 0) ? 1f : 0f;
			return;
		}

		float invDet = 1f / det;
		out[0] = c00 * invDet; out[1] = c01 * invDet; out[2] = c02 * invDet;
		out[3] = c10 * invDet; out[4] = c11 * invDet; out[5] = c12 * invDet;
		out[6] = c20 * invDet; out[7] = c21 * invDet; out[8] = c22 * invDet;
	}

	@Override
	public void drawQuads(int texture, float[] quads, int count) {
		if (failed || count <= 0) return;
		// More than 1024 quads are dropped to fit the buffers. quads must hold count * 32 floats.
		if (count > MAX_QUADS) count = MAX_QUADS;
		if (!useProgram(SPRITE)) return;

		quadVertices.clear();
		quadVertices.put(quads, 0, count * QUAD_STRIDE);

		// alpha blended, drawn without depth test or culling
		gl.uniformMatrix4fv(locMvp[SPRITE], viewProj.m);
		gl.disable(GLES20.GL_DEPTH_TEST);
		gl.disable(GLES20.GL_CULL_FACE);
		gl.enable(GLES20.GL_BLEND);
		gl.blendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		gl.activeTexture(GLES20.GL_TEXTURE0);
		gl.bindTexture(GLES20.GL_TEXTURE_2D, textureGlIds[texture]);
		// With no buffer bound, GL reads the attribute pointers and the index list below from
		// client memory. A leftover mesh binding would turn them into offsets.
		gl.bindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		gl.bindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);

		attrib(GLES2Shaders.ATTR_POS, true);
		// Positions are counted in floats. 0, 2 and 4 are byte offsets 0, 8 and 16 for position,
		// uv and color. Color here is four floats, unlike the byte colors of meshes.
		quadVertices.position(0);
		gl.vertexAttribPointer(GLES2Shaders.ATTR_POS, 2, GLES20.GL_FLOAT, false, QUAD_STRIDE, quadVertices);
		attrib(GLES2Shaders.ATTR_UV0, true);
		quadVertices.position(2);
		gl.vertexAttribPointer(GLES2Shaders.ATTR_UV0, 2, GLES20.GL_FLOAT, false, QUAD_STRIDE, quadVertices);
		attrib(GLES2Shaders.ATTR_COLOR, true);
		quadVertices.position(4);
		gl.vertexAttribPointer(GLES2Shaders.ATTR_COLOR, 4, GLES20.GL_FLOAT, false, QUAD_STRIDE, quadVertices);
		attrib(GLES2Shaders.ATTR_NORMAL, false);
		attrib(GLES2Shaders.ATTR_UV1, false);

		quadIndices.position(0);
		gl.drawElements(GLES20.GL_TRIANGLES, count * 6, GLES20.GL_UNSIGNED_SHORT, quadIndices);
		drawCalls++;
		triangles += count * 2;

		gl.disable(GLES20.GL_BLEND);
		gl.enable(GLES20.GL_CULL_FACE);
		gl.enable(GLES20.GL_DEPTH_TEST);
	}

	// * Billboards are expanded on the CPU into camera-facing quads and drawn
	// with the textured mesh shader, reusing the quad index list.
	@Override
	public void drawBillboards(int texture, float[] billboards, int count, boolean additive) {
		if (failed || count <= 0 || texture < 0 || texture >= textureCount) return;
		// The count is capped at 512 to fit billboardVertices. Each billboard expands to 4
		// vertices of 9 floats, 36 floats in all.
		if (count > MAX_BILLBOARDS) count = MAX_BILLBOARDS;

		// the diffuse-textured mesh variant, fogged when fog is on
		int variant = GLES2Shaders.TEX0 | (fogOn ? GLES2Shaders.FOG : 0);
		if (!useProgram(variant)) return;

		Billboards.expand(billboards, count, viewMatrix.m, billboardVertices);
		billboardBuffer.clear();
		billboardBuffer.put(billboardVertices, 0, count * 4 * Billboards.VERTEX_FLOATS);

		gl.uniformMatrix4fv(locMvp[variant], viewProj.m);
		// additive billboards get a black fog color, so fog fades them out
		// instead of tinting them; the real color follows on the next
		// fogged draw (see sendFog)
		if (fogOn) {
			// Additive draws always resend the fog and leave the program stale, so the next
			// ordinary fogged draw restores the real color.
			if (additive) sendFog(variant, true);
			else if (fogStampSent[variant] != fogStamp) sendFog(variant, false);
		}

		// Depth test stays on, so solid geometry hides billboards. Depth writes are off, so
		// billboards do not hide each other.
		gl.depthMask(false);
		gl.disable(GLES20.GL_CULL_FACE);
		gl.enable(GLES20.GL_BLEND);
		gl.blendFunc(GLES20.GL_SRC_ALPHA, additive ? GLES20.GL_ONE : GLES20.GL_ONE_MINUS_SRC_ALPHA);
		gl.activeTexture(GLES20.GL_TEXTURE0);
		gl.bindTexture(GLES20.GL_TEXTURE_2D, textureGlIds[texture]);
		gl.bindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		gl.bindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);

		attrib(GLES2Shaders.ATTR_POS, true);
		billboardBuffer.position(0);
		gl.vertexAttribPointer(GLES2Shaders.ATTR_POS, 3, GLES20.GL_FLOAT, false, BB_STRIDE, billboardBuffer);
		attrib(GLES2Shaders.ATTR_UV0, true);
		// Offsets of 3 and 5 floats are bytes 12 and 20, giving the order xyz, then uv, then rgba.
		billboardBuffer.position(3);
		gl.vertexAttribPointer(GLES2Shaders.ATTR_UV0, 2, GLES20.GL_FLOAT, false, BB_STRIDE, billboardBuffer);
		attrib(GLES2Shaders.ATTR_COLOR, true);
		billboardBuffer.position(5);
		gl.vertexAttribPointer(GLES2Shaders.ATTR_COLOR, 4, GLES20.GL_FLOAT, false, BB_STRIDE, billboardBuffer);
		attrib(GLES2Shaders.ATTR_NORMAL, false);
		attrib(GLES2Shaders.ATTR_UV1, false);

		quadIndices.position(0);
		gl.drawElements(GLES20.GL_TRIANGLES, count * 6, GLES20.GL_UNSIGNED_SHORT, quadIndices);
		drawCalls++;
		triangles += count * 2;

		gl.disable(GLES20.GL_BLEND);
		gl.enable(GLES20.GL_CULL_FACE);
		gl.depthMask(true);
	}

	// ---------------------------------------------------------------------
	// * Textures.
	// ---------------------------------------------------------------------

	@Override
	public int loadTexture(String path, boolean smoothFiltering) {
		return loadTexture(path, smoothFiltering, false);
	}

	@Override
	public int loadTexture(String path, boolean smoothFiltering, boolean repeat) {
		int slot = -1;
		// Slots freed by deleteTexture are reused first, and textureCount never shrinks.
		for (int i = 0; i < textureCount; i++) if (texturePaths[i] == null) { slot = i; break; }
		if (slot < 0) {
			if (textureCount >= MAX_TEXTURES) { log.error("texture table is full"); return -1; }
			slot = textureCount++;
		}
		texturePaths[slot] = path;
		textureSmooth[slot] = smoothFiltering;
		textureRepeat[slot] = repeat;
		// While failed, the path is stored and the slot returned without upload, and
		// onSurfaceCreated loads it later. A failed upload frees the slot again and returns -1.
		if (!failed && !uploadTexture(slot)) {
			texturePaths[slot] = null;
			return -1;
		}
		return slot;
	}

	private boolean uploadTexture(int slot) {
		GlImage image = images.load(texturePaths[slot]);
		if (image == null) {
			log.error("cannot load texture " + texturePaths[slot]);
			return false;
		}

		int w = image.getWidth(), h = image.getHeight();
		// mipmap chains and REPEAT wrapping both assume power-of-two sizes
		if ((w & (w - 1)) != 0 || (h & (h - 1)) != 0) {
			log.error("texture " + texturePaths[slot] + " is " + w + "x" + h + ": width and height must be powers of two");
			image.recycle();
			return false;
		}

		// Mipmaps are built only for smooth repeating textures. Smooth clamped textures use plain
		// GL_LINEAR.
		boolean mipmapped = textureSmooth[slot] && textureRepeat[slot];
		int id = gl.genTexture();
		// Uploading changes the binding on unit 0, so every draw binds its own texture before
		// drawing.
		gl.activeTexture(GLES20.GL_TEXTURE0);
		gl.bindTexture(GLES20.GL_TEXTURE_2D, id);
		gl.texParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
				textureSmooth[slot] ? (mipmapped ? GLES20.GL_LINEAR_MIPMAP_NEAREST : GLES20.GL_LINEAR) : GLES20.GL_NEAREST);
		gl.texParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,
				textureSmooth[slot] ? GLES20.GL_LINEAR : GLES20.GL_NEAREST);
		int wrap = textureRepeat[slot] ? GLES20.GL_REPEAT : GLES20.GL_CLAMP_TO_EDGE;
		gl.texParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, wrap);
		gl.texParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, wrap);

		image.upload();
		if (mipmapped) gl.generateMipmap(GLES20.GL_TEXTURE_2D);
		// the pixels are on the GPU now - a lost context reloads them from
		// the path
		image.recycle();

		textureGlIds[slot] = id;
		textureWidths[slot] = w;
		textureHeights[slot] = h;
		return true;
	}

	@Override
	public void deleteTexture(int texture) {
		if (texture < 0 || texture >= textureCount || texturePaths[texture] == null) return;
		if (!failed && textureGlIds[texture] != 0) gl.deleteTexture(textureGlIds[texture]);
		textureGlIds[texture] = 0;
		texturePaths[texture] = null;
	}

	@Override
	public int getTextureWidth(int texture) {
		return textureWidths[texture];
	}

	@Override
	public int getTextureHeight(int texture) {
		return textureHeights[texture];
	}
}
