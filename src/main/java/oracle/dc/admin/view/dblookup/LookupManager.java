/*
 * Backs the pages for creating, editing and summarizing a database lookup profile. initializer
 * reads the lookup and its sibling names from page-flow scope and probes the lookup's JNDI
 * connection, recording which JNDI succeeded. persistLookup checks the name and that JNDI, then
 * deletes and re-creates the profile and its search fields through the page's bindings. The
 * summary page gets a two-level tree of search fields and their return fields, built once from the
 * lookup. Train navigation and help actions keep the preference manager's context help ID in step
 * with the page shown.
 */
package oracle.dc.admin.view.dblookup;

import java.io.Serializable;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.event.ActionEvent;

import oracle.adf.controller.TaskFlowTrainStopModel;
import oracle.adf.model.bean.DCDataRow;
import oracle.adf.model.binding.DCBindingContainer;
import oracle.adf.model.binding.DCIteratorBinding;
import oracle.adf.view.rich.component.rich.input.RichInputText;
import oracle.adf.view.rich.component.rich.nav.RichCommandNavigationItem;
import oracle.adf.view.rich.context.AdfFacesContext;
import oracle.binding.OperationBinding;
import oracle.dc.admin.view.AdminHelp;
import oracle.dc.admin.view.AdminUtil;
import oracle.dc.admin.view.preference.PreferenceManager;
import oracle.jbo.Row;
import oracle.odc.entity.DBReturnFieldEntity;
import oracle.odc.entity.DBSearchEntity;
import oracle.odc.entity.DBSearchFieldEntity;
import oracle.odc.entity.IndexDefinitionEntity;
import oracle.odc.util.DBUtil;

import org.apache.myfaces.trinidad.model.ChildPropertyTreeModel;
import org.apache.myfaces.trinidad.model.TreeModel;

public class LookupManager implements Serializable {

	@SuppressWarnings("compatibility:-8666757375961136493")
	private static final long serialVersionUID = 1L;
	/**
	 * Becomes true only after a successful connectDB and false again in releaseResources.
	 */
	private boolean dbConnected;
	/**
	 * JNDI name of the last successful probe; validateLookup compares the lookup's JNDI against
	 * it, so a lookup cannot be saved until its current JNDI has connected once.
	 */
	private String connectedJndi;
	// detail to display the connection status
	private String dbStatus;
	/**
	 * Name the lookup had when the page flow started, taken from page-flow scope; it lets
	 * validateLookupName accept a name that was not changed.
	 */
	private String selectedLookupName;
	private String headerText;

	private DBSearchEntity currLookup;
	private List<String> lookupsNames; // not including the current lookup name

	// UI tree
	private List<LookupTreeNode> lookupTreeData;

	/**
	 * Assigned to each search field just before its createDBSearchField call in persistLookup, and
	 * readable through its getter.
	 */
	private DBSearchFieldEntity currPersistSearchField; 
    private AdminHelp adminHelp;

	private AdminUtil adminUtil = new AdminUtil();

	/**
	 * Must be injected through setPreferenceManager before initializer, summaryInitializer,
	 * finalizer or any train action runs, since they all call it.
	 */
	private PreferenceManager preferenceManager;

	public LookupManager() {
		adminHelp = new AdminHelp();
		// A new manager starts in the not-connected state until a probe succeeds.
		dbStatus =
				adminUtil.getMsgBundle().getString("MSG_DB_NOTCONNECTED");
	}

	public void setCurrLookup(DBSearchEntity currLookup) {
		this.currLookup = currLookup;
	}

	public DBSearchEntity getCurrLookup() {
		return currLookup;
	}
	
	public void summaryInitializer() {
		initializer();		
		// Sets the same help IDs that initializer has just set.
		preferenceManager.setContextHelpID("a_dblkup_prof_general.htm-CACGHAIB");
		preferenceManager.setHowDoIHelpID(null);		
	}

