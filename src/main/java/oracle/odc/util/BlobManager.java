/*
 * Moves the binary content that JPA does not handle between the capture database and Java
 * streams: capture object data, batch item data, and the serialized barcodes of a batch item and
 * index values of a document. It extends the client-side oracle.oddc.dbutil.BlobManager, whose
 * update methods it reuses, and adds "retriable" methods for the server. Each of those runs its
 * JDBC work through RetriableTask, again on a fresh connection after an SQLRecoverableException,
 * so an input stream is read into memory first and a read is complete before anything is written
 * to an output stream. Failures reach the caller as CaptureException, except in the two load
 * methods, which are called while JPA loads an entity and log the failure and return null.
 *
 * Barcodes and document indexes are kept in their own tables keyed by item ID and document ID,
 * ECITEMBARCODES(ECITEMID, ECBARCODEDATA) and ECDOCUMENTINDEXES(ECDOCUMENTID, ECINDEXDATA), so
 * they can be written before the owning row has been flushed by JPA.
 */
package oracle.odc.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.sql.Types;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingException;

import oracle.odc.entity.BatchItemEntity;
import oracle.odc.entity.CaptureObjectEntity;
import oracle.odc.exception.CaptureException;

public class BlobManager extends oracle.oddc.dbutil.BlobManager {

    private static final Logger LOGGER = Logger.getLogger(BlobManager.class.getName());

    private static final String ITEM_BARCODES_TABLE = "ECITEMBARCODES";
    private static final String ITEM_BARCODES_KEY = "ECITEMID";
    private static final String ITEM_BARCODES_DATA = "ECBARCODEDATA";
    private static final String DOCUMENT_INDEXES_TABLE = "ECDOCUMENTINDEXES";
    private static final String DOCUMENT_INDEXES_KEY = "ECDOCUMENTID";
    private static final String DOCUMENT_INDEXES_DATA = "ECINDEXDATA";

    /**
     * Replaces the data of an existing capture object row.
     */
    public void retriableStreamObjectToDatabase(final CaptureObjectEntity coe, InputStream is) throws CaptureException {
        final byte[] data = readFully(is);
        retry(new Callable<Void>() {
            public Void call() throws Exception {
                streamObjectToDatabase(coe, new ByteArrayInputStream(data));
                return null;
            }
        });
    }

    /**
     * Inserts the capture object row, with every column of the entity and the data. The caller runs in a
     * transaction of its own, so a workspace made by a transaction still open (a workspace copy) is not found and
     * the entity comes without it: the row then takes the workspace ID that the object itself was given.
     */
    public void retriableInsertObjectIntoDatabase(final CaptureObjectEntity coe, InputStream is) throws CaptureException {
        final byte[] data = readFully(is);
        final String workspaceID = coe.getWorkspace() != null ? coe.getWorkspace().getWorkspaceID() : workspaceOf(coe, data);
        retry(new Callable<Void>() {
            public Void call() throws Exception {
                try (Connection conn = getCaptureConnection();
                     PreparedStatement stmt = conn.prepareStatement(
                         "INSERT INTO ECCAPTUREOBJECTS (ECOBJECTID, ECPARENTOBJECTID, ECPRODUCTID, ECWORKSPACEID, "
                         + "ECCLASSNAME, ECOBJECTDATA) VALUES (?,?,?,?,?,?)")) {
                    stmt.setString(1, coe.getObjectID());
                    stmt.setString(2, coe.getParentObjectID());
                    stmt.setString(3, coe.getProductID());
                    stmt.setInt(4, Integer.parseInt(workspaceID));
                    stmt.setString(5, coe.getClassName());
                    stmt.setBytes(6, data);
                    stmt.executeUpdate();
                }
                return null;
            }
        });
    }

    private static String workspaceOf(CaptureObjectEntity coe, byte[] data) throws CaptureException {
        coe.setObjectData(data);
        try {
            Object object = CaptureObjectEntity.captureEntityToObject(coe);
            return (String) object.getClass().getMethod("getWorkspaceID").invoke(object);
        } catch (Exception e) {
            throw new CaptureException(e);
        }
    }

