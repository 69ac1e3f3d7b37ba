/*
 * Runs a three-mode maze game (menu, play, win) on the engine's screen callbacks. init loads
 * textures, sounds and two Ui pages, builds a fixed seeded menu maze, then enters the menu; Ui
 * clicks start a game; update drains input and advances either the menu fly-through or the walking
 * player, switching to the win mode near the goal. Both update paths write eyeX, eyeZ and eyeYaw,
 * and render reads them with pitch to place the camera before drawing the world and the 2D
 * overlay. buildWorld replaces the wall and floor meshes whenever a mode switches maze, and init
 * must run before update or render.
 */
package maze;

import java.util.Random;

import rennovel.core.Audio;
import rennovel.core.BitmapFont;
import rennovel.core.Camera;
import rennovel.core.Engine;
import rennovel.core.FastMath;
import rennovel.core.InputEvent;
import rennovel.core.Mat4;
import rennovel.core.MeshData;
import rennovel.core.Renderer;
import rennovel.core.ScreenAdapter;
import rennovel.core.Settings;
import rennovel.core.Shapes;
import rennovel.core.SpriteBatch;
import rennovel.core.TextureRegion;
import rennovel.core.TickClock;
import rennovel.core.Ui;

/**
 * Three-state maze game:
 *
 * MENU  — a fixed maze is flown through along its solution path behind a PLAY button, with a
 *         music toggle icon in the corner.
 * PLAY  — walk a freshly generated maze in first person until reaching the gem above the exit.
 * WIN   — a panel shows the time with a NEXT button, and a corner icon returns to the menu.
 */
public final class MazeScreen extends ScreenAdapter implements Ui.Listener {

    /**
     * Values held in mode and returned by getMode; update, iconEvent and render branch on them.
     */
    public static final int MENU = 0;
    public static final int PLAY = 1;
    public static final int WIN = 2;

    private static final String SETTINGS_FILE = "maze.txt";
    /**
     * Ui group ids for showGroup; startGame shows group 0, which none of the widgets added in init
     * belong to.
     */
    private static final int PAGE_MENU = 1;
    private static final int PAGE_WIN = 2;

    /**
     * VH is the height of the 2D overlay in virtual pixels, while virtualW follows the aspect
     * ratio; BLOCK is the world size of one maze cell, so cell (cx, cz) spans cx*2 to cx*2+2.
     */
    private static final float VH = 320f;
    private static final float BLOCK = 2f;

    /**
     * SPEED is world units per tick at full stick deflection, and RADIUS is the half-width of the
     * player's collision square.
     */
    private static final float EYE = 1.1f;
    private static final float RADIUS = 0.45f;
    private static final float SPEED = 0.065f;        // per tick
    private static final float FLY_SPEED = 0.07f;

    /**
     * Touch look turns TURN_PER_SCREEN degrees per full screen height dragged; KEY_TURN is degrees
     * per tick per unit of pad turn input.
     */
    private static final float TURN_PER_SCREEN = 200f;
    private static final float MAX_PITCH = 80f;
    private static final float MOUSE_DEG_PER_UNIT = 0.15f;
    private static final float KEY_TURN = 2f;

    // Virtual stick: radius as a fraction of screen height, dead zone as a fraction of the radius.
    private static final float STICK_RADIUS = 0.16f;
    /**
     * At a 480 px screen height the stick radius is 76.8 px and the dead zone 15.36 px.
     */
    private static final float STICK_DEAD = 0.20f;

    /**
     * Texture repeats per world unit on wall faces, chosen by whether the variant uses leaves.
     */
    private static final float BRICK_UV = 0.6f;
    private static final float LEAF_UV = 0.65f;
    private static final float DARK = 0.85f;

    private static final float ICON = 36f;            // virtual px of the corner icon

    // The menu fly-through maze: fixed seed and size, path capped at FLY_BLOCKS cells.
    private static final long FLY_SEED = 7L;
    private static final int FLY_CELLS = 21;
    /**
     * FLY_BLOCKS is the cap on path cells flown, and FADE is how many ticks the black fade lasts
     * at each end of the loop.
     */
    private static final int FLY_BLOCKS = 110;
    private static final int FADE = 40;

    /**
     * Neighbour offsets for directions +x, -x, +z and -z; buildWorld uses index d both to find a
     * neighbour and as that face's normal.
     */
    private static final int[] DX = {1, -1, 0, 0};
    private static final int[] DZ = {0, 0, 1, -1};

    private Engine engine;
    private Renderer gfx;
    private Audio audio;

    private final Settings settings = new Settings(4);
    /**
     * Drives game maze sizes, variant picks and per-face wall shading; the menu maze uses its own
     * seeded Random, so its layout never changes.
     */
    private final Random rnd = new Random(System.nanoTime());

    private int brickTex, leafTex, grassTex, maskTex, uiTex, fontTex;
    /**
     * -1 marks a mesh that does not exist; buildWorld and dispose delete only ids that are zero or
     * more.
     */
    private int wallMesh = -1, floorMesh = -1, goalMesh = -1;
    /**
     * A negative sound id makes playSound do nothing.
     */
    private int sndClick = -1, sndWin = -1;

