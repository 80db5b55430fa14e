/*
 * Stateless session bean that keeps a database catalogue of jar bundles in step with the client
 * bundle directory on the server. getBundleData reads a jar's manifest and checkBundleValidity
 * screens it. importBundleFile then inserts a new BundleEntity keyed by symbolic name, or updates
 * one whose stored version is older or whose snapshot differs; scanForBundles runs this over the
 * whole directory and importBundle over one file. Transactions are bean-managed, so import, update and
 * delete begin and commit their own UserTransaction through the injected SessionContext.
 * importBundle, deleteBundle and updateBundleEntity first require the CaptureWorkspaceManager
 * role, and file names bound for disk or the database are kept inside the bundle directory with a
 * .jar extension.
 */
package oracle.odc.bundlemanager;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Resource;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.naming.NamingException;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;

import oracle.odc.bundlemanager.data.SystemInfo;
import oracle.odc.entity.BundleEntity;
import oracle.odc.exception.CaptureException;
import oracle.odc.security.CaptureOPSS;
import oracle.odc.util.logger.LoggerUtil;
import oracle.security.jps.util.SubjectUtil;

@Stateless(name = "BundleManagerSessionBean", mappedName = "BundleManagerSessionBean")
@TransactionManagement(TransactionManagementType.BEAN)
public class BundleManagerSessionBean implements BundleManagerSession, BundleManagerSessionRemote {
	
	private final static Logger LOGGER = LoggerUtil.CORE_LOGGER;
	private final static ResourceBundle RESOURCES =   ResourceBundle.getBundle("oracle.odc.resources.messages.ODCMessages");
	
	protected static final String PRODUCT_ID = "8868b691-33c5-4d59-89db-efe7716b9c80";
	protected static final String PROCESS_ID = "BUNDLEMANAGER-SESSION";
	
	protected static final String OBJ_BUNDLE = "OSGI-BUNDLE";
	
	@PersistenceContext(unitName = "capture-ds")
    protected EntityManager em;
	
	@Resource 
	protected SessionContext ctx;
  
	private static final String JAR_EXTENSION = ".jar";
	
	/**
	 * Returns every record through the named query, in the order that query defines; any failure
	 * is logged and rethrown as CaptureException.
	 */
	public List<BundleEntity> getInstalledBundles() throws CaptureException 
	{
		List<BundleEntity> bundles = null;
		
		try
		{
			Query qry = em.createNamedQuery("BundleEntity.loadAllOrderByName");
			bundles = qry.getResultList();
		}
		catch(NoResultException ex)
		{
			bundles = null;
		}
		catch(Throwable t)
		{
			LOGGER.log(Level.SEVERE,RESOURCES.getString("CAPTURE-10079"),t);
			throw new CaptureException(t);
		}
		return bundles;
	}
	
	public BundleEntity findBundleByNameandVersion(String name, String version) throws CaptureException
	{
		BundleEntity bundle = null;
		
		try
		{
			Query qry = em.createNamedQuery("BundleEntity.findBundleByNameAndVersion");
			qry.setParameter(1, name);
			qry.setParameter(2, version);
			// When nothing matches, the method returns null. More than one match is not handled
			// separately and surfaces as CaptureException through the Throwable catch.
			bundle = (BundleEntity)qry.getSingleResult();
		}
		catch (NoResultException ex)
		{
			bundle = null;
		}
		catch(Throwable t)
		{
			LOGGER.log(Level.SEVERE,RESOURCES.getString("CAPTURE-10080"),t);
			throw new CaptureException(t);			
		}
		return bundle;
	}
	
	public void deleteBundle(String bundleID) throws CaptureException
	{
		// The role check runs before the transaction begins, so an unauthorized caller never opens
		// one.
		this.assertWorkspaceManager();
		
		try {
			ctx.getUserTransaction().begin();
			
			BundleEntity bundle = em.find(BundleEntity.class, bundleID);
			// An unknown id is not an error: the empty transaction is rolled back and the call
			// returns normally.
			if (bundle != null) { 
			    em.remove(bundle);
			    ctx.getUserTransaction().commit();
			} else {
				ctx.getUserTransaction().rollback();
			}
		}
		catch(Throwable t)
		{
			LOGGER.log(Level.SEVERE,RESOURCES.getString("CAPTURE-10081"),t);
			throw new CaptureException(t);			
		}
	}
	
