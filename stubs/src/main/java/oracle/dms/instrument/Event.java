/*
 * Stand-in for oracle.dms.instrument.Event, a metric sensor that counts occurrences. The count is
 * kept in memory on the sensor, which lives on its Noun under its name.
 */
package oracle.dms.instrument;

import java.util.concurrent.atomic.AtomicLong;

public class Event {

    private final String name;
    private final String description;
    private final AtomicLong count = new AtomicLong();
    private volatile int derivedMetrics;

    private Event(String name, String description) {
        this.name = name;
        this.description = description;
    }

    /**
     * Returns the event of this name on the noun, creating it when the noun has none yet.
     */
    public static Event create(Noun parent, String name, String description) {
        return (Event) parent.sensors.computeIfAbsent(name, n -> new Event(n, description));
    }

    /**
     * Records which derived metrics are wanted, as the bit mask the callers pass; only kept.
     */
    public void deriveMetric(int metrics) {
        this.derivedMetrics = metrics;
    }

    /**
     * Counts one occurrence.
     */
    public void occurred() {
        count.incrementAndGet();
    }
}