    private SpriteBatch batch;
    private BitmapFont font;
    private Ui ui;
    private TextureRegion white, mask, iconOn, iconOff, iconClose;

    private int btnPlay, btnNext, lblTime;

    private final Camera camera = new Camera();
    private final Mat4 proj2d = new Mat4();
    private final Mat4 model = new Mat4();
    private final InputEvent event = new InputEvent();

    // Optional game pad; when null, touch input steers.
    private Pad pad;

    /**
     * sizeSet starts false so the first render always sets the projections; until then the Ui
     * viewport uses the 800x480 defaults.
     */
    private boolean sizeSet;
    private int screenW = 800;
    private int screenH = 480;
    private float virtualW = VH * 800f / 480f;
    private boolean musicOn = true;

    private int mode;
    private Maze gameMaze;       // the maze you walk
    private Maze menuMaze;       // the fixed maze flown behind the menu
    /**
     * variant selects the look used by render; menuVariant is kept so the next game can avoid it.
     */
    private int variant = -1;
    private int menuVariant = -1;

    // Variant of the last game played, so the next pick can avoid it.
    private int lastGameVariant = -1;

    // player
    private float px, pz, yaw;
    /**
     * Pointer ids that own the move stick and the look drag; -1 means no finger holds that role.
     */
    private int moveP = -1, lookP = -1;
    /**
     * anchorX/anchorY is the stick centre in screen pixels; lookX/lookY is the look finger's last
     * position.
     */
    private float anchorX, anchorY, lookX, lookY;
    private float pitch;
    /**
     * Movement input with magnitude at most 1, screen-style so negative Y means forward; both
     * touch and pad code keep that bound.
     */
    private float stickX, stickY;
    private int gameTicks;
    /**
     * gemTick counts every update in every mode and animates the gem; gameTicks counts only PLAY
     * updates and becomes the win time.
     */
    private int gemTick;
    private float goalX, goalZ;

    // menu fly-through along the menu maze's solution path
    private int flyTick, flyBlocks, flyTotal;
    private float flyYaw;
    private boolean flyYawSet;
    /**
     * Output of posAt, read straight after each call.
     */
    private float qx, qz;

    /**
     * The camera position and heading render uses; iconDown records that the current press began
     * over the corner icon.
     */
    private float eyeX, eyeZ, eyeYaw;
    private boolean iconDown;

    /** Attach a game pad; while none is set, touch input is used. */
    public void setPad(Pad pad) {
        this.pad = pad;
    }

    @Override
    public void init(Engine engine, Renderer gfx) {
        this.engine = engine;
        this.gfx = gfx;
        audio = engine.getAudio();

        settings.load(engine.getStorage(), SETTINGS_FILE);
        musicOn = settings.getBoolean("musicOn", true);

        brickTex = gfx.loadTexture("brick.png", true, true);
        leafTex = gfx.loadTexture("leaves.png", true, true);
        grassTex = gfx.loadTexture("grass.png", true, true);
        maskTex = gfx.loadTexture("mask.png", true, false);
        uiTex = gfx.loadTexture("ui.png", true, false);
        fontTex = gfx.loadTexture("font.png", false, false);
        // A negative id from loadTexture means that load failed, so init stops here before any
        // region is built from it.
        if (brickTex < 0 || leafTex < 0 || grassTex < 0 || maskTex < 0 || uiTex < 0 || fontTex < 0) {
            throw new IllegalStateException("texture loading failed (see logcat, tag rennovel)");
        }

        font = new BitmapFont(TextureRegion.grid(fontTex,
                gfx.getTextureWidth(fontTex), gfx.getTextureHeight(fontTex), 8, 16, 16, 6), 32);

        int uiW = gfx.getTextureWidth(uiTex);
        int uiH = gfx.getTextureHeight(uiTex);
        iconOn = new TextureRegion().set(uiTex, uiW, uiH, 0, 0, 64, 64);
        iconOff = new TextureRegion().set(uiTex, uiW, uiH, 64, 0, 64, 64);
        iconClose = new TextureRegion().set(uiTex, uiW, uiH, 0, 64, 64, 64);
        // An 8x8 patch of the UI texture, drawn stretched as a solid fill for the crosshair,
        // fades, flashlight bars and Ui panels.
        white = new TextureRegion().set(uiTex, uiW, uiH, 104, 104, 8, 8);
        mask = new TextureRegion().set(maskTex, gfx.getTextureWidth(maskTex),
                gfx.getTextureHeight(maskTex), 0, 0,
                gfx.getTextureWidth(maskTex), gfx.getTextureHeight(maskTex));

        batch = new SpriteBatch(gfx, 128);

        // The gem mesh is built once and survives maze rebuilds; only dispose deletes it.
        goalMesh = gfx.createMesh(Shapes.cube(1f, 1f, 0.82f, 0.15f));

        sndClick = audio.loadSound("click.wav");
        sndWin = audio.loadSound("win.wav");

        ui = new Ui(16, 32, batch, font, white);
        ui.setListener(this);
        ui.setViewport(virtualW, VH, screenW, screenH);

        btnPlay = ui.addButton("PLAY", 0f, 100f, 200f, 52f, Ui.CENTER, Ui.MIDDLE, 2.5f);
        ui.setGroup(btnPlay, PAGE_MENU);

        int panel = ui.addPanel(0f, 0f, 270f, 176f, Ui.CENTER, Ui.MIDDLE);
        ui.setBlocking(panel, true);
        int head = ui.addLabel("TIME", 0f, -62f, Ui.CENTER, Ui.MIDDLE, 1.5f);
        lblTime = ui.addLabel("0:00", 0f, -16f, Ui.CENTER, Ui.MIDDLE, 4f);
        btnNext = ui.addButton("NEXT", 0f, 48f, 170f, 50f, Ui.CENTER, Ui.MIDDLE, 2.5f);
        ui.setGroup(panel, PAGE_WIN);
        ui.setGroup(head, PAGE_WIN);
        ui.setGroup(lblTime, PAGE_WIN);
        ui.setGroup(btnNext, PAGE_WIN);

        // The fixed maze behind the menu.
        menuMaze = new Maze(FLY_CELLS, FLY_CELLS);
        menuMaze.generate(new Random(FLY_SEED));
        // Flies 85% of the solution path, capped at 110 cells; a 100-cell path gives 85 blocks and
        // flyTotal = 84 * 2 / 0.07 = 2400 ticks. posAt indexes path[flyBlocks-2], so flyBlocks
        // must be at least 2.
        flyBlocks = Math.min(FLY_BLOCKS, (int) (menuMaze.pathLen * 0.85f));
        flyTotal = (int) ((flyBlocks - 1) * BLOCK / FLY_SPEED);

        audio.setMusicVolume(0.5f);
        if (musicOn) {
            audio.playMusic("music.wav", true);
        }
        // Comes last because enterMenu needs the Ui pages and the menu maze.
        enterMenu();
    }