	public void updateBundleEntity(BundleEntity bundleEntity) throws CaptureException
	{
		this.assertWorkspaceManager();
		
		// A null entity is ignored. Otherwise the file name is validated before merge, and flush
		// forces the SQL to run now, so database errors surface inside this try. As in import and
		// delete, the write runs in the bean's own user transaction.
		if (bundleEntity != null) {
			try {
				this.validateBundleEntity(bundleEntity);
				ctx.getUserTransaction().begin();
				em.merge(bundleEntity);
				em.flush();
				ctx.getUserTransaction().commit();
			}
			catch (Throwable t) {
				LOGGER.log(Level.SEVERE,RESOURCES.getString("CAPTURE-10082"),t);
				throw new CaptureException(t);
			}
		}
	}
	
	public List<BundleEntity> lookupBundles(String bundles) throws CaptureException
	{
		if (bundles == null || bundles.isEmpty()) {
			return null;	
		}
		
	    // Single quotes are stripped, so 'a','b' becomes a,b. Entries are not trimmed, so a space
	    // after a comma stays part of the next name.
	    bundles = bundles.replace("'", "");	
		List<String> bundleList = Arrays.asList(bundles.split(","));
		
		String queryStr = "SELECT b FROM BundleEntity b WHERE b.bundleSymbolicName IN ?1";
		try { 
			Query bundleQry = em.createQuery(queryStr);
			// The whole list binds to one IN parameter; empty input has already returned null
			// above instead of an empty list.
			bundleQry.setParameter(1, bundleList);
			List<BundleEntity> results = bundleQry.getResultList();

			return results;
		} catch (Throwable t) {		
			LOGGER.log(Level.SEVERE,RESOURCES.getString("CAPTURE-10083"),t);
			throw new CaptureException(t);			
		}
	}
	
	public String getClientUserDataLocation() {
		return System.getProperty("oracle.odc.client_user_data_location");		
	}
	
	public List<BundleEntity> findBundleByInterface(String interfaceName) throws CaptureException
	{
		List<BundleEntity> bundles = null;
		
		try 
		{
			Query qry = em.createNamedQuery("BundleEntity.findByInterface");
			qry.setParameter(1, interfaceName);
			bundles = qry.getResultList();
		}
		catch (NoResultException ex)
		{
			bundles = null;
		}
		catch (Throwable t)
		{
			LOGGER.log(Level.SEVERE,RESOURCES.getString("CAPTURE-10084"),t);
			throw new CaptureException(t);			
		}
		
		return bundles;
	}

	@Override
	public List<String> scanForBundles() {
		String path = System.getProperty("oracle.odc.client_bundle_directory");
		
		List<String> updatedBundles = new ArrayList<String>();
		
		if (path == null)
		{
			LOGGER.log(Level.INFO,"The client bundle directory parameter was not set");
			return updatedBundles;
		}
		
		File bundleDir = new File(path);
		
		if (bundleDir != null && bundleDir.exists())
		{
			// Keeps names ending in .jar in any letter case, so A.JAR also qualifies.
			File[] bundles = bundleDir.listFiles(new FileFilter() {

				@Override
				public boolean accept(File pathname) {
					String fileName = pathname.getName().toLowerCase();
					
					if(fileName.endsWith(JAR_EXTENSION))
					{
						return true;
					}
					return false;
					
				}
				
			});
			
			// listFiles returns null on an I/O error, and that case falls through to the same
			// empty result as a directory with no jars.
			if(bundles != null && bundles.length != 0)
			{
				int count = 0;
				File bundle = null;
				for(count = 0; count < bundles.length; count++)
				{
					bundle = bundles[count];
					// A jar that cannot be locked is skipped for this scan and left for a later
					// call.
					if (isFileLocked(bundle)) {
						LOGGER.log(Level.WARNING, "Bundle " + bundle.toString() + " is locked by another process, skipping");
						continue;
					}

					try {
						boolean imported = importBundleFile(bundle);
						if(imported) {
							updatedBundles.add(bundle.getName());
						}
					} catch (Exception e) {
						// The first import failure aborts the rest of the scan as an unchecked
						// exception, but jars already imported stay committed.
						throw new RuntimeException(e);
					}
					
				}
				
				return updatedBundles;
			}
		}
		else
		{
			LOGGER.log(Level.INFO, "Bundle directory does not exist");
		}
		
		return updatedBundles;
	}

