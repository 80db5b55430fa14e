/*
 * Moves binary content between JDBC BLOB columns and Java streams. Two methods write an
 * InputStream into the data column of a capture-object row or a batch-item row. Two others read
 * such a column back and copy it to an OutputStream in fixed-size chunks. Every method gets its
 * own connection from connectToCaptureDataSource, which finds a DataSource through JNDI under the
 * name held in a system property. Callers hand over stream ownership: the write methods close the
 * input stream and the read methods close the output stream when they finish.
 */
package oracle.oddc.dbutil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;
import javax.sql.rowset.serial.SerialBlob;

import oracle.odc.entity.BatchItemEntity;
import oracle.odc.entity.CaptureObjectEntity;
import oracle.odc.util.DBUtil;

public class BlobManager
{
    /**
     * Chunk length for the read loops is 8 * 1024 + 8 = 8200 bytes, so a 20000-byte blob is copied
     * as 8200, 8200 and 3600 bytes.
     */
    protected static final Integer BUFFER_SIZE = 1024 * 8 + 8;

    /**
     * Replaces the ECOBJECTDATA bytes of the row whose ECOBJECTID matches the entity's object ID.
     * The driver reads the stream while the update executes, so the stream must stay open until
     * then. Lookup and SQL failures propagate to the caller.
     */
    public void streamObjectToDatabase(CaptureObjectEntity coe, InputStream is) throws SQLException, Exception
    {
        Connection conn = null;
        PreparedStatement stmt = null;
        String sql = null;

        try
        {
            conn = connectToCaptureDataSource();
            sql = "UPDATE ECCAPTUREOBJECTS SET ECOBJECTDATA=? WHERE ECOBJECTID=?";

            stmt = conn.prepareStatement(sql);
            stmt.setBinaryStream(1, is);
            stmt.setString(2, coe.getObjectID());
            stmt.executeUpdate();
        }
        finally
        {
            // Closes the statement, then the connection, then the caller's stream, so the stream
            // is closed here even when the update fails.
            if (stmt != null)
                stmt.close();
            if (conn != null)
                conn.close();
            if (is != null)
                is.close();
        }
    }

    /**
     * Same flow as streamObjectToDatabase, but against ECBATCHITEMS, keyed by the batch item's ID.
     */
    public void streamBatchItemToDatabase(BatchItemEntity bie, InputStream is) throws SQLException, Exception
    {
        Connection conn = null;
        PreparedStatement stmt = null;
        String sql = null;

        try
        {
            conn = connectToCaptureDataSource();
            sql = "UPDATE ECBATCHITEMS SET ECITEMDATA=? WHERE ECITEMID=?";

            stmt = conn.prepareStatement(sql);
            stmt.setBinaryStream(1, is);
            stmt.setString(2, bie.getItemID());
            stmt.executeUpdate();
        }
        finally
        {
            if (stmt != null)
                stmt.close();
            if (conn != null)
                conn.close();
            if (is != null)
                is.close();
        }
    }

    /**
     * Each call does a fresh JNDI lookup of the name stored in the oracle.odc.capturedsn system
     * property, after first passing that name to DBUtil.validateJDBCSourceName. It returns a new
     * connection that the caller must close. A RuntimeException is logged and turns into a null
     * return, while checked naming and SQL errors propagate.
     */
    private Connection connectToCaptureDataSource() throws SQLException, NamingException, Exception
    {
        InitialContext ctx;
        try
        {
            String captureDSN = (String) (System.getProperties().get("oracle.odc.capturedsn"));
            DBUtil.validateJDBCSourceName(captureDSN);
            ctx = new InitialContext();
            DataSource ds = (DataSource) ctx.lookup( captureDSN );
            return ds.getConnection();
        }
        catch (RuntimeException ex)
        {
            Logger.getLogger( "global" ).log( Level.SEVERE, null, ex );
        }
        return null;
    }