    /**
     * Picks a menu variant other than the last game's, rebuilds the world from the menu maze and
     * restarts the fly-through; the closing updateFly sets the eye before the first render.
     */
    private void enterMenu() {
        menuVariant = Variant.pick(rnd, lastGameVariant, -1);
        variant = menuVariant;
        buildWorld(menuMaze, menuVariant);
        mode = MENU;
        ui.showGroup(PAGE_MENU);
        flyTick = 0;
        flyYawSet = false;
        pitch = 0f;
        resetTouch();
        if (pad != null) {
            pad.setLookMode(false);
        }
        updateFly();
    }

    private void startGame() {
        // Random size arguments from 4..7 and 3..6, then a maze generated from the shared Random.
        gameMaze = new Maze(4 + rnd.nextInt(4), 3 + rnd.nextInt(4));
        gameMaze.generate(rnd);
        // Pick a variant avoiding the last game's and the menu's.
        variant = Variant.pick(rnd, lastGameVariant, menuVariant);
        lastGameVariant = variant;
        buildWorld(gameMaze, variant);

        // The player starts at the centre of the start block facing +x (yaw 90), or +z (yaw 180)
        // when the block to +x is a wall.
        px = (gameMaze.startBx + 0.5f) * BLOCK;
        pz = (gameMaze.startBz + 0.5f) * BLOCK;
        yaw = gameMaze.isWall(gameMaze.startBx + 1, gameMaze.startBz) ? 180f : 90f;
        goalX = (gameMaze.goalBx + 0.5f) * BLOCK;
        goalZ = (gameMaze.goalBz + 0.5f) * BLOCK;

        mode = PLAY;
        ui.showGroup(0);
        gameTicks = 0;
        pitch = 0f;
        resetTouch();
        // drop stale look offsets and let the second stick aim
        if (pad != null) {
            pad.takeLookDx();
            pad.takeLookDy();
            pad.setLookMode(true);
        }
        // The eye is set at once so a render before the next update already shows the start.
        eyeX = px;
        eyeZ = pz;
        eyeYaw = yaw;
    }

    private void win() {
        mode = WIN;
        resetTouch();
        if (pad != null) {
            pad.setLookMode(false);
        }
        // Integer division drops partial seconds; 75 seconds shows as 1:15, and 65 as 1:05 because
        // of the padding zero.
        int total = gameTicks / TickClock.TICKS_PER_SECOND;
        ui.text(lblTime).clear().append(total / 60).append(':');
        if (total % 60 < 10) {
            ui.text(lblTime).append('0');
        }
        ui.text(lblTime).append(total % 60);
        ui.showGroup(PAGE_WIN);
        playSound(sndWin);
    }

    /**
     * Drops stick and look ownership so a finger held across a mode change does not keep moving or
     * turning.
     */
    private void resetTouch() {
        moveP = -1;
        lookP = -1;
        stickX = 0f;
        stickY = 0f;
    }

    private void playSound(int id) {
        // Sound effects share the music toggle, so muting the music silences clicks and the win
        // sound as well.
        if (musicOn && id >= 0) {
            audio.playSound(id, 0.8f, 1.0f, false);
        }
    }