	@Override
    public void importBundle(String bundleFile) throws CaptureException
    {
        assertWorkspaceManager();

        try {
            // The caller-supplied path is resolved and confined before any file is opened, and
            // every failure, including a rejected path, becomes CaptureException.
            importBundleFile(resolveBundleFile(bundleFile));
        } catch (Exception e) {
            throw new CaptureException(e);
        }
    }

    private void assertWorkspaceManager() throws CaptureException
    {
        if (!CaptureOPSS.getInstance().isSubjectInRole(SubjectUtil.getCurrentSubject(), "CaptureWorkspaceManager")) {
            throw new CaptureException(RESOURCES.getString("CAPTURE-10144"));
        }
    }

    protected File resolveBundleFile(String bundleFile) throws IOException, CaptureException
    {
        if (bundleFile == null || bundleFile.trim().isEmpty()) {
            throw new CaptureException(RESOURCES.getString("CAPTURE-10085"));
        }

        File clientBundleDirectory = this.getClientBundleDirectory();
        File bundle = new File(bundleFile);

        // A relative name is taken against the bundle directory. An absolute one is kept as given
        // but must still pass the containment test below.
        if (!bundle.isAbsolute()) {
            bundle = new File(clientBundleDirectory, bundleFile);
        }

        File canonicalBundleDirectory = clientBundleDirectory.getCanonicalFile();
        File canonicalBundle = bundle.getCanonicalFile();
        // Canonical paths collapse .. and symbolic links. Appending the separator stops a sibling
        // such as /opt/bundles2/x.jar from matching /opt/bundles, and it also rejects the
        // directory itself.
        if (canonicalBundle.getPath().startsWith(canonicalBundleDirectory.getPath() + File.separator)
            && isJarFileName(canonicalBundle.getName())) {
            return canonicalBundle;
        }

        throw new CaptureException(RESOURCES.getString("CAPTURE-10085"));
    }

    protected File getClientBundleDirectory() throws CaptureException
    {
        String bundleDirectory = System.getProperty("oracle.odc.client_bundle_directory");
        // Unlike scanForBundles, an unset or blank property is an error here.
        if (bundleDirectory == null || bundleDirectory.trim().isEmpty()) {
            throw new CaptureException(RESOURCES.getString("CAPTURE-10085"));
        }

        return new File(bundleDirectory);
    }

    protected void validateBundleEntity(BundleEntity bundleEntity) throws CaptureException
    {
        String fileName = bundleEntity.getFileName();
        if (fileName == null || fileName.trim().isEmpty()) {
            throw new CaptureException(RESOURCES.getString("CAPTURE-10082"));
        }

        File file = new File(fileName);
        // The stored name must be a bare jar name. Absolute paths are refused, and requiring
        // getName to equal the whole string rules out directory parts: sub/a.jar (getName a.jar)
        // is rejected, while a.jar passes.
        if (file.isAbsolute() || !file.getName().equals(fileName) || !isJarFileName(fileName)) {
            throw new CaptureException(RESOURCES.getString("CAPTURE-10082"));
        }
    }

    private boolean isJarFileName(String fileName)
    {
        return fileName != null && fileName.toLowerCase().endsWith(JAR_EXTENSION);
    }
	