	public void initializer() {
		Map<String, Object> pageFlowScopeMap =
			AdfFacesContext.getCurrentInstance().getPageFlowScope();
					
		// Expects page-flow scope to hold the lookup under "currLookup"; a brand-new lookup has no
		// name yet, so the header falls back to a generic message.
		currLookup = (DBSearchEntity)pageFlowScopeMap.get("currLookup");
		
		if (currLookup.getDbSearchName() == null)
		  headerText =
		    adminUtil.getMsgBundle().getString("MSG_DB_NEWLOOKUP");
		else
		  headerText = currLookup.getDbSearchName();
	
		lookupsNames = (List) pageFlowScopeMap.get("lookupnames");
		selectedLookupName = (String) pageFlowScopeMap.get("selectedLookupName");

		preferenceManager.setContextHelpID("a_dblkup_prof_general.htm-CACGHAIB");
		preferenceManager.setHowDoIHelpID(null);		
		
		// auto connect when existing lookup defines a JNDI connection string
		if (currLookup.getConnectionJNDI() != null &&
			!currLookup.getConnectionJNDI().isEmpty()) {

			Connection conn = null;
			try {
				// The connection is only a probe: it is closed in the finally block right away,
				// and what remains is the state connectDB recorded. A failure here only updates
				// dbStatus and adds no page message, unlike connectClicked.
				conn = connectDB(currLookup.getConnectionJNDI());
			} catch (Exception ex) {
				// failed to connect, display message instead of throwing exception
			    AdminUtil.getLogger().log(Level.SEVERE, AdminUtil.getLogResources().getString("ERROR_CONN_DB"),ex);
				dbStatus = adminUtil.getMsgBundle().getString("MSG_DB_FAILEDCONNECT") +
					"\n" + ex.getMessage();
			} finally {
				closeConnection(conn);
			}
		}
	}
	
	public void finalizer() {
		// Switches the help IDs away from the lookup pages when the flow is left.
		preferenceManager.setContextHelpID("a_metadata_tab.htm-A1003026840");
		preferenceManager.setHowDoIHelpID("GUID-00720187-A034-434B-9647-4D41E2833717");		
	}

	public String persistLookup() {
		if (!validateLookup())
			return "";

		FacesContext fc = FacesContext.getCurrentInstance();
		DCBindingContainer bindingContainer =
			fc.getApplication().evaluateExpressionGet(fc,
																		  "#{bindings}",
																		  DCBindingContainer.class);

    String searchID = currLookup.getSearchID();

		// Saving is done as delete plus create, so an existing profile (one with a search ID) is
		// removed before the new one is written.
		if (searchID != null) { // delete the existing profile, then create it anew
		  OperationBinding delBinding = bindingContainer.getOperationBinding("deleteDBSearchProfile");
		  delBinding.execute();
		}
				
		// The search fields are kept in a local list and detached from the entity before the
		// profile row is created; each one is then linked to the newly created entity in the loop
		// below.
		List<DBSearchFieldEntity> searchFields = currLookup.getSearchFields();
		currLookup.setSearchFields(null);
						
		// invoke the operation on the VO iterator directly
		DCIteratorBinding createIter = bindingContainer.findIteratorBinding("createDBSearchProfileIter");
		createIter.executeQuery();
		Row[] datRows = createIter.getAllRowsInRange();
		if (datRows != null && datRows.length >= 1) {
		  DCDataRow row = (DCDataRow)datRows[0];
		  // The first row's data provider replaces currLookup, so the search ID used below comes
		  // from the created profile, not the deleted one.
		  currLookup = (DBSearchEntity)row.getDataProvider();	  
		}
			
		Iterator<DBSearchFieldEntity> itS = searchFields.iterator();
		while (itS.hasNext()) {
		   currPersistSearchField = itS.next();
		   currPersistSearchField.setSearchEntity(currLookup);
		   
		   // Return-field order restarts at zero for each search field: three return fields get
		   // orders 0, 1 and 2 in list order.
		   int fieldOrder = 0;
		   Iterator<DBReturnFieldEntity> itR = currPersistSearchField.getReturnFields().iterator();
		   while (itR.hasNext()) {
		     DBReturnFieldEntity r = itR.next();
		     r.setDbSearchID(currLookup.getSearchID());
		     r.setFieldOrder(fieldOrder);
		     fieldOrder++;
		   }

		   OperationBinding execBinding = bindingContainer.getOperationBinding("createDBSearchField");
       execBinding.execute();
      }

		return "finish";
	}

	public String cancelLookupEdit() {
		releaseResources();
		return "cancel";
	}

	/**
	 * An unchanged name always passes. Otherwise the name fails if it matches any sibling name
	 * ignoring case; for example renaming to "vendors" fails when the list holds "Vendors".
	 */
	private boolean validateLookupName() {
		// When save a lookup to selectedLookup, it checks if the name has been
		// changed, if name is changed to an existing name, throw name duplicate
		// error; if keeps the same name, then no error
		if (selectedLookupName != null &&
			selectedLookupName.equals(currLookup.getDbSearchName()))
			return true;

		// check if the lookup name is unique
		int total = lookupsNames.size();
		for (int i = 0; i < total; i++) {
			String sName = lookupsNames.get(i);
			if (currLookup.getDbSearchName().equalsIgnoreCase(sName))
				return false;
		}
		return true;
	}

