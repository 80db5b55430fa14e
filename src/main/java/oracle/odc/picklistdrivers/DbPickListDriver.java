/*
 * Supplies read-only picklists from database tables. initDriverState deserializes a map of
 * PickListMetaData settings, builds one DBPickList per indexed list definition and checks each
 * identifier. loadLists then reports the defined lists, and loadListItems runs a SELECT on the
 * matching table through a connection looked up by JNDI name. initDriverState must run before the
 * load methods, since it fills the jndiName and dbPickLists fields they read. The create, update
 * and delete methods do nothing, and the raw config bytes are kept so GetDriverState can hand them
 * back.
 */
package oracle.odc.picklistdrivers;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import oracle.odc.entity.PickListEntity;
import oracle.odc.entity.PickListItemEntity;
import oracle.odc.util.DBUtil;
import oracle.odc.util.RestrictedObjectInputStream;
import oracle.odc.util.RetriableTask;

public class DbPickListDriver implements Serializable, PickListDriver {
    
    private static final long serialVersionUID = 1L;

    private static String DRIVER_NAME = "Database";
    private static String DRIVER_VERSION = "11.1.3.0";
    

    
    /**
     * JNDI name of the database 
     */
    public static final String PROP_JNDI = "JNDIName";
    
    /**
     * Number of picklists defined in this driver
     */
    public static final String PROP_LISTCOUNT = "ListCount";
    
    /**
     * Name of the picklist
     */
    public static final String PROP_LISTNAME = "ListName";

    /**
     * ID of the picklist
     */
    public static final String PROP_LISTID = "ListID";

    /**
     * Name of the schema
     */
    public static final String PROP_SCHEMA = "Schema";

    /**
     * Name of the table
     */
    public static final String PROP_TABLE = "Table";


    /**
     * Column Name to use for values in the picklist
     */
    public static final String PROP_VALUE = "Value";

    /**
     * Data type of this picklist
     */
    public static final String PROP_DATATYPE = "DataType";
    
    /**
     * Column Name to use for display values in picklist
     */
    public static final String PROP_DISPLAY = "DisplayValue";
        
    /**
     * Sort order for values in the picklist
     */
    public static final String PROP_SORTORDER = "SortOrder";


    // constants for sortorder
    
    /**
     * Sort order - Ascending
     */
    public static final int SORT_ASC = 0;
    
    /**
     * Sort order - Descending
     */
    public static final int SORT_DESC = 1;
    
    
    // error constants
    
    /**
     * Error when initializing the configuration data
     */
    private static final int ERR_INITDRIVER = 501;

    /**
     * Error when closing input stream in initDriverState
     */
    private static final int ERR_CLOSEOIS = 502;

    /**
     * Error when retrieving driver state
     */
    private static final int ERR_GETDRIVERSTATE = 503;

    /**
     * Error when closing output stream 
     */
    private static final int ERR_CLOSEOSS = 504;


    /**
     * Error when loading picklists 
     */
    private static final int ERR_LOADLISTS = 505;


    private static final int ERR_INVALID_DB_IDENTIFIER = 507;

    /**
     * Matched case-insensitively against whole tokens only, so a column named ORDER_DATE passes
     * while ORDER on its own fails.
     */
    private static final String[] SQL_FRAGMENT_KEYWORDS =
        new String[] { "ALTER", "BY", "CREATE", "DELETE", "DROP", "EXEC", "EXECUTE", "FROM", "GRANT",
                       "GROUP", "HAVING", "INSERT", "JOIN", "MERGE", "ON", "ORDER", "REVOKE", "SELECT",
                       "UNION", "UPDATE", "WHERE" };

    /**
     * Settings keyed by property name; per-list entries carry the list index as a suffix, e.g.
     * "Table0", "Table1". Replaced wholesale on each initDriverState call.
     */
    private Map<String,PickListMetaData> driverSettings  = new HashMap<String, PickListMetaData>();
    /**
     * Null until initDriverState runs; loadLists treats null as no lists defined.
     */
    private List<DBPickList>             dbPickLists;
    private String                       jndiName;
    /**
     * Kept exactly as given so GetDriverState can return the same bytes.
     */
    private byte[]                       configData;