	/**
	 * Returns true only when a row was inserted or changed. The existing row is looked up by
	 * symbolic name, which serves as the entity key, before the transaction begins.
	 */
	private Boolean importBundleFile(File bundle) throws SQLException, IOException, NamingException, NotSupportedException, SystemException, HeuristicRollbackException, HeuristicMixedException, RollbackException{
		FileInputStream fis = null;
		Boolean imported = false;
		try {
			BundleData bundleData = this.getBundleData(bundle);
			if(bundleData != null && bundleData.bundleSymbolicName != null && this.checkBundleValidity(bundleData)) {
				
				BundleEntity bundleEntity = em.find(BundleEntity.class, bundleData.bundleSymbolicName);
				
				ctx.getUserTransaction().begin();
				
				if(bundleEntity == null) {
					bundleEntity = new BundleEntity();
					bundleEntity.setFileName(bundle.getName());
					bundleEntity.setBundleName(bundleData.bundleName);
					bundleEntity.setBundleSymbolicName(bundleData.bundleSymbolicName);
					bundleEntity.setBundleVersion(bundleData.bundleVersion);
					bundleEntity.setBundleSize(bundle.length());
					bundleEntity.setExtensionInterface(bundleData.extensionInterface);
					bundleEntity.setSnapshot(bundleData.snapshot);
					em.persist(bundleEntity);
					System.out.println("Capture Bundle [" + bundle.getName() + "] was added successfully.");
					imported = true;
				} else {
					
					int versionDiff = (new BundleVersion(bundleEntity.getBundleVersion())).compareTo(new BundleVersion(bundleData.bundleVersion));
					
					// Updates when the stored version is lower than the manifest's, or equal with
					// a different Snapshot value. For example, stored 1.2.0 against manifest 1.2.1
					// gives versionDiff -1 and updates, while stored 1.3 against 1.2.9 gives 1 and
					// leaves the row alone. Bundle name and symbolic name are never changed on
					// update.
					if(versionDiff < 0 || (versionDiff == 0 && !java.util.Objects.equals(bundleEntity.getSnapshot(), bundleData.snapshot))) {
						bundleEntity.setFileName(bundle.getName());
						bundleEntity.setBundleSize(bundle.length());
						bundleEntity.setExtensionInterface(bundleData.extensionInterface);
						bundleEntity.setBundleVersion(bundleData.bundleVersion);
						bundleEntity.setSnapshot(bundleData.snapshot);
						
						em.merge(bundleEntity);
						
						System.out.println("Capture Bundle [" + bundle.getName() + "] was updated successfully.");
						imported = true;
					}
				}
			
				// The commit runs even when nothing changed, closing the transaction begun above.
				ctx.getUserTransaction().commit();

			} else {
				System.out.println(bundle.getName() + " is not a valid bundle and will not be imported");
			}
		} catch(HeuristicMixedException e) {
			LOGGER.log(Level.SEVERE,RESOURCES.getString("CAPTURE-10085"),e);
			throw e;
		} catch(HeuristicRollbackException e) {
			LOGGER.log(Level.SEVERE,RESOURCES.getString("CAPTURE-10085"),e);
			throw e;
		} catch(RollbackException e) {
			LOGGER.log(Level.SEVERE,RESOURCES.getString("CAPTURE-10085"),e);
			throw e;
		} catch(SystemException e) {
			LOGGER.log(Level.SEVERE,RESOURCES.getString("CAPTURE-10085"),e);
			throw e;
		} catch(NotSupportedException e) {
			LOGGER.log(Level.SEVERE,RESOURCES.getString("CAPTURE-10085"),e);
			throw e;
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE,RESOURCES.getString("CAPTURE-10085"),e);
			throw e;
		} finally {
			if(fis != null) {
				try{ 
					fis.close();
				} catch(Exception e){
					LOGGER.log(Level.WARNING,e.getMessage());
				}
			}
		}

