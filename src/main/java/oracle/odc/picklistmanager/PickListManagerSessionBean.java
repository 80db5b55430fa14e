/*
 * Stateless EJB that manages pick-list sources, link profiles and profile links through the JPA
 * entity manager, and hands pick lists and their items to a driver chosen by the source's driver
 * name. Most public operations first look up the stored entity, work out its workspace from the
 * stored copy, and run an access check; the check applies only to remote, non-administrative
 * callers. Failures are logged at SEVERE and wrapped in CaptureException. Drivers are built fresh
 * on each call by loadDriversMap, and the Capture driver gets this bean's entity manager through a
 * static field before it is used. For remote callers, list and item IDs must also belong to the
 * named source, which is checked by listing that source's lists and items through its driver.
 */
package oracle.odc.picklistmanager;

import java.security.Principal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Resource;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.security.auth.Subject;

import oracle.dms.instrument.Noun;
import oracle.dms.instrument.PhaseEvent;
import oracle.odc.entity.CaptureWorkspaceEntity;
import oracle.odc.entity.PickListEntity;
import oracle.odc.entity.PickListItemEntity;
import oracle.odc.entity.PickListLinkEntity;
import oracle.odc.entity.PickListLinkProfileEntity;
import oracle.odc.entity.PickListSourceEntity;
import oracle.odc.exception.CaptureException;
import oracle.odc.picklistdrivers.CapturePickListDriver;
import oracle.odc.picklistdrivers.DbPickListDriver;
import oracle.odc.picklistdrivers.PickListDriver;
import oracle.odc.picklistdrivers.PickListDriverException;
import oracle.odc.security.AdministrativeAccessUtil;
import oracle.odc.security.CaptureOPSS;
import oracle.odc.util.EjbInvocationUtil;
import oracle.odc.util.ResourceBundleManager;
import oracle.odc.util.logger.LoggerUtil;
import oracle.security.jps.service.policystore.info.resource.ResourceActionsEntry;
import oracle.security.jps.util.SubjectUtil;

/**
 * Session bean for managing PickList sources, lists, items and link profiles.
 * 
 * @ejb.bean name="PickListManagerSessionBean" jndi-name="PickListManagerSessionBean"  
 */
@Stateless(name = "PickListManagerSessionBean", mappedName = "PickListManagerSessionBean")
public class PickListManagerSessionBean implements PickListManagerSession, PickListManagerSessionRemote {

	/**
	 * Shared core logger: failures are logged at SEVERE and access violations at INFO.
	 */
	private static final Logger LOGGER = LoggerUtil.CORE_LOGGER;
	/**
	 * Message bundle used for log text and for the fixed access-violation message; loadPickLists
	 * localizes it before building the messages it throws.
	 */
	private static final ResourceBundle RESOURCES = ResourceBundle.getBundle("oracle.odc.resources.messages.ODCMessages");;
    /**
     * Supplies the phase name for the timing event started in loadPickListItems.
     */
    private static final ResourceBundle DMS_LITERALS = ResourceBundle
        .getBundle("oracle.odc.resources.dms.DMSLiterals");
    private static final String DMSBASE = "/DC";
    /**
     * The source name is appended to form the metric noun; a source named Vendors gives
     * "/DC/PickListManagerSessionBean/PickList/Vendors".
     */
    private static final String DMS_PICKLIST_BASE = DMSBASE + "/PickListManagerSessionBean/PickList/";

	/**
	 * Injected by the container; also placed in the static CapturePickListDriver.em field so the
	 * Capture driver queries through this bean's persistence context.
	 */
	@PersistenceContext(unitName = "capture-ds")
	private EntityManager em;
	/**
	 * Used to tell remote calls from local ones, to check for administrative callers and to name
	 * the caller principal in violation logs.
	 */
	@Resource
	private SessionContext sessionContext;
	
	/**
	 * Search any/all PickList Sources that are associated with the workspace
	 * ID that is passed.  
	 * 
	 * @param workspaceID
	 * @throws CaptureException
	 * @ejb.interface-method
	 */
	public List<PickListSourceEntity> loadPickListSources(String workspaceID) throws CaptureException {
		// The workspace ID is both the scope and the target ID of the check; local callers skip
		// it.
		try {
			requireWorkspaceAccessForRemote(workspaceID, "read", "workspace", workspaceID);
			Query qry = em.createQuery("SELECT c FROM PickListSourceEntity c WHERE c.workspaceEntity.workspaceID=?1 ORDER BY c.sourceName");
			// The ID is parsed as an int, so a non-numeric value throws NumberFormatException,
			// which the catch below wraps in a CaptureException.
			qry.setParameter(1, Integer.parseInt(workspaceID));
			List<PickListSourceEntity> sources = (List<PickListSourceEntity>) qry.getResultList();
            
            // Force creation of a CaptureSource factory entry
            if (sources != null && sources.size() == 0) {
                // When a workspace has no sources yet, a default source using the "Document
                // Capture" driver is persisted and returned, so an existing workspace's first load
                // yields one source; an unknown workspace ID leaves the result empty.
                CaptureWorkspaceEntity ws = em.find(CaptureWorkspaceEntity.class, Integer.valueOf(workspaceID));
                if (ws != null) {
                    PickListSourceEntity source =
                        new PickListSourceEntity("Capture Source", "Capture Source", "Document Capture");
                    source.setWorkspaceEntity(ws);
                    em.persist(source);
                    sources.add(source);
                }
            }

			return sources;
		} catch (Throwable t) {
			// Every failure, including an access violation already raised as a CaptureException,
			// is logged and wrapped again, so the caller's exception carries the original as its
			// cause.
			LOGGER.log(Level.SEVERE, RESOURCES.getString("CAPTURE-10091"), t);
			throw new CaptureException(t);
		}
	}

