/*
 * Serves batch-item content over the exchange protocol. A download looks up a readable batch item
 * and streams its stored bytes to the client. An upload checks the batch lock, writes the incoming
 * bytes into the item's row, then records the size and timestamp through the batch manager.
 * Session beans come from factory methods of the superclass.
 */
package oracle.oddc.handlerimpl;

import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.Map;

import javax.naming.NamingException;
import javax.servlet.ServletException;

import oracle.odc.batchmanager.BatchManagerSession;
import oracle.odc.captureobjectmanager.CaptureObjectManagerSession;
import oracle.odc.entity.BatchItemEntity;
import oracle.odc.exception.BatchLockException;
import oracle.odc.exception.CaptureException;
import oracle.oddc.checksum.ChecksumInputStream;
import oracle.oddc.dbutil.BlobManager;

public class BatchItemExchangeHandler extends AbstractBatchItemExchangeHandler
{
    @Override
    public void processPingRequest(Map<String, String> parameters)
    {
    }

    @Override
    public void processDownloadRequest(Map<String, String> parameters, OutputStream os) throws ServletException
    {
        // A missing batchItemID is rejected before any session is created.
        String batchItemID = parameters.get("batchItemID");
        if (batchItemID == null)
        {
            throw new ServletException("The item id is missing from the request");
        }
        
        BatchManagerSession batchManagerSession = null;
        try
        {
            batchManagerSession = createBatchManagerSession();
            BatchItemEntity bie = batchManagerSession.findReadableBatchItemByID(batchItemID);
            BlobManager bm = new BlobManager();
            // streamBatchItemToClient logs its own failures, so only the session lookup and the
            // item search can surface here as a ServletException.
            bm.streamBatchItemToClient(bie, os);
        }
        catch (NamingException e)
        {
            throw new ServletException(e);
        }
        catch (CaptureException e)
        {
            throw new ServletException(e);
        }   
    }

    @Override
    public void processUploadRequest(Map<String, String> parameters, InputStream is) throws ServletException
    {
        BatchManagerSession batchManagerSession = null;
        CaptureObjectManagerSession odcSession = null;
        try
        {
            batchManagerSession = createBatchManagerSession();
            odcSession = createODCSession();
        }
        catch (NamingException e)
        {
            throw new ServletException(e);
        }
        String batchLockID = parameters.get("batchLockID");
        String itemID = parameters.get("batchItemID");
        // A missing or non-numeric fileDate fails here with NumberFormatException, outside the
        // ServletException wrapping; a value of 0 is rejected by the check below.
        long dateTime = Long.parseLong(parameters.get("fileDate"));

        if (batchLockID == null || itemID == null || dateTime == 0)
        {
            throw new ServletException("Invalid parameters passed to FileExchangeServlet");
        }

        try
        {
            // testLock runs before any bytes are written to the item's row.
            batchManagerSession.testLock(batchLockID);

            BatchItemEntity bie = batchManagerSession.findBatchItemByID(itemID);

            BlobManager bm = new BlobManager();
            bm.streamBatchItemToDatabase(bie, is);

            // The caller must pass a ChecksumInputStream, and any other stream type ends in a
            // ClassCastException wrapped as a ServletException. The byte count is read after the
            // update has consumed the stream, so it reflects the whole upload.
            ChecksumInputStream cis = (ChecksumInputStream) is;

            bie.setFileLength(cis.getTotalRead());
            bie.setModified(dateTime);
            batchManagerSession.persistBatchItem(batchLockID, bie);
        }
        catch (BatchLockException ble)
        {
            throw new ServletException(ble);
        }
        catch (SQLException e)
        {
            throw new ServletException(e);
        }
        catch (Exception e)
        {
            throw new ServletException(e);
        }
    }

}
