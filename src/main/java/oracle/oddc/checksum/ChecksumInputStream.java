/*
 * An input stream that adds every byte read through it to a checksum (FileExchange uses a
 * CRC32, whose value it sends back to the client) and counts the bytes, so an upload handler
 * knows the length of what it stored.
 */
package oracle.oddc.checksum;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CheckedInputStream;
import java.util.zip.Checksum;

public class ChecksumInputStream extends CheckedInputStream
{
    private long totalRead;

    public ChecksumInputStream(Checksum checksum, InputStream in)
    {
        super(in, checksum);
    }

    @Override
    public int read() throws IOException
    {
        int b = super.read();
        if (b != -1)
        {
            totalRead++;
        }
        return b;
    }

    @Override
    public int read(byte[] buf, int off, int len) throws IOException
    {
        int count = super.read(buf, off, len);
        if (count > 0)
        {
            totalRead += count;
        }
        return count;
    }

    /**
     * @return the number of bytes read so far, skipped bytes included
     */
    public long getTotalRead()
    {
        return totalRead;
    }
}