	/**
	 * @see oracle.odc.picklistmanager.PickListManagerSession#loadPickListLinkProfiles(java.lang.String)
	 * @ejb.interface-method
     */
	public List<PickListLinkProfileEntity> loadPickListLinkProfiles(String workspaceID) throws CaptureException {
		try {
			// Same remote check as loadPickListSources; profiles come back ordered by profile
			// name.
			requireWorkspaceAccessForRemote(workspaceID, "read", "workspace", workspaceID);
			Query qry = em.createQuery("SELECT c FROM PickListLinkProfileEntity c WHERE c.workspaceEntity.workspaceID=?1 ORDER BY c.profileName");
			qry.setParameter(1, Integer.parseInt(workspaceID));
			return (List<PickListLinkProfileEntity>) qry.getResultList();
		} catch (Throwable t) {
			LOGGER.log(Level.SEVERE, RESOURCES.getString("CAPTURE-10092"), t);
			throw new CaptureException(t);
		}
	}

	/**
	 * Update a PickList Source in the database
	 * 
	 * @param source - PickList Source being updated
	 * @throws CaptureException
	 * @ejb.interface-method
	 */
	public void updatePickListSource(PickListSourceEntity source) throws CaptureException {
		try {
			// The stored row, not the payload, decides which workspace is checked;
			// getRequiredSource rejects a null payload, a blank ID or an ID with no stored row.
			PickListSourceEntity storedSource = getRequiredSource(source);
			String workspaceID = getWorkspaceID(storedSource);
			requireWorkspaceAccessForRemote(workspaceID, "update", "PickListSource", source == null ? null : source.getId());
			// Rejects a payload naming a different workspace, then reattaches the managed
			// workspace entity, so the merge cannot move the source to another workspace.
			validateSourceWorkspace(source, workspaceID);
			// Merge copies the payload's state onto the managed instance; the payload itself stays
			// detached.
			em.merge(source);
		} catch (Throwable t) {
			LOGGER.log(Level.SEVERE, RESOURCES.getString("CAPTURE-10093"), t);
			throw new CaptureException(t);
		}
	}

	/**
	 * Create a new PickList Source in the Capture database.  The calling
	 * code must populate most of the required fields manually.
	 * 
	 * @param source - PickList Source being created/persisted to the database.
	 * @return The persisted PickList Source.
	 * @throws CaptureException
	 * @ejb.interface-method
	 */
	public PickListSourceEntity createPickListSource(PickListSourceEntity source) throws CaptureException {
		try {
			// Here the workspace comes from the payload's own workspace reference, so for remote,
			// non-administrative callers a payload without one is rejected.
			requireSourceAccessForRemote(source, "create");
			// Persists in the container transaction and returns the same instance, now managed.
			em.persist(source);
			return source;
		} catch (Throwable t) {
			LOGGER.log(Level.SEVERE, RESOURCES.getString("CAPTURE-10094"), t);
			throw new CaptureException(t);
		}
	}