    private void toggleSound() {
        musicOn = !musicOn;
        // The click sounds only when switching on, because playSound sees the new musicOn value.
        if (musicOn) {
            audio.playMusic("music.wav", true);
            playSound(sndClick);
        } else {
            audio.stopMusic();
        }
        saveSettings();
    }

    private void saveSettings() {
        settings.putBoolean("musicOn", musicOn);
        settings.save(engine.getStorage(), SETTINGS_FILE);
    }

    @Override
    public void onClick(int id) {
        // PLAY on the menu and NEXT on the win panel both start a fresh maze.
        if (id == btnPlay || id == btnNext) {
            playSound(sndClick);
            startGame();
        }
    }

    @Override
    public void onValueChanged(int id, float value) {
    }

    // ---------- building ----------

    private void buildWorld(Maze maze, int variant) {
        // Previous meshes are freed before the new ones are built, so switching maze does not pile
        // up meshes.
        if (wallMesh >= 0) {
            gfx.deleteMesh(wallMesh);
        }
        if (floorMesh >= 0) {
            gfx.deleteMesh(floorMesh);
        }
        wallMesh = -1;
        floorMesh = -1;

        float wh = Variant.wallHeight(variant);
        float uvScale = Variant.isLeaves(variant) ? LEAF_UV : BRICK_UV;
        float[] col = Variant.wallColor(variant);

        // First pass counts exposed faces: one for each side of a wall cell whose neighbour is not
        // a wall. The second pass skips exactly the same cases, so f ends equal to faces and the
        // arrays fill exactly.
        int faces = 0;
        for (int cz = 0; cz < maze.h; cz++) {
            for (int cx = 0; cx < maze.w; cx++) {
                if (!maze.isWall(cx, cz)) {
                    continue;
                }
                for (int d = 0; d < 4; d++) {
                    if (!maze.isWall(cx + DX[d], cz + DZ[d])) {
                        faces++;
                    }
                }
            }
        }
        // Each face adds 4 vertices and indices are 16-bit, so the limit is 16383 faces.
        if (faces * 4 > 0xFFFF) {
            throw new IllegalStateException("maze too big for one mesh");
        }

        // Per face: 4 vertices of 3 position and 3 normal floats, 4 RGBA colours, 4 UV pairs, and
        // 6 indices.
        float[] pos = new float[faces * 12];
        float[] nor = new float[faces * 12];
        float[] cols = new float[faces * 16];
        float[] uvs = new float[faces * 8];
        short[] idx = new short[faces * 6];
        int f = 0;

        for (int cz = 0; cz < maze.h; cz++) {
            for (int cx = 0; cx < maze.w; cx++) {
                if (!maze.isWall(cx, cz)) {
                    continue;
                }
                for (int d = 0; d < 4; d++) {
                    if (maze.isWall(cx + DX[d], cz + DZ[d])) {
                        continue;
                    }
                    // The normal points from the wall into the open neighbour and the tangent is
                    // the normal turned a quarter turn. For cx=2, cz=3, d=0 the face centre is (6,
                    // 7), with a=(6, 8) and b=(6, 6).
                    float nx = DX[d];
                    float nz = DZ[d];
                    float tx = nz;          // tangent along the face
                    float tz = -nx;
                    float ccx = (cx + 0.5f) * BLOCK + nx * BLOCK * 0.5f;
                    float ccz = (cz + 0.5f) * BLOCK + nz * BLOCK * 0.5f;
                    float ax = ccx - tx * BLOCK * 0.5f;
                    float az = ccz - tz * BLOCK * 0.5f;
                    float bx = ccx + tx * BLOCK * 0.5f;
                    float bz = ccz + tz * BLOCK * 0.5f;

                    int pb = f * 12;
                    int ub = f * 8;
                    int cb = f * 16;
                    int vb = f * 4;
                    // Vertices go a-bottom, b-bottom, b-top, a-top.
                    pos[pb] = ax;
                    pos[pb + 1] = 0f;
                    pos[pb + 2] = az;
                    pos[pb + 3] = bx;
                    pos[pb + 4] = 0f;
                    pos[pb + 5] = bz;
                    pos[pb + 6] = bx;
                    pos[pb + 7] = wh;
                    pos[pb + 8] = bz;
                    pos[pb + 9] = ax;
                    pos[pb + 10] = wh;
                    pos[pb + 11] = az;
                    for (int i = 0; i < 4; i++) {
                        nor[pb + i * 3] = nx;
                        nor[pb + i * 3 + 1] = 0f;
                        nor[pb + i * 3 + 2] = nz;
                    }

                    // U follows world x on faces that run along x and world z otherwise, so the
                    // texture lines up across neighbouring faces. V runs from 1 at the top down by
                    // wall height times uvScale; a height of 2.5 with bricks gives -0.5.
                    boolean xFace = nz != 0f;
                    float u0 = (xFace ? ax : az) * uvScale;
                    float u1 = (xFace ? bx : bz) * uvScale;
                    float top = 1f;
                    float bot = 1f - wh * uvScale;
                    uvs[ub] = u0;
                    uvs[ub + 1] = top;
                    uvs[ub + 2] = u1;
                    uvs[ub + 3] = top;
                    uvs[ub + 4] = u1;
                    uvs[ub + 5] = bot;
                    uvs[ub + 6] = u0;
                    uvs[ub + 7] = bot;

                    // Each face gets its own random brightness from 0.9 to 1.06, and each channel
                    // is capped at 1.
                    float shade = 0.9f + 0.16f * rnd.nextFloat();
                    for (int i = 0; i < 4; i++) {
                        cols[cb + i * 4] = Math.min(1f, col[0] * shade);
                        cols[cb + i * 4 + 1] = Math.min(1f, col[1] * shade);
                        cols[cb + i * 4 + 2] = Math.min(1f, col[2] * shade);
                        cols[cb + i * 4 + 3] = 1f;
                    }

                    // The quad is split into triangles (0,1,2) and (0,2,3).
                    int ib = f * 6;
                    idx[ib] = (short) vb;
                    idx[ib + 1] = (short) (vb + 1);
                    idx[ib + 2] = (short) (vb + 2);
                    idx[ib + 3] = (short) vb;
                    idx[ib + 4] = (short) (vb + 2);
                    idx[ib + 5] = (short) (vb + 3);
                    f++;
                }
            }
        }

        wallMesh = gfx.createMesh(new MeshData(pos, nor, cols, uvs, null, idx));
        gfx.setMeshTextures(wallMesh, Variant.isLeaves(variant) ? leafTex : brickTex, -1);

        // Floor: one quad extending a margin beyond the maze on every side.
        float margin = 40f;
        // The margin is 40 world units, 20 blocks past every edge of the maze.
        float x0 = -margin;
        float x1 = maze.w * BLOCK + margin;
        float z0 = -margin;
        float z1 = maze.h * BLOCK + margin;
        float[] fl = Variant.floorColor(variant);
        float[] fp = {x0, 0f, z1, x1, 0f, z1, x1, 0f, z0, x0, 0f, z0};
        float[] fn = {0f, 1f, 0f, 0f, 1f, 0f, 0f, 1f, 0f, 0f, 1f, 0f};
        float[] fc = new float[16];
        for (int i = 0; i < 4; i++) {
            fc[i * 4] = fl[0];
            fc[i * 4 + 1] = fl[1];
            fc[i * 4 + 2] = fl[2];
            fc[i * 4 + 3] = 1f;
        }

        // Texture repeats per world unit.
        float uv = 0.40f;
        // At 0.4 repeats per unit, one 2-unit block covers 0.8 of the grass texture.
        float[] fu = {x0 * uv, z1 * uv, x1 * uv, z1 * uv, x1 * uv, z0 * uv, x0 * uv, z0 * uv};
        short[] fi = {0, 1, 2, 0, 2, 3};
        floorMesh = gfx.createMesh(new MeshData(fp, fn, fc, fu, null, fi));
        gfx.setMeshTextures(floorMesh, grassTex, -1);
    }

