/*
 * A logger for the work on one batch. Every record is handed to the wrapped logger, which decides
 * the level and the handlers, with the batch named at the front of the message, for example
 * "[Batch 42 Invoices] Processing complete". With no batch the message is passed on unchanged.
 */
package oracle.odc.util.logger;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import oracle.odc.entity.BatchEntity;

public class BatchProcessorLogger extends Logger {

    private final BatchEntity batch;
    private final Logger logger;

    /**
     * @param batch the batch whose ID and name prefix each message; may be null
     * @param logger the logger that receives the records
     */
    public BatchProcessorLogger(BatchEntity batch, Logger logger) {
        super(logger.getName(), null);
        this.batch = batch;
        this.logger = logger;
    }

    @Override
    public boolean isLoggable(Level level) {
        return logger.isLoggable(level);
    }

    @Override
    public void log(LogRecord record) {
        if (batch != null && record.getMessage() != null) {
            record.setMessage("[Batch " + batch.getId() + " " + batch.getBatchName() + "] " + record.getMessage());
        }
        logger.log(record);
    }
}
