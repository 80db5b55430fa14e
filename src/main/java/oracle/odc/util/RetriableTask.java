/*
 * Runs a Callable and calls it again when it fails with the given exception type, for example
 * SQLRecoverableException around a JDBC read that opens its own connection on each call. After
 * MAX_RETRIES further attempts the last exception is thrown; any other exception is thrown at
 * once.
 */
package oracle.odc.util;

import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RetriableTask<V> implements Callable<V> {

    private static final Logger LOGGER = Logger.getLogger(RetriableTask.class.getName());

    /**
     * Attempts made after the first one, so the task runs at most 4 times.
     */
    public static final int MAX_RETRIES = 3;

    private final Class<? extends Exception> retriableException;
    private final Callable<V> task;

    /**
     * @param retriableException failures of this type, or a subtype, cause another attempt
     * @param task the work to run; each call must start afresh
     */
    public RetriableTask(Class<? extends Exception> retriableException, Callable<V> task) {
        this.retriableException = retriableException;
        this.task = task;
    }

    @Override
    public V call() throws Exception {
        int retries = 0;
        while (true) {
            try {
                return task.call();
            } catch (Exception ex) {
                if (!retriableException.isInstance(ex) || retries >= MAX_RETRIES) {
                    throw ex;
                }
                retries++;
                LOGGER.log(Level.WARNING, "Retry " + retries + " of " + MAX_RETRIES + " after: " + ex.getMessage());
            }
        }
    }
}
