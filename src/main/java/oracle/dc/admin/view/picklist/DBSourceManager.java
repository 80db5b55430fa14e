/*
 * Holds the editing state for a database pick list source and turns it back into a saved entity.
 * The driver's serialized configuration is decoded into a list of DBPickList rows, and a JNDI data
 * source is connected so the page can offer schema, table and column choices. Rows are edited in a
 * popup and then written back into the driver as a serialized map. The usual order is initialize
 * or setCurrentSourceEntity (both call setConfigData), then connectDB(ActionEvent), then the popup
 * actions, then persistEdit or cancelEdit. dbPickLists, editList, fieldTypeMap and connJNDI are
 * shared by all of these steps, and releaseResources resets them.
 */
package oracle.dc.admin.view.picklist;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.event.ActionEvent;
import javax.faces.event.ValueChangeEvent;
import javax.faces.model.SelectItem;
import javax.naming.NamingException;

import oracle.adf.model.binding.DCBindingContainer;
import oracle.adf.view.rich.component.rich.data.RichTable;
import oracle.adf.view.rich.component.rich.input.RichInputText;
import oracle.adf.view.rich.component.rich.input.RichSelectOneChoice;
import oracle.adf.view.rich.context.AdfFacesContext;
import oracle.adf.view.rich.event.DialogEvent;
import oracle.binding.OperationBinding;
import oracle.dc.admin.view.AdminHelp;
import oracle.dc.admin.view.AdminUtil;
import oracle.dc.admin.view.preference.PreferenceManager;
import oracle.odc.entity.CaptureWorkspaceEntity;
import oracle.odc.entity.PickListSourceEntity;
import oracle.odc.picklistdrivers.DBPickList;
import oracle.odc.picklistdrivers.DbPickListDriver;
import oracle.odc.picklistdrivers.PickListMetaData;
import oracle.odc.util.DBUtil;

import org.apache.myfaces.trinidad.model.CollectionModel;
import org.apache.myfaces.trinidad.model.RowKeySet;
import org.apache.myfaces.trinidad.model.SortableModel;

/**
 *
 * DBSourceManager holds the state and actions for editing a database pick list source
 * and its pick lists.
 *
 */
public class DBSourceManager implements Serializable
{
  private static final long serialVersionUID = 1L;
  /**
   * Owns the source configuration: setConfigData and saveConfigData load state into it, and
   * GetDriverState reads it back out as bytes for the entity.
   */
  private DbPickListDriver dbDriver;
  private FacesMessage errorMessage;
  /**
   * Working copy bound to the popup. editPicklistFinished merges it into dbPickLists only when the
   * dialog ends with OK.
   */
  private DBPickList editList;          //the DBPickList to edit/display in popup
  private DBPickList currentPickList;   //the DBPickList to edit in driver
  private PickListSourceEntity currentSourceEntity;
  private CaptureWorkspaceEntity currWorkspaceEntity;
  private String editDBSourceName;
  private List<String> allSourceNames;
  private boolean newSource;
  private boolean fromDriver;
  private int selectedItems;
  /**
   * jndiName is what the user typed, and connJNDI is the name last connected successfully.
   * validateSource requires the two to be equal, so a save needs a successful connect of the
   * current name.
   */
  private String jndiName;
  private String connJNDI;
  private String dbStatus;
  private String editListPopupID = null;
  /**
   * Rows shown in the pick list table. Table row keys are used as indexes into this list, so its
   * order must match the table model.
   */
  private List<DBPickList> dbPickLists;

  /**
   * Every list built by createEmptyList starts with a "none" entry. A size greater than 1
   * therefore means at least one real value was loaded.
   */
  private List<SelectItem> schemaList;
  private List<SelectItem> tableList;
  private List<SelectItem> valueList;
  private List<SelectItem> displayValueList;
  
  private List<SelectItem> popUpTableList;
  private List<SelectItem> popUpValueList;
  private List<SelectItem> popUpDisplayList;
  private AdminHelp adminHelp;

  private AdminUtil adminUtil = new AdminUtil();
  private PreferenceManager preferenceManager;
  
  /**
   * Maps a column name to a list type code (0 to 3) from the most recent populateDBFields call.
   * editPicklistFinished reads it to set the saved data type.
   */
  private Map<String, Integer> fieldTypeMap;
  
  public DBSourceManager()
  {
    dbDriver = new DbPickListDriver();
    adminHelp = new AdminHelp();
  }

  /**
   * Entry point when the page flow starts: it takes the workspace, the source, the original name
   * and all existing names from page flow scope. The source is kept as is, not copied, and
   * newSource is false so persistEdit runs the update operation.
   */
  public void initialize()
  {
        //Read the source being edited from the page flow scope.
        Map<String, Object> pageFlowScopeMap = AdfFacesContext.getCurrentInstance().getPageFlowScope();
    currWorkspaceEntity = (CaptureWorkspaceEntity)pageFlowScopeMap.get("currWorkspace");
    currentSourceEntity = (PickListSourceEntity)pageFlowScopeMap.get("currSource");
    editDBSourceName = (String)pageFlowScopeMap.get("editSourceName");
    allSourceNames = (List<String>)pageFlowScopeMap.get("allSourceNames");
    
    this.setConfigData(currentSourceEntity.getConfiguration());
    newSource = false;
  }