		return imported;
	}	
	
	/**
	 * Opens the file read-write and tries an exclusive lock, releasing it at once if granted. A
	 * null lock, a failure to open (for example, no write permission) or any other error all count
	 * as locked, so the scan never imports such a file.
	 */
	protected Boolean isFileLocked(File file) {
		RandomAccessFile raf = null;
		Boolean locked = Boolean.FALSE;
		try {
			raf = new RandomAccessFile(file, "rw");
			FileLock fl = raf.getChannel().tryLock();
			if(fl != null) {
				fl.release();
			} else {
				locked = Boolean.TRUE;
			}
		} catch(FileNotFoundException e) {
			locked = Boolean.TRUE;
		} catch(IOException e) {
			locked = Boolean.TRUE;
		} catch(Exception e) {
			locked = Boolean.TRUE;
			e.printStackTrace();
		} finally {
			if(raf != null)
				try {
					raf.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
		
		return locked;
	}
	
	/**
	 * Bundle-Name and Bundle-Version must both be present and non-empty; the symbolic name is not
	 * checked here.
	 */
	protected Boolean checkBundleValidity(BundleData data) {
		return data.bundleName != null && data.bundleName.length() > 0 &&
			data.bundleVersion != null && data.bundleVersion.length() > 0;
	}
	
	/**
	 * Orders dotted version strings. The first three parts are compared as integers and later
	 * parts as strings, with a missing part counted as 0 or the empty string. So 1.2 equals 1.2.0,
	 * 1.10 is above 1.9, and 1.0.0.b is above 1.0.0.a. A non-numeric part among the first three
	 * makes compareTo throw NumberFormatException.
	 */
	protected class BundleVersion implements Comparable<BundleVersion> {
		private String[] versionInfo;
		
		BundleVersion(String versionString) {
			if(versionString != null) {
				versionInfo = versionString.split("\\.");
			}
		}

		@Override
		public int compareTo(BundleVersion o) {
			if(o == null) {
				throw new NullPointerException();
			} 
			
			int thisLength = versionInfo != null ? versionInfo.length : 0;
			int otherLength = o.versionInfo != null ? o.versionInfo.length : 0;
			int arraySize = Math.max(thisLength, otherLength);
			
			int result = 0;
			for(int idx = 0; idx < arraySize; idx++) {
				// First compare the integral values
				if(idx < 3) {
					int thisInt = idx < thisLength ? Integer.parseInt(versionInfo[idx]) : 0;
					int otherInt = idx < otherLength ? Integer.parseInt(o.versionInfo[idx]) : 0;
				
					result = thisInt - otherInt;
				} else {
					String thisString = idx < thisLength ? versionInfo[idx] : "";
					String otherString = idx < otherLength ? o.versionInfo[idx] : "";
				
					result = thisString.compareTo(otherString);
				}
				
				if(result != 0) {
					break;
				}
			}
			
			return result;
		}
		
		/**
		 * Equality follows compareTo, so 1.2 and 1.2.0 are equal.
		 */
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;

			return this.compareTo((BundleVersion)obj) == 0;
		}
	}
	
	/**
	 * Holds the raw manifest header values of one jar; any of them is null when its header is
	 * absent.
	 */
	protected class BundleData {
		String bundleName;
		String bundleSymbolicName;
		String bundleVersion;
		String extensionInterface;
		String snapshot;
	}
	
	/**
	 * Reads only the manifest. Both streams are closed before the attributes are read, since the
	 * Manifest is already in memory. A jar without a manifest yields null, which importBundleFile
	 * treats as an invalid bundle.
	 */
	protected BundleData getBundleData(File bundle) throws FileNotFoundException, IOException{
		FileInputStream fis = new FileInputStream(bundle);
		Manifest mf = null;
		try {
			JarInputStream jis = new JarInputStream(fis);
			try {
				mf = jis.getManifest();
			} finally {
				jis.close();
			}
		} finally {
			fis.close();
		}
		
		if(mf == null) {
			return null;
		} else {
			BundleData bundleData = new BundleData();
			bundleData.bundleSymbolicName = mf.getMainAttributes().getValue("Bundle-SymbolicName");
			bundleData.bundleName = mf.getMainAttributes().getValue("Bundle-Name");
			bundleData.bundleVersion = mf.getMainAttributes().getValue("Bundle-Version");
			bundleData.extensionInterface = mf.getMainAttributes().getValue("ExtensionInterface");
			bundleData.snapshot = mf.getMainAttributes().getValue("Snapshot");
			
			return bundleData;
		}
	}
	
	@Override
	public SystemInfo getSystemInfo(String clientOsName, String clientOsArch) throws CaptureException {
		try {
			SystemInfo info = new SystemInfo();
			info.setSystemID(System.getProperty("oracle.odc.systemid"));
			String clientInstallDir = System.getProperty("oracle.odc.client_install_directory");
			if (clientInstallDir != null && !clientInstallDir.isEmpty() && 
					clientOsName.toUpperCase().startsWith("WINDOWS")) {
				
				clientInstallDir = clientInstallDir + File.separator + "win64";
				// Read the installer build properties
				File propertiesFile = new File(clientInstallDir, "capture-installer.properties");
				FileInputStream fis = new FileInputStream(propertiesFile);
				Properties props = new Properties();
				try {
					props.load(fis);
				} finally {
					try {
						fis.close();
					} catch(IOException e) {
						e.printStackTrace();
					}
				}
			
				long installerDate = 0l;
				String strBuildTime = props.getProperty("Build-Time");
				if(strBuildTime != null) {
					installerDate = Long.valueOf(strBuildTime);
				}
				
				info.setClientInstallerDate(installerDate);
			}
			return info;
		} catch(Throwable t) {
			LOGGER.log(Level.SEVERE, t.getMessage(), t);
			throw new CaptureException(t);
		}
		
	}

}