    // ---------- update ----------

    @Override
    public void update() {
        gemTick++;

        // All queued events are drained each tick. In PLAY they bypass the Ui and go only to
        // steer, or are dropped when a pad is attached.
        while (engine.input.poll(event)) {
            if (mode == PLAY) {
                if (pad == null) steer();   // with a pad, touch does not steer
                continue;
            }
            // Events the Ui consumes do not reach the corner icon.
            if (ui.handle(event)) {
                continue;
            }
            iconEvent();
        }

        if (mode == MENU) {
            updateFly();
        } else if (mode == PLAY) {
            // Pad input is read before movement so this tick's stick value is used.
            gameTicks++;
            if (pad != null) {
                padControls();
            }
            if (stickX != 0f || stickY != 0f) {
                move();
            }
            // The eye follows the player after movement, so render shows this tick's position.
            eyeX = px;
            eyeZ = pz;
            eyeYaw = yaw;
            float dx = px - goalX;
            float dz = pz - goalZ;
            // Winning needs the player's centre within 0.8 units of the goal centre on the ground
            // plane; win changes mode, so this check runs once.
            if (dx * dx + dz * dz < 0.8f * 0.8f) {
                win();
            }
        }
    }

    /**
     * Touch steering: the right half of the screen is a look drag and the left half is a floating
     * move stick. Each role goes to the first finger to press there, and other fingers are ignored
     * until it lifts.
     */
    private void steer() {
        int p = event.pointer;
        if (event.type == InputEvent.DOWN) {
            if (event.x >= screenW * 0.5f) {
                if (lookP < 0 && p != moveP) {
                    lookP = p;
                    lookX = event.x;
                    lookY = event.y;
                }
            } else {
                if (moveP < 0 && p != lookP) {
                    moveP = p;
                    // Floating stick: the touch-down point is the centre.
                    anchorX = event.x;
                    anchorY = event.y;
                    stickX = 0f;
                    stickY = 0f;
                }
            }
        } else if (event.type == InputEvent.MOVE) {
            if (p == lookP) {
                // Both axes scale by screen height, so turn speed does not depend on width; at 480
                // px high, a 48 px drag turns 20 degrees. Dragging upward raises pitch.
                yaw += (event.x - lookX) / screenH * TURN_PER_SCREEN;
                lookX = event.x;
                pitch -= (event.y - lookY) / screenH * TURN_PER_SCREEN;
                lookY = event.y;
                if (pitch > MAX_PITCH) {
                    pitch = MAX_PITCH;
                } else if (pitch < -MAX_PITCH) {
                    pitch = -MAX_PITCH;
                }
                if (yaw >= 360f) {
                    yaw -= 360f;
                } else if (yaw < 0f) {
                    yaw += 360f;
                }
            } else if (p == moveP) {
                // With r = 76.8 and the thumb 100 px right of the anchor, the anchor moves 23.2 px
                // right and stickX becomes 1; at 46.08 px, m = (46.08 - 15.36) / 61.44 = 0.5.
                float r = screenH * STICK_RADIUS;
                float dx = event.x - anchorX;
                float dy = event.y - anchorY;
                float dist = (float) Math.sqrt(dx * dx + dy * dy);
                if (dist > r) {
                    // Drag the anchor along so the thumb stays at the stick's rim.
                    float k = (dist - r) / dist;
                    anchorX += dx * k;
                    anchorY += dy * k;
                    dx = event.x - anchorX;
                    dy = event.y - anchorY;
                    dist = r;
                }
                float dead = r * STICK_DEAD;
                if (dist <= dead) {
                    stickX = 0f;
                    stickY = 0f;
                } else {
                    float m = (dist - dead) / (r - dead);
                    // len is above the dead zone and so never zero; after a rim drag it equals r.
                    float len = (float) Math.sqrt(dx * dx + dy * dy);
                    stickX = dx / len * m;
                    stickY = dy / len * m;
                }
            }
        } else if (event.type == InputEvent.UP) {
            // Lifting a finger frees only its own role; releasing the stick also stops movement.
            if (p == lookP) {
                lookP = -1;
            } else if (p == moveP) {
                moveP = -1;
                stickX = 0f;
                stickY = 0f;
            }
        }
    }

