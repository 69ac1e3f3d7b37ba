package rennovel.core;

/**
 * Wandelt echte Zeit in Spielticks um.
 *
 * <p>Feste 60 Hz Simulation. Ticks werden an einem monotonen Zeitstempel
 * (Nanosekunden) aufgehaengt: vergeht genug Zeit fuer einen oder mehrere Ticks,
 * meldet {@link #poll} diese Anzahl; bei zu langer Pause werden nur begrenzt
 * viele Ticks nachgeholt. Die darueber hinaus faelligen ganzen Ticks werden
 * verworfen, nur der Bruchteil eines Ticks bleibt erhalten.
 */
public final class TickClock {

    /** Feste Frequenz der Simulation in Hertz. */
    public static final int TICKS_PER_SECOND = 60;

    /** Obergrenze der nachgeholten Ticks pro {@link #poll}. */
    public static final int MAX_CATCHUP_TICKS = 5;

    private static final long NANOS_PER_SECOND = 1_000_000_000L;

    private long lastTime;
    private long accumulator;
    private boolean started;
    private long totalTicks;

    /** Vergisst alle Vergangenheit — der naechste Zeitstempel startet den Takt frisch. */
    public void reset() {
        started = false;
        accumulator = 0;
    }

    /**
     * Meldet, wie viele Ticks seit dem letzten Aufruf faellig sind.
     *
     * @param nowNanos monotoner Zeitstempel in Nanosekunden
     * @return Anzahl der jetzt auszufuehrenden Ticks (0..{@link #MAX_CATCHUP_TICKS})
     */
    public int poll(long nowNanos) {
        // The first call only anchors the time base, so a long gap before the first poll never
        // turns into a burst of ticks.
        if (!started) {
            started = true;
            lastTime = nowNanos;
            accumulator = 0;
            return 0;
        }
        long elapsed = nowNanos - lastTime;
        lastTime = nowNanos;
        // A clock that steps backwards yields no ticks instead of draining the accumulator.
        if (elapsed < 0) {
            elapsed = 0;
        }
        // Scaling by the rate makes one tick equal NANOS_PER_SECOND. For example, 16.7 ms adds
        // 1_002_000_000, which is one tick with 2_000_000 carried over.
        accumulator += elapsed * TICKS_PER_SECOND;

        int ticks = 0;
        while (accumulator >= NANOS_PER_SECOND && ticks < MAX_CATCHUP_TICKS) {
            accumulator -= NANOS_PER_SECOND;
            ticks++;
        }
        // Past the cap, whole overdue ticks are dropped and only the fraction is kept. For
        // example, 200 ms adds 12e9: five ticks are taken, 7e9 is left, and that is reduced to 0.
        if (accumulator >= NANOS_PER_SECOND) {
            accumulator %= NANOS_PER_SECOND;
        }
        totalTicks += ticks;
        return ticks;
    }

    /** Insgesamt seit dem ersten Aufruf ausgeloeste Ticks. */
    public long getTotalTicks() {
        return totalTicks;
    }
}
