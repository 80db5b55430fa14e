/*
 * Exposes bundle-management operations as a JAX-RS resource under the BundleManager path. Every
 * endpoint is a thin pass-through to one of two local EJBs that the constructor looks up by JNDI.
 * Query parameters reach the session bean unchanged. Return values, or any CaptureException, go
 * straight back to the JAX-RS runtime, which serializes results as text/xml.
 */
package oracle.oddc.bundlemanager;

import java.util.List;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import oracle.odc.bundlemanager.BundleManagerSession;
import oracle.odc.bundlemanager.data.SystemInfo;
import oracle.odc.entity.BundleEntity;
import oracle.odc.exception.CaptureException;
import oracle.oddc.session.ODDCSession;

@Path("BundleManager")
public class BundleManagerService {
    private BundleManagerSession bms;
    private ODDCSession          oddcSession;

    /**
     * Both EJBs are resolved from the component's java:comp/env namespace. A failed lookup throws
     * NamingException here, so the resource instance is never created and none of its endpoints
     * can run.
     */
    public BundleManagerService() throws NamingException {
        InitialContext ctx = new InitialContext();
        bms = (BundleManagerSession)ctx.lookup("java:comp/env/ejb/local/BundleManagerSessionBean");
        oddcSession = 
                (ODDCSession)ctx.lookup("java:comp/env/ejb/local/ODDCSessionBean");
    }
    
    @Path("getBundleBaseDir")
    @GET
    @Produces(MediaType.TEXT_XML)
    public String getBundleBaseDir() throws CaptureException {
        // The value returned is the system ID from the current user's session info.
        return oddcSession.getUserSessionInfo().getSystemID();
    }
    
    @Path("getInstalledBundles")
    @GET
    @Produces(MediaType.TEXT_XML)
    public List<BundleEntity> getInstalledBundles() throws CaptureException {
        return bms.getInstalledBundles();
    }
    
    @Path("deleteBundle")
    @DELETE
    public void deleteBundle(@QueryParam("bundleID") String bundleID) throws CaptureException {
        // Responds with no body. An absent bundleID query parameter reaches the session bean as
        // null.
        bms.deleteBundle(bundleID);
    }
    
    @Path("findBundleByNameandVersion")
    @GET
    @Produces(MediaType.TEXT_XML)
    public BundleEntity findBundleByNameandVersion(@QueryParam("name") String name,
                                                   @QueryParam("version") String version) throws CaptureException {
        return bms.findBundleByNameandVersion(name, version);
    }
    
    @Path("findBundleByInterface")
    @GET
    @Produces(MediaType.TEXT_XML)
    public List<BundleEntity> findBundleByInterface(@QueryParam("interfaceName") String interfaceName) throws CaptureException {
        return bms.findBundleByInterface(interfaceName);
    }
    
    @Path("lookupBundles")
    @GET
    @Produces(MediaType.TEXT_XML)
    public List<BundleEntity> lookupBundles(@QueryParam("bundles") String bundles) throws CaptureException {
        // The bundles query string is forwarded as one unparsed value, so any splitting of it is
        // left to the session bean.
        return bms.lookupBundles(bundles);
    }
    
    @Path("getClientUserDataLocation")
    @GET
    @Produces(MediaType.TEXT_XML)
    public String getClientUserDataLocation() throws CaptureException {
        return bms.getClientUserDataLocation();
    }
    
    @Path("getSystemInfo")
    @GET
    @Produces(MediaType.TEXT_XML)
    public SystemInfo getSystemInfo(@QueryParam("clientOsName") String clientOsName,
                                    @QueryParam("clientOsArch") String clientOsArch) throws CaptureException {
        return bms.getSystemInfo(clientOsName, clientOsArch);
    }
}