    /**
     * Copies the ECOBJECTDATA blob for objectID to os and reports nothing back to the caller,
     * because failures are logged rather than thrown.
     */
    public void streamToClient(String objectID, OutputStream os)
    {
        Connection conn = null;

        try
        {
            conn = connectToCaptureDataSource();
            PreparedStatement stmt = conn.prepareStatement("SELECT ECOBJECTDATA FROM ECCAPTUREOBJECTS WHERE ECOBJECTID=?");
            stmt.setString(1, objectID);

            ResultSet rs = stmt.executeQuery();
            rs.next();
            // The column holds bytes (bytea), which the driver does not read as a Blob.
            Blob blob = new SerialBlob(rs.getBytes(1));

            long blobSize = blob.length();
            long whatsLeft = blobSize;
            // JDBC blob positions start at 1, not 0.
            long position = 1;

            try
            {
                while (whatsLeft > 0)
                {
                    // Takes a full chunk while more than 8200 bytes remain, then the remainder;
                    // with 20000 bytes the reads start at positions 1, 8201 and 16401.
                    long buffSize = (whatsLeft > BUFFER_SIZE ? BUFFER_SIZE : whatsLeft);
                    byte[] buffer = blob.getBytes(position, (int) buffSize);
                    os.write(buffer, 0, (int) buffSize);
                    position += buffSize;
                    whatsLeft -= buffSize;
                }
            }
            catch (Exception e)
            {
                System.out.println(e.getStackTrace());
            }
            finally
            {
                // The output stream is closed whether or not the copy finished.
                if (os != null)
                {
                    os.close();
                }
            }

            // Reached only when nothing escaped the copy block; the catch blocks below close just
            // the connection.
            rs.close();
            stmt.close();
            conn.close();
        }
        catch (RuntimeException e)
        {
            Logger.getLogger( "global" ).log(Level.SEVERE, null, e );
            try
            {
                if (conn != null)
                    conn.close();
            }
            catch (SQLException ex1)
            {
            }
        }
        catch (SQLException e)
        {
            Logger.getLogger( "global" ).log(Level.SEVERE, null, e );
            try
            {
                if (conn != null)
                    conn.close();
            }
            catch (SQLException ex1)
            {
            }
        }
        catch (NamingException e)
        {
            Logger.getLogger( "global" ).log(Level.SEVERE, null, e );
            try
            {
                if (conn != null)
                    conn.close();
            }
            catch (SQLException ex1)
            {
            }
        }
        catch (Exception e)
        {
            Logger.getLogger( "global" ).log(Level.SEVERE, null, e );
            try
            {
                if (conn != null)
                    conn.close();
            }
            catch (SQLException ex1)
            {

            }
        }
    }

    /**
     * Batch-item variant of streamToClient that closes the result set, statement and connection in
     * its finally block. Each close has its own try, so a failing close does not skip the next
     * one.
     */
    public void streamBatchItemToClient(BatchItemEntity item, OutputStream os)
    {
        Connection conn = null;
        ResultSet rs = null;
        PreparedStatement stmt = null;
        String sql = null;

        try
        {
            conn = connectToCaptureDataSource();
            sql = "SELECT ECITEMDATA FROM ECBATCHITEMS WHERE ECITEMID=?";
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, item.getItemID());

            rs = stmt.executeQuery();
            rs.next();

            // The column holds bytes (bytea), which the driver does not read as a Blob.
            Blob blob = new SerialBlob(rs.getBytes(1));

            long blobSize = blob.length();
            long whatsLeft = blobSize;
            long position = 1;

            try
            {
                while (whatsLeft > 0)
                {
                    long buffSize = (whatsLeft > BUFFER_SIZE ? BUFFER_SIZE : whatsLeft);
                    byte[] buffer = blob.getBytes(position, (int) buffSize);
                    os.write(buffer, 0, (int) buffSize);
                    position += buffSize;
                    whatsLeft -= buffSize;
                }
            }
            catch (IOException e)
            {
                //the client must have killed the pipe
            }
            finally
            {
                if (os != null)
                    os.close();
            }
        }
        catch (RuntimeException e)
        {
            Logger.getLogger( "global" ).log(Level.SEVERE, null, e );
        }
        catch (SQLException e)
        {
            Logger.getLogger( "global" ).log(Level.SEVERE, null, e );
        }
        catch (NamingException e)
        {
            Logger.getLogger( "global" ).log(Level.SEVERE, null, e );
        }
        catch (Exception e)
        {
            Logger.getLogger( "global" ).log(Level.SEVERE, null, e );
        }
        finally
        {
            // Each resource is null-checked because the failure may have come before it was
            // created.
            if (rs != null)
            {
                try
                {
                    rs.close();
                }
                catch (SQLException e)
                {
                    //ignore
                }
            }
            if (stmt != null)
            {
                try
                {
                    stmt.close();
                }
                catch (SQLException e)
                {
                    //ignore
                }
            }
            if (conn != null)
            {
                try
                {
                    conn.close();
                }
                catch (SQLException e)
                {
                    //ignore
                }
            }
        }
    }

}
