/*
 * Stand-in for oracle.core.ojdl.logging.ODLLevel, the diagnostic logging levels, as
 * java.util.logging levels placed on the standard scale (INCIDENT_ERROR above SEVERE, ERROR at
 * SEVERE, NOTIFICATION at INFO, TRACE at FINE).
 */
package oracle.core.ojdl.logging;

import java.util.logging.Level;

public class ODLLevel extends Level {

    private static final long serialVersionUID = 1L;

    public static final ODLLevel INCIDENT_ERROR = new ODLLevel("INCIDENT_ERROR", 1100);
    public static final ODLLevel ERROR = new ODLLevel("ERROR", Level.SEVERE.intValue());
    public static final ODLLevel NOTIFICATION = new ODLLevel("NOTIFICATION", Level.INFO.intValue());
    public static final ODLLevel TRACE = new ODLLevel("TRACE", Level.FINE.intValue());

    private ODLLevel(String name, int value) {
        super(name, value);
    }
}
