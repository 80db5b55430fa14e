/*
 * Static JDBC helpers built around a JNDI `DataSource` lookup. They cover a separate name
 * validator, metadata listings of schemas, tables or views and columns, and a batch-ID allocator.
 * The allocator increments a row-locked counter and inserts the batch row in one transaction.
 * Barcode blob reads and writes are handed to `BlobManager`. Name validation is its own call and
 * must run before `getJDBCConnection` for its checks to apply.
 */
package oracle.odc.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import oracle.odc.entity.BatchEntity;

/**
 * Data Source related database methods.
 *
 */
public class DBUtil {
    
    /**
     * Number of repeat attempts `getNextBatchID` makes after a `SQLException`. With 100, the body
     * runs at most 101 times before rolling back and rethrowing.
     */
    private static final int MAX_RETRIES =100; 
    
  /**
   * Uses a new default `InitialContext` for each call. The caller owns the returned connection and
   * must close it. A bound object that is not a `DataSource` fails with `ClassCastException`.
   */
  public static Connection getJDBCConnection(String jndiSourceName)
    throws NamingException, SQLException {
    String sourceName = jndiSourceName;
    InitialContext ic = new InitialContext();
    DataSource ds = (DataSource)ic.lookup(sourceName);
    return ds.getConnection();
  }

  /**
   * Throws `NamingException` after trimming for null, blank or over-256-character names. It also
   * rejects any name starting with a listed scheme or containing "://", with characters outside
   * letters, digits and `_ . / : -`, or outside a JDBC namespace. For example, "jdbc/capture"
   * passes, while "LDAP:x" and "jdbc/a b" fail. The trimmed form is not returned.
   */
  public static void validateJDBCSourceName(String jndiSourceName)
      throws NamingException {
    if (jndiSourceName == null) {
      throw new NamingException("Invalid JDBC source name");
    }
    String trimmedName = jndiSourceName.trim();
    if (trimmedName.length() == 0 || trimmedName.length() > 256) {
      throw new NamingException("Invalid JDBC source name");
    }
    // Lower-casing makes the scheme prefix checks case-insensitive.
    String lowerName = trimmedName.toLowerCase();
    if (lowerName.startsWith("ldap:")
        || lowerName.startsWith("ldaps:")
        || lowerName.startsWith("rmi:")
        || lowerName.startsWith("iiop:")
        || lowerName.startsWith("corba:")
        || lowerName.startsWith("corbaname:")
        || lowerName.startsWith("corbaloc:")
        || lowerName.startsWith("dns:")
        || lowerName.startsWith("nis:")
        || lowerName.startsWith("http:")
        || lowerName.startsWith("https:")
        || lowerName.startsWith("t3:")
        || lowerName.startsWith("file:")
        || lowerName.indexOf("://") >= 0) {
      throw new NamingException("Invalid JDBC source name");
    }
    if (!trimmedName.matches("[A-Za-z0-9_./:-]+")
        || !isJDBCJndiName(trimmedName)) {
      throw new NamingException("Invalid JDBC source name");
    }
  }

  /**
   * The last test admits "/jdbc/" anywhere, so "java:comp/x/jdbc/ds" also passes.
   */
  private static boolean isJDBCJndiName(String sourceName) {
    return sourceName.startsWith("jdbc/")
        || sourceName.startsWith("java:comp/env/jdbc/")
        || sourceName.startsWith("java:app/jdbc/")
        || sourceName.startsWith("java:module/jdbc/")
        || sourceName.startsWith("java:global/jdbc/")
        || sourceName.startsWith("java:/jdbc/")
        || sourceName.indexOf("/jdbc/") >= 0;
  }

  /**
   * Collects `TABLE_SCHEM` from each metadata row in driver order, returning an empty list when
   * there are none.
   */
  public static List<String> loadSchemas(Connection connection)
    throws SQLException {
    List<String> schemas = new ArrayList<String>();
    DatabaseMetaData meta = connection.getMetaData();
    ResultSet rs = meta.getSchemas();
    while (rs.next()) {
      schemas.add(rs.getString("TABLE_SCHEM"));
    }
    rs.close();
    return schemas;
  }

  /**
   * A null catalog does not narrow the search. Passing true for `loadViews` adds `VIEW` to the
   * type filter. Unlike `loadTableFields`, the schema is passed unchanged.
   */
  public static List<String> loadSchemaTables(Connection conn, String schema,
                                              boolean loadViews)
    throws SQLException {
    List<String> tables = new ArrayList<String>();
    DatabaseMetaData meta = conn.getMetaData();
    String[] type;
    if (loadViews) {
      type = new String[] { "VIEW", "TABLE" };
    } else {
      type = new String[] { "TABLE" };
    }
    ResultSet rs = meta.getTables(null, schema, null, type);
    while (rs.next()) {
      tables.add(rs.getString("TABLE_NAME"));
    }
    rs.close();
    return tables;
  }

  /**
   * Each entry is tab-separated as column name, type name, `java.sql.Types` code and
   * `DECIMAL_DIGITS`, e.g. "ID\tNUMBER\t2\t0". A SQL NULL digit count reads as 0. The table name
   * is matched as given, as loadSchemaTables lists it (the name the database stores: lower case
   * for an ordinary table on PostgreSQL, upper case on databases that fold names that way).
   */
  public static List<String> loadTableFields(Connection conn, String schema,
                                             String table)
    throws SQLException {
    List<String> fields = new ArrayList<String>();
    DatabaseMetaData meta = conn.getMetaData();
    ResultSet rs = meta.getColumns(null, schema, table, "%");
    
    while (rs.next()) {
      fields.add(rs.getString("COLUMN_NAME") + "\t" + rs.getString("TYPE_NAME") + "\t" +
                 rs.getShort("DATA_TYPE") + "\t" + rs.getInt("DECIMAL_DIGITS"));
    }
    rs.close();
    return fields;
  }
  