    /**
     * Game pad controls: look offsets and the turn input change yaw and pitch, the walk stick
     * (clamped to unit length) sets the movement stick.
     */
    private void padControls() {
        // Look offsets and turn input change yaw each tick; startGame reads and discards the look
        // offsets when a game begins. The while loops wrap yaw into 0..360 however large the
        // change.
        yaw += pad.takeLookDx() * MOUSE_DEG_PER_UNIT + pad.getTurn() * KEY_TURN;
        pitch -= pad.takeLookDy() * MOUSE_DEG_PER_UNIT;
        if (pitch > MAX_PITCH) pitch = MAX_PITCH;
        else if (pitch < -MAX_PITCH) pitch = -MAX_PITCH;
        while (yaw >= 360f) yaw -= 360f;
        while (yaw < 0f) yaw += 360f;

        // A diagonal of (1, 1) has squared length 2 and is scaled to about (0.707, 0.707), so
        // diagonals are not faster.
        float ax = pad.getWalkX();
        float ay = pad.getWalkY();
        float mag = ax * ax + ay * ay;
        if (mag > 1f) {
            float inv = 1f / (float) Math.sqrt(mag);
            ax *= inv;
            ay *= inv;
        }
        stickX = ax;
        stickY = -ay;     // pad up is positive, stick up is negative
    }

    private void iconEvent() {
        // Screen pixels are mapped to virtual ones; the hit area reaches 52 virtual px from the
        // top-right corner, a little beyond the icon drawn between 10 and 46.
        float vx = event.x * virtualW / screenW;
        float vy = event.y * VH / screenH;
        boolean over = vx >= virtualW - ICON - 16f && vy <= ICON + 16f;
        // The action fires only when both press and release fall over the icon. It is reachable
        // only in MENU, where it toggles music, and in WIN, where it returns to the menu.
        if (event.type == InputEvent.DOWN) {
            iconDown = over;
        } else if (event.type == InputEvent.UP) {
            if (iconDown && over) {
                if (mode == MENU) {
                    toggleSound();
                } else if (mode == WIN) {
                    playSound(sndClick);
                    enterMenu();
                }
            }
            iconDown = false;
        }
    }

    private void move() {
        // Yaw is in degrees; forward is (sin yaw, -cos yaw) and right is (cos yaw, sin yaw). At
        // yaw 90 with the stick fully up, mx = 0.065 and mz = 0.
        float sy = FastMath.sin(yaw);
        float cy = FastMath.cos(yaw);
        float f = -stickY;    // stick up moves forward
        float mx = (sy * f + cy * stickX) * SPEED;
        float mz = (-cy * f + sy * stickX) * SPEED;
        // Slide along walls: each axis is tested and moved on its own.
        if (!blocked(px + mx, pz)) {
            px += mx;
        }
        if (!blocked(px, pz + mz)) {
            pz += mz;
        }
    }

