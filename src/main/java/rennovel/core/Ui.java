/*
 * Keeps a fixed pool of panels, labels, buttons, toggles and sliders in parallel arrays, indexed
 * by the id each add call returns. Positions are offsets from an anchor edge in a virtual
 * coordinate space, and layout turns them into rectangles when a widget is added or the viewport
 * changes. handle scales pointer events into virtual space, hit-tests from the top widget down,
 * remembers which widget each pointer grabbed, and reports clicks and slider changes to the
 * listener. draw paints shown widgets in id order, so later ids sit on top, the same order the hit
 * test uses in reverse. Widgets with a non-negative group appear and react only while that group
 * is active.
 */
package rennovel.core;

public final class Ui {

    /**
     * Anchors pick the reference edge: LEFT/TOP use the offset as is, CENTER/MIDDLE measure it
     * from the middle, and RIGHT/BOTTOM measure it from the far edge with the rectangle pulled
     * back by its own size.
     */
    public static final int LEFT = 0, CENTER = 1, RIGHT = 2;
    public static final int TOP = 0, MIDDLE = 1, BOTTOM = 2;

    /**
     * Group value given to every new widget; isShown treats any negative group as visible whatever
     * group is active.
     */
    public static final int ALWAYS = -1;

    /**
     * Widget kinds stored in type; only BUTTON, TOGGLE, SLIDER and blocking PANEL widgets can take
     * a press.
     */
    public static final int LABEL = 0;
    public static final int BUTTON = 1;
    public static final int TOGGLE = 2;
    public static final int SLIDER = 3;
    public static final int PANEL = 4;

    public interface Listener {
        void onClick(int id);

        void onValueChanged(int id, float value);
    }

    /**
     * Frame strip thickness and slider knob width, both in virtual units.
     */
    private static final float BORDER = 1.5f;
    private static final float KNOB_W = 10f;

    /**
     * RGBA colours with components from 0 to 1; the arrays are public, so callers can change
     * entries in place and the next draw uses them.
     */
    public final float[] colPanel = {0f, 0f, 0f, 0.55f};
    public final float[] colBorder = {1f, 1f, 1f, 0.45f};
    public final float[] colButton = {0.20f, 0.32f, 0.60f, 1f};
    public final float[] colButtonDown = {0.38f, 0.55f, 0.92f, 1f};
    public final float[] colDisabled = {0.25f, 0.25f, 0.28f, 0.70f};
    public final float[] colOn = {0.18f, 0.55f, 0.28f, 0.95f};
    public final float[] colOff = {0.55f, 0.20f, 0.22f, 0.95f};
    public final float[] colText = {1f, 1f, 1f, 1f};
    public final float[] colTextDisabled = {0.6f, 0.6f, 0.6f, 1f};
    public final float[] colTrack = {0f, 0f, 0f, 0.6f};
    public final float[] colKnob = {0.9f, 0.9f, 1f, 1f};

    /**
     * count is the next free id; widgets are never removed one at a time, only clear rewinds the
     * pool.
     */
    private final int max;
    private int count;

    private final SpriteBatch batch;
    private final BitmapFont font;
    private final TextureRegion white;

    /**
     * x, y, w and h hold the requested offset and size; rx, ry, rw and rh hold the resolved
     * rectangle in virtual space.
     */
    private final int[] type;
    private final int[] ax, ay;
    private final float[] x, y;
    private final float[] w, h;
    private final float[] rx, ry;
    private final float[] rw, rh;
    private final float[] scale;
    private final int[] group;
    private final boolean[] visible;
    private final boolean[] enabled;
    private final boolean[] blocking;
    private final boolean[] checked;
    private final boolean[] inside;
    private final float[] value;
    /**
     * Index of the pointer holding each widget down, or -1; inside says whether that pointer is
     * still over the widget.
     */
    private final int[] pressedBy;
    private final TextBuffer[] text;

