/*
 * Stand-in for oracle.stellent.ridc.IdcClientException, the error of the content server client:
 * a request that could not be made or a service the server could not carry out.
 */
package oracle.stellent.ridc;

public class IdcClientException extends Exception {

    private static final long serialVersionUID = 1L;

    public IdcClientException(String message) {
        super(message);
    }

    public IdcClientException(Throwable cause) {
        super(cause);
    }
}