	/**
	 * Every check runs even after one fails, so the user sees all errors at once; the messages
	 * have a null client ID and are therefore not tied to a component.
	 */
	private boolean validateLookup() {
		boolean valid = true;
		FacesContext context = FacesContext.getCurrentInstance();
		FacesContext fc = FacesContext.getCurrentInstance();

		// check for duplicate name
		if (!validateLookupName()) {
			FacesMessage err =
				new FacesMessage(FacesMessage.SEVERITY_ERROR,
								 adminUtil.getMsgBundle().getString("MSG_DUP_DBLOOKUP_TITLE"),
								 adminUtil.getMsgBundle().getString("MSG_DUP_DBLOOKUP"));
			fc.addMessage(null, err);
			valid = false;
		}

		// check jndi and its connection status
		if (currLookup.getConnectionJNDI() == null ||
			currLookup.getConnectionJNDI().isEmpty()) {
			context.addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR,
													  adminUtil.getMsgBundle().getString("MSG_DB_INVALIDJNDI"),
													  adminUtil.getMsgBundle().getString("MSG_DB_JNDIMISSING")));
			valid = false;
		} else {
			// check if JNDI matches the connected JNDI
			if (!currLookup.getConnectionJNDI().equals(connectedJndi)) {
				context.addMessage(null,
								   new FacesMessage(FacesMessage.SEVERITY_ERROR,
													adminUtil.getMsgBundle().getString("MSG_DB_INVALIDJNDI"),
													adminUtil.getMsgBundle().getString("MSG_DB_JNDINOTMATCH")));
				valid = false;
			}
		}
		return valid;
	}

	// establishes DB connection using JNDI
	private Connection connectDB(String jndiName) throws Exception {
		// State is updated only after getJDBCConnection returns; if it throws, dbStatus,
		// dbConnected and connectedJndi keep their previous values and the caller handles the
		// failure.
		Connection conn = DBUtil.getJDBCConnection(jndiName);
		dbStatus =
				adminUtil.getMsgBundle().getString("MSG_DB_CONNECTED") + ": " +
				jndiName;
		dbConnected = true;
		connectedJndi = jndiName;
		return conn;
	}

	// return JNDI UI input
	private RichInputText getJNDIInput() {
	    // Resolves the JNDI input component of the general page's backing bean so errors can be
	    // attached to it.
	    String exp="#{backingBeanScope.lookupGeneralBackingBean.jndiText}";
	    return (RichInputText)AdminUtil.resolveExpression(exp);
  }

	/**
	 * Accepts null and never throws: a failure to close is logged and otherwise ignored.
	 */
	private void closeConnection(Connection conn) {

		try {
			if (conn != null)
				conn.close();
		} catch (Exception ex) {
		    // log error for closing connection without notifying UI
		  AdminUtil.getLogger().log(Level.SEVERE, AdminUtil.getLogResources().getString("ERROR_CLOSE_CONN"),ex);
		  ex.printStackTrace();
		}
	}

	// clear search fields and reset connection status when cancel or finish lookup edit
	private void releaseResources() {

		// Search fields are cleared only when a connection had been recorded. connectedJndi is
		// reset to an empty string rather than null, which still makes the JNDI match in
		// validateLookup fail.
		if (connectedJndi != null && !connectedJndi.isEmpty() &&
			currLookup != null && currLookup.getSearchFields() != null)
			currLookup.getSearchFields().clear();

		dbConnected = false;
		connectedJndi = "";
		dbStatus = adminUtil.getMsgBundle().getString("MSG_DB_NOTCONNECTED");
	}


	public void setconnectedJndi(String connectedJndi) {
		this.connectedJndi = connectedJndi;
	}

	public String getconnectedJndi() {
		return connectedJndi;
	}

	public void setdbConnected(boolean dbConnected) {
		this.dbConnected = dbConnected;
	}


	public void setDbStatus(String dbStatus) {
		this.dbStatus = dbStatus;
	}

	public String getDbStatus() {
		return dbStatus;
	}

	// connects to DB
	public void connectClicked(ActionEvent actionEvent) {
		Connection conn = null;
		// Nothing happens when no JNDI is entered, or when the same JNDI is already recorded as
		// connected, so repeated clicks do not probe again.
		if (currLookup.getConnectionJNDI() == null ||
				currLookup.getConnectionJNDI().isEmpty())
				return;

			String jndiName = currLookup.getConnectionJNDI();
			if (connectedJndi != null && !connectedJndi.isEmpty() &&
					connectedJndi.equals(jndiName))
				return;
		try {
			conn = connectDB(jndiName);
		} catch (Exception ex) {
		    // failed to connect, display message instead of throwing exception
		    AdminUtil.getLogger().log(Level.SEVERE, AdminUtil.getLogResources().getString("ERROR_CONN_DB"),ex);
			dbStatus =
					adminUtil.getMsgBundle().getString("MSG_DB_FAILEDCONNECT") +
					"\n" + ex.getMessage();
			// On failure the error is attached to the JNDI input by its client ID and the input is
			// marked invalid, so the message shows next to that field.
			FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_ERROR,
													adminUtil.getMsgBundle().getString("MSG_DB_INVALIDJNDI"),
													adminUtil.getMsgBundle().getString("MSG_DB_FAILEDCONNECT") +
													"\n" + ex.getMessage());
			FacesContext fc = FacesContext.getCurrentInstance();
			RichInputText jndiText = getJNDIInput();
			fc.addMessage(jndiText.getClientId(fc), message);
			jndiText.setValid(false);
		} finally {
			closeConnection(conn);
		}
	}

	public boolean isDbConnected() {
		return dbConnected;
	}

	
	/*
	 *   below are code for Lookup summary page
	 */
	
	// clears current tree data and initialize based on the lookup
	private void initLookupTreeData() {

		// Builds the summary tree: each search field becomes a top-level node whose children, held
		// in its items list, are its return fields. Capture field names come from the workspace's
		// index definitions.
		List<IndexDefinitionEntity> idxs = currLookup.getWorkspaceEntity().getIndexDefinitions();
		
		lookupTreeData = new ArrayList<LookupTreeNode>();
		
		List<DBSearchFieldEntity> searchFields = currLookup.getSearchFields();
	
		Iterator<DBSearchFieldEntity> it = searchFields.iterator();
		while (it.hasNext()) {
			DBSearchFieldEntity s = it.next();
			LookupTreeNode searchNode = new LookupTreeNode();
			String fieldName = lookupFieldName(s.getIndexField().getIndexFieldID(), idxs);
			
			// skip if no matching index definition
			if (fieldName == null) continue;
			
			searchNode.setCaptureField(fieldName);
			searchNode.setDbSchema(s.getDatabaseSchema());
			searchNode.setDbTable(s.getTable());
			searchNode.setDbField(s.getDatabaseField());
			
			String sort =
			  populateSortData(s.getPrimarySortField(),
                         s.getPrimarySortOrder(),
                         s.getSecondarySortField(),
                         s.getSecondarySortOrder());
			searchNode.setSort(sort);
			lookupTreeData.add(searchNode);
			
			List<DBReturnFieldEntity> returnFields = s.getReturnFields();
			Iterator<DBReturnFieldEntity> itR = returnFields.iterator();
			while (itR.hasNext()) {
				DBReturnFieldEntity r = itR.next();
				String rFieldName = lookupFieldName(r.getDbReturnIndexDefID(), idxs);
				
				// skip if no matching index definition
				if (rFieldName == null) continue;
				
				LookupTreeNode returnNode = new LookupTreeNode();
				returnNode.setCaptureField(rFieldName);
				returnNode.setDbField(r.getDbFieldName());
				
				searchNode.getItems().add(returnNode);
			}
		}
	}
	
	// returns sort description of the primary and secondary sort fields
	private String populateSortData(String primaryField, int primaryOrder, String secondaryField, int secondaryOrder) {
	    String returnValue = "";
	    if (primaryField != null && !primaryField.isEmpty()) {
	      if (primaryOrder == 1) // = 1, DESC
          returnValue = primaryField + adminUtil.getMsgBundle().getString("MSG_DB_DESCEND");
	      else
	        returnValue = primaryField + adminUtil.getMsgBundle().getString("MSG_DB_ASCEND");
	        
	      if (secondaryField != null && !secondaryField.isEmpty()) {

	        if (secondaryOrder == 1) // = 1, DESC
	          returnValue = returnValue.concat(", " + secondaryField +
              adminUtil.getMsgBundle().getString("MSG_DB_DESCEND"));
          else
            returnValue = returnValue.concat(", " + secondaryField +
              adminUtil.getMsgBundle().getString("MSG_DB_ASCEND"));
	      }	      
	    }
	  	  
	    return returnValue;
	  }
	
	// look up capture index definition's field name based on index IDs, return null if not found
	private String lookupFieldName(String id, List<IndexDefinitionEntity> idxs){
	  Iterator<IndexDefinitionEntity> it = idxs.iterator();
	  while (it.hasNext()) {
	    IndexDefinitionEntity idx = it.next();
	    
	    if (idx.getIndexFieldID().equals(id))
	      return idx.getFieldName();
	  }
	  	  
	  return null;	  
	}

	/**
	 * Ignores its argument; the getter always builds the model from lookupTreeData.
	 */
	public void setLookupTreeModel(TreeModel lookupTreeModel) {}


	public TreeModel getLookupTreeModel() {	  
	  // The tree data is built only once and then reused; a new ChildPropertyTreeModel is wrapped
	  // around the same list on every call, with children read from each node's "items" property.
	  if (lookupTreeData == null) {
	    initLookupTreeData();
	  }

		TreeModel lookupTreeModel =
			new ChildPropertyTreeModel(lookupTreeData, "items");
		
		return lookupTreeModel; 
	}
	
	public String closeLookupSummary() {
	  // Same reset as cancelLookupEdit, but with the summary page's close outcome.
	  releaseResources();
	  return "close";
	}

	public void setHeaderText(String headerText) {
		this.headerText = headerText;
	}

	public String getHeaderText() {
		return headerText;
	}
	
  public void showHelpDBLookupGeneral(ActionEvent actionEvent) {
    adminHelp.showHelp("a_dblkup_prof_general.htm-CACGHAIB");
  }


  public void setAdminHelp(AdminHelp adminHelp) {
    this.adminHelp = adminHelp;
  }

  public AdminHelp getAdminHelp() {
    return adminHelp;
  }

  public void showHelpDBLookupSearchSetting(ActionEvent actionEvent) {
    adminHelp.showHelp("a_dblkup_prof_search_set.htm-A1002881927");
  }

  public void showHelpDBLookupReturnFieldSettings(ActionEvent actionEvent) {
    adminHelp.showHelp("a_dblkup_prof_return_sttgs.htm-A1004075069");
  }

  public void showHelpDBLookupSearch(ActionEvent actionEvent) {
    adminHelp.showHelp("a_dblkup_prof_search.htm-A1002984537");
  }

  public void showHelpDBLookupReturn(ActionEvent actionEvent) {
    adminHelp.showHelp("a_dblkup_prof_return.htm-A1002884139");
  }

  public void setCurrPersistSearchField(DBSearchFieldEntity currPersistSearchField) {
    this.currPersistSearchField = currPersistSearchField;
  }

  public DBSearchFieldEntity getCurrPersistSearchField() {
    return currPersistSearchField;
  }

  public void setPreferenceManager(PreferenceManager preferenceManager) {
    this.preferenceManager = preferenceManager;
  }

  public PreferenceManager getPreferenceManager() {
    return preferenceManager;
  }

