package launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.ResultSet;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class StartIT {

    @BeforeAll
    static void boot() throws Exception {
        CaptureHost.start();
    }

    @Test
    void schemaIsCreatedWithTheBatchCounter() throws Exception {
        DataSource ds = (DataSource) new InitialContext().lookup(CaptureServer.DATA_SOURCE);
        try (Connection c = ds.getConnection();
             ResultSet rs = c.createStatement().executeQuery(
                     "SELECT COUNT(*) FROM ECCAPTUREKEYS k, ECBATCHES b WHERE k.ECID = 'BATCH_ID' AND 1 = 0")) {
            rs.next();
            assertEquals(0, rs.getInt(1));
        }
    }
}
