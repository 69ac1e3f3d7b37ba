package rennovel.core;

/**
 * Szenenfolge eines Stueckes.
 *
 * <p>Die Klasse liefert nur die Zeiteinteilung; was eine Szene zeigt,
 * bestimmt der Aufrufer.
 *
 * <p>Das Format aus {@link #parse}:
 * Zeilen mit {@code <sekunden> <name>} beginnen je eine Szene, Zeitstempel
 * Pflicht und streng aufsteigend, die naechste Szene beendet die laufende.
 * {@code end <sekunden>} beendet das Stueck — danach darf nichts folgen.
 * Leere Zeilen und {@code #}-Kommentare sind erlaubt.
 *
 * <pre>
 *   0  sonst
 *  30  vermessung
 *  65  bau
 *  end 120
 * </pre>
 *
 * <p>Alle Zeitstempel sind ganze Ticks bei 60 Hz; Parsing und Wiedergabe
 * arbeiten komplett in Ticks, Sekunden sind nur die menschliche Eingabeform.
 */
public final class Timeline {

    /** Feste Tick-Rate der Timeline-Zeiten. */
    public static final int TPS = 60;

    /** Obergrenze der Szenen in {@link #parse}. */
    public static final int MAX_SCENES = 64;

    /** Obergrenze eines Szenennamens in Zeichen. */
    public static final int MAX_NAME = 16;

    /**
     * Both arrays hold exactly count entries, filled element by element in the constructor.
     */
    private final int[] starts;
    private final String[] names;

    private final int count;
    private final int endTick;

    /**
     * Direktkonstruktion ohne Text.
     * Bedingungen wie bei {@link #parse}: 1..{@link #MAX_SCENES} Szenen,
     * erste bei 0, streng aufsteigend, Namen 1..{@link #MAX_NAME} Zeichen,
     * Ende nach der letzten Szene.
     */
    public Timeline(int[] startTicks, String[] sceneNames, int count, int endTick) {
        if (count < 1 || count > MAX_SCENES) {
            throw new IllegalArgumentException("bad scene count " + count);
        }
        if (startTicks == null || sceneNames == null
                || startTicks.length < count || sceneNames.length < count) {
            throw new IllegalArgumentException("scene arrays are too short");
        }
        // Together with the strictly ascending check in the loop, this makes every start
        // non-negative, which sceneAt relies on to always find a scene.
        if (startTicks[0] != 0) {
            throw new IllegalArgumentException("the first scene must start at tick 0");
        }
        starts = new int[count];
        names = new String[count];
        for (int i = 0; i < count; i++) {
            if (i > 0 && startTicks[i] <= startTicks[i - 1]) {
                throw new IllegalArgumentException("scene " + i
                        + ": start must be after the previous scene");
            }
            String name = sceneNames[i];
            if (name == null || name.length() < 1 || name.length() > MAX_NAME) {
                throw new IllegalArgumentException("scene " + i + ": the name must have 1.."
                        + MAX_NAME + " characters");
            }
            starts[i] = startTicks[i];
            names[i] = name;
        }
        // The last scene must last at least one tick, because getEnd returns endTick for it.
        if (endTick <= startTicks[count - 1]) {
            throw new IllegalArgumentException("the end must be after the start of the last scene");
        }
        this.count = count;
        this.endTick = endTick;
    }