    /**
     * Reads a capture object's data as UTF-8 text, as scripts are stored; null when there is none.
     */
    public String retriableStreamToString(final String objectID) throws CaptureException {
        byte[] data = retry(new Callable<byte[]>() {
            public byte[] call() throws Exception {
                return readBytes("SELECT ECOBJECTDATA FROM ECCAPTUREOBJECTS WHERE ECOBJECTID=?", objectID);
            }
        });
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    /**
     * Stores a batch item's data. An item that has no row yet, as one just built by an import or
     * a processor, is inserted with every column of the entity; an existing row gets only the new
     * data. Failed attempts are logged to the given logger.
     */
    public void retriableStreamBatchItemToDatabase(final BatchItemEntity bie, InputStream is, final Logger logger)
        throws CaptureException, NamingException, SQLException, IOException {
        final byte[] data = readFully(is);
        retry(new Callable<Void>() {
            public Void call() throws Exception {
                try {
                    if (readExists("SELECT ECITEMID FROM ECBATCHITEMS WHERE ECITEMID=?", bie.getItemID())) {
                        streamBatchItemToDatabase(bie, new ByteArrayInputStream(data));
                    } else {
                        insertBatchItem(bie, data);
                    }
                } catch (SQLRecoverableException ex) {
                    logger.log(Level.WARNING, "Storing batch item " + bie.getItemID() + " failed: " + ex.getMessage(), ex);
                    throw ex;
                }
                return null;
            }
        });
    }

    /**
     * Writes a batch item's data to os, which stays open; nothing is written when there is none.
     */
    public void retriableStreamBatchItemToClient(final BatchItemEntity item, OutputStream os) throws CaptureException {
        byte[] data = retry(new Callable<byte[]>() {
            public byte[] call() throws Exception {
                return readBytes("SELECT ECITEMDATA FROM ECBATCHITEMS WHERE ECITEMID=?", item.getItemID());
            }
        });
        if (data != null) {
            try {
                os.write(data);
            } catch (IOException e) {
                throw new CaptureException(e);
            }
        }
    }

    /**
     * @return the serialized barcodes stored for the item, or null when none are stored or the
     *         read fails
     */
    public byte[] retriableLoadItemBarcodes(String itemID) {
        return loadKeyedData(ITEM_BARCODES_TABLE, ITEM_BARCODES_KEY, ITEM_BARCODES_DATA, itemID);
    }

    public void retriablePersistItemBarcodes(String itemID, InputStream is) throws CaptureException {
        persistKeyedData(ITEM_BARCODES_TABLE, ITEM_BARCODES_KEY, ITEM_BARCODES_DATA, itemID, readFully(is));
    }

    /**
     * @return the serialized index values stored for the document, or null when none are stored
     *         or the read fails
     */
    public byte[] retriableLoadDocumentIndexes(String documentID) {
        return loadKeyedData(DOCUMENT_INDEXES_TABLE, DOCUMENT_INDEXES_KEY, DOCUMENT_INDEXES_DATA, documentID);
    }

    public void retriablePersistDocumentIndexes(String documentID, InputStream is) throws CaptureException {
        persistKeyedData(DOCUMENT_INDEXES_TABLE, DOCUMENT_INDEXES_KEY, DOCUMENT_INDEXES_DATA, documentID, readFully(is));
    }

    private byte[] loadKeyedData(String table, String keyColumn, String dataColumn, final String key) {
        final String sql = "SELECT " + dataColumn + " FROM " + table + " WHERE " + keyColumn + "=?";
        try {
            return retry(new Callable<byte[]>() {
                public byte[] call() throws Exception {
                    return readBytes(sql, key);
                }
            });
        } catch (CaptureException e) {
            LOGGER.log(Level.SEVERE, "Failed to load " + dataColumn + " for " + key, e);
            return null;
        }
    }

    /**
     * Updates the row for key, or inserts it when there is none.
     */
    private void persistKeyedData(String table, String keyColumn, String dataColumn, final String key, final byte[] data)
        throws CaptureException {
        final String update = "UPDATE " + table + " SET " + dataColumn + "=? WHERE " + keyColumn + "=?";
        final String insert = "INSERT INTO " + table + " (" + keyColumn + ", " + dataColumn + ") VALUES (?,?)";
        retry(new Callable<Void>() {
            public Void call() throws Exception {
                try (Connection conn = getCaptureConnection()) {
                    int rows;
                    try (PreparedStatement stmt = conn.prepareStatement(update)) {
                        stmt.setBytes(1, data);
                        stmt.setString(2, key);
                        rows = stmt.executeUpdate();
                    }
                    if (rows == 0) {
                        try (PreparedStatement stmt = conn.prepareStatement(insert)) {
                            stmt.setString(1, key);
                            stmt.setBytes(2, data);
                            stmt.executeUpdate();
                        }
                    }
                }
                return null;
            }
        });
    }

    private void insertBatchItem(BatchItemEntity bie, byte[] data) throws SQLException, NamingException {
        try (Connection conn = getCaptureConnection();
             PreparedStatement stmt = conn.prepareStatement(
                 "INSERT INTO ECBATCHITEMS (ECITEMID, ECBATCHID, ECSOURCEFILENAME, ECSOURCEFORMAT, ECORIGINALITEMID, "
                 + "ECORIGINALITEMINDEX, ECPATCHCODE, ECANNOTATION, ECENDORSEMENT, ECSTATUS, ECBARCODECOUNT, "
                 + "ECDOCUMENTLINKCOUNT, ECFILELENGTH, ECLASTMODIFIED, ECITEMDATA) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)")) {
            stmt.setString(1, bie.getItemID());
            stmt.setInt(2, Integer.parseInt(bie.getBatchEntity().getId()));
            stmt.setString(3, bie.getSourceFileName());
            stmt.setString(4, bie.getSourceFormat());
            stmt.setString(5, bie.getOriginalItemID());
            setInteger(stmt, 6, bie.getOriginalItemIndex());
            setInteger(stmt, 7, bie.getPatchCode());
            stmt.setString(8, bie.getAnnotation());
            stmt.setString(9, bie.getEndorsement());
            stmt.setString(10, bie.getStatus());
            setInteger(stmt, 11, bie.getBarcodeCount());
            setInteger(stmt, 12, bie.getLinkCount());
            setLong(stmt, 13, bie.getFileLength());
            setLong(stmt, 14, bie.getLastModified());
            stmt.setBytes(15, data);
            stmt.executeUpdate();
        }
    }

    private static void setInteger(PreparedStatement stmt, int index, Integer value) throws SQLException {
        if (value == null) {
            stmt.setNull(index, Types.INTEGER);
        } else {
            stmt.setInt(index, value);
        }
    }

    private static void setLong(PreparedStatement stmt, int index, Long value) throws SQLException {
        if (value == null) {
            stmt.setNull(index, Types.BIGINT);
        } else {
            stmt.setLong(index, value);
        }
    }

    /**
     * The first column of the row for key, or null when there is no row.
     */
    private byte[] readBytes(String sql, String key) throws SQLException, NamingException {
        try (Connection conn = getCaptureConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, key);
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next() ? rs.getBytes(1) : null;
            }
        }
    }

    private boolean readExists(String sql, String key) throws SQLException, NamingException {
        try (Connection conn = getCaptureConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, key);
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next();
            }
        }
    }

    /**
     * A new connection to the data source named by the oracle.odc.capturedsn system property,
     * after the name has passed DBUtil.validateJDBCSourceName.
     */
    private static Connection getCaptureConnection() throws SQLException, NamingException {
        String captureDSN = (String) System.getProperties().get("oracle.odc.capturedsn");
        DBUtil.validateJDBCSourceName(captureDSN);
        return DBUtil.getJDBCConnection(captureDSN);
    }

    /**
     * Reads the whole stream and closes it.
     */
    private static byte[] readFully(InputStream is) throws CaptureException {
        try (InputStream in = is) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new CaptureException(e);
        }
    }

    private static <T> T retry(Callable<T> task) throws CaptureException {
        try {
            return new RetriableTask<T>(SQLRecoverableException.class, task).call();
        } catch (CaptureException e) {
            throw e;
        } catch (Exception e) {
            throw new CaptureException(e);
        }
    }
}