  /*
   * Increments the BATCH_ID key in ECCAPTUREKEYS and inserts the batch row,
   * retrying on SQL errors up to MAX_RETRIES times.
   */
  public static int getNextBatchID(BatchEntity be) throws NamingException, SQLException {    
    int batchID = 0;
    // The data source name comes from system property `oracle.odc.capturedsn` and goes straight to
    // the lookup.
    String captureDSN = (String)System.getProperties().get("oracle.odc.capturedsn");
    Connection conn = getJDBCConnection(captureDSN);
    // The prior auto-commit mode is restored in the outer finally before close, so the connection
    // leaves with the mode it arrived with.
    boolean autoCommit = true;
    PreparedStatement stmtKeys = null;
    PreparedStatement stmtCreateBatch = null;
    try{
    autoCommit = conn.getAutoCommit();
    conn.setAutoCommit(false);
    // PostgreSQL refuses the change inside a started transaction, where the connection may already be
    // (its default is read committed).
    if (conn.getTransactionIsolation() != Connection.TRANSACTION_READ_COMMITTED)
      conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
    // `FOR UPDATE` locks the `BATCH_ID` counter row until commit, so concurrent callers serialise
    // and get distinct values. The scrollable updatable cursor lets the new value be written back
    // through the result set.
    String sqlSelectKeys = "SELECT ECID, ECVALUE FROM ECCAPTUREKEYS WHERE ECID=? FOR UPDATE";
    stmtKeys = conn.prepareStatement(sqlSelectKeys, ResultSet.TYPE_SCROLL_SENSITIVE, 
                                                       ResultSet.CONCUR_UPDATABLE);
    String sqlInsert = "INSERT INTO ECBATCHES (ECID, ECWORKSPACEID, ECDATETIME, " + 
      "ECLASTMODIFIEDDATETIME, ECSTATE, ECUSERID, ECWORKSTATIONID, ECLASTMODIFIEDUSERID, " + 
      "ECNAME, ECPRIORITY, ECLASTITEMNUMBER, ECITEMCOUNT, ECCOMMENT) " + 
      "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)";
    stmtCreateBatch = conn.prepareStatement(sqlInsert);
    
    ResultSet rs = null;
    int retries=0;

    loop:while(true){
        try{
          stmtKeys.setString(1, "BATCH_ID");
          rs = stmtKeys.executeQuery();
          rs.next();
          batchID = rs.getInt(2);
          // For example, a stored 41 becomes 42, which is written back and used as the new batch's
          // `ECID`.
          batchID++;
          rs.updateObject(1, rs.getObject(1));
          rs.updateInt(2, batchID);
          rs.updateRow();
          
          // A null comment is replaced on the entity itself with an empty array, so the binary
          // column receives an empty stream.
          if (be.getComment() == null) {
            be.setComment(new byte[0]);
          }
          
          ByteArrayInputStream bis = new ByteArrayInputStream (be.getComment());
          stmtCreateBatch.setInt(1, batchID);
          // A non-numeric workspace ID throws `NumberFormatException`, which is not a
          // `SQLException` and so leaves the loop without a retry.
          stmtCreateBatch.setInt(2, Integer.parseInt(be.getWorkspace().getWorkspaceID()));
          stmtCreateBatch.setTimestamp(3, new Timestamp(be.getDateTime().getTime()));
          stmtCreateBatch.setTimestamp(4, new Timestamp(be.getLastModifiedDateTime().getTime()));
          stmtCreateBatch.setInt(5, be.getState());
          stmtCreateBatch.setString(6, be.getUserID());
          stmtCreateBatch.setString(7, be.getWorkstationID());
          stmtCreateBatch.setString(8, be.getLastModifiedUserID());
          stmtCreateBatch.setString(9, be.getBatchName());
          stmtCreateBatch.setInt(10, be.getPriority());
          stmtCreateBatch.setInt(11, be.getLastItemNumber());
          stmtCreateBatch.setInt(12, be.getItemCount());
          stmtCreateBatch.setBinaryStream(13, bis);
          stmtCreateBatch.execute();
          // The counter update and the batch insert commit together, so an ID is consumed only
          // when its row is stored.
          conn.commit();
          break loop;
        }catch(SQLException ex){
          if(retries<MAX_RETRIES){
            conn.rollback();
            retries++;
            System.out.println("Retry count="+retries);
          } else {
            conn.rollback();
            throw ex;
          }
        } finally {
          if (rs!= null) {
                rs.close();
          }
        }    
    }
    } catch (RuntimeException e) {
      conn.rollback();
      throw e;
    } finally {
      if (stmtKeys != null) {
        stmtKeys.close();
      }
      if (stmtCreateBatch != null) {
        stmtCreateBatch.close();
      }
      
      if (conn != null) {
        try {
          conn.setAutoCommit(autoCommit);
        } finally {
          conn.close();
        }
      }
    }
    // Reached only after a commit, so the value returned is the committed ID.
    return batchID;
  }
  
  /**
   * Delegates to `retriableLoadItemBarcodes` on a fresh `BlobManager` for each call.
   */
  public static byte[] loadItemBarcodes(String itemID) {
      BlobManager bm = new BlobManager();
      return bm.retriableLoadItemBarcodes(itemID);
  }
  
  /**
   * Delegates to `retriablePersistItemBarcodes` on a fresh `BlobManager`; any exception from it
   * propagates to the caller.
   */
  public static void persistItemBarcodes(String itemID, InputStream is) throws Exception {
      BlobManager bm = new BlobManager();
      bm.retriablePersistItemBarcodes(itemID, is);
  }
}
