/*
 * Checks RetriableTask. The task is retried while it throws the given exception type or a subclass
 * of it. After MAX_RETRIES retries the last failure is thrown. Any other exception is thrown at
 * once, after a single call.
 */
package oracle.odc.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class RetriableTaskTest {

    @Test
    void retriesTheGivenTypeUntilTheTaskSucceeds() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        // SQLRecoverableException is a subclass of SQLException, so it is retried. Calls 1 and 2
        // fail and call 3 returns "done".
        RetriableTask<String> task = new RetriableTask<String>(SQLException.class, () -> {
            if (calls.incrementAndGet() < 3) {
                throw new SQLRecoverableException("connection lost");
            }
            return "done";
        });
        assertEquals("done", task.call());
        assertEquals(3, calls.get());
    }

    @Test
    void givesUpAfterMaxRetriesWithTheLastFailure() {
        AtomicInteger calls = new AtomicInteger();
        RetriableTask<Object> task = new RetriableTask<Object>(SQLRecoverableException.class, () -> {
            throw new SQLRecoverableException("attempt " + calls.incrementAndGet());
        });
        SQLRecoverableException e = assertThrows(SQLRecoverableException.class, task::call);
        // One first attempt plus MAX_RETRIES retries.
        assertEquals(RetriableTask.MAX_RETRIES + 1, calls.get());
        // Each message carries its call number, so matching it against the final count shows the
        // exception thrown is the last one, not the first.
        assertEquals("attempt " + calls.get(), e.getMessage());
    }

    @Test
    void otherFailuresAreThrownWithoutRetry() {
        AtomicInteger calls = new AtomicInteger();
        SQLException failure = new SQLException("bad statement");
        // Only SQLRecoverableException is retried here, and a plain SQLException is its
        // superclass, so it does not match. It is thrown as the same instance after one call.
        RetriableTask<Object> task = new RetriableTask<Object>(SQLRecoverableException.class, () -> {
            calls.incrementAndGet();
            throw failure;
        });
        assertSame(failure, assertThrows(SQLException.class, task::call));
        assertEquals(1, calls.get());
    }
}
