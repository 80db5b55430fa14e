/*
 * An output stream that adds every byte written through it to a checksum (FileExchange uses a
 * CRC32 and reports its value to the client after a download).
 */
package oracle.oddc.checksum;

import java.io.OutputStream;
import java.util.zip.CheckedOutputStream;
import java.util.zip.Checksum;

public class ChecksumOutputStream extends CheckedOutputStream
{
    public ChecksumOutputStream(Checksum checksum, OutputStream out)
    {
        super(out, checksum);
    }
}
