/*
 * Stand-in for oracle.stellent.ridc.protocol.ServiceResponse, the answer of the content server to
 * one request. An answer for a service the server could not carry out holds the error, which
 * getResponseAsBinder throws.
 */
package oracle.stellent.ridc.protocol;

import oracle.stellent.ridc.IdcClientException;
import oracle.stellent.ridc.model.DataBinder;

public class ServiceResponse {

    private final DataBinder binder;
    private final IdcClientException error;

    /**
     * Either binder (the server's answer) or error is given.
     */
    public ServiceResponse(DataBinder binder, IdcClientException error) {
        this.binder = binder;
        this.error = error;
    }

    public DataBinder getResponseAsBinder() throws IdcClientException {
        if (error != null) {
            throw error;
        }
        return binder;
    }
}
