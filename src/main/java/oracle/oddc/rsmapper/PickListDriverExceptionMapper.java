/*
 * A JAX-RS provider that turns any PickListDriverException into an HTTP 417 plain-text response
 * whose body is the exception's message.
 */
package oracle.oddc.rsmapper;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import oracle.odc.picklistdrivers.PickListDriverException;

@Provider
public class PickListDriverExceptionMapper implements ExceptionMapper<PickListDriverException> {
	
	@Override
	public Response toResponse(PickListDriverException ex) {
		return Response.status(417).entity(ex.getMessage()).type("text/plain").
				build();
	}
}