    /**
     * Widget grabbed by each pointer index on DOWN, or -1; pointer indices outside 0..15 are
     * ignored by handle.
     */
    private final int[] pointerWidget = new int[16];

    private int activeGroup;

    private float virtualW = 480, virtualH = 320;
    private int screenW = 480, screenH = 320;

    private Listener listener;

    /**
     * All storage is allocated here; each widget's TextBuffer is created once with labelCapacity
     * and refilled by add and setText.
     */
    public Ui(int maxWidgets, int labelCapacity, SpriteBatch batch, BitmapFont font,
              TextureRegion white) {
        max = maxWidgets;
        this.batch = batch;
        this.font = font;
        this.white = white;
        type = new int[max];
        ax = new int[max];
        ay = new int[max];
        x = new float[max];
        y = new float[max];
        w = new float[max];
        h = new float[max];
        rx = new float[max];
        ry = new float[max];
        rw = new float[max];
        rh = new float[max];
        scale = new float[max];
        group = new int[max];
        visible = new boolean[max];
        enabled = new boolean[max];
        blocking = new boolean[max];
        checked = new boolean[max];
        inside = new boolean[max];
        value = new float[max];
        pressedBy = new int[max];
        text = new TextBuffer[max];
        for (int k = 0; k < max; k++) {
            text[k] = new TextBuffer(labelCapacity);
        }
        for (int k = 0; k < pointerWidget.length; k++) {
            pointerWidget[k] = -1;
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setViewport(float virtualW, float virtualH, int screenW, int screenH) {
        this.virtualW = virtualW;
        this.virtualH = virtualH;
        // Screen sizes are kept at 1 or more because handle divides by them.
        this.screenW = screenW > 0 ? screenW : 1;
        this.screenH = screenH > 0 ? screenH : 1;
        // Anchored rectangles depend on the virtual size, so every existing widget is laid out
        // again.
        for (int i = 0; i < count; i++) {
            layout(i);
        }
    }


    /**
     * Returns -1 when the pool is full. Every per-widget field is reset because a slot can be
     * reused after clear, and layout runs at the end so the rect getters are valid at once.
     */
    private int add(int kind, float x, float y, float w, float h, int ax, int ay, String s,
                    float scale) {
        if (count == max) {
            return -1;
        }
        int id = count++;
        type[id] = kind;
        this.x[id] = x;
        this.y[id] = y;
        this.w[id] = w;
        this.h[id] = h;
        this.ax[id] = ax;
        this.ay[id] = ay;
        this.scale[id] = scale;
        group[id] = ALWAYS;
        visible[id] = true;
        enabled[id] = true;
        blocking[id] = false;
        checked[id] = false;
        inside[id] = false;
        value[id] = 0f;
        pressedBy[id] = -1;
        text[id].clear();
        if (s != null) {
            text[id].append(s);
        }
        layout(id);
        return id;
    }

    public int addPanel(float x, float y, float w, float h, int ax, int ay) {
        return add(PANEL, x, y, w, h, ax, ay, null, 1f);
    }

    public int addLabel(String s, float x, float y, int ax, int ay, float scale) {
        return add(LABEL, x, y, 0f, 0f, ax, ay, s, scale);
    }

    public int addButton(String s, float x, float y, float w, float h, int ax, int ay,
                         float scale) {
        return add(BUTTON, x, y, w, h, ax, ay, s, scale);
    }

    public int addToggle(String s, float x, float y, float w, float h, int ax, int ay,
                         float scale, boolean startState) {
        int id = add(TOGGLE, x, y, w, h, ax, ay, s, scale);
        if (id >= 0) {
            checked[id] = startState;
        }
        return id;
    }

    public int addSlider(float x, float y, float w, float h, int ax, int ay, float start) {
        int id = add(SLIDER, x, y, w, h, ax, ay, null, 1f);
        if (id >= 0) {
            value[id] = clamp01(start);
        }
        return id;
    }

    /**
     * Only rewinds count and pointer grabs; stale per-slot state is overwritten by add when the
     * slot is reused.
     */
    public void clear() {
        count = 0;
        for (int k = 0; k < pointerWidget.length; k++) {
            pointerWidget[k] = -1;
        }
    }

    public int getCount() {
        return count;
    }

    public TextBuffer text(int id) {
        return text[id];
    }

    /**
     * No relayout here; labels are measured again on each draw.
     */
    public void setText(int id, String s) {
        text[id].clear().append(s);
    }

    public void setVisible(int id, boolean v) {
        visible[id] = v;
    }

    public void setEnabled(int id, boolean e) {
        enabled[id] = e;
    }

    public boolean isEnabled(int id) {
        return enabled[id];
    }

    public void setBlocking(int id, boolean block) {
        blocking[id] = block;
    }

    public void setChecked(int id, boolean c) {
        checked[id] = c;
    }

    public boolean isChecked(int id) {
        return checked[id];
    }

    public void setValue(int id, float v) {
        value[id] = clamp01(v);
    }

    public float getValue(int id) {
        return value[id];
    }

    /**
     * A widget shows pressed only while its pointer is also over it, so dragging off a button
     * shows it released.
     */
    public boolean isPressed(int id) {
        return pressedBy[id] >= 0 && inside[id];
    }

    public void setGroup(int id, int g) {
        group[id] = g;
    }

    /**
     * Switching groups drops every press and grab, so a later UP from a pointer pressed before the
     * switch returns false and fires no click.
     */
    public void showGroup(int g) {
        activeGroup = g;
        releaseAll();
    }

    public int getActiveGroup() {
        return activeGroup;
    }

    public boolean isShown(int id) {
        return visible[id] && (group[id] < 0 || group[id] == activeGroup);
    }

    public float getRectX(int id) {
        return rx[id];
    }

    public float getRectY(int id) {
        return ry[id];
    }

    public float getRectW(int id) {
        return rw[id];
    }

    public float getRectH(int id) {
        return rh[id];
    }

    private void releaseAll() {
        for (int i = 0; i < count; i++) {
            pressedBy[i] = -1;
            inside[i] = false;
        }
        for (int k = 0; k < pointerWidget.length; k++) {
            pointerWidget[k] = -1;
        }
    }


    /**
     * Example with virtualW 480 and rectW 100: CENTER with ox 10 gives 240 + 10 - 50 = 200; RIGHT
     * with ox -10 gives 480 - 10 - 100 = 370.
     */
    private float resolveX(int anchor, float ox, float rectW) {
        if (anchor == LEFT) {
            return ox;
        }
        return anchor == CENTER ? virtualW * 0.5f + ox - rectW * 0.5f : virtualW + ox - rectW;
    }

    private float resolveY(int anchor, float oy, float rectH) {
        if (anchor == TOP) {
            return oy;
        }
        return anchor == MIDDLE ? virtualH * 0.5f + oy - rectH * 0.5f : virtualH + oy - rectH;
    }

    private void layout(int id) {
        if (type[id] == LABEL) {
            layoutLabel(id);
            return;
        }
        rw[id] = w[id];
        rh[id] = h[id];
        rx[id] = resolveX(ax[id], x[id], w[id]);
        ry[id] = resolveY(ay[id], y[id], h[id]);
    }

    /**
     * Size comes from the line count (newlines plus one) and the longest run of characters between
     * newlines; for "Hi\nThere" that is 2 lines and a width of 5 characters. The font scale is set
     * first because both measurements depend on it.
     */
    private void layoutLabel(int id) {
        TextBuffer t = text[id];
        int lines = 1;
        int longest = 0;
        int run = 0;
        for (int i = 0; i < t.length(); i++) {
            if (t.charAt(i) == '\n') {
                lines++;
                run = 0;
            } else {
                run++;
                if (run > longest) {
                    longest = run;
                }
            }
        }
        font.setScale(scale[id]);
        rw[id] = font.getTextWidth(longest);
        rh[id] = font.getLineHeight() * lines;
        rx[id] = resolveX(ax[id], x[id], rw[id]);
        ry[id] = resolveY(ay[id], y[id], rh[id]);
    }


    /**
     * Edges are inclusive, so a point exactly on the border counts as inside.
     */
    private boolean contains(int id, float vx, float vy) {
        return vx >= rx[id] && vx <= rx[id] + rw[id]
                && vy >= ry[id] && vy <= ry[id] + rh[id];
    }

    private int hitTest(float vx, float vy) {
        // Scans from the highest id, which is drawn last, so the top widget wins. A blocking panel
        // returns its own id and keeps widgets beneath it from being hit. Disabled widgets are
        // still hit.
        for (int i = count - 1; i >= 0; i--) {
            if (!isShown(i)) {
                continue;
            }
            int k = type[i];
            boolean interactive =
                    k == BUTTON || k == TOGGLE || k == SLIDER || (k == PANEL && blocking[i]);
            if (interactive && contains(i, vx, vy)) {
                return i;
            }
        }
        return -1;
    }

    private void setSliderFromX(int id, float vx) {
        // Fraction of the width left of the pointer: with rx 100, rw 200 and vx 150 the value is
        // 0.25. The listener hears only real changes.
        float t = clamp01((vx - rx[id]) / rw[id]);
        if (t != value[id]) {
            value[id] = t;
            if (listener != null) {
                listener.onValueChanged(id, t);
            }
        }
    }

    /**
     * Returns true when the UI consumed the event, false so the caller can pass it on.
     */
    public boolean handle(InputEvent e) {
        int ptr = e.pointer;
        if (ptr < 0 || ptr >= pointerWidget.length) {
            return false;
        }
        // Example: with a 960-wide screen and a 480 virtual width, x 600 maps to 300.
        float vx = e.x * virtualW / screenW;
        float vy = e.y * virtualH / screenH;
        switch (e.type) {
            case InputEvent.DOWN: {
                int id = hitTest(vx, vy);
                // Stored even when nothing was hit, so later MOVE and UP for this pointer return
                // false.
                pointerWidget[ptr] = id;
                if (id < 0) {
                    return false;
                }
                int k = type[id];
                // Panels and disabled widgets swallow the press without becoming pressed.
                if (k == PANEL) {
                    return true;
                }
                if (!enabled[id]) {
                    return true;
                }
                pressedBy[id] = ptr;
                inside[id] = true;
                if (k == SLIDER) {
                    setSliderFromX(id, vx);
                }
                return true;
            }
            case InputEvent.MOVE: {
                int id = pointerWidget[ptr];
                if (id < 0) {
                    return false;
                }
                // Only the pointer that pressed the widget updates it; a slider keeps following
                // the pointer outside its rectangle, clamped to its ends.
                if (pressedBy[id] == ptr) {
                    inside[id] = contains(id, vx, vy);
                    if (type[id] == SLIDER) {
                        setSliderFromX(id, vx);
                    }
                }
                return true;
            }
            case InputEvent.UP: {
                int id = pointerWidget[ptr];
                if (id < 0) {
                    return false;
                }
                // The grab is released before the checks, so it clears even when no click follows.
                pointerWidget[ptr] = -1;
                if (pressedBy[id] == ptr) {
                    int k = type[id];
                    // A click needs the release to land inside; sliders never click. The toggle
                    // flips before onClick, so the listener reads the new state.
                    boolean click = inside[id] && (k == BUTTON || k == TOGGLE);
                    pressedBy[id] = -1;
                    inside[id] = false;
                    if (click) {
                        if (k == TOGGLE) {
                            checked[id] = !checked[id];
                        }
                        if (listener != null) {
                            listener.onClick(id);
                        }
                    }
                }
                return true;
            }
            default:
                return false;
        }
    }


    private void rect(float rx, float ry, float rw, float rh, float[] color) {
        batch.setColor(color[0], color[1], color[2], color[3]);
        batch.draw(white, rx, ry, rw, rh);
    }

    /**
     * Four strips inside the rectangle; the side strips are shortened by two borders so they do
     * not overlap the top and bottom strips at the corners.
     */
    private void frame(float rx, float ry, float rw, float rh) {
        rect(rx, ry, rw, BORDER, colBorder);
        rect(rx, ry + rh - BORDER, rw, BORDER, colBorder);
        rect(rx, ry + BORDER, BORDER, rh - 2 * BORDER, colBorder);
        rect(rx + rw - BORDER, ry + BORDER, BORDER, rh - 2 * BORDER, colBorder);
    }

    /**
     * Draws a dark copy one unit down and right at 75% of the text alpha, then the text itself.
     */
    private void drawText(int id, float x, float y, float[] color) {
        batch.setColor(0f, 0f, 0f, 0.75f * color[3]);
        font.draw(batch, text[id], x + 1, y + 1);
        batch.setColor(color[0], color[1], color[2], color[3]);
        font.draw(batch, text[id], x, y);
    }

    /**
     * Labels are measured again each frame so changes made through text() or setText show up. Font
     * scale and batch colour are reset at the end because the helpers change that shared state.
     */
    public void draw() {
        for (int id = 0; id < count; id++) {
            if (!isShown(id)) {
                continue;
            }
            switch (type[id]) {
                case PANEL:
                    rect(rx[id], ry[id], rw[id], rh[id], colPanel);
                    frame(rx[id], ry[id], rw[id], rh[id]);
                    break;

                case LABEL: {
                    layoutLabel(id);
                    drawText(id, rx[id], ry[id], colText);
                    break;
                }

                case BUTTON:
                case TOGGLE:
                    drawButton(id);
                    break;

                case SLIDER:
                    drawSlider(id);
                    break;
                default:
            }
        }
        font.setScale(1f);
        batch.setColor(1f, 1f, 1f, 1f);
    }

    private void drawButton(int id) {
        float[] bg;
        if (!enabled[id]) {
            bg = colDisabled;
        } else if (isPressed(id)) {
            bg = colButtonDown;
        } else if (type[id] == TOGGLE) {
            bg = checked[id] ? colOn : colOff;
        } else {
            bg = colButton;
        }
        rect(rx[id], ry[id], rw[id], rh[id], bg);
        frame(rx[id], ry[id], rw[id], rh[id]);

        font.setScale(scale[id]);
        TextBuffer t = text[id];
        // Width comes from the character count and height from one line, so button text is centred
        // as a single line.
        float tw = font.getTextWidth(t.length());
        float th = font.getLineHeight();
        // Pressed text shifts one unit to look pushed in.
        float pad = isPressed(id) ? 1f : 0f;
        drawText(id, rx[id] + (rw[id] - tw) * 0.5f + pad,
                ry[id] + (rh[id] - th) * 0.5f + pad,
                enabled[id] ? colText : colTextDisabled);
    }

    /**
     * A 6-unit track is centred vertically, and the fill covers the value's share of it. The knob
     * travels rw - KNOB_W so it stays inside the rectangle: with rw 200 and value 0.5 the fill is
     * 100 wide and the knob starts at rx + 95.
     */
    private void drawSlider(int id) {
        float trackH = 6f;
        float ty = ry[id] + (rh[id] - trackH) * 0.5f;
        rect(rx[id], ty, rw[id], trackH, colTrack);
        rect(rx[id], ty, rw[id] * value[id], trackH,
                enabled[id] ? colButtonDown : colDisabled);
        float kx = rx[id] + (rw[id] - KNOB_W) * value[id];
        rect(kx, ry[id], KNOB_W, rh[id], isPressed(id) ? colButtonDown : colKnob);
    }

    /**
     * Limits v to the range 0 to 1.
     */
    private static float clamp01(float v) {
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }
}