    /**
     * The four corners of a 0.9-wide square are tested; it is narrower than a 2-unit block, so no
     * wall can sit between corners unseen, and a one-block corridor leaves 0.55 spare on each
     * side.
     */
    private boolean blocked(float x, float z) {
        return solid(x - RADIUS, z - RADIUS) || solid(x + RADIUS, z - RADIUS)
                || solid(x - RADIUS, z + RADIUS) || solid(x + RADIUS, z + RADIUS);
    }

    private boolean solid(float x, float z) {
        // floor rather than a cast, so coordinates just below 0 map to cell -1 and not 0.
        return gameMaze.isWall((int) Math.floor(x / BLOCK), (int) Math.floor(z / BLOCK));
    }

    /** Position at a distance t (in world units) along the menu maze's solution path, into qx/qz. */
    private void posAt(float t) {
        // Path entries are cell indices z*w + x. At t = 5, f = 2.5, so the point is halfway
        // between path[2] and path[3]. Past the last segment, i is held at flyBlocks-2 and f
        // becomes 1, pinning the point to the final cell.
        float f = t / BLOCK;
        int i = (int) f;
        if (i >= flyBlocks - 1) {
            i = flyBlocks - 2;
            f = flyBlocks - 1;
        }
        f -= i;
        int a = menuMaze.path[i];
        int b = menuMaze.path[i + 1];
        int w = menuMaze.w;
        qx = ((a % w) + 0.5f) * BLOCK * (1f - f) + ((b % w) + 0.5f) * BLOCK * f;
        qz = ((a / w) + 0.5f) * BLOCK * (1f - f) + ((b / w) + 0.5f) * BLOCK * f;
    }

    /**
     * Advances the loop, places the eye on the path, and aims it at the point 3 units ahead. Yaw
     * eases 7% of the shortest angle difference per tick; when the loop restarts the heading
     * snaps, while the screen is black from the fade.
     */
    private void updateFly() {
        flyTick++;
        if (flyTick >= flyTotal) {
            flyTick = 0;
            flyYawSet = false;
        }
        float t = flyTick * FLY_SPEED;
        posAt(t);
        float x = qx;
        float z = qz;
        posAt(t + 3f);
        float dx = qx - x;
        float dz = qz - z;
        // Near the end the look-ahead is clamped to the same end cell, so dx and dz shrink to zero
        // and the current heading is kept.
        if (dx * dx + dz * dz > 1e-4f) {
            float wanted = (float) Math.toDegrees(Math.atan2(dx, -dz));
            if (!flyYawSet) {
                flyYaw = wanted;
                flyYawSet = true;
            } else {
                float diff = wanted - flyYaw;
                while (diff > 180f) {
                    diff -= 360f;
                }
                while (diff < -180f) {
                    diff += 360f;
                }
                flyYaw += diff * 0.07f;
            }
        }
        // Without a usable look-ahead direction the heading is kept.
        eyeX = x;
        eyeZ = z;
        eyeYaw = flyYaw;
    }

    // ---------- render ----------