  public byte[] getConfigData()
  {
    return dbDriver.GetDriverState();
  }
  
  /**
   * Rebuilds all editor state from serialized driver bytes. Status starts as not connected and all
   * lists are cleared. The driver is then loaded, and JNDIName and ListCount are read, with
   * ListCount defaulting to 0. With no JNDI name it stops there, so no pick lists load. Otherwise
   * a connect is tried only to fill schemaList and the status text. On failure connJNDI becomes
   * null and loading still goes on. The rows are rebuilt from the indexed keys. For example,
   * ListCount 2 reads ListName0 through SortOrder1, and each of the eight keys must exist for
   * every index or a NullPointerException follows.
   */
  public void setConfigData(byte[] data)
  {   
    dbStatus = adminUtil.getMsgBundle().getString("MSG_DB_NOTCONNECTED");
    this.releaseResources();
    try
    {
      dbDriver.initDriverState(data);
    }
    catch(Exception ex)
    {
      AdminUtil.getLogger().log(Level.SEVERE, AdminUtil.getLogResources().getString("ERROR_INIT_DBDRIVER"), ex);
    }
    
     PickListMetaData jndiData = dbDriver.getMetaDataValue("JNDIName");
     if(jndiData != null)
         jndiName = (String)jndiData.getValue();
     else
     {
       jndiName = "";
     }
     int listCount = 0;          
     PickListMetaData listCountData = dbDriver.getMetaDataValue("ListCount"); 
     if(listCountData != null)
     {
       listCount = ((Integer)listCountData.getValue()).intValue();
     }
     
     if((jndiName == null) || jndiName.isEmpty())
       return;
     
     connJNDI = jndiName;
     Connection conn = null;
     try
     { 
        // connectDB replaces the "not connected" status only when getJDBCConnection succeeds, so a
        // failure leaves the status set above.
        conn = this.connectDB();
    }
    catch(Exception ex)
    {
       connJNDI = null;
     }   

    finally
    {
        // The connection is closed right away; every later lookup opens its own connection.
        releaseDB(conn);
    }
     
     for(int i=0;i<listCount;++i)
     {
       DBPickList pl = new DBPickList();
       PickListMetaData nameData = dbDriver.getMetaDataValue("ListName"+i);
       pl.setName((String)nameData.getValue());
       
       PickListMetaData idData = dbDriver.getMetaDataValue("ListID"+i);
       pl.setId((String)idData.getValue());
       
       PickListMetaData schemaData = dbDriver.getMetaDataValue("Schema"+i);
       pl.setSchema((String)schemaData.getValue());
       
       PickListMetaData tableData = dbDriver.getMetaDataValue("Table"+i);
       pl.setTable((String)tableData.getValue());
       
       PickListMetaData valueData = dbDriver.getMetaDataValue("Value"+i);
       pl.setValue((String)valueData.getValue());
       
       PickListMetaData typeData = dbDriver.getMetaDataValue("DataType"+i);
       pl.setDataType(((Integer) typeData.getValue()).intValue());
       
       PickListMetaData displayData = dbDriver.getMetaDataValue("DisplayValue"+i);
       pl.setDisplayValue((String)displayData.getValue());
       
       PickListMetaData sortData = dbDriver.getMetaDataValue("SortOrder"+i);
       pl.setSortOrder(((Integer)sortData.getValue()).intValue());
       dbPickLists.add(pl);
     }
  }

  public CollectionModel getPickListTableModel()
  {
    // A new SortableModel is built over the live list on each call, so additions and deletions
    // appear without keeping a separate model.
    return new SortableModel(dbPickLists);
  }

  public void setSchemaList(List<SelectItem> schemaList)
  {
    this.schemaList = schemaList;
  }
  
  /**
   * Always resets schemaList to the single "none" entry first. A null connection or a load error
   * therefore leaves isDbConnected false.
   */
  private void initSchemaList(Connection conn)
  {
    schemaList = createEmptyList();
    if(conn == null)
      return;
   
    try
    {      
     List<String> schemas = DBUtil.loadSchemas(conn);
      
     Iterator<String> it = schemas.iterator();
     while(it.hasNext())
     {
        String schema = it.next();
        SelectItem i = new SelectItem(schema, schema);
        schemaList.add(i);
     }
    }
    catch(Exception ex)
    {
      AdminUtil.getLogger().log(Level.SEVERE, AdminUtil.getLogResources().getString("ERROR_LOAD_SCHEMA"), ex);
    }
  }

  public List <SelectItem> getSchemaList()
  {
    return schemaList;
  }

  public void setTableList(List<SelectItem> tableList)
  {
    this.tableList = tableList;
  }

