/*
 * Serves client bundle JAR files from a local directory named by a system property. A download
 * request names a bundle and version, and the bundle manager bean, reached through JNDI, maps that
 * pair to a stored file name. resolveBundleFile checks that name before streamBundleToClient
 * copies the file to the response stream. Every failure reaches the caller as a ServletException;
 * upload and ping requests do nothing.
 */
package oracle.oddc.handlerimpl;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletException;

import oracle.odc.bundlemanager.BundleManagerSession;
import oracle.odc.entity.BundleEntity;
import oracle.odc.exception.CaptureException;
import oracle.oddc.handler.ExchangeHandler;

/**
 *
 * A Handler to process download requests for bundles.
 */
public class BundleExchangeHandler implements ExchangeHandler
{
    
    private static final String PARAMETER_BUNDLENAME = "bundlename";
    private static final String PARAMETER_BUNDLEVERSION = "bundleversion";
    private static final String JAR_EXTENSION = ".jar";

    /**
     * Process a bundle download request. Write the bundle data to the given OutputStream.
     * 
     * @param params request parameters for the download.
     * @param os The OutputStream to write data as it is read from local storage.
     * @throws ServletException
     */
    @Override
    public void processDownloadRequest( Map<String, String> params, OutputStream os ) throws ServletException
    {
        String name = params.get( PARAMETER_BUNDLENAME );
        String version = params.get( PARAMETER_BUNDLEVERSION );

        // The directory is read from the system property on every request, so it must be set
        // before the first download and must exist at that moment.
        String path = System.getProperty("oracle.odc.client_bundle_directory");
        if (path == null)
        {
            throw new ServletException("The bundle directory was not set.");
        }
        File bundlePath = new File(path);
        if (bundlePath == null || !bundlePath.exists())
        {
            throw new ServletException("The bundle directory is invalid.");
        }
        
        BundleManagerSession bms = null;
        try
        {
            bms = createBundleManagerSession();
        }
        catch ( NamingException e )
        {
            throw new ServletException( e );
        }

        if ( bms != null )
        {
            BundleEntity bundleEntity = null;
            try
            {
                bundleEntity = bms.findBundleByNameandVersion( name, version );
            }
            catch ( CaptureException e )
            {
                throw new ServletException( e );
            }

            if ( bundleEntity != null )
            {
                // The file name comes from the bundle record, not from the request, and it is
                // still validated before any file is opened.
                File bf = resolveBundleFile( bundlePath, bundleEntity.getFileName() );
                streamBundleToClient( bf, os );

                return;
            }
            else
            {
                // A name and version with no matching record, for example bundlename=a and
                // bundleversion=2, give the message "Bundle: a_2 was not found."
                throw new ServletException( "Bundle: " + name + "_" + version + " was not found." );
            }
        }

        throw new ServletException( "Failed to create a BundleManagerSession object" );
    }

    /**
     * Does nothing. Only returns success. Do not use this Handler for uploads.
     *
     * @param params request parameters for the upload.
     * @param is The InputStream to read data as it is written to local storage.
     * @throws ServletException
     */

    @Override
    public void processUploadRequest( Map<String, String> params, InputStream is ) throws ServletException
    {

    }

    @Override
    public void processPingRequest( Map<String, String> pings )
    {
    }

    /**
     * Create a reference to a BundleManagerSession bean via JNDI.
     *
     * @return BundleManagerSession handle.
     * @throws NamingException
     */
    private BundleManagerSession createBundleManagerSession() throws NamingException
    {
        InitialContext ctx = new InitialContext();
        // The bean is looked up under the component's local EJB reference on each request, and a
        // failed lookup becomes a ServletException in the caller.
        return ( BundleManagerSession ) ctx.lookup("java:comp/env/ejb/" + "local/BundleManagerSessionBean");
    }
    
    /**
     * Given the name of the bundle stored in the repository, attempt to resolve a File object from the repo.
     * 
     * @param bundlePath the bundle repository directory.
     * @param fileName the name in the bundle stored in the repository.
     * @return The File representing the bundle file.
     * @throws ServletException
     */
    private File resolveBundleFile (File bundlePath, String fileName) throws ServletException
    {
        if (fileName == null || fileName.trim().isEmpty())
        {
            throw new ServletException("The bundle file name is invalid.");
        }
        
        //make sure that the file name has no path info or anything. 
        
        //create a relative file - if it is absolute (like C:/secret/really.secret) it will throw an exception.
        File bundleFileName = new File(fileName);
        // getName keeps only the last path element, so any separator makes it differ: "../x.jar"
        // gives "x.jar" and is refused. The extension test ignores case, so "Tool.JAR" passes
        // while "tool.zip" does not.
        if (bundleFileName.isAbsolute() || !bundleFileName.getName().equals(fileName) || !fileName.toLowerCase().endsWith(JAR_EXTENSION))
        {
            throw new ServletException("The bundle file name is invalid.");
        }
        
        //resolve the file path - if it ends up elsewhere than where you expect it, throw an exception.
        //we are doing this by making sure that the file path starts off with the repo path.

        try
        {
            File canonicalBundlePath = bundlePath.getCanonicalFile();
            // Canonical paths resolve ".", ".." and symbolic links, so a link inside the directory
            // that points elsewhere also fails the prefix test.
            File canonicalBundleFile = new File(canonicalBundlePath, fileName).getCanonicalFile();
            // The trailing separator stops a sibling directory that shares the prefix from
            // matching: with the directory /opt/b, /opt/b/x.jar passes but /opt/bx/y.jar does not.
            if (!canonicalBundleFile.getPath().startsWith(canonicalBundlePath.getPath() + File.separator))
                throw new ServletException("The bundle file path is invalid.");
            return canonicalBundleFile;
        }
        catch (IOException e)
        {
            throw new ServletException(e);
        }
    }

    /**
     * Take a File and copy it to an OutputStream.
     * 
     * @param bundleFile The bundle file to write to the OutputStream.
     * @param os the OutputStream.
     * @throws ServletException
     */
    private void streamBundleToClient( File bundleFile, OutputStream os ) throws ServletException 
    {    
        BufferedInputStream bis = null;
        
        try {
            bis = new BufferedInputStream( new FileInputStream( bundleFile ) );
            int c;
            // The BufferedInputStream spares each single-byte read a trip to the file, and the
            // loop ends at -1, the end of the file. The output stream is left open for the caller.
            while ((c = bis.read()) != -1)
            {
                os.write(c);
            }
        } catch( FileNotFoundException e ) {
            // Only the exception message is kept; the original exception is not attached as a
            // cause.
            throw new ServletException( e.getMessage() );
        } catch( IOException e ) {
            throw new ServletException( e.getMessage() );
        } finally {
            if ( bis != null ) try {
                bis.close();
            } catch ( IOException e ) {
                throw new ServletException( e.getMessage() );
            }
        }
    }

}