    /**
     * Create a new Picklist source
     * 
     * @ejb.interface-method
     */
    public PickListSourceEntity createPickListSource(String name,
                                                     String description,
                                                     String driver) throws CaptureException {
        try {
			// No workspace is known here, so a remote, non-administrative caller is always
			// rejected with the missing-workspace reason; local and administrative callers go
			// through, and the new source has no workspace set.
			requireWorkspaceAccessForRemote(null, "create", "PickListSource", null);
            PickListSourceEntity source = new PickListSourceEntity(name, description, driver);
            em.persist(source);
            return source;
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, RESOURCES.getString("CAPTURE-10094"), t);
            throw new CaptureException(t);
        }
    }

	/**
	 * Remove a list source from the database
	 * @param sourceID
	 * @throws CaptureException
	 * @ejb.interface-method
	 */
	public void deletePickListSource(String sourceID) throws CaptureException {
		try {
			// getSingleResult throws when there is no matching row or more than one; either case
			// is logged and wrapped below.
			Query qry = em.createNamedQuery("PickListSourceEntity.findPickListSourceByID");
	        qry.setParameter(1, sourceID);
	        PickListSourceEntity source = null;
	        source = (PickListSourceEntity)qry.getSingleResult();
			// The check comes after the lookup because the workspace is read from the stored
			// source.
			requireWorkspaceAccessForRemote(getWorkspaceID(source), "delete", "PickListSource", sourceID);
	        em.remove(source);
		} catch (Throwable t) {
			LOGGER.log(Level.SEVERE, RESOURCES.getString("CAPTURE-10095"), t);
			throw new CaptureException(t);
		}
	}

	/**
	 * Get a list of all possible driver types that can be used
	 * to connect to a PickList data source.
	@ejb.interface-method
	 */
	@Override
	public List<PickListDriver> loadPickListDrivers() throws CaptureException {
		try {
			// Each call builds new driver instances; the values come from a HashMap, so their
			// order in the returned list is not specified.
			HashMap<String, PickListDriver> drivers = (HashMap<String, PickListDriver>)loadDriversMap();
			return new ArrayList<PickListDriver>(drivers.values());
		} catch (Throwable t) {
			LOGGER.log(Level.SEVERE, RESOURCES.getString("CAPTURE-10096"), t);
			throw new CaptureException(t);
		}
	}

	/**
	 * Find a PickList Source by its ID.
	 * 
	 * @ejb.interface-method
	 */
	public PickListSourceEntity findSourceByID(String id) throws CaptureException {
		try {
			// em.find returns null for an unknown ID; a local caller gets that null back, while a
			// remote, non-administrative caller is rejected because getWorkspaceID refuses a null
			// source.
			PickListSourceEntity source = findSourceEntityByID(id);
			requireSourceAccessForRemote(source, "read");
			return source;
		} catch (Throwable t) {
			LOGGER.log(Level.SEVERE, RESOURCES.getString("CAPTURE-10097"), t);
			throw new CaptureException(t);
		}
	}
	
	/**
	 * @see oracle.odc.picklistmanager.PickListManagerSession#loadPickLists(java.lang.String)
	 * @ejb.interface-method
     */
	@Override
	public List<PickListEntity> loadPickLists(String sourceID) throws PickListDriverException, CaptureException {
		try {
			PickListSourceEntity source = findSourceEntityByID(sourceID);
			// The access check runs before the null check, so a remote, non-administrative caller
			// with an unknown ID gets the generic violation rather than CAPTURE-10161.
			requireSourceAccessForRemote(source, "read");
			if (source == null) {
				// The message is taken from the caller's localized bundle, since this exception is
				// rethrown as is rather than wrapped.
				ResourceBundle bundle = ResourceBundleManager.getLocalizedBundle(RESOURCES);
				throw new CaptureException(bundle.getString("CAPTURE-10161"));
			}
			
			// Both a null and an empty driver name are rejected before any driver lookup.
			if (source.getDriverName() == null || source.getDriverName().length() == 0) {
				ResourceBundle bundle = ResourceBundleManager.getLocalizedBundle(RESOURCES);
				throw new CaptureException(bundle.getString("CAPTURE-10162"));	
			}

			HashMap<String, PickListDriver> drivers = (HashMap<String, PickListDriver>) loadDriversMap();
			// Keys are the names the registered drivers report, so the stored driver name must
			// match one of them exactly.
			PickListDriver driver = drivers.get(source.getDriverName());

			if (driver == null) {
				ResourceBundle bundle = ResourceBundleManager.getLocalizedBundle(RESOURCES);
				throw new CaptureException(bundle.getString("CAPTURE-10163"));	
			}

			List<PickListEntity> pickLists;
			if (driver == null) {
				pickLists = new ArrayList<PickListEntity>();			
			} else {
				// The Capture driver reads the entity manager from a static field, so it is set
				// before the driver is used; loadDriversMap has already set it as well.
				if (driver instanceof CapturePickListDriver) {
					CapturePickListDriver.em = em;
				}
				// The driver must be initialized with the source's configuration before it can
				// list anything.
				driver.initDriverState(source.getConfiguration());
				pickLists = driver.loadLists(sourceID);
			}
			return pickLists;
		} catch (CaptureException ex) {
			// CaptureExceptions pass through unlogged so the specific localized message reaches
			// the caller; anything else is logged and wrapped.
			throw ex;
		} catch (Throwable t) {
			LOGGER.log(Level.SEVERE, RESOURCES.getString("CAPTURE-10098"), t);
			throw new CaptureException(t);
		}
	}

	/**
	 * @param sourceID
	 * @param pickList
	 * @throws PickListDriverException
	 * @throws CaptureException 
	 * @ejb.interface-method
	 */
	public PickListEntity createPickList(String sourceID, PickListEntity pickList) throws PickListDriverException, CaptureException {
		try {
			PickListSourceEntity source = findSourceEntityByID(sourceID);
			// Creating a list inside a source needs the "create" action on the source's workspace.
			requireSourceAccessForRemote(source, "create");
			PickListDriver driver = findDriverForSourceEntity(source);
			if (driver instanceof CapturePickListDriver) {
				CapturePickListDriver.em = em;
			}
			// The list's source ID is overwritten with the checked path parameter, so the driver
			// files the list under the source that was authorized.
			pickList.setSourceID(sourceID);
			driver.createPickList(pickList);
			return pickList;
		} catch (PickListDriverException plde) {
			LOGGER.log(Level.SEVERE, RESOURCES.getString("CAPTURE-10099"), plde);
			throw plde;
		} catch (CaptureException ce) {
			LOGGER.log(Level.SEVERE, RESOURCES.getString("CAPTURE-10099"), ce);
			throw ce;
		} catch (Throwable t) {
			LOGGER.log(Level.SEVERE, RESOURCES.getString("CAPTURE-10099"), t);
			throw new CaptureException(t);
		}			
	}

	/**
	 * @param sourceID
	 * @throws PickListDriverException
	 * @throws CaptureException 
	 * @ejb.interface-method
	 */
	public void updatePickList(String sourceID, PickListEntity pickList) throws PickListDriverException, CaptureException {
		try {
			PickListSourceEntity source = findSourceEntityByID(sourceID);
			requireSourceAccessForRemote(source, "update");
			// Runs for every caller and rejects only a non-blank source ID on the payload that
			// differs from sourceID; a null or blank one passes.
			validatePickListSource(pickList, sourceID);
			PickListDriver driver = findDriverForSourceEntity(source);
			if (driver instanceof CapturePickListDriver) {
				CapturePickListDriver.em = em;
			}
			// For remote, non-administrative callers the list must be among the source's lists; a
			// null payload or null list ID fails that check.
			requireListInSourceForRemote(driver, sourceID, pickList == null || pickList.getId() == null ? null : String.valueOf(pickList.getId()));
			driver.updatePickList(pickList);
		} catch (PickListDriverException plde) {
			LOGGER.log(Level.SEVERE, RESOURCES.getString("CAPTURE-10100"), plde);
			throw plde;
		} catch (CaptureException ce) {
			LOGGER.log(Level.SEVERE, RESOURCES.getString("CAPTURE-10100"), ce);
			throw ce;
		} catch (Throwable t) {
			LOGGER.log(Level.SEVERE, RESOURCES.getString("CAPTURE-10100"), t);
			throw new CaptureException(t);
		}					
	}

	/**
	 * @param sourceID
	 * @throws PickListDriverException
	 * @throws CaptureException 
	 * @ejb.interface-method
	 */
	public void deletePickList(String sourceID, String listID) throws PickListDriverException, CaptureException {
		try {
			PickListSourceEntity source = findSourceEntityByID(sourceID);
			requireSourceAccessForRemote(source, "delete");
			PickListDriver driver = findDriverForSourceEntity(source);
			if (driver instanceof CapturePickListDriver) {
				CapturePickListDriver.em = em;
			}
			// Stops a caller from deleting a list of another source by naming a source they are
			// allowed to use.
			requireListInSourceForRemote(driver, sourceID, listID);
			driver.deletePickList(listID);
		} catch (PickListDriverException plde) {
			LOGGER.log(Level.SEVERE, RESOURCES.getString("CAPTURE-10101"), plde);
			throw plde;
		} catch (CaptureException ce) {
			LOGGER.log(Level.SEVERE, RESOURCES.getString("CAPTURE-10101"), ce);
			throw ce;
		} catch (Throwable t) {
			LOGGER.log(Level.SEVERE, RESOURCES.getString("CAPTURE-10101"), t);
			throw new CaptureException(t);
		}					
	}
	
	/**
	 * @param sourceID
	 * @param item
	 * @throws PickListDriverException
	 * @throws CaptureException 
	 * @ejb.interface-method
	 */
	public PickListItemEntity createPickListItem(String sourceID, PickListItemEntity item) throws PickListDriverException, CaptureException {
		try {
			PickListSourceEntity source = findSourceEntityByID(sourceID);
			requireSourceAccessForRemote(source, "create");
			PickListDriver driver = findDriverForSourceEntity(source);
			if (driver instanceof CapturePickListDriver) {
				CapturePickListDriver.em = em;
			}

			// The item's parent list must be one of this source's lists before the item is
			// created.
			requireListInSourceForRemote(driver, sourceID, item.getPickListID());
			String itemValue = item.getItemValue();
			// An empty item value falls back to the display value; display "Red" with value "" is
			// stored with value "Red".
			if (itemValue == null || itemValue.length() == 0) {
				item.setItemValue(item.getDisplayValue());
			}
			driver.createPickListItem(item);
			return item;
		} catch (PickListDriverException plde) {
			LOGGER.log(Level.SEVERE, RESOURCES.getString("CAPTURE-10102"), plde);
			throw plde;
		} catch (CaptureException ce) {
			LOGGER.log(Level.SEVERE, RESOURCES.getString("CAPTURE-10102"), ce);
			throw ce;
		} catch (Throwable t) {
			LOGGER.log(Level.SEVERE, RESOURCES.getString("CAPTURE-10102"), t);
			throw new CaptureException(t);
		}					
	}
	
	/**
	 * @see oracle.odc.picklistmanager.PickListManagerSession#loadPickListItems(java.lang.String, java.lang.String)
	 * @ejb.interface-method
     */
	@Override
	public List<PickListItemEntity> loadPickListItems(String sourceID, String pickListID) throws PickListDriverException, CaptureException {
		// Declared outside the try so the finally block can stop the timing phase.
		long token = 0L;
		PhaseEvent loadPickListsPhase = null;
		try {
			PickListSourceEntity source = findSourceEntityByID(sourceID);
			requireSourceAccessForRemote(source, "read");
            // One metric noun per source name, so timings are grouped by source.
            Noun dblookupBase = Noun.create(DMS_PICKLIST_BASE + source.getSourceName(),
                                            "ODC_PickList");
            loadPickListsPhase =
                    PhaseEvent.create(dblookupBase, "loadPickListItems", DMS_LITERALS.getString("EXECUTE_DBSEARCH_PHASE"));
            loadPickListsPhase.deriveMetric(511);
            // The token returned by start is kept for the matching stop in the finally block.
            token = loadPickListsPhase.start();

			HashMap<String, PickListDriver> drivers = (HashMap<String, PickListDriver>)loadDriversMap();
			PickListDriver driver = drivers.get(source.getDriverName());

			List<PickListItemEntity> pickListItems;
			// Unlike loadPickLists, an unknown driver name gives an empty list here instead of an
			// error.
			if (driver == null) {
				pickListItems = new ArrayList<PickListItemEntity>();
			} else {
				if (driver instanceof CapturePickListDriver) {
					CapturePickListDriver.em = em;
				}
				driver.initDriverState(source.getConfiguration());
				// The membership check follows initDriverState because it lists the source's lists
				// through the driver.
				requireListInSourceForRemote(driver, sourceID, pickListID);
				pickListItems = driver.loadListItems(pickListID);
			}
			
			return pickListItems;
		} catch (PickListDriverException plde) {
			LOGGER.log(Level.SEVERE, RESOURCES.getString("CAPTURE-10103"), plde);
			throw plde;
		} catch (CaptureException ce) {
			LOGGER.log(Level.SEVERE, RESOURCES.getString("CAPTURE-10103"), ce);
			throw ce;
		} catch (Throwable t) {
			LOGGER.log(Level.SEVERE, RESOURCES.getString("CAPTURE-10103"), t);
			throw new CaptureException(t);
		} finally{
            // Stop is called only if the phase was created, so failures during the lookup or the
            // access check never reach it.
            if (loadPickListsPhase != null){
                loadPickListsPhase.stop(token);
            }
        }              
	}
		
	/**
	 * @param sourceID
	 * @param pickListItem
	 * @throws PickListDriverException
	 * @throws CaptureException 
	 * @ejb.interface-method
	 */
	public void updatePickListItem(String sourceID, PickListItemEntity pickListItem) throws PickListDriverException, CaptureException {
		try {
			PickListSourceEntity source = findSourceEntityByID(sourceID);
			requireSourceAccessForRemote(source, "update");
			// The Capture driver already holds this bean's entity manager, since loadDriversMap
			// set the static field while building the map.
			PickListDriver driver = findDriverForSourceEntity(source);
			// Both the item ID and its stated parent list must belong to the source; the item
			// check loads every item of every list in the source.
			requireItemInSourceForRemote(driver, sourceID, pickListItem == null || pickListItem.getId() == null ? null : String.valueOf(pickListItem.getId()));
			requireListInSourceForRemote(driver, sourceID, pickListItem == null ? null : pickListItem.getPickListID());
			driver.updatePickListItem(pickListItem);			
		} catch (PickListDriverException plde) {
			LOGGER.log(Level.SEVERE, RESOURCES.getString("CAPTURE-10104"), plde);
			throw plde;
		} catch (CaptureException ce) {
			LOGGER.log(Level.SEVERE, RESOURCES.getString("CAPTURE-10104"), ce);
			throw ce;
		} catch (Throwable t) {
			LOGGER.log(Level.SEVERE, RESOURCES.getString("CAPTURE-10104"), t);
			throw new CaptureException(t);
		}			
	}

	/**
	 * @param sourceID
	 * @param itemID
	 * @throws PickListDriverException
	 * @throws CaptureException 
	 * @ejb.interface-method
	 */
	public void deletePickListItem(String sourceID, String itemID) throws PickListDriverException, CaptureException {
		try {
			PickListSourceEntity source = findSourceEntityByID(sourceID);
			requireSourceAccessForRemote(source, "delete");
			PickListDriver driver = findDriverForSourceEntity(source);
			// Only an item found among the source's lists may be deleted by a remote,
			// non-administrative caller.
			requireItemInSourceForRemote(driver, sourceID, itemID);
			driver.deletePickListItem(itemID);			
		} catch (PickListDriverException plde) {
			LOGGER.log(Level.SEVERE, RESOURCES.getString("CAPTURE-10105"), plde);
			throw plde;
		} catch (CaptureException ce) {
			LOGGER.log(Level.SEVERE, RESOURCES.getString("CAPTURE-10105"), ce);
			throw ce;
		} catch (Throwable t) {
			LOGGER.log(Level.SEVERE, RESOURCES.getString("CAPTURE-10105"), t);
			throw new CaptureException(t);
		}			
	}
	
	/**
	 * Persist the creation of a new PickList Link Profile to the database. A
	 * Profile is simply a grouping of related look up tables, that when used,
	 * produces a drill-down of lookup values based on prior selections.
	 * 
     * @param link 
     *          PickList Link Profile that is being created
	 * @throws CaptureException
	 * @ejb.interface-method
     */
	public PickListLinkProfileEntity createPickListLinkProfile(PickListLinkProfileEntity link) throws CaptureException {
		try {
			// The workspace is read from the payload's workspace reference, so for remote,
			// non-administrative callers a profile without one is rejected before persist.
			requireLinkProfileAccessForRemote(link, "create");
			em.persist(link);
			return link;
		} catch (Throwable t) {
			LOGGER.log(Level.SEVERE, RESOURCES.getString("CAPTURE-10106"), t);
			throw new CaptureException(t);
		}
	}

	/**
	 * @see oracle.odc.picklistmanager.PickListManagerSession#loadPickListProfileLinks(java.lang.String)
	 * @ejb.interface-method
     */
	@Override
	public List<PickListLinkEntity> loadPickListProfileLinks(String profileID) throws CaptureException {
		try {
			// A blank or unknown profile ID returns an empty list for every caller, before any
			// access check runs.
			if (profileID == null || profileID.trim().length() == 0) {
				return new ArrayList<PickListLinkEntity>(0);
			}
			PickListLinkProfileEntity profile = findLinkProfileByID(profileID);
			if (profile == null) {
				return new ArrayList<PickListLinkEntity>(0);
			}
			requireWorkspaceAccessForRemote(getWorkspaceID(profile), "read", "PickListLinkProfile", profileID);
			// This named query binds the profile by the named parameter "profileID", while the
			// delete queries bind it by position 1.
			Query qry = em.createNamedQuery("PickListLinkEntity.loadProfileLinks");
			qry.setParameter("profileID", profileID);
			return (List<PickListLinkEntity>) qry.getResultList();
		} catch (Throwable t) {
			LOGGER.log(Level.SEVERE, RESOURCES.getString("CAPTURE-10107"), t);
			throw new CaptureException(t);
		}
	}

	/**
	 * Update the PickList Link Profile in the database.
	 * 
     * @param link
	 *          PickList Link Profile that is being updated
	 * @throws CaptureException
	 * @ejb.interface-method
     */
	public void updatePickListLinkProfile(PickListLinkProfileEntity link) throws CaptureException {
		try {
			// The stored profile, not the payload, decides the workspace that is checked.
			PickListLinkProfileEntity storedProfile = getRequiredLinkProfile(link == null ? null : link.getId());
			String workspaceID = getWorkspaceID(storedProfile);
			requireWorkspaceAccessForRemote(workspaceID, "update", "PickListLinkProfile", link == null ? null : link.getId());
			// Rejects a payload naming another workspace and reattaches the managed workspace
			// before the merge.
			validateLinkProfileWorkspace(link, workspaceID);
			em.merge(link);
		} catch (Throwable t) {
			LOGGER.log(Level.SEVERE, RESOURCES.getString("CAPTURE-10108"), t);
			throw new CaptureException(t);
		}
	}

	/**
	 * Remove all references to a PickList Link Profile and the actual profile.
	 * 
     * @param profileID
     *          ID of the profile being removed
	 * @throws CaptureException
	 * @ejb.interface-method
     */
	public void deletePickListLinkProfile(String profileID) throws CaptureException {
		try {
			PickListLinkProfileEntity profile = getRequiredLinkProfile(profileID);
			requireWorkspaceAccessForRemote(getWorkspaceID(profile), "delete", "PickListLinkProfile", profileID);
			// The profile's links are removed by a bulk query first, then the profile itself, so
			// no link rows are left referring to the removed profile.
			Query qry = em.createNamedQuery("PickListLinkProfileEntity.deleteProfileLinks");
			qry.setParameter(1, profileID);
			qry.executeUpdate();
			// The profile is fetched again after the bulk update; the null check skips the remove
			// when it is already gone.
			PickListLinkProfileEntity link = em.find(PickListLinkProfileEntity.class, profileID);
			if (link != null) {
			    em.remove(link);
			}
		} catch (Throwable t) {
			LOGGER.log(Level.SEVERE, RESOURCES.getString("CAPTURE-10109"), t);
			throw new CaptureException(t);
		}
	}

	/**
	 * Remove all references to PickList Link from a PickList Link Profile. 
	 * 
     * @param profileID
     *          ID of the PickList Link Profile that will be its links removed from
	 * @throws CaptureException
	 * @ejb.interface-method
     */
	public void deleteProfileLinks(String profileID) throws CaptureException {
		try {
			PickListLinkProfileEntity profile = getRequiredLinkProfile(profileID);
			requireWorkspaceAccessForRemote(getWorkspaceID(profile), "delete", "PickListLinkProfile", profileID);
			// Removes only the profile's links; the profile itself stays.
			Query qry = em.createNamedQuery("PickListLinkProfileEntity.deleteProfileLinks");
			qry.setParameter(1, profileID);
			qry.executeUpdate();
		} catch (Throwable t) {
			LOGGER.log(Level.SEVERE, RESOURCES.getString("CAPTURE-10110"), t);
			throw new CaptureException(t);
		}
	}

	/**
	 * @see oracle.odc.picklistmanager.PickListManagerSession#linkItemToList(oracle.odc.entity.PickListLinkEntity)
	 * @ejb.interface-method
     */
	public void linkItemToList( PickListLinkEntity link ) throws CaptureException {
		try {
			// The link's profile ID picks the profile whose workspace is checked; a null link or
			// unknown profile is rejected.
			PickListLinkProfileEntity profile = getRequiredLinkProfile(link == null ? null : link.getProfileID());
			String workspaceID = getWorkspaceID(profile);
			requireWorkspaceAccessForRemote(workspaceID, "update", "PickListLinkProfile", link == null ? null : link.getProfileID());
			// Runs for every caller: the parent and child sources must both be in the profile's
			// workspace.
			validateLinkSources(link, workspaceID);
			em.persist(link);
		} catch (Throwable t) {
			LOGGER.log(Level.SEVERE, RESOURCES.getString("CAPTURE-10111"), t);
			throw new CaptureException(t);
		}
	}
	
	/**
	 * @see oracle.odc.picklistmanager.PickListManagerSession#unlinkItemFromList(oracle.odc.entity.PickListLinkEntity)
	 * @ejb.interface-method
     */
	public void unlinkItemFromList( PickListLinkEntity link ) throws CaptureException {
		try {
			PickListLinkProfileEntity profile = getRequiredLinkProfile(link == null ? null : link.getProfileID());
			String workspaceID = getWorkspaceID(profile);
			requireWorkspaceAccessForRemote(workspaceID, "update", "PickListLinkProfile", link == null ? null : link.getProfileID());
			validateLinkSources(link, workspaceID);
			// remove needs a managed entity, so the merged instance is removed rather than the
			// detached argument.
			link = em.merge(link);
			em.remove(link);
		} catch (Throwable t) {
			LOGGER.log(Level.SEVERE, RESOURCES.getString("CAPTURE-10112"), t);
			throw new CaptureException(t);
		}
	}
	
	/**
	 * @see oracle.odc.picklistmanager.PickListManagerSession#findChildPickList(java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 * @ejb.interface-method
     */
	public PickListEntity findChildPickList(String sourceID,
	                                        String linkProfileID,
	                                        String parentList,
	                                        String parentValue) throws CaptureException {
		return null;
	}

	/**
	 * Find the PickListLink that contains the given item in the parent list. Typically
	 * used to determine if a PickList Item is involved with any Link Profiles.
	 * 
	 * A CaptureException is thrown if the PickList Item is not the parent of exactly
	 * one link.
	 * 
     * @param item 
     *          PickList Item for which the associated link is to be found.
	 * @return  PickList Linked Item.
	 * @throws CaptureException
	 * @ejb.interface-method
     */
	public PickListLinkEntity findItemLink( PickListItemEntity item ) throws CaptureException {
		try {
			// The access check runs only when the item's whole parent chain is present.
			if (item != null && item.getParentPickList() != null && item.getParentPickList().getParentSource() != null) {
				requireSourceAccessForRemote(findSourceEntityByID(item.getParentPickList().getParentSource().getId()), "read");
			}
	        // getSingleResult throws when the item is the parent of no link or of more than one,
	        // which becomes the documented CaptureException.
	        Query qry = em.createNamedQuery("PickListLinkProfileEntity.findItemLink");
	        qry.setParameter("parentItemID", item.getId());
	        qry.setParameter("parentSourceID", item.getParentPickList().getParentSource().getId());
	        qry.setParameter("parentListID", item.getParentPickList().getId());
	        return (PickListLinkEntity)qry.getSingleResult();
		} catch (Throwable t) {
			LOGGER.log(Level.SEVERE, RESOURCES.getString("CAPTURE-10113"), t);
			throw new CaptureException(t);
		}
	}
	
	/**
	 * Looks up the driver by the source's driver name in a freshly built map and initializes it
	 * with the source configuration; returns null when no driver has that name.
	 */
	private PickListDriver findDriverForSourceEntity(PickListSourceEntity source) throws PickListDriverException {
		PickListDriver driver = null;
    	Map<String, PickListDriver> drivers = loadDriversMap();
    	driver = drivers.get(source.getDriverName());
    	if (driver != null) {
    		driver.initDriverState( source.getConfiguration() );
    	}
        return driver;
    }

	/**
	 * Combines the primary-key lookup with findDriverForSourceEntity.
	 */
	private PickListDriver findDriverForSourceID(String sourceID) throws PickListDriverException, CaptureException {
		PickListSourceEntity source = findSourceEntityByID(sourceID);
		return findDriverForSourceEntity(source);
	}
	
	/**
	 * Primary-key lookup: returns null for an unknown ID, while a null ID makes em.find throw
	 * IllegalArgumentException.
	 */
	private PickListSourceEntity findSourceEntityByID(String id) throws CaptureException {
		return em.find(PickListSourceEntity.class, id);
	}

	/**
	 * Requires that a remote caller has the given action granted on the
	 * workspace itself.
	 */
	protected void requireWorkspaceAccessForRemote(String workspaceID, String action) throws CaptureException {
		// Uses the workspace itself as the target in the violation reason.
		requireWorkspaceAccessForRemote(workspaceID, action, "workspace", workspaceID);
	}

	/**
	 * Checks run in order: local calls pass, administrative remote callers pass, then a non-blank
	 * workspace ID, the workspace manager role and a matching grant are required. A grant on a
	 * resource named "42" with actions {read} allows "read" on workspace "42" but denies "update".
	 */
	protected void requireWorkspaceAccessForRemote(String workspaceID, String action, String targetType, String targetID) throws CaptureException {
		if (!isRemoteInvocation()) {
			return;
		}
		if (isAdministrativeRemoteCaller()) {
			return;
		}
		// throwAccessViolation always throws, so the code below never sees a blank workspace ID.
		if (workspaceID == null || workspaceID.trim().length() == 0) {
			throwAccessViolation("Missing workspace ID for remote action " + action + " targetType=" + targetType + " targetID=" + targetID);
		}
		CaptureOPSS opss = CaptureOPSS.getInstance();
		if (!opss.isSubjectInRole(SubjectUtil.getCurrentSubject(), "CaptureWorkspaceManager")) {
			throwAccessViolation("Caller lacks Capture workspace manager role for workspace " + workspaceID + " action " + action + " targetType=" + targetType + " targetID=" + targetID);
		}
		// Access is granted only by a resource named after this workspace
		// that allows all actions or the requested one.
		Set<ResourceActionsEntry> resources;
		try {
			// A failed grant lookup is wrapped directly, without the access-violation log entry.
			resources = opss.findCurrentUserGrantedResources("CaptureWorkspace", workspaceID);
		} catch (Throwable t) {
			throw new CaptureException(t);
		}
		for (ResourceActionsEntry resource : resources) {
			if (resource.getResourceEntry() != null && resource.getResourceEntry().getName() != null
					&& workspaceID.equals(resource.getResourceEntry().getName())) {
				Set<String> actions = resource.getActions();
				if (resource.isAllAction() || (actions != null && actions.contains(action))) {
					return;
				}
			}
		}
		// Reached only when no resource matched by name with a suitable action.
		throwAccessViolation("Caller lacks granted workspace action " + action + " on workspace " + workspaceID + " targetType=" + targetType + " targetID=" + targetID);
	}

	/**
	 * Any denial from the workspace check is replaced by a reason naming the source; a null source
	 * or one without a workspace is rejected by getWorkspaceID before the try.
	 */
	protected void requireSourceAccessForRemote(PickListSourceEntity source, String action) throws CaptureException {
		if (!isRemoteInvocation()) {
			return;
		}
		if (isAdministrativeRemoteCaller()) {
			return;
		}
		String sourceID = source == null ? null : source.getId();
		String workspaceID = getWorkspaceID(source);
		try {
			requireWorkspaceAccessForRemote(workspaceID, action, "PickListSource", sourceID);
		} catch (CaptureException e) {
			throwAccessViolation("Denied PickList source access for action " + action + " targetSourceID=" + sourceID + " workspaceID=" + workspaceID);
		}
	}

	/**
	 * Same as requireSourceAccessForRemote but for link profiles; the workspace comes from the
	 * profile's own reference.
	 */
	protected void requireLinkProfileAccessForRemote(PickListLinkProfileEntity profile, String action) throws CaptureException {
		if (!isRemoteInvocation()) {
			return;
		}
		if (isAdministrativeRemoteCaller()) {
			return;
		}
		String profileID = profile == null ? null : profile.getId();
		String workspaceID = getWorkspaceID(profile);
		try {
			requireWorkspaceAccessForRemote(workspaceID, action, "PickListLinkProfile", profileID);
		} catch (CaptureException e) {
			throwAccessViolation("Denied PickList link profile access for action " + action + " targetProfileID=" + profileID + " workspaceID=" + workspaceID);
		}
	}

	/**
	 * Whether the current invocation arrived through the remote EJB interface.
	 */
	protected boolean isRemoteInvocation() {
		// Reports a remote call when the container says the call came through
		// PickListManagerSessionRemote.
		return EjbInvocationUtil.isInvokedThrough(sessionContext, PickListManagerSessionRemote.class);
	}

	/**
	 * A null source or missing workspace reference throws, so the return below never dereferences
	 * null; other methods parse this ID with Integer.parseInt.
	 */
	private String getWorkspaceID(PickListSourceEntity source) throws CaptureException {
		if (source == null || source.getWorkspaceEntity() == null) {
			throwAccessViolation("PickList source is missing its workspace reference");
		}
		return source.getWorkspaceEntity().getWorkspaceID();
	}

	/**
	 * Same rule as the source variant: a missing profile or workspace reference is treated as an
	 * access violation.
	 */
	private String getWorkspaceID(PickListLinkProfileEntity profile) throws CaptureException {
		if (profile == null || profile.getWorkspaceEntity() == null) {
			throwAccessViolation("PickList link profile is missing its workspace reference");
		}
		return profile.getWorkspaceEntity().getWorkspaceID();
	}

	/**
	 * Requires a non-blank ID that resolves to a stored row, and returns the stored copy, not the
	 * payload.
	 */
	private PickListSourceEntity getRequiredSource(PickListSourceEntity source) throws CaptureException {
		if (source == null || source.getId() == null || source.getId().trim().length() == 0) {
			throwAccessViolation("PickList source ID was null or blank");
		}
		PickListSourceEntity storedSource = findSourceEntityByID(source.getId());
		if (storedSource == null) {
			throwAccessViolation("PickList source was not found for ID " + source.getId());
		}
		return storedSource;
	}

	/**
	 * A blank ID and an unknown ID both end in the same generic violation for the caller; only the
	 * log reason differs.
	 */
	private PickListLinkProfileEntity getRequiredLinkProfile(String profileID) throws CaptureException {
		if (profileID == null || profileID.trim().length() == 0) {
			throwAccessViolation("PickList link profile ID was null or blank");
		}
		PickListLinkProfileEntity profile = findLinkProfileByID(profileID);
		if (profile == null) {
			throwAccessViolation("PickList link profile was not found for ID " + profileID);
		}
		return profile;
	}

	/** Resolves a link profile by ID. */
	protected PickListLinkProfileEntity findLinkProfileByID(String profileID) {
		return em.find(PickListLinkProfileEntity.class, profileID);
	}

	/**
	 * A payload with no workspace ID is accepted; only a differing non-null one is rejected. With
	 * stored workspace "7" and no workspace on the payload, the payload is given managed workspace
	 * 7.
	 */
	private void validateSourceWorkspace(PickListSourceEntity source, String workspaceID) throws CaptureException {
		if (source == null) {
			throwAccessViolation("PickList source payload was null");
		}
		if (source.getWorkspaceEntity() != null && source.getWorkspaceEntity().getWorkspaceID() != null
				&& !workspaceID.equals(source.getWorkspaceEntity().getWorkspaceID())) {
			throwAccessViolation("PickList source workspace mismatch. Expected " + workspaceID + " but found " + source.getWorkspaceEntity().getWorkspaceID());
		}
		source.setWorkspaceEntity(em.find(CaptureWorkspaceEntity.class, Integer.parseInt(workspaceID)));
	}

	/**
	 * Same rule as validateSourceWorkspace, applied to a link profile payload.
	 */
	private void validateLinkProfileWorkspace(PickListLinkProfileEntity link, String workspaceID) throws CaptureException {
		if (link == null) {
			throwAccessViolation("PickList link profile payload was null");
		}
		if (link.getWorkspaceEntity() != null && link.getWorkspaceEntity().getWorkspaceID() != null
				&& !workspaceID.equals(link.getWorkspaceEntity().getWorkspaceID())) {
			throwAccessViolation("PickList link profile workspace mismatch. Expected " + workspaceID + " but found " + link.getWorkspaceEntity().getWorkspaceID());
		}
		link.setWorkspaceEntity(em.find(CaptureWorkspaceEntity.class, Integer.parseInt(workspaceID)));
	}

	/**
	 * Lenient on purpose: a payload without a source ID is accepted, and only a conflicting one is
	 * rejected.
	 */
	private void validatePickListSource(PickListEntity pickList, String sourceID) throws CaptureException {
		if (pickList == null || pickList.getSourceID() == null || pickList.getSourceID().trim().length() == 0) {
			return;
		}
		if (!sourceID.equals(pickList.getSourceID())) {
			throwAccessViolation("PickList source mismatch. Expected " + sourceID + " but found " + pickList.getSourceID());
		}
	}

	/**
	 * Remote, non-administrative callers only. A null list ID always fails; IDs are compared as
	 * strings, so a list whose ID is 12 matches "12". The driver must already be initialized.
	 */
	private void requireListInSourceForRemote(PickListDriver driver, String sourceID, String listID) throws Exception {
		if (!isRemoteInvocation() || isAdministrativeRemoteCaller()) {
			return;
		}
		if (listID != null) {
			for (PickListEntity list : driver.loadLists(sourceID)) {
				if (list != null && list.getId() != null && listID.equals(String.valueOf(list.getId()))) {
					return;
				}
			}
		}
		throwAccessViolation("PickList " + listID + " does not belong to source " + sourceID);
	}

	/**
	 * Walks every list of the source and loads each list's items, skipping null lists, until an
	 * item's string ID equals itemID; a null itemID always fails.
	 */
	private void requireItemInSourceForRemote(PickListDriver driver, String sourceID, String itemID) throws Exception {
		if (!isRemoteInvocation() || isAdministrativeRemoteCaller()) {
			return;
		}
		if (itemID != null) {
			for (PickListEntity list : driver.loadLists(sourceID)) {
				if (list == null || list.getId() == null) {
					continue;
				}
				for (PickListItemEntity item : driver.loadListItems(String.valueOf(list.getId()))) {
					if (item != null && item.getId() != null && itemID.equals(String.valueOf(item.getId()))) {
						return;
					}
				}
			}
		}
		throwAccessViolation("PickList item " + itemID + " does not belong to source " + sourceID);
	}

	/**
	 * Both ends of the link must name sources in the profile's workspace.
	 */
	private void validateLinkSources(PickListLinkEntity link, String workspaceID) throws CaptureException {
		if (link == null) {
			throwAccessViolation("PickList link payload was null");
		}
		validateLinkSourceWorkspace(link.getParentSourceID(), workspaceID);
		validateLinkSourceWorkspace(link.getChildSourceID(), workspaceID);
	}

	/**
	 * An unknown source and a source in another workspace both give the same violation.
	 */
	private void validateLinkSourceWorkspace(String sourceID, String workspaceID) throws CaptureException {
		PickListSourceEntity source = findSourceEntityByID(sourceID);
		if (source == null || !workspaceID.equals(getWorkspaceID(source))) {
			throwAccessViolation("PickList link source " + sourceID + " does not belong to workspace " + workspaceID);
		}
	}

	/**
	 * Variant with a fixed reason for callers that have no context to add.
	 */
	private void throwAccessViolation() throws CaptureException {
		throwAccessViolation("No additional context");
	}

	/**
	 * Logs the principal, the remote flag and the reason at INFO, then always throws with one
	 * fixed message, so callers never see the detailed reason.
	 */
	private void throwAccessViolation(String reason) throws CaptureException {
		LOGGER.log(Level.INFO, "PickList access violation for principal [{0}] remoteInvocation=[{1}] reason=[{2}]",
				new Object[] { getCallerPrincipalName(), isRemoteInvocation(), reason });
		throw new CaptureException(RESOURCES.getString("CAPTURE-10144"));
	}

	/**
	 * Returns "unknown" when there is no context, the principal is null or blank, or the lookup
	 * itself throws.
	 */
	private String getCallerPrincipalName() {
		if (sessionContext == null) {
			return "unknown";
		}
		try {
			Principal principal = sessionContext.getCallerPrincipal();
			if (principal == null || principal.getName() == null || principal.getName().trim().length() == 0) {
				return "unknown";
			}
			return principal.getName();
		} catch (Throwable t) {
			return "unknown";
		}
	}

	/**
	 * Delegates the administrative test for a given subject to AdministrativeAccessUtil.
	 */
	protected boolean isAdministrativeSubject(Subject subject) {
		return AdministrativeAccessUtil.isAdministrativeSubject(subject);
	}

	/**
	 * Delegates to AdministrativeAccessUtil with the session context and this logger.
	 */
	protected boolean isAdministrativeRemoteCaller() {
		return AdministrativeAccessUtil.isAdministrativeRemoteCaller(sessionContext, LOGGER);
	}

	/**
	 * Builds a new map on each call, keyed by each driver's reported name. Setting the static
	 * CapturePickListDriver.em here means the field, shared by every bean instance, holds the
	 * entity manager of whichever bean built a map last.
	 */
	private Map<String, PickListDriver> loadDriversMap() {
		Map<String, PickListDriver> drivers = new HashMap<String, PickListDriver>();
		// Register Capture Picklist driver
		CapturePickListDriver driver = new CapturePickListDriver();
		CapturePickListDriver.em = em;
		drivers.put(driver.getDriverName(), driver);
		
		// Register Database Driver
		DbPickListDriver dbDriver = new DbPickListDriver();			
		drivers.put(dbDriver.getDriverName(), dbDriver);
		
		return drivers;
	}
}