  /**
   * Called while each table row renders: "#{row.schema}" resolves to that row's schema. Each call
   * opens and closes a connection. Through connectDB it also reloads schemaList and resets
   * dbStatus. With no schema only the "none" entry comes back.
   */
  public List <SelectItem> getTableList()
  {
      
    tableList = createEmptyList();   
    String schema = (String)AdminUtil.resolveExpression("#{row.schema}");
    if((schema == null) || schema.isEmpty())
      return tableList;
   
    Connection conn = null;
    try
    {
      conn = this.connectDB();
      List<String> tables = DBUtil.loadSchemaTables(conn, schema, true);
      
      Iterator<String> it = tables.iterator();
      while(it.hasNext())
      {
        String table = it.next();
        SelectItem i = new SelectItem(table, table);
        tableList.add(i);
      }
    }
    catch(Exception ex)
    {
      AdminUtil.getLogger().log(Level.SEVERE, AdminUtil.getLogResources().getString("ERROR_LOAD_DBTABLES"), ex);  
    }   
    finally
    {
        releaseDB(conn);
    }

    return tableList;
  }

  public void setValueList(List<SelectItem> valueList)
  {
    this.valueList = valueList;
  }

  /**
   * Returns the columns of the current row's table. Like getDisplayValueList, it calls
   * populateDBFields, which also replaces fieldTypeMap.
   */
  public List <SelectItem> getValueList()
  {
    String table = (String)AdminUtil.resolveExpression("#{row.table}");
    String schema = (String)AdminUtil.resolveExpression("#{row.schema}");
    valueList = populateDBFields(schema, table);
    return valueList;
  }
  
  //Map the JDBC column type to the list field type:
  //0 = string, 1 = integer, 2 = number, 3 = date
  private int getListType(String columnType, String precision)
  {
	 	int returnType = 0;
	 	try
	 	{
	 	  int colType = new Integer(columnType).intValue();
	 	  int decimalPoint = new Integer(precision).intValue();
	 	  switch(colType) 
	 		{
	 			//integer values
	 			case Types.BIT:
	 			case Types.TINYINT:
	 			case Types.BIGINT:
	 			case Types.INTEGER:
	 			case Types.SMALLINT:
	 				returnType = 1;
	 				break;
	 			//float values
	 			case Types.FLOAT:
	 			case Types.REAL:
	 			case Types.DOUBLE:
	 			case Types.NUMERIC:
	 			case Types.DECIMAL:
	 				if(decimalPoint == 0)
	 				  returnType = 1;                     
	 				else
	 				  returnType = 2;
	 				break;
	 			//date values
	 			case Types.DATE :
	 			case Types.TIME :
	 			case Types.TIMESTAMP:
	 				returnType = 3;
	 				break;
	 			default :
	 				returnType = 0;
	 				break;
	 		}
	 	}
	 	catch (Exception ex)
	 	{
	 		returnType = 0; 
	 	}

		return returnType;
	}

  /**
   * Each field from DBUtil.loadTableFields is expected to hold four tab-separated parts. The first
   * part is the option value, the first two joined by a tab form the label, and the last two go to
   * getListType. Fields that don't split into exactly four parts are skipped. A load error shows
   * up as an empty-valued option whose label is the exception message.
   */
  private List<SelectItem> populateDBFields(String schema, String table)
  {    
    List<SelectItem> list = createEmptyList();
    // fieldTypeMap is replaced, not merged, on every call, so it always reflects the last table
    // looked up.
    fieldTypeMap = new HashMap<String, Integer>();
      
    //no table selected: only the empty entry
    if((table == null) || table.isEmpty())
      return list;
      
    Connection conn = null;
    try
    {
      conn = this.connectDB();
      List<String> fields = DBUtil.loadTableFields(conn, schema, table);
  
      Iterator<String> it = fields.iterator();
      while(it.hasNext())
      {
        String field = it.next();
        String[] split = field.split("\t");
        if(split.length == 4)
        {
          String fieldName = split[0];
          String displayName = split[0] + "\t" + split[1];
          int dataType = getListType(split[2], split[3]);

          SelectItem i = new SelectItem(fieldName, displayName);
          list.add(i);
          fieldTypeMap.put(fieldName, new Integer(dataType));
        }
      }
    }
    catch(Exception ex)
    {
      SelectItem i = new SelectItem("", ex.getMessage());
      list.add(i);
      AdminUtil.getLogger().log(Level.SEVERE, AdminUtil.getLogResources().getString("ERROR_LOAD_DBTABLEFIELDS"), ex);        
    }   
    finally
    {
        releaseDB(conn);
    }

    return list;  
  }

  public void setDisplayValueList(List<SelectItem> displayValueList)
  {
    this.displayValueList = displayValueList;
  }

  public List <SelectItem> getDisplayValueList()
  {
    String table = (String)AdminUtil.resolveExpression("#{row.table}");
    String schema = (String)AdminUtil.resolveExpression("#{row.schema}");
    displayValueList = populateDBFields(schema, table);
    return displayValueList;
  }

  /**
   * Opens the edit popup for a new row only when connected, meaning schemaList holds a real
   * schema. The random UUID gives the row an identity that editPicklistFinished and
   * validatePicklistName compare against.
   */
  public void addNewPickList(ActionEvent actionEvent)
  {
    if((schemaList != null) && (schemaList.size() > 1))
    {
      editList = new DBPickList(); 

      UUID guid = UUID.randomUUID();
      String id = guid.toString();
      editList.setId(id);
      editListPopupID = AdminUtil.getPopupID( "pEditList");
      AdminUtil.showPopUp(editListPopupID);
    }
  }
  
