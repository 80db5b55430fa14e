package oracle.oddc.dbutil;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

class BlobManagerTest {

    @Test
    void streamToClientLogsAFailedConnectionInsteadOfThrowing() {
        // no data source is named (the system property oracle.odc.capturedsn is unset)
        assertDoesNotThrow(() -> new BlobManager().streamToClient("1", new ByteArrayOutputStream()));
    }
}
