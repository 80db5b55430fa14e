/*
 * A handler of the FileExchange servlet: it moves one file between the client and the server.
 * The servlet makes a new instance, through its public no-argument constructor, for each request
 * and passes the request's query parameters, undecoded, to the method of the operation.
 */
package oracle.oddc.handler;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import javax.servlet.ServletException;

public interface ExchangeHandler
{
    /**
     * Writes the requested file to the client.
     *
     * @param parameters the request's query parameters
     * @param os the response stream; the caller closes it
     */
    void processDownloadRequest(Map<String, String> parameters, OutputStream os) throws ServletException;

    /**
     * Stores the file the client sends.
     *
     * @param parameters the request's query parameters
     * @param is the request body
     */
    void processUploadRequest(Map<String, String> parameters, InputStream is) throws ServletException;

    /**
     * Answers a ping request.
     *
     * @param parameters the request's query parameters
     */
    void processPingRequest(Map<String, String> parameters);
}