  /**
   * Clears the pick list rows as well as the option lists. Any caller therefore loses the unsaved
   * rows, which is why persistEdit calls it only after saveConfigData. connJNDI becomes an empty
   * string, not null.
   */
  private void releaseResources()
  {   
    //clear references to server
    connJNDI = "";
    dbPickLists = new ArrayList<DBPickList>();
    schemaList = null;
    tableList = null;
    valueList = null;
    displayValueList = null;
  }

  /**
   * Opens a connection to connJNDI and, as a side effect, reloads schemaList and marks the status
   * as connected. Callers must release the connection with releaseDB.
   */
  private Connection connectDB()throws NamingException, SQLException
  {
    Connection conn = DBUtil.getJDBCConnection(connJNDI);
    initSchemaList(conn);
    dbStatus = adminUtil.getMsgBundle().getString("MSG_DB_CONNECTED") + ": " + connJNDI;       
    return conn;
  }
  
  /**
   * Close errors are only logged, so a finally block that calls this never throws.
   */
  private void releaseDB(Connection conn)
  {
     try
     {
         if(conn != null)
            conn.close();
     }
     catch(Exception ex)
     {
       AdminUtil.getLogger().log(Level.SEVERE, AdminUtil.getLogResources().getString("ERROR_CLOSE_CONN"), ex);
     }
  }
  
  
  //Connect to the JNDI resource entered by the user.
  public void connectDB(ActionEvent actionEvent)
  {          
    //connect only if not yet connected or the jndi name has changed
    if( ( (connJNDI == null) || (connJNDI.equals(jndiName) == false) ))
    {
      //keep the loaded rows when retrying the saved source that could not be reached on load
      PickListMetaData savedJndi = dbDriver.getMetaDataValue("JNDIName");
      boolean keepLists = (connJNDI == null) && (savedJndi != null) && (jndiName != null) && jndiName.equals(savedJndi.getValue());
      List<DBPickList> loadedLists = dbPickLists;
      this.releaseResources();
      if(keepLists)
        dbPickLists = loadedLists;
      connJNDI = jndiName;
      Connection conn = null;
      try
      {
        conn = this.connectDB();
      }
      catch(Exception ex)
      {
        connJNDI = null;
        dbStatus = adminUtil.getMsgBundle().getString("MSG_DB_NOTCONNECTED") + ". " + ex.getMessage();
        FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_ERROR, 
                        adminUtil.getMsgBundle().getString("MSG_PL_INVALIDJNDI"),
                        adminUtil.getMsgBundle().getString("MSG_PL_FAILTOCONNECTDB") + "\n" + ex.getMessage());
        FacesContext fc = FacesContext.getCurrentInstance();
        RichInputText jndiInputText = this.getJndiInputText();
        fc.addMessage(jndiInputText.getClientId(fc), message);        
        jndiInputText.setValid(false);
        AdminUtil.getLogger().log(Level.SEVERE, AdminUtil.getLogResources().getString("ERROR_CONN_DB"), ex);
      }
      finally
      {
          releaseDB(conn);
      }                   
    }
  }

  public String getJndiName()
  {
    return jndiName;
  }

  public void setJndiName(String jndi)
  {
    this.jndiName = jndi;
  }
  
  /**
   * The component lives in a backing bean scoped bean and is resolved through EL on every call, so
   * it is not kept in this serializable object.
   */
  public RichInputText getJndiInputText()
  {
    return (RichInputText) AdminUtil.resolveExpression("#{backingBeanScope.dbSourceBackingBean.jndiInputText}");
  }
  
  /**
   * Gives up the edit without touching the entity. preferenceManager must be set before this call,
   * and the help IDs it sets depend on fromDriver. "submit" is the navigation outcome.
   */
  public String cancelEdit()
  {
    //Release all resources
    this.releaseResources();

    if(fromDriver == false) 
    {
      preferenceManager.setContextHelpID("a_metadata_tab.htm-A1003026840");
      preferenceManager.setHowDoIHelpID("GUID-00720187-A034-434B-9647-4D41E2833717");
    }
    else
    {
      preferenceManager.setHowDoIHelpID(null);
      preferenceManager.setContextHelpID("a_db_choice_lists.htm-A1002880796");
    }

    return "submit";
  }
  
  /**
   * Order matters here. Validation and saveConfigData must run while dbPickLists is still filled,
   * and the driver state must be copied into the entity before releaseResources clears the rows.
   * newSource selects the create or update operation binding. Returning null keeps the user on the
   * page when validation or saving fails.
   */
  public String persistEdit()
  {
    errorMessage = null;
    if(!this.validateSource())
      return null;
      
    if(!this.saveConfigData())
    {
      return null;
    }
      
    //Save the source!!!
    currentSourceEntity.setWorkspaceEntity(currWorkspaceEntity);          
    currentSourceEntity.setConfiguration(dbDriver.GetDriverState());      

    //Release all resources
    this.releaseResources();

    String bindingMethod = null;

    if(newSource == true)
    {
      bindingMethod = "createPickListSource";
    }
    else
    {
      bindingMethod = "updatePickListSource";
    }

     FacesContext fc = FacesContext.getCurrentInstance();
     DCBindingContainer bindingContainer = fc.getApplication().evaluateExpressionGet(fc, "#{bindings}", DCBindingContainer.class);
     OperationBinding operationBinding = bindingContainer.getOperationBinding(bindingMethod);
     operationBinding.execute();

    if(fromDriver == false) 
    {
      preferenceManager.setContextHelpID("a_metadata_tab.htm-A1003026840");
      preferenceManager.setHowDoIHelpID("GUID-00720187-A034-434B-9647-4D41E2833717");
    }
    else
    {
      preferenceManager.setHowDoIHelpID(null);
      preferenceManager.setContextHelpID("a_db_choice_lists.htm-A1002880796");
    }

    return "submit";
  }
  
  /**
   * Writes the inverse of what setConfigData reads: JNDIName, ListCount, then eight keys per row
   * with the row index as suffix. For example, two rows make 2 + 8 × 2 = 18 entries. Row order in
   * dbPickLists fixes the indexes. The driver is reloaded from the new bytes, so GetDriverState
   * then returns them.
   */
  private boolean saveConfigData()
  {
    Map<String, PickListMetaData> driverSettings = new HashMap<String, PickListMetaData>();
    
    PickListMetaData jndiMetaData = new PickListMetaData();
    jndiMetaData.setName("JNDIName");
    jndiMetaData.setValue(connJNDI);
    driverSettings.put(jndiMetaData.getName(), jndiMetaData);
    
    PickListMetaData listCountData = new PickListMetaData();
    listCountData.setName("ListCount");
    listCountData.setValue(new Integer(dbPickLists.size()));
    driverSettings.put(listCountData.getName(), listCountData);
    
    for(int i=0;i<dbPickLists.size();++i)
    {
      DBPickList pl = dbPickLists.get(i);
      
      PickListMetaData nameMetaData = new PickListMetaData();
      nameMetaData.setName("ListName"+i);
      nameMetaData.setValue(pl.getName());
      driverSettings.put(nameMetaData.getName(), nameMetaData);
      
      PickListMetaData idMetaData = new PickListMetaData();
      idMetaData.setName("ListID"+i);
      idMetaData.setValue(pl.getId());
      driverSettings.put(idMetaData.getName(), idMetaData);
      
      PickListMetaData schemaMetaData = new PickListMetaData();
      schemaMetaData.setName("Schema"+i);
      schemaMetaData.setValue(pl.getSchema());
      driverSettings.put(schemaMetaData.getName(), schemaMetaData);
      
      PickListMetaData tableMetaData = new PickListMetaData();
      tableMetaData.setName("Table"+i);
      tableMetaData.setValue(pl.getTable());
      driverSettings.put(tableMetaData.getName(), tableMetaData);
      
      PickListMetaData valueMetaData = new PickListMetaData();
      valueMetaData.setName("Value"+i);
      valueMetaData.setValue(pl.getValue());
      driverSettings.put(valueMetaData.getName(), valueMetaData);
      
      PickListMetaData typeMetaData = new PickListMetaData();
      typeMetaData.setName("DataType"+i);
      typeMetaData.setValue(new Integer(pl.getDataType()));
      driverSettings.put(typeMetaData.getName(), typeMetaData);
      
      PickListMetaData displayMetaData = new PickListMetaData();
      displayMetaData.setName("DisplayValue"+i);
      displayMetaData.setValue(pl.getDisplayValue());
      driverSettings.put(displayMetaData.getName(), displayMetaData);
      
      PickListMetaData sortMetaData = new PickListMetaData();
      sortMetaData.setName("SortOrder"+i);
      sortMetaData.setValue(new Integer(pl.getSortOrder()));
      driverSettings.put(sortMetaData.getName(), sortMetaData);
    }
    
    byte[] config = serializeConfigData(driverSettings);
    // serializeConfigData reports failure only through errorMessage, which persistEdit clears
    // beforehand.
    if(errorMessage != null)
    {
      FacesContext.getCurrentInstance().addMessage(null, errorMessage);
      return false;
    }
    
    try
    {
      dbDriver.initDriverState(config);
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
      errorMessage = new FacesMessage(FacesMessage.SEVERITY_ERROR, adminUtil.getMsgBundle().getString("MSG_PL_FAILEDSAVEDBCONFIG"),
                          ex.getMessage());
      FacesContext.getCurrentInstance().addMessage(null, errorMessage);
      AdminUtil.getLogger().log(Level.SEVERE, AdminUtil.getLogResources().getString("ERROR_INIT_DBDRIVER"), ex);
      return false;
    }
    return true;
  }
  
  /**
   * Uses standard Java object serialization of the HashMap. The stream is closed before
   * toByteArray so buffered data reaches the byte array. On failure it still returns whatever
   * bytes were written and sets errorMessage.
   */
  private byte[] serializeConfigData(Map<String, PickListMetaData> driverSettings)
  {
    ByteArrayOutputStream data  = new ByteArrayOutputStream();
    ObjectOutputStream oss = null;
    try
    {      
       oss = new ObjectOutputStream(data);
       oss.writeObject(driverSettings);
    }
    catch (Exception ex)
    {
      AdminUtil.getLogger().log(Level.SEVERE, AdminUtil.getLogResources().getString("ERROR_SERIALIZE_CONFIG"), ex);
        errorMessage = new FacesMessage(FacesMessage.SEVERITY_ERROR, adminUtil.getMsgBundle().getString("MSG_PL_FAILEDSAVEDBCONFIG"),
                            ex.getMessage());
    }
    finally
    {
      try 
      {
        if (oss != null) oss.close();
      }
      catch (Exception ex)
      {
        AdminUtil.getLogger().log(Level.SEVERE, AdminUtil.getLogResources().getString("ERROR_CLOSE_OSS"), ex);
        errorMessage = new FacesMessage(FacesMessage.SEVERITY_ERROR, adminUtil.getMsgBundle().getString("MSG_PL_FAILEDSAVEDBCONFIG"),
                            ex.getMessage());
        ex.printStackTrace();
      }
    }
      
    return data.toByteArray();
  }

  /**
   * Size 1 is only the "none" entry from createEmptyList, so more than one entry means a
   * connection has loaded schemas.
   */
  public boolean isDbConnected()
  {
    if((schemaList != null) && (schemaList.size() > 1))
      return true;    
    else
      return false;
  }

  public void setDbStatus(String dbStatus)
  {
    this.dbStatus = dbStatus;
  }

  public String getDbStatus()
  {
    return dbStatus;
  }

  
  private List<SelectItem> createEmptyList()
  {
    List<SelectItem> emptyList = new ArrayList<SelectItem>();
    SelectItem i = new SelectItem("", adminUtil.getMsgBundle().getString("LIT_NONE"));
    emptyList.add(i);
    return emptyList;
  }

  public RichTable getDbPickListTable()
  {
    return (RichTable)AdminUtil.resolveExpression("#{backingBeanScope.dbSourceBackingBean.dbPickListTable}");
  }

  public void setSelectedItems(int selectedItems)
  {
    this.selectedItems = selectedItems;
  }

  /**
   * Computed from the table's current selection each time; the value passed to setSelectedItems is
   * stored but never read here.
   */
  public int getSelectedItems()
  {
    RichTable dbPickListTable = getDbPickListTable();
    if((dbPickListTable == null) || (dbPickListTable.getSelectedRowKeys() == null))
      return 0;
    return dbPickListTable.getSelectedRowKeys().size();
  }

  /**
   * Only a single selection opens the popup. The row is copied so popup edits stay out of the
   * table until OK.
   */
  public void editPickList(ActionEvent actionEvent)
  {
    RichTable dbPickListTable = this.getDbPickListTable();
    if(dbPickListTable.getSelectedRowKeys().size() != 1)
      return;

    int selectedIndex = this.getSelectedRowIndex();
    DBPickList selected = dbPickLists.get(selectedIndex);

    editList = copyDBPickList(selected);
    editListPopupID = AdminUtil.getPopupID( "pEditList");
    AdminUtil.showPopUp(editListPopupID);
  }
  
  /**
   * Row keys are Integer indexes into dbPickLists. With several rows selected only the first key
   * in iteration order is used, and -1 means no selection.
   */
  private int getSelectedRowIndex()
  {
     RichTable dbPickListTable = getDbPickListTable();
     RowKeySet selected = dbPickListTable.getSelectedRowKeys();
     if(selected.size() > 0)
     {
         Iterator it = selected.iterator();
         Integer i = (Integer)it.next();
         return i.intValue();
     }     
     
     return -1;
  }

  
  public DBPickList getEditList()
  {
    return editList;
  }

  /**
   * Unlike editPickList, a matching row is shared by reference, not copied. An empty ID or no
   * match gives a fresh row with a new UUID. listID must not be null.
   */
  public void setEditList(String listID)
  {
    editList = null;
    if(!listID.isEmpty())
    {
     for(int i=0;i<dbPickLists.size();++i)
     {
       DBPickList item = dbPickLists.get(i);
       if(item.getId().equals(listID))
       {
        editList = item;
        break;
       }
     } 
    }          
    
    if(editList == null)
    {
      editList = new DBPickList();
      UUID guid = UUID.randomUUID();
      editList.setId(guid.toString());
    }    
  }
  
  public void setPopUpTableList(List<SelectItem> popUpTableList)
  {
    this.popUpTableList = popUpTableList;
  }

  /**
   * Same lookup as getTableList but driven by the popup's editList schema. A load error adds the
   * exception message as an empty-valued option.
   */
  public List<SelectItem> getPopUpTableList()
  { 
    popUpTableList = createEmptyList(); 
    
    if((editList.getSchema()==null)||(editList.getSchema().isEmpty()))
      return popUpTableList;
      
    Connection conn = null;   
    try
    {
      conn = this.connectDB();
      List<String> tables = DBUtil.loadSchemaTables(conn, editList.getSchema(), true);
      
      Iterator<String> it = tables.iterator();
      while(it.hasNext())
      {
        String table = it.next();
        SelectItem i = new SelectItem(table, table);
        popUpTableList.add(i);
      }
    }
    catch(Exception ex)
    {
      SelectItem i = new SelectItem("", ex.getMessage());
      popUpTableList.add(i);
      AdminUtil.getLogger().log(Level.SEVERE, AdminUtil.getLogResources().getString("ERROR_LOAD_DBTABLES"), ex);   
    }   
    finally
    {
        releaseDB(conn);
    }
    
    return popUpTableList;
  }

  public void setPopUpValueList(List<SelectItem> popUpValueList)
  {
    this.popUpValueList = popUpValueList;
  }

  public List<SelectItem> getPopUpValueList()
  {
    popUpValueList = populateDBFields(editList.getSchema(), editList.getTable());
    return popUpValueList;
  }

  public void setPopUpDisplayList(List<SelectItem> popUpDisplayList)
  {
    this.popUpDisplayList = popUpDisplayList;
  }

  public List<SelectItem> getPopUpDisplayList()
  {
    popUpDisplayList = populateDBFields(editList.getSchema(), editList.getTable());
    return popUpDisplayList;
  }
  
  
  public DBPickList getCurrentPickList()
  {
    return currentPickList;
  }

  /**
   * When no row has the ID, currentPickList keeps its previous value.
   */
  public void setCurrentPickList(String listID)
  {
     for(int i=0;i<dbPickLists.size();++i)
     {
       DBPickList item = dbPickLists.get(i);
       if(item.getId().equals(listID))
       {
        currentPickList = item;
        break;
       }
     }    
  }
  
   /**
    * The data type is not copied. editPicklistFinished sets it again from fieldTypeMap when the
    * popup closes with OK.
    */
   private DBPickList copyDBPickList(DBPickList orig)
   {
      DBPickList newList = new DBPickList();
      newList.setDisplayValue(orig.getDisplayValue());
      newList.setId(orig.getId());
      newList.setName(orig.getName());
      newList.setSchema(orig.getSchema());
      newList.setSortOrder(orig.getSortOrder());
      newList.setTable(orig.getTable());
      newList.setValue(orig.getValue());  
      return newList;
   }
  
  /**
   * Works on a copy so the caller's entity stays unchanged until persistEdit. The copy holds the
   * same configuration bytes that are decoded here.
   */
  public void setCurrentSourceEntity(PickListSourceEntity currentSourceEntity, boolean newSource)
  {
    this.newSource = newSource;
                
    this.currentSourceEntity = copySourceEntity(currentSourceEntity);
    this.setConfigData(currentSourceEntity.getConfiguration());
  }

  public PickListSourceEntity getCurrentSourceEntity()
  {
    return currentSourceEntity;
  }
  
   private PickListSourceEntity copySourceEntity(PickListSourceEntity original)
   {
     PickListSourceEntity newEntity = new PickListSourceEntity();
     newEntity.setId(original.getId());
     newEntity.setDescription(original.getDescription());
     newEntity.setDriverName(original.getDriverName());
     newEntity.setSourceName(original.getSourceName());                
     newEntity.setConfiguration(original.getConfiguration());
     
     return newEntity;    
   }
   
    public RichInputText getNameInputText()
    {
      return (RichInputText) AdminUtil.resolveExpression("#{backingBeanScope.dbSourceBackingBean.nameInputText}");
    }
    
    public RichSelectOneChoice getListValueCombo()
    {
      return (RichSelectOneChoice) AdminUtil.resolveExpression("#{backingBeanScope.dbSourceBackingBean.listValueCombo}");
    }
 
    //This basically checks to see if the connect button was pressed and the DB was connected.
    //If not connected, throw up an error.
    public boolean validateSource()
    {
      if((connJNDI != null) && connJNDI.equals(jndiName))
        return true;
        
       FacesMessage jndiError = new FacesMessage(FacesMessage.SEVERITY_ERROR, adminUtil.getMsgBundle().getString("MSG_PL_INVALIDJNDI"),
                            adminUtil.getMsgBundle().getString("MSG_PL_JNDINOTCONNECTED"));
       FacesContext fc = FacesContext.getCurrentInstance();
       RichInputText jndiInputText = this.getJndiInputText();
       fc.addMessage(jndiInputText.getClientId(fc), jndiError);        
       jndiInputText.setValid(false); 
       
       return false;     
    }
  
  private void releaseEditBindings()
  {

  }
  
    //Removes all selected rows, from the highest index down.
    public void deletePickListsConfirmed(DialogEvent dialogEvent)
    {
        if(dialogEvent.getOutcome() == DialogEvent.Outcome.ok)
        {
          RichTable dbPickListTable = this.getDbPickListTable();
          RowKeySet selected = (RowKeySet)dbPickListTable.getSelectedRowKeys();
          if(selected == null)
            return;
            
          int total = selected.getSize();
          if(total == 0)
            return;
            
          Integer[] selectedIndexes = new Integer[total];

          int i=0;
          for(Iterator it = selected.iterator();it.hasNext();)
          {
              Integer rowIndex = (Integer)it.next();
              selectedIndexes[i] = rowIndex;
              ++i;
          }
          Arrays.sort(selectedIndexes);
          for(int counter=total-1;counter>=0;--counter)
          {
            dbPickLists.remove(selectedIndexes[counter].intValue());
          }
          dbPickListTable.getSelectedRowKeys().clear();          
        }
    }
    
        //Make sure the name is unique.
    public void validateSourceName(FacesContext facesContext, UIComponent uIComponent, Object object)
    {
      //If we are editng an existing one and the name has not changed,
      if(object.toString().equals(editDBSourceName))
        return;

      Iterator<String> it = allSourceNames.iterator();
      while(it.hasNext())
      {
        String n = it.next();
        if(n.equalsIgnoreCase(object.toString()))
        {
          FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_ERROR, adminUtil.getMsgBundle().getString("MSG_PL_INVALIDSOURCENAME"),
                              adminUtil.getMsgBundle().getString("MSG_PL_SOURCENAMEEXISTS"));
          facesContext.addMessage(uIComponent.getClientId(facesContext), message);
          RichInputText nameText = (RichInputText)uIComponent;      
          nameText.setValid(false);              
        }
      }
    }
    
    public void setCurrWorkspaceEntity(CaptureWorkspaceEntity currWorkspaceEntity)
    {
      this.currWorkspaceEntity = currWorkspaceEntity;
    }

    public CaptureWorkspaceEntity getCurrWorkspaceEntity()
    {
      return currWorkspaceEntity;
    }
    
    public void setEditDBSourceName(String editDBSourceName)
    {
      this.editDBSourceName = editDBSourceName;
    }

    public String getEditDBSourceName()
    {
      return editDBSourceName;
    }
    
    public void setAllSourceNames(List<String> allSourceNames)
    {
      this.allSourceNames = allSourceNames;
    }

    public List<String> getAllSourceNames()
    {
      return allSourceNames;
    }
    
    /**
     * Rows are matched by ID rather than by name, so renaming a row or keeping its name never
     * counts as a clash with itself. editList must be set before this validator runs.
     */
    public void validatePicklistName(FacesContext facesContext, UIComponent uIComponent, Object object)
    {
      for(int i=0;i<dbPickLists.size();++i)
      {
        DBPickList pl = dbPickLists.get(i);
        //don't check itself
        if(!editList.getId().equals(pl.getId()))
        {
            if(pl.getName().equalsIgnoreCase(object.toString()))
            {
              FacesMessage msg = new FacesMessage(FacesMessage.SEVERITY_ERROR, adminUtil.getMsgBundle().getString("MSG_PL_INVALIDPICKLISTNAME"),
                                  adminUtil.getMsgBundle().getString("MSG_PL_PICKLISTNAMEEXIST"));
              facesContext.addMessage(uIComponent.getClientId(facesContext), msg);
              ((RichInputText) uIComponent).setValid(false);
            }
        }
      }
    }
  
   /**
    * Finds the target through the table selection, not through editList. If the selected row has
    * the same ID, its fields are updated in place. Otherwise editList is appended as a new row,
    * which covers addNewPickList and a missing selection. The data type comes from fieldTypeMap
    * for the chosen value column, so it follows the table last looked up, and an unknown column
    * gives 0.
    */
   public void editPicklistFinished(DialogEvent dialogEvent)
   {
       DialogEvent.Outcome outcome = dialogEvent.getOutcome();
       if(outcome == DialogEvent.Outcome.ok)    
       {
         int index = this.getSelectedRowIndex();
         DBPickList selected = null;
         if(index >= 0)
         {     
           selected = dbPickLists.get(index);
            //make sure they didn't change list IDs in the popup 
           if((selected != null) && selected.getId().equals(editList.getId()))
           {
               selected.setDisplayValue(editList.getDisplayValue());
               selected.setName(editList.getName());
               selected.setSchema(editList.getSchema());
               selected.setSortOrder(editList.getSortOrder());
               selected.setTable(editList.getTable());
               selected.setValue(editList.getValue());
               if(fieldTypeMap.containsKey(editList.getValue()))
               {
            	   int dataType = fieldTypeMap.get(editList.getValue()).intValue();
            	   selected.setDataType(dataType);
               }
               else
            	   selected.setDataType(0);
             return;
           }
        }                      
        //it is a new one
        dbPickLists.add(editList);
        if(fieldTypeMap.containsKey(editList.getValue()))
        {
     	   int dataType = fieldTypeMap.get(editList.getValue()).intValue();
     	   editList.setDataType(dataType);
        }
        else
     	   editList.setDataType(0);
      }
   }

    public void showHelpDBChoiceListItem(ActionEvent actionEvent)
    {
        adminHelp.showHelp("a_db_choice_item.htm-A1003122093");
    }
    
    public void setAdminHelp(AdminHelp adminHelp)
    {
        this.adminHelp = adminHelp;
    }

    public AdminHelp getAdminHelp()
    {
        return adminHelp;
    }

    /**
     * Runs when the value column choice changes and fills the display column only if it is still
     * null or empty, so a display value the user already picked is kept.
     */
    public void itemValueChanged(ValueChangeEvent valueChangeEvent)
    {
      String newValue = (String)valueChangeEvent.getNewValue();
      //If this is a new item, and the display field is blank, set the display
      //to whatever they are assigning to be the value
      if((editList.getDisplayValue() == null) || editList.getDisplayValue().isEmpty())
        editList.setDisplayValue(newValue);       
    }
    
  /**
   * Selects which help IDs cancelEdit and persistEdit set on preferenceManager.
   */
  public void setFromDriver(boolean fromDriver)
  {
    this.fromDriver = fromDriver;
  }

  public boolean isFromDriver()
  {
    return fromDriver;
  }

  public void setPreferenceManager(PreferenceManager preferenceManager)
  {
    this.preferenceManager = preferenceManager;
  }

  public PreferenceManager getPreferenceManager()
  {
    return preferenceManager;
  }
}