    public DbPickListDriver() {
    }


    public String getDriverName() {
        return DRIVER_NAME;
    }

    public String getVersion() {
        return DRIVER_VERSION;
    }

    /**
     * Returns false for every capability, MODIFY included, in line with the empty create, update
     * and delete methods.
     */
    public Boolean driverCap(String cap) {
        
        if (cap.equals("MODIFY")) {
            return false;
        }
        
        return false;
    }


    /**
     * Resets all state first, so a second call fully replaces the previous configuration rather
     * than merging with it.
     */
    public void initDriverState(byte[] config) throws PickListDriverException {
        driverSettings = new HashMap<String, PickListMetaData>();
        dbPickLists = new ArrayList<DBPickList>();
        jndiName    = "";
        configData  = config;
        
        // Null or empty config leaves an empty driver: no settings, no lists and an empty JNDI
        // name.
        if ((config == null) || (config.length == 0)) {
            return;
        }
        
        ObjectInputStream ois = null;
        
        try { 
            // The stream is given HashMap and PickListMetaData as its only class arguments; the
            // object read is cast unchecked to the settings map.
            ois = new RestrictedObjectInputStream(new ByteArrayInputStream(config), HashMap.class, PickListMetaData.class);
            driverSettings = (Map<String, PickListMetaData>)ois.readObject();
        }
            catch(Exception ex){
                // Any read or cast failure is reported as ERR_INITDRIVER with the cause's message.
                throw new PickListDriverException(ERR_INITDRIVER, ex.getMessage());
            } finally{
                // close the inputstream
                try {
                    if (ois != null) {
                        ois.close();
                    }
                } catch (Exception ex) {
                    // A close failure thrown from finally replaces, in Java, any exception already
                    // thrown from the try block.
                    throw new PickListDriverException(ERR_CLOSEOIS, ex.getMessage());
                }
            }
        
        
        PickListMetaData jndiData = driverSettings.get(PROP_JNDI);
        jndiName = (String)jndiData.getValue();
        
       
        dbPickLists = new ArrayList<DBPickList>();
        
        PickListMetaData listCountData = driverSettings.get(PROP_LISTCOUNT);
        // ListCount drives the loop; each list i reads keys formed by appending i, so a ListCount
        // of 2 reads ListName0 and ListName1, Table0 and Table1, and so on.
        int listCount = (Integer)listCountData.getValue();
        
        // iterate through the defined lists
        for (int i=0; i<listCount; i++) {
            DBPickList pl = new DBPickList();
            
            // load the name
            PickListMetaData nameData = driverSettings.get(PROP_LISTNAME+i);
            pl.setName((String)nameData.getValue());

            // load the id
            PickListMetaData idData = driverSettings.get(PROP_LISTID+i);
            pl.setId((String)idData.getValue());


            // load the schema
            PickListMetaData schemaData = driverSettings.get(PROP_SCHEMA+i);
            pl.setSchema((String)schemaData.getValue());
            
            // load the table
            PickListMetaData tableData = driverSettings.get(PROP_TABLE+i);
            pl.setTable((String)tableData.getValue());
                        
            // load the value column
            PickListMetaData valueData = driverSettings.get(PROP_VALUE+i);
            pl.setValue((String)valueData.getValue());

            // load the data type
            PickListMetaData typeData = driverSettings.get(PROP_DATATYPE+i);
            try {
               // Going through toString lets the type be stored as an Integer or a numeric String;
               // a missing entry or text such as "abc" falls back to type 0.
               Integer type = Integer.valueOf(typeData.getValue().toString());
               pl.setDataType(type);
            } catch (Exception ex) {
                pl.setDataType(0);
            }
            
            // load the display column
            PickListMetaData displayData = driverSettings.get(PROP_DISPLAY+i);
            pl.setDisplayValue((String)displayData.getValue());
            
            // load the sort order
            
            PickListMetaData sortData = driverSettings.get(PROP_SORTORDER+i);
            pl.setSortOrder((Integer)sortData.getValue());

            // Validation runs before the list is added, so one bad definition aborts the whole
            // initialization and later lists are not loaded.
            validatePickListDefinition(pl);
            
            dbPickLists.add(pl);
        }
    }