public void onTrainNodeSelect(ActionEvent actionEvent) {
  // The selected train stop is read from the navigation item's "trainStopNode" attribute, and its
  // outcome selects the help ID.
  RichCommandNavigationItem rni = (RichCommandNavigationItem)actionEvent.getSource();
  TaskFlowTrainStopModel selectedTrainStop = (TaskFlowTrainStopModel)rni.getAttributes().get("trainStopNode");
  String outcome = selectedTrainStop.getOutcome();
  setTrainStopHelpID(outcome);  
}
  
  private void setTrainStopHelpID(String outcome) {
    // Matches on substrings and the first match wins; an outcome that matches none leaves the
    // previous context help ID in place.
    if (outcome.contains("dbGeneral")) {
      preferenceManager.setContextHelpID("a_dblkup_prof_general.htm-CACGHAIB");
    } else if (outcome.contains("dbSearchFields")) {
      preferenceManager.setContextHelpID("a_dblkup_prof_search.htm-A1002984537");
    } else if (outcome.contains("dbReturnFields")) {
      preferenceManager.setContextHelpID("a_dblkup_prof_return.htm-A1002884139");
    }
  }

public String navigateNextStop() {
  // Asks the current task flow's train model for the next stop; its string form is used both to
  // pick the help ID and as the navigation outcome.
  Object outcome = AdminUtil.invokeMethodExpression("#{controllerContext.currentViewPort.taskFlowContext.trainModel.getNext}");
  
  String nextStopAction = outcome.toString();
  setTrainStopHelpID(nextStopAction);  
  return nextStopAction;
}

public String navigatePrevStop() {
  // Mirror of navigateNextStop for the previous train stop.
  Object outcome = AdminUtil.invokeMethodExpression("#{controllerContext.currentViewPort.taskFlowContext.trainModel.getPrevious}");
    
  String prevStopAction = outcome.toString();
  setTrainStopHelpID(prevStopAction);  
  return prevStopAction;
}
}
