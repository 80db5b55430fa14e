/*
 * Stand-in for oracle.dms.instrument.PhaseEvent, a metric sensor that times a phase. start()
 * hands back the start time as a token, stop(token) adds the elapsed milliseconds to the total and
 * counts one completed phase; all kept in memory on the sensor, which lives on its Noun.
 */
package oracle.dms.instrument;

import java.util.concurrent.atomic.AtomicLong;

public class PhaseEvent {

    private final String name;
    private final String description;
    private final AtomicLong totalTime = new AtomicLong();
    private final AtomicLong completed = new AtomicLong();
    private volatile int derivedMetrics;

    private PhaseEvent(String name, String description) {
        this.name = name;
        this.description = description;
    }

    /**
     * Returns the phase event of this name on the noun, creating it when the noun has none yet.
     */
    public static PhaseEvent create(Noun parent, String name, String description) {
        return (PhaseEvent) parent.sensors.computeIfAbsent(name, n -> new PhaseEvent(n, description));
    }

    /**
     * Records which derived metrics are wanted, as the bit mask the callers pass; only kept.
     */
    public void deriveMetric(int metrics) {
        this.derivedMetrics = metrics;
    }

    /**
     * Starts timing one phase and returns the token to pass to stop.
     */
    public long start() {
        return System.currentTimeMillis();
    }

    /**
     * Ends the phase started with this token. A token of 0 means the phase never started, and
     * nothing is recorded.
     */
    public void stop(long token) {
        if (token == 0) {
            return;
        }
        totalTime.addAndGet(System.currentTimeMillis() - token);
        completed.incrementAndGet();
    }

    /**
     * Returns the total time in milliseconds of all completed phases.
     */
    public long getValue() {
        return totalTime.get();
    }
}