    /**
     * Returns the array last passed to initDriverState itself, not a copy, or null before the
     * first call.
     */
    public byte[] GetDriverState() {
        return configData;
        
    }

    public List<PickListMetaData> getDriverMetaData() {
        // A new list on each call, in HashMap iteration order, so the order of entries is not
        // defined.
        return new ArrayList<PickListMetaData>(driverSettings.values());
    }
    
    public PickListMetaData getMetaDataValue(String propertyName) {
        return driverSettings.get(propertyName);
    }

    public void createPickList(PickListEntity pickList) {
    }

    /**
     * sourceID is not used; every configured list is returned. Only name, id and data type are
     * copied, while the items come separately from loadListItems.
     */
    public List<PickListEntity> loadLists(String sourceID) {
        List<PickListEntity> pickLists = new ArrayList<PickListEntity>();
        
        // if the driver state was never initialized, return an empty list
        if (dbPickLists == null) {
            return pickLists;
        }
        
        
        // build the list of all the defined picklists
        Iterator<DBPickList> it = dbPickLists.iterator();
        while (it.hasNext()) {
            DBPickList pl = it.next();
            
            PickListEntity e = new PickListEntity();
            e.setPickListName(pl.getName());
            e.setId(pl.getId());
            e.setListType(pl.getDataType());
            
            pickLists.add(e);
        }
        
        return pickLists;
    } // loadLists()

    public void updatePickList(PickListEntity pickList) {
    }

    public void deletePickList(String pickListID) {
    }

    public void createPickListItem(PickListItemEntity pickListItem) {
    }

    /**
     * Every list whose id equals listID appends into the same items list, so duplicate ids give
     * combined results, each run numbering its sequence from 0. An unknown id returns an empty
     * list.
     */
    public List<PickListItemEntity> loadListItems(String listID) throws PickListDriverException {
        List<PickListItemEntity> items = new ArrayList<PickListItemEntity>();


        Iterator<DBPickList> it = dbPickLists.iterator();
        while (it.hasNext()) {
            DBPickList pl = it.next();
            if (pl.getId().equals(listID)) {
                
                // load the values for the field
                retriableLoadTableFields(items, pl);
            }
        }

        return items;
    } // loadListItems()
    
    private void retriableLoadTableFields(final List<PickListItemEntity> items, final DBPickList pl) throws PickListDriverException {
        // RetriableTask is given SQLRecoverableException as its exception type; loadTableFields
        // rethrows SQLException unwrapped so the task sees the original class.
        final int start = items.size();
        RetriableTask r = new RetriableTask(SQLRecoverableException.class, new Callable() {
            public Object call() throws Exception {
                    items.subList(start, items.size()).clear();
                    loadTableFields(items, pl);
                    return null;
            }
         });
        
         try {
             r.call();
         } catch (PickListDriverException ex) {
                 throw ex;
         } catch (Exception ex) {
             throw new PickListDriverException(ERR_LOADLISTS, ex.getMessage()); 
         }
    }
    
