/*
 * Base of the exchange handlers that work on batch items: it looks up the session beans they
 * use under the web component's local EJB references, afresh on each call.
 */
package oracle.oddc.handlerimpl;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import oracle.odc.batchmanager.BatchManagerSession;
import oracle.odc.captureobjectmanager.CaptureObjectManagerSession;
import oracle.oddc.handler.ExchangeHandler;

public abstract class AbstractBatchItemExchangeHandler implements ExchangeHandler
{
    protected BatchManagerSession createBatchManagerSession() throws NamingException
    {
        InitialContext ctx = new InitialContext();
        return (BatchManagerSession) ctx.lookup("java:comp/env/ejb/local/BatchManagerSessionBean");
    }

    protected CaptureObjectManagerSession createODCSession() throws NamingException
    {
        InitialContext ctx = new InitialContext();
        return (CaptureObjectManagerSession) ctx.lookup("java:comp/env/ejb/local/CaptureObjectManagerSessionBean");
    }
}
