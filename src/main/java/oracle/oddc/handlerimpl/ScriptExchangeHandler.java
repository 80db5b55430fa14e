/*
 * Serves stored scripts to clients. A download looks up a readable script by the sid request
 * parameter through a JNDI-located session bean, then streams the data of the script's capture
 * object through BlobManager. Uploads and pings do nothing.
 */
package oracle.oddc.handlerimpl;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletException;

import oracle.odc.entity.ScriptEntity;
import oracle.odc.exception.CaptureException;
import oracle.odc.scriptmanager.ScriptManagerSession;
import oracle.oddc.dbutil.BlobManager;
import oracle.oddc.handler.ExchangeHandler;

public class ScriptExchangeHandler implements ExchangeHandler
{
    private static final String PARAMETER_SCRIPT_ID = "sid";

    @Override
    public void processPingRequest(Map<String, String> parameters){}

    @Override
    public void processDownloadRequest( Map<String, String> parameters, OutputStream os ) throws ServletException
    {
        String id = parameters.get( PARAMETER_SCRIPT_ID );
        
        ScriptManagerSession sms = null;
        try
        {
            sms = createScriptManagerSession();
        }
        catch ( NamingException e )
        {
            throw new ServletException( e );
        }

        if ( sms != null )
        {
            ScriptEntity scriptEntity = null;

            try
            {
                scriptEntity = sms.loadReadableScriptByID( id );
            }
            catch ( CaptureException e )
            {
                throw new ServletException( e );
            }

            if ( scriptEntity != null )
            {
                BlobManager bm = new BlobManager();
                // streamToClient closes os itself and logs rather than throws on database errors,
                // so a failed copy still returns normally from here.
                bm.streamToClient(scriptEntity.getScriptObjectEntity().getObjectID(), os);
                return;
            }
            else
            {
                // The message carries the requested id, so sid=42 gives "Script: 42 was not found
                // in the bundle repository."
                throw new ServletException( "Script: " + id + " was not found in the bundle repository." );
            }
        }

        throw new ServletException( "Failed to create a ScriptManagerSession instance." );
    }

    //Do not use this Handler for uploads - returns success only.
    @Override
    public void processUploadRequest( Map<String, String> parameters, InputStream is )
    {
        
    }

    private ScriptManagerSession createScriptManagerSession() throws NamingException
    {
        InitialContext ctx = new InitialContext();
        // Each request performs a fresh lookup of the local ScriptManagerSessionBean reference.
        return (ScriptManagerSession) ctx.lookup("java:comp/env/ejb/local/ScriptManagerSessionBean");
    }
}