    @Override
    public void render(Renderer gl) {
        // Projections are rebuilt only when the size changes. The overlay is always 320 virtual px
        // high, so 1920x1080 gives virtualW of about 568.9.
        int w = gl.getWidth();
        int h = gl.getHeight();
        if (!sizeSet || w != screenW || h != screenH) {
            sizeSet = true;
            screenW = w;
            screenH = h;
            virtualW = VH * (float) w / h;
            proj2d.setOrtho(0f, virtualW, VH, 0f, -1f, 1f);
            ui.setViewport(virtualW, VH, w, h);
            camera.setPerspective(70f, (float) w / h, 0.2f, 100f);
        }

        boolean night = Variant.isNight(variant);
        float[] bg = Variant.clearColor(variant);
        // Fog uses the same colour as the clear, so distant walls fade into the background.
        gl.clear(bg[0], bg[1], bg[2]);

        // The target is one unit away: forward scaled by cos(pitch) on the ground plane, plus
        // sin(pitch) upward.
        float fx = FastMath.sin(eyeYaw);
        float fz = -FastMath.cos(eyeYaw);
        float cp = FastMath.cos(pitch);
        float sp = FastMath.sin(pitch);
        camera.lookAt(eyeX, EYE, eyeZ, eyeX + fx * cp, EYE + sp, eyeZ + fz * cp, 0f, 1f, 0f);
        gl.setCamera(camera.projection, camera.view);

        gl.setFog(true, Variant.fogStart(variant), Variant.fogEnd(variant), bg[0], bg[1], bg[2]);
        gl.setLighting(true);
        float[] amb = Variant.ambient(variant);
        float[] dir = Variant.light(variant);
        gl.setAmbientLight(amb[0], amb[1], amb[2]);
        gl.setDirectionalLight(dir[0], dir[1], dir[2], dir[3], dir[4], dir[5]);

        model.setIdentity();
        gl.drawMesh(floorMesh, model);
        gl.drawMesh(wallMesh, model);
        // The gem is drawn in PLAY and WIN, bobbing 0.12 around height 0.95 with a 90-tick period
        // and spinning 2 degrees per tick.
        if (mode != MENU) {
            model.setIdentity();
            model.translate(goalX, 0.95f + 0.12f * FastMath.sin(gemTick * 4f), goalZ);
            model.rotateY(gemTick * 2f);
            model.rotateX(35f);
            model.scale(0.5f, 0.5f, 0.5f);
            gl.drawMesh(goalMesh, model);
        }
        // Fog is turned off so it does not tint the 2D overlay.
        gl.setFog(false, 0f, 0f, 0f, 0f, 0f);

        batch.begin(proj2d);
        if (night) {
            // The flashlight is drawn first so the crosshair, icon and Ui stay on top of it.
            drawFlashlight();
        }
        if (mode == PLAY && pad == null) {
            // Touch play gets a crosshair: a dark 6 px square behind a white 4 px one, centred at
            // virtual y 160, half of VH.
            batch.setColor(0f, 0f, 0f, 0.7f);
            batch.draw(white, virtualW * 0.5f - 3f, 157f, 6f, 6f);
            batch.setColor(1f, 1f, 1f, 1f);
            batch.draw(white, virtualW * 0.5f - 2f, 158f, 4f, 4f);
        } else if (mode == MENU) {
            // The loop fades in over its first 40 ticks and out over its last 40; at flyTick 10,
            // or 10 ticks before the end, the black overlay has alpha 0.75.
            float fade = 0f;
            if (flyTick < FADE) {
                fade = 1f - flyTick / (float) FADE;
            } else if (flyTick > flyTotal - FADE) {
                fade = (flyTick - (flyTotal - FADE)) / (float) FADE;
            }
            if (fade > 0f) {
                batch.setColor(0f, 0f, 0f, fade);
                batch.draw(white, 0f, 0f, virtualW, VH);
            }
        }
        if (mode == MENU) {
            drawIcon(musicOn ? iconOn : iconOff);
        } else if (mode == WIN) {
            drawIcon(iconClose);
        }
        ui.draw();
        batch.end();
    }

    private void drawIcon(TextureRegion r) {
        float x = virtualW - ICON - 10f;
        float y = 10f;
        batch.setColor(0f, 0f, 0f, 0.45f);
        // A dark copy offset by 1.5 px acts as a drop shadow under the icon.
        batch.draw(r, x + 1.5f, y + 1.5f, ICON, ICON);
        batch.setColor(1f, 1f, 1f, 0.95f);
        batch.draw(r, x, y, ICON, ICON);
    }

    /**
     * Flashlight for night variants: the mask is drawn in a centred square and the space
     * outside that square is filled with translucent black.
     */
    private void drawFlashlight() {
        // On a 568.9x320 overlay the square is 320 wide at x = 124.4, so only side bars are drawn
        // and the top and bottom bars are skipped.
        float s = Math.min(virtualW, VH);
        float x = (virtualW - s) * 0.5f;
        float y = (VH - s) * 0.5f;
        batch.setColor(1f, 1f, 1f, 0.85f);
        batch.draw(mask, x, y, s, s);
        batch.setColor(0f, 0f, 0f, 0.85f);
        if (x > 0f) {
            batch.draw(white, 0f, 0f, x, VH);
            batch.draw(white, x + s, 0f, virtualW - (x + s), VH);
        }
        if (y > 0f) {
            batch.draw(white, 0f, 0f, virtualW, y);
            batch.draw(white, 0f, y + s, virtualW, VH - (y + s));
        }
    }

    // ---------- lifecycle ----------

    @Override
    public void pause() {
        // Saves the music toggle whenever the app pauses.
        saveSettings();
    }

    @Override
    public void dispose() {
        if (wallMesh >= 0) {
            gfx.deleteMesh(wallMesh);
        }
        if (floorMesh >= 0) {
            gfx.deleteMesh(floorMesh);
        }
        if (goalMesh >= 0) {
            gfx.deleteMesh(goalMesh);
        }
        // Resetting the ids makes a second dispose, or a later buildWorld, skip these deletes.
        wallMesh = -1;
        floorMesh = -1;
        goalMesh = -1;
    }

    // ---------- accessors ----------

    public int getMode() { return mode; }
    /**
     * Null until the first game starts.
     */
    public Maze getMaze() { return gameMaze; }
    public Maze getMenuMaze() { return menuMaze; }
    public int getVariant() { return variant; }
    public int getMenuVariant() { return menuVariant; }
    public float getPlayerX() { return px; }
    public float getPlayerZ() { return pz; }
    public float getYaw() { return yaw; }
    public int getGameTicks() { return gameTicks; }
    public float getEyeX() { return eyeX; }
    public float getEyeZ() { return eyeZ; }
    public float getEyeYaw() { return eyeYaw; }
    public int getFlyTick() { return flyTick; }
    public int getFlyTotal() { return flyTotal; }
    public boolean isSoundOn() { return musicOn; }
    public float getPitch() { return pitch; }
    public float getStickX() { return stickX; }
    public float getStickY() { return stickY; }
}