    /**
     * Load the values for the table and field specified in the DBPickList object
     * @param items            List to populate
     * @param pl               DBPickList object for which values should be retrieved
     * @throws SQLException    For DB related errors, so Retriable task can work
     * @throws PickListDriverException For all other errors
     */
    private void loadTableFields(List<PickListItemEntity> items, DBPickList pl) throws SQLException, PickListDriverException {
       
        String sql = "";
        String table = "";
        String order = "";
        Connection cn = null;
        Statement st = null;
        ResultSet rs = null;
        int sequence = 0;

            
        // An empty schema leaves the table unqualified, e.g. schema "HR" and table "DEPTS" gives
        // HR.DEPTS, while schema "" gives DEPTS.
        if ((pl.getSchema() != null) && (!pl.getSchema().isEmpty())) {
            table = pl.getSchema() + "." + pl.getTable();
        } else {
            table = pl.getTable();
        }
        
        // if the display column is NULL, use the same column as value
        if ((pl.getDisplayValue() == null) || (pl.getDisplayValue().isEmpty()))  {
            pl.setDisplayValue(pl.getValue());
        }

        // Sort order values other than SORT_ASC and SORT_DESC add no ORDER BY clause, leaving row
        // order to the database.
        if (pl.getSortOrder() == SORT_DESC) {
            order = " ORDER BY " + pl.getDisplayValue() + " DESC";
        } else if (pl.getSortOrder() == SORT_ASC) {
            order = " ORDER BY " + pl.getDisplayValue();
        }
            
        // With value ID, display NAME, schema HR, table DEPTS and sort order 1 the query is SELECT
        // ID, NAME FROM HR.DEPTS ORDER BY NAME DESC; when both columns match ignoring case only
        // one column is selected.
        if (pl.getDisplayValue().equalsIgnoreCase(pl.getValue())) {
            sql = "SELECT " + pl.getValue() + " FROM " + table + order;
        } else {
            sql = "SELECT " + pl.getValue() + ", " + pl.getDisplayValue() + 
                                       " FROM " + table + order;
        }
            
        try {
            cn = DBUtil.getJDBCConnection(jndiName);

            st = cn.createStatement();
                
            rs = st.executeQuery(sql);
        
            // When only one column was selected, both reads return that column, so value and
            // display text are equal.
            while (rs.next()) {
                String value = rs.getString(pl.getValue());
                String displayValue = rs.getString(pl.getDisplayValue());
                
                PickListItemEntity e = new PickListItemEntity();
                // The column value doubles as the item id.
                e.setId(value);
                e.setItemValue(value);
                e.setDisplayValue(displayValue);
                e.setPickListID(pl.getId());

                // sequence is 0-based
                e.setSequence(sequence);
               
                items.add(e);
                sequence++;
            } // while
        } catch (SQLException ex) {
            // Rethrown as-is so an SQLRecoverableException reaches RetriableTask; other failures,
            // such as a connection lookup error, become ERR_LOADLISTS.
            throw ex; // let RetriableTask handle it
        } catch (Exception ex) {
            throw new PickListDriverException(ERR_LOADLISTS, ex.getMessage());
        } finally {
            // Resources are closed in reverse order of opening; close errors are printed instead
            // of thrown so they do not replace the query's result or exception.
            try {
                // close the result set, statement and connection
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                if (st != null) {
                    st.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                if (cn != null) {
                    cn.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } // finally
    } // loadTableFields()

    public void updatePickListItem(PickListItemEntity item) {
    }

    public void deletePickListItem(String pickListItemID) {
    }

    /**
     * Validate the picklist definition loaded from the configuration data.
     * Fails if a required identifier is missing or any identifier
     * looks like a SQL fragment.
     */
    private void validatePickListDefinition(DBPickList pickList) throws PickListDriverException {
        // Table and value columns are required, schema and display column optional; the exception
        // message is the property name, so the caller can tell which setting failed.
        if (pickList == null) {
            throw new PickListDriverException(ERR_INVALID_DB_IDENTIFIER, "Picklist");
        }

        validateOptionalSqlIdentifier(pickList.getSchema(), PROP_SCHEMA);
        validateRequiredSqlIdentifier(pickList.getTable(), PROP_TABLE);
        validateRequiredSqlIdentifier(pickList.getValue(), PROP_VALUE);
        validateOptionalSqlIdentifier(pickList.getDisplayValue(), PROP_DISPLAY);
    }

    private void validateRequiredSqlIdentifier(String identifier, String propertyName) throws PickListDriverException {
        // Whitespace-only text counts as missing, e.g. "  " for Table fails with the message
        // Table.
        if ((identifier == null) || (identifier.trim().length() == 0)) {
            throw new PickListDriverException(ERR_INVALID_DB_IDENTIFIER, propertyName);
        }
        validateSqlIdentifier(identifier, propertyName);
    }

    private void validateOptionalSqlIdentifier(String identifier, String propertyName) throws PickListDriverException {
        if ((identifier == null) || (identifier.trim().length() == 0)) {
            return;
        }
        validateSqlIdentifier(identifier, propertyName);
    }

    private void validateSqlIdentifier(String identifier, String propertyName) throws PickListDriverException {
        if (containsSqlFragment(identifier)) {
            throw new PickListDriverException(ERR_INVALID_DB_IDENTIFIER, propertyName);
        }
    }

    /**
     * Conservatively reject identifiers that look like SQL fragments. This
     * intentionally errs on the side of caution in metadata validation paths.
     */
    private boolean containsSqlFragment(String identifier) {
        // Scans once, collecting runs of letters, digits, _, $ and # into token; each time a run
        // ends it is checked against the keyword list. Text inside double quotes, square brackets
        // or backticks is skipped, so a quoted "SELECT" passes while a bare SELECT fails.
        boolean inDoubleQuote = false;
        boolean inBracketQuote = false;
        boolean inBacktickQuote = false;

        StringBuilder token = new StringBuilder();
        for (int i = 0; i < identifier.length(); i++) {
            char ch = identifier.charAt(i);

            // Opening a double quote checks the word just before it, so FROM"x" fails; the closing
            // quote only resets the token without a check.
            if (!inBracketQuote && !inBacktickQuote && ch == '"') {
                if (!inDoubleQuote && isSqlKeyword(token.toString())) {
                    return true;
                }
                token.setLength(0);
                inDoubleQuote = !inDoubleQuote;
                continue;
            }

            if (!inDoubleQuote && !inBacktickQuote && ch == '[') {
                if (isSqlKeyword(token.toString())) {
                    return true;
                }
                token.setLength(0);
                inBracketQuote = true;
                continue;
            }

            // A closing bracket with no opening one counts as a fragment.
            if (!inDoubleQuote && !inBacktickQuote && ch == ']') {
                if (!inBracketQuote) {
                    return true;
                }
                token.setLength(0);
                inBracketQuote = false;
                continue;
            }

            if (!inDoubleQuote && !inBracketQuote && ch == '`') {
                if (!inBacktickQuote && isSqlKeyword(token.toString())) {
                    return true;
                }
                token.setLength(0);
                inBacktickQuote = !inBacktickQuote;
                continue;
            }

            if (inDoubleQuote || inBracketQuote || inBacktickQuote) {
                continue;
            }

            // Apostrophes, semicolons, control characters and operator characters are rejected
            // outright, e.g. "EMP;DROP" fails at the semicolon.
            if (Character.isISOControl(ch) || ch == '\'' || ch == ';' || isSqlOperator(ch)) {
                return true;
            }

            if ((ch == '-' && i + 1 < identifier.length() && identifier.charAt(i + 1) == '-') ||
                (ch == '/' && i + 1 < identifier.length() && identifier.charAt(i + 1) == '*') ||
                (ch == '*' && i + 1 < identifier.length() && identifier.charAt(i + 1) == '/')) {
                return true;
            }

            // Dots, spaces and other characters end a token, so "HR.DEPTS" splits into HR and
            // DEPTS, and "X FROM Y" fails when the space after FROM arrives.
            if (Character.isLetterOrDigit(ch) || ch == '_' || ch == '$' || ch == '#') {
                token.append(ch);
            } else {
                if (isSqlKeyword(token.toString())) {
                    return true;
                }
                token.setLength(0);
            }
        }

        // An unclosed quote or a keyword at the very end also fails, e.g. "a[b" or "x FROM".
        return inDoubleQuote || inBracketQuote || inBacktickQuote || isSqlKeyword(token.toString());
    }

    /**
     * Any of these characters fails the identifier wherever it appears outside quotes.
     */
    private boolean isSqlOperator(char ch) {
        return ch == ',' || ch == '(' || ch == ')' || ch == '=' || ch == '<' || ch == '>' ||
               ch == '+' || ch == '*' || ch == '|';
    }

    private boolean isSqlKeyword(String token) {
        for (String keyword : SQL_FRAGMENT_KEYWORDS) {
            if (keyword.equalsIgnoreCase(token)) {
                return true;
            }
        }
        return false;
    }
}
