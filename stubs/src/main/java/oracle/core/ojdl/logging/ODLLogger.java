/*
 * Stand-in for oracle.core.ojdl.logging.ODLLogger, the diagnostic logger: a java.util.logging
 * logger that also takes message parameters together with a throwable.
 */
package oracle.core.ojdl.logging;

import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class ODLLogger extends Logger {

    protected ODLLogger(String name) {
        super(name, null);
    }

    /**
     * The logger of that name, made and registered with the log manager on first use.
     */
    public static synchronized ODLLogger getODLLogger(String name) {
        Logger logger = LogManager.getLogManager().getLogger(name);
        if (logger instanceof ODLLogger) {
            return (ODLLogger) logger;
        }
        ODLLogger odlLogger = new ODLLogger(name);
        LogManager.getLogManager().addLogger(odlLogger);
        return odlLogger;
    }

    public void log(Level level, String msg, Object param, Throwable thrown) {
        log(level, msg, new Object[] { param }, thrown);
    }

    public void log(Level level, String msg, Object[] params, Throwable thrown) {
        if (!isLoggable(level)) {
            return;
        }
        LogRecord record = new LogRecord(level, msg);
        record.setParameters(params);
        record.setThrown(thrown);
        record.setLoggerName(getName());
        log(record);
    }
}
