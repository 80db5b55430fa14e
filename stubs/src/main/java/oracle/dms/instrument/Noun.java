/*
 * Stand-in for oracle.dms.instrument.Noun, a named node of the server's performance metrics tree.
 * Nouns are kept in memory by name; the sensors created on a noun (Event, PhaseEvent) are kept on
 * it by name, so creating the same noun or sensor again returns the one that already counts.
 */
package oracle.dms.instrument;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Noun {

    private static final Map<String, Noun> NOUNS = new ConcurrentHashMap<>();

    private final String name;
    private final String type;
    final Map<String, Object> sensors = new ConcurrentHashMap<>();

    private Noun(String name, String type) {
        this.name = name;
        this.type = type;
    }

    /**
     * Returns the noun with this name, creating it with the given type when there is none yet.
     */
    public static Noun create(String name, String type) {
        return NOUNS.computeIfAbsent(name, n -> new Noun(n, type));
    }

    /**
     * Returns the noun with this name, or null when none has been created.
     */
    public static Noun get(String name) {
        return NOUNS.get(name);
    }
}