    /**
     * Liest eine Timeline aus dem Textformat. Jede Abweichung — kaputter
     * Zeitstempel, ungueltiger Szenenname, mehr als {@link #MAX_SCENES}
     * Szenen, nicht strikt steigende Zeitstempel, fehlende
     * {@code end}-Zeile — bricht mit {@link IllegalArgumentException} ab.
     */
    public static Timeline parse(String text) {
        if (text == null) {
            throw new IllegalArgumentException("timeline text is null");
        }
        int[] starts = new int[MAX_SCENES];
        String[] names = new String[MAX_SCENES];
        int n = 0;
        int end = -1;

        // A trailing carriage return from CRLF text is removed by the trim below.
        String[] lines = text.split("\n");
        for (int lineIndex = 0; lineIndex < lines.length; lineIndex++) {
            String line = lines[lineIndex];
            // Everything from '#' on is a comment, so a scene name can never contain '#'.
            int hashIndex = line.indexOf('#');
            if (hashIndex >= 0) {
                line = line.substring(0, hashIndex);
            }
            String trimmed = line.trim();
            if (trimmed.length() == 0) {
                continue;
            }
            // Any non-blank line after the end line fails, including a second end line.
            if (end >= 0) {
                throw new IllegalArgumentException(
                        "line " + (lineIndex + 1) + ": nothing may follow the end line");
            }
            // Splitting on whitespace means names cannot contain spaces. A name longer than
            // MAX_NAME is only rejected later, by the constructor.
            String[] parts = trimmed.split("\\s+");
            if (parts.length != 2) {
                throw new IllegalArgumentException("line " + (lineIndex + 1)
                        + ": expected '<seconds> <name>' or 'end <seconds>'");
            }
            // An end line may come before any scene line. With no scenes, the constructor then
            // rejects count 0.
            if (parts[0].equals("end")) {
                end = toTick(parts[1], lineIndex + 1);
            } else {
                if (n >= MAX_SCENES) {
                    throw new IllegalArgumentException("line " + (lineIndex + 1)
                            + ": too many scenes (max " + MAX_SCENES + ")");
                }
                starts[n] = toTick(parts[0], lineIndex + 1);
                names[n] = parts[1];
                n++;
            }
        }
        if (end < 0) {
            throw new IllegalArgumentException("the 'end <seconds>' line is missing");
        }
        // Constructor checks such as a first scene not at 0 or non-ascending starts surface here,
        // without a line number.
        try {
            return new Timeline(starts, names, n, end);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /** Wandelt das Sekundenfeld einer Zeile in ganze Ticks, oder wirft. */
    private static int toTick(String text, int lineNo) {
        float seconds;
        try {
            seconds = Float.parseFloat(text);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("line " + lineNo
                    + ": '" + text + "' is not a number");
        }
        // seconds != seconds is true only for NaN. The 3600 cap keeps ticks at most 216000, well
        // inside int.
        if (seconds != seconds || seconds < 0 || seconds > 3600f) {
            throw new IllegalArgumentException("line " + lineNo + ": seconds must be 0..3600");
        }
        // This rounds to the nearest tick. For example, 30 s gives 1800, and 0.01 s gives 0.6 +
        // 0.5, which truncates to 1.
        return (int) (seconds * TPS + 0.5f);
    }

    public int getSceneCount() {
        return count;
    }

    public int getStart(int index) {
        return starts[index];
    }

    public int getEnd(int index) {
        // A scene ends where the next one begins, and the last one ends at endTick.
        return index + 1 < count ? starts[index + 1] : endTick;
    }

    public String getName(int index) {
        return names[index];
    }

    public int getEndTick() {
        return endTick;
    }

    /** Stueckende erreicht. */
    public boolean isFinished(int tick) {
        return tick >= endTick;
    }

    /** Szenenindex zum Tick, oder {@code -1} ausserhalb des Stueckes. */
    public int sceneAt(int tick) {
        // Inside this range, scene 0 is always the fallback because starts[0] is 0 and tick is at
        // least 0.
        if (tick < 0 || tick >= endTick) {
            return -1;
        }
        // This scans backwards from the last scene, taking at most MAX_SCENES steps.
        int scene = count - 1;
        while (scene > 0 && starts[scene] > tick) {
            scene--;
        }
        return scene;
    }

    /** Ticks seit Beginn der aktuellen Szene, oder {@code -1} ausserhalb. */
    public int getSceneTick(int tick) {
        int scene = sceneAt(tick);
        return scene < 0 ? -1 : tick - starts[scene];
    }
}
