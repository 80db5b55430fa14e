/*
 * Records the state of a batch lock handled across a cluster: the lock ID, whether the batch has
 * been released, and how many attempts were made. It round-trips through Java serialization via
 * SerializationUtil, so an instance can be stored as bytes and restored later.
 */
package oracle.odc.importprocessor.email;

import java.io.IOException;
import java.io.Serializable;

import oracle.odc.util.SerializationUtil;

public class HATokenState implements Serializable
{

    /**
     * Fixed at 1, so changing fields incompatibly breaks reading bytes written earlier.
     */
    private static final long serialVersionUID = 1L;
    private String            batchLockID;
    private boolean           batchReleased    = false;
    private int               attemptsCount    = 0;

    /**
     * Null or empty bytes give a fresh state, with no lock ID, not released and zero attempts,
     * instead of an error.
     */
    public static HATokenState deserializeFromByteArray(byte[] data)
            throws IOException, ClassNotFoundException
    {
        HATokenState tokenState = null;
        if ((data != null) && (data.length != 0))
        {
            tokenState = SerializationUtil.deserializeFromByteArray(
                    HATokenState.class, data);
        }
        else
        {
            tokenState = new HATokenState();
        }
        return tokenState;
    }

    public byte[] serializeToByteArray() throws IOException
    {
        return SerializationUtil.serializeToByteArray(this);
    }

    public void setBatchReleased(boolean batchReleased)
    {
        this.batchReleased = batchReleased;
    }

    public boolean isBatchReleased()
    {
        return batchReleased;
    }

    public void setBatchLockID(String batchLockID)
    {
        this.batchLockID = batchLockID;
    }

    public String getBatchLockID()
    {
        return batchLockID;
    }

    public int getAttemptsCount()
    {
        return attemptsCount;
    }

    /**
     * No range check; callers keep the count and may set any int.
     */
    public void setAttemptsCount(int attemptsCount)
    {
        this.attemptsCount = attemptsCount;
    }
}
