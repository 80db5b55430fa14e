/*
 * Compares the object names found in JDBC result sets (tables, views, indexes, columns and column
 * types) with a reference schema definition read by SchemaDetailsReader from a class-path
 * resource. The constructor is private, so getOrCreateInstance is the only way to get an instance,
 * and it caches one per resource name in a static map. Each public check turns its result set into
 * a list of names and may drop names by prefix. It then passes the actual and expected lists to
 * containsAll: as (actual, expected) to find required objects that are missing, or swapped to find
 * unexpected extras. Every check reads its result set to the end with next(), so each result set
 * can serve only one check.
 */
package oracle.odc.internal.upgrade;

import java.io.IOException;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Validates a <capture> db schema against a reference schema definition
 */
public final class CaptureDBSchemaValidator {

    private final String mSchemaVersion;

    private final String mDBPlatform;

    /**
     * Parsed once at construction; every check reads its expected names and types from this
     * reader.
     */
    private final SchemaDetailsReader mExpectedSchema;

    /**
     * Keyed by the resource name, not by the version and platform pair. The shown code never
     * removes entries, so a loaded definition is reused for the life of the class.
     */
    private static Map<String, CaptureDBSchemaValidator> sSchemaValidatorMap = new HashMap<String, CaptureDBSchemaValidator>();

    /**
     * Returns a CaptureDBSchemaValidator for a schema version and a database
     *
     * @param schemaVersion
     * @param dbPlatform
     * @return CaptureDBSchemaValidator
     */
    public static CaptureDBSchemaValidator getOrCreateInstance(String schemaVersion,
                                                               String dbPlatform) {
        // The resource name is derived from both version and platform. Two pairs that map to the
        // same name therefore share one cached validator.
        String xmlName = SchemaDetailsReader.getSchemaFileName(schemaVersion, dbPlatform);
        CaptureDBSchemaValidator captureSchemaValidator = sSchemaValidatorMap.get(xmlName);
        if (captureSchemaValidator != null) {
            return captureSchemaValidator;
        }
        InputStream is = null;
        try {
            // The resource is looked up through the current thread's context class loader, so the
            // name must be visible to that loader.
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            is = cl.getResourceAsStream(xmlName);

            // This RuntimeException is thrown inside the try, so the catch below also catches it.
            // The caller then receives the "could not be loaded" message, and the original
            // exception is not attached.
            if (is == null) {
                throw new RuntimeException("Reference schema definition for " + schemaVersion +
                                           " for " + dbPlatform + " not found");
            }

            // The validator goes into the cache only after parsing succeeds. A failed load leaves
            // no entry, and a later call tries the resource again.
            captureSchemaValidator = new CaptureDBSchemaValidator(schemaVersion, dbPlatform, is);
            sSchemaValidatorMap.put(xmlName, captureSchemaValidator);
        } catch (Exception e) {
            throw new RuntimeException("Reference schema definition for " + schemaVersion +
                                       " for " + dbPlatform + " could not be loaded");
        } finally {
            // The stream is closed whether loading succeeded or failed. A failure while closing is
            // ignored so that it cannot replace the result or the exception.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                    //Ignore
                }
            }
        }
        return captureSchemaValidator;
    }

    /**
     * Checks whether the SQL queried table list result set contains all tables required by the
     * target database version
     *
     * @param tableQueryRS - For each table in the target schema, tableQueryRS should
     *            contain
     *            a row with column 'TABLE_NAME' containing the name of the table
     *
     * @return SchemaValidationResult - indication if the check passed and the list of
     *         required objects found missing
     */
    public SchemaValidationResult containsAllTables(ResultSet tableQueryRS) throws SQLException {
        // Actual names go first and expected names second, so the result lists reference tables
        // that the database lacks. Example: actual [A, B] and expected [A, B, C] fail with [C].
        List actualTablesList = getActualSchemaObjectsList(tableQueryRS, "TABLE_NAME");
        List expectedTablesList = mExpectedSchema.getTables();
        return verifyRequiredObjects(actualTablesList, expectedTablesList);
    }

    /**
     * Checks whether the SQL queried table list result set contains unexpected tables
     * in the target database version
     *
     * @param tableQueryRS - For each table in the target schema, tableQueryRS should
     *            contain
     *            a row with column 'TABLE_NAME' containing the name of the table
     *
     * @param exclusionPattern - The tables matching the exclusionPattern are excluded from the
     *            unexpected tables check
     * @return SchemaValidationResult - indication if the check passed and the list of
     *         contains unexpected tables
     */
    public SchemaValidationResult containsUnexpectedTables(ResultSet tableQueryRS,
                                                           String exclusionPattern) throws SQLException {
        List actualTablesList = getActualSchemaObjectsList(tableQueryRS, "TABLE_NAME");
        // Removes actual names that start with the given prefix before comparing, so tables
        // outside the reference set can be ignored. A null pattern removes nothing.
        filterList(actualTablesList, exclusionPattern);
        List expectedTablesList = mExpectedSchema.getTables();
        // The arguments are swapped relative to the required check, so the result lists database
        // tables that the reference does not have. Example: actual [A, X] and expected [A] fail
        // with [X].
        return verifyUnexpectedObjects(actualTablesList, expectedTablesList);
    }

    /**
     * Checks whether the SQL queried view list result set contains all views required by the
     * target database version
     *
     * @param viewQueryRS - For each view in the target schema, viewQueryRS should
     *            contain
     *            a row with column 'TABLE_NAME' containing the name of the view
     *
     * @return SchemaValidationResult - indication if the check passed and the list of
     *         required objects found missing
     */
    public SchemaValidationResult containsAllViews(ResultSet viewQueryRS) throws SQLException {
        List actualViewsList = getActualSchemaObjectsList(viewQueryRS, "TABLE_NAME");
        List expectedViewsList = mExpectedSchema.getViews();
        return verifyRequiredObjects(actualViewsList, expectedViewsList);
    }

    /**
     * Checks whether the SQL queried view list result set contains unexpected views
     * in the target database version
     *
     * @param viewQueryRS - For each view in the target schema, viewQueryRS should
     *            contain
     *            a row with column 'TABLE_NAME' containing the name of the view
     *
     * @return SchemaValidationResult - indication if the check passed and the list of
     *         contains unexpected views
     */
    public SchemaValidationResult containsUnexpectedViews(ResultSet viewQueryRS) throws SQLException {
        List actualViewsList = getActualSchemaObjectsList(viewQueryRS, "TABLE_NAME");
        List expectedViewsList = mExpectedSchema.getViews();
        // Unlike the table check, no exclusion prefix is applied, so every view not in the
        // reference is reported.
        return verifyUnexpectedObjects(actualViewsList, expectedViewsList);
    }

    /**
     * Checks whether the SQL queried index list result set for a table contains all indexes required by the
     * target database version
     *
     * @param tableName
     * @param indexQueryRS - The result set should contain a row with
     *            column 'INDEX_NAME' containing the name of the index for the table
     *
     * @return SchemaValidationResult - indication if the check passed and the list of
     *         required objects found missing
     */
    public SchemaValidationResult containsAllIndexes(String tableName, ResultSet indexQueryRS) throws SQLException {
        List actualIndexList = getActualSchemaObjectsList(indexQueryRS, "INDEX_NAME");
        // Expected indexes come from the reference entry for this one table, so the result set
        // should hold only that table's indexes.
        List expectedIndexList = mExpectedSchema.getIndexes(tableName);
        return verifyRequiredObjects(actualIndexList, expectedIndexList);
    }

    /**
     * Checks whether the SQL queried index list result set for a table contains unexpected indexes
     * in the target database version
     *
     * @param tableName
     * @param indexQueryRS - The result set should contain a row with
     *            column 'INDEX_NAME' containing the name of the index for the table
     *
     * @return SchemaValidationResult - indication if the check passed and the list of
     *         contains unexpected indexes
     */
    public SchemaValidationResult containsUnexpectedIndexes(String tableName, ResultSet indexQueryRS) throws SQLException {
        List actualIndexList = getActualSchemaObjectsList(indexQueryRS, "INDEX_NAME");
        // Names starting with these prefixes are dropped before comparing. The match is a
        // case-sensitive startsWith, so "SQL" drops any name that begins with those three letters.
        filterList(actualIndexList, "SYS_");
        filterList(actualIndexList, "SQL");
        filterList(actualIndexList, "PK_");
        filterList(actualIndexList, "UQ_");
        List expectedIndexList = mExpectedSchema.getIndexes(tableName);
        return verifyUnexpectedObjects(actualIndexList, expectedIndexList);
    }

    /**
     * Checks whether the SQL queried column list result set contains all columns required by the 
     * target database version - includes both table and view columns
     *
     * @param colQueryRS - For each column in the target schema, colQueryRS
     *            should contain a row with columns 'TABLE_NAME' and 'COLUMN_NAME' containing
     *            the table or view name and column name of the database table column
     * @return SchemaValidationResult - indication if the check passed and the list of
     *         required objects found missing
     */
    public SchemaValidationResult containsRequiredColumns(ResultSet colQueryRS) throws SQLException {
        // Passes true so that containsColumns looks for reference columns missing from the
        // database.
        return containsColumns(colQueryRS, true);
    }

    /**
     * Checks whether the SQL queried column list result set contains unexpected columns 
     * in the target database version - includes both table and view columns
     *
     * @param colQueryRS - For each column in the target schema, colQueryRS
     *            should contain a row with columns 'TABLE_NAME' and 'COLUMN_NAME' containing
     *            the table or view name and column name of the database table column
     * @return SchemaValidationResult - indication if the check passed and the list of
     *         contains unexpected columns
     */
    public SchemaValidationResult containsUnexpectedColumns(ResultSet colQueryRS) throws SQLException {
        // Passes false so that containsColumns reports database columns the reference does not
        // list.
        return containsColumns(colQueryRS, false);
    }

    /**
     * Checks whether the SQL queried column list result set contains all columns required by the 
     * target database version for given table name.
     *
     * @param columnQueryRS - For each column in the target schema, columnQueryRS
     *            should contain a row with column name called 'COLUMN_NAME' containing
     *            the column name of the database table column
     * @return SchemaValidationResult - indication if the check passed and the list of
     *         required objects found missing
     */
    public SchemaValidationResult containsRequiredColumnsInATable(String tableName, ResultSet columnQueryRS) throws SQLException {
        List actualColumnList = getActualSchemaObjectsList(columnQueryRS, "COLUMN_NAME");
        // The reference column list for the named table is compared with the column names in the
        // result set, after those names are deduplicated and nulls are dropped.
        List expectedColumnList = mExpectedSchema.getColumnsInATable(tableName);
        return verifyRequiredObjects(actualColumnList, expectedColumnList);
    }

    /**
     * Checks whether the SQL queried column list result set contains unexpected columns 
     * in the target database version for given table name.
     *
     * @param columnQueryRS - For each column in a given table in the target schema, columnQueryRS
     *            should contain a row with column name called 'COLUMN_NAME' containing
     *            the column name of the database table column
     * @return SchemaValidationResult - indication if the check passed and the list of
     *         contains unexpected columns
     */
    public SchemaValidationResult containsUnexpectedColumnsInATable(String tableName, ResultSet columnQueryRS) throws SQLException {
        List actualColumnList = getActualSchemaObjectsList(columnQueryRS, "COLUMN_NAME");
        // Same inputs as the required-column check, with the list order swapped so that extra
        // columns are reported.
        List expectedColumnList = mExpectedSchema.getColumnsInATable(tableName);
        return verifyUnexpectedObjects(actualColumnList, expectedColumnList);
    }

    /**
     * Checks whether the SQL queried column list result set contains all columns required by the 
     * target database version for given view name.
     *
     * @param columnQueryRS - For each column in a given view in the target schema, columnQueryRS
     *            should contain a row with column name called 'COLUMN_NAME' containing
     *            the column name of the database view column
     * @return SchemaValidationResult - indication if the check passed and the list of
     *         required columns found missing
     */
    public SchemaValidationResult containsRequiredColumnsInAView(String viewName, ResultSet columnQueryRS) throws SQLException {
        List actualColumnList = getActualSchemaObjectsList(columnQueryRS, "COLUMN_NAME");
        // View columns come from the reader's separate view lookup, not from the table lookup.
        List expectedColumnList = mExpectedSchema.getColumnsInAView(viewName);
        return verifyRequiredObjects(actualColumnList, expectedColumnList);
    }

    /**
     * Checks whether the SQL queried column list result set contains unexpected columns
     * in the target database version for given view name.
     *
     * @param columnQueryRS - For each column in a given view in the target schema, columnQueryRS
     *            should contain a row with column name called 'COLUMN_NAME' containing
     *            the column name of the database view column
     * @return SchemaValidationResult - indication if the check passed and the list of
     *         unexpected columns found
     */
    public SchemaValidationResult containsUnexpectedColumnsInAView(String viewName, ResultSet columnQueryRS) throws SQLException {
        List actualColumnList = getActualSchemaObjectsList(columnQueryRS, "COLUMN_NAME");
        List expectedColumnList = mExpectedSchema.getColumnsInAView(viewName);
        return verifyUnexpectedObjects(actualColumnList, expectedColumnList);
    }

    /**
     * Checks whether the SQL query results of the column data types contains proper datatypes
     * for the table columns in the target database version
     *
     * @param tableName
     * @param colTypeQueryRS - For each column in the target schema, colTypeQueryRS
     *            should contain a row with columns 'COLUMN_NAME' and 'TYPE_NAME' containing
     *            the column name and column type of the database table column
     * @return SchemaValidationResult - indication if the check passed and the list of object
     *         with incorrect data types
     */
    public SchemaValidationResult containsTableColumnsWithProperDatatypes(String tableName, ResultSet colTypeQueryRS) throws SQLException {
        List colWithWrongDataTypeList = new ArrayList();
        // Reads the result set row by row; each row is one column of the table.
        while (colTypeQueryRS.next()) {
            String columnName = colTypeQueryRS.getString("COLUMN_NAME");
            // Columns the reference does not list for this table are skipped. This check therefore
            // only reports type differences for expected columns; extra columns are left to the
            // unexpected-column checks.
            if (isUnexpectedColumn(tableName, columnName)) {
                continue;
            }
            String actualColumnType = colTypeQueryRS.getString("TYPE_NAME");
            String expectedColumnType = mExpectedSchema.getColumnType(tableName, columnName);
            // Types are compared as exact, case-sensitive strings. Example: expected VARCHAR and
            // actual VARCHAR2 produce "Column : C , Data Type : VARCHAR2 , Expected Data Type :
            // VARCHAR".
            if (expectedColumnType == null || !expectedColumnType.equals(actualColumnType)) {
                colWithWrongDataTypeList.add("Column : " + columnName + " , Data Type : " +
                                              actualColumnType + " , Expected Data Type : " +
                                              expectedColumnType);
            }
        }
        // The check passes exactly when no column was reported.
        boolean testPassed = true;
        if (!colWithWrongDataTypeList.isEmpty()) {
            testPassed = false;
        }
        return new SchemaValidationResult(testPassed, colWithWrongDataTypeList);
    }


    /**
     * Returns a list of all required tables in the target database version.
     * Table / View names are case sensitive.
     
     * @return table list
     */
    public List<String> getExpectedTables() {
        return mExpectedSchema.getTables();
    }
    
    /**
     * Returns a list of all required views in the target database version.
     * View names are case sensitive.
     *
     * @return view list
     */
    public List<String> getExpectedViews() {
       return mExpectedSchema.getViews();
    }

    //---------------
    //PRIVATE APIs

    // Constructor - loads the target schema based on the InputStream for schema definition
    // containing the schema information XML

    private CaptureDBSchemaValidator(String dbVersion,
                                     String dbPlatform,
                                     InputStream is) throws Exception {
        mSchemaVersion = dbVersion;
        mDBPlatform = dbPlatform;
        // Any parse failure propagates as Exception, and getOrCreateInstance turns it into a
        // RuntimeException.
        mExpectedSchema = new SchemaDetailsReader(is);
    }

    // Checks table and view columns, either for required (compare == true) or unexpected ones
    private SchemaValidationResult containsColumns(ResultSet colQueryRS, boolean compare) throws SQLException {

        // One result set covers both tables and views. Its rows are grouped into a map from object
        // name to column names, and both the table pass and the view pass look names up in that
        // map.
        Map actualColumnsMap = getTableOrViewToColumnsMap(colQueryRS, "TABLE_NAME", "COLUMN_NAME");
      
        //for each table get the column metadata from the live database
        List expectedTables = mExpectedSchema.getTables();
        List expectedViews = mExpectedSchema.getViews();
        
        SchemaValidationResult res = SchemaValidationResult.TEST_PASSED;
        // Assuming test passes when the tables/views list is empty
        boolean testPassed = true;
        List misMatchedColList = new ArrayList();

        //Get columns in tables
        if (expectedTables.size() != 0) {
            res = containsColumnsInATable(actualColumnsMap, expectedTables, compare);
            testPassed = res.isTestPassed();
            misMatchedColList = res.getMismatchedObjects();
        }

        //Get columns in views
        if (expectedViews.size() != 0) {
            res = containsColumnsInAView(actualColumnsMap, expectedViews, compare);
            // Once the table pass has failed, testPassed stays false whatever the view pass
            // returns. View mismatches are added after the table ones.
            if (testPassed)
                testPassed = res.isTestPassed();
            misMatchedColList.addAll(res.getMismatchedObjects());
        }
        return new SchemaValidationResult(testPassed, misMatchedColList);
    }

    private SchemaValidationResult containsColumnsInAView(Map<String, List<String>> actualViewToColumnsMap,
                                                          List<String> expectedViews,
                                                          boolean checkRequired) {
        List misMatchedColList = new ArrayList();
        boolean testPassed = true;
        // Iterates over the reference views, so a view present only in the database is not looked
        // at here. A reference view absent from the map gives null as the actual list.
        for (String viewName : expectedViews) {
            List expectedColumnList = mExpectedSchema.getColumnsInAView(viewName);
            SchemaValidationResult res;
            if (checkRequired)
                res = verifyRequiredObjects(actualViewToColumnsMap.get(viewName), expectedColumnList);
            else
                res = verifyUnexpectedObjects(actualViewToColumnsMap.get(viewName), expectedColumnList);

            // A non-null mismatch list marks the check as failed, and each name is prefixed with
            // its view. Example: view V missing column C gives "View : V , Column : C".
            if (res.getMismatchedObjects() != null) {
                testPassed = false;
                for (String columnName : res.getMismatchedObjects()) {
                    misMatchedColList.add("View : " + viewName + " , Column : " +
                                            columnName);
                }
            }
        }
        return new SchemaValidationResult(testPassed, misMatchedColList);
    }

    // The function is used to verify the column metadata in tables
    private SchemaValidationResult containsColumnsInATable(Map<String, List<String>> actualTableToColumnsMap,
                                                           List<String> expectedTables,
                                                           boolean checkRequired) {
        List misMatchedColList = new ArrayList();
        boolean testPassed = true;
        // Same loop as the view variant, but it reads the reader's table columns and labels
        // entries with "Table".
        for (String tableName : expectedTables) {
            List expectedColumnList = mExpectedSchema.getColumnsInATable(tableName);
            SchemaValidationResult res;
            if (checkRequired)
                res = verifyRequiredObjects(actualTableToColumnsMap.get(tableName), expectedColumnList);
            else
                res = verifyUnexpectedObjects(actualTableToColumnsMap.get(tableName), expectedColumnList);

            if (res.getMismatchedObjects() != null) {
                testPassed = false;
                for (String columnName : res.getMismatchedObjects()) {
                    misMatchedColList.add("Table : " + tableName + " , Column : " +
                                           columnName);
                }
            }
        }
        return new SchemaValidationResult(testPassed, misMatchedColList);
    }

    private void filterList(List<String> list, String exclusionPattern) {

        // A null prefix leaves the list unchanged.
        if(exclusionPattern == null) return;

        // Removes through the iterator so the list can shrink while it is being walked.
        Iterator iterator = list.iterator();

        while(iterator.hasNext()) {
            String name = (String)iterator.next();
            if(name.startsWith(exclusionPattern)) {
                iterator.remove();
            }
        }
    }

    private List<String> getActualSchemaObjectsList(ResultSet rset, String schemaObjectName) throws SQLException{
        List actualSchemaObjectList = new ArrayList();
        //Convert the metadata into a list
        while (rset.next()) {
            // Skips null names and keeps only the first occurrence of each name. Example: rows A,
            // A, null, B give [A, B]. The duplicate test is a linear scan of the list built so
            // far.
            if (rset.getString(schemaObjectName) != null && !actualSchemaObjectList.contains(rset.getString(schemaObjectName)))
                actualSchemaObjectList.add(rset.getString(schemaObjectName));
        }
        return actualSchemaObjectList;
    }
    
    private Map<String, List<String>> getTableOrViewToColumnsMap(ResultSet rset, String cnTable, String cnColumn) throws SQLException {
        Map tableOrViewToColumnsMap = new HashMap();
        while (rset.next()) {
            String tableOrViewName = rset.getString(cnTable);
            String columnName = rset.getString(cnColumn);
            // Groups column names by table or view name. Unlike getActualSchemaObjectsList, nulls
            // and duplicate column names are kept, and a null table name becomes a key of its own.
            List columnList = (List)tableOrViewToColumnsMap.get(tableOrViewName);
            if (columnList == null) {
                columnList = new ArrayList();
                tableOrViewToColumnsMap.put(tableOrViewName, columnList);
            }
            columnList.add(columnName);
        }
        return tableOrViewToColumnsMap;
    }
    
    private boolean isUnexpectedColumn(String tableName, String columnName) {
        // Looks up the reference columns again for each row, using the table lookup only.
        List expectedColumns = mExpectedSchema.getColumnsInATable(tableName);
        return(!expectedColumns.contains(columnName));
    }
    
        
    /**
     * Actual first, expected second: the result holds expected names that are missing from actual.
     */
    private SchemaValidationResult verifyRequiredObjects(List<String> actualSchemaObjectsList, List<String> expectedSchemaObjectsist) {
        return containsAll(actualSchemaObjectsList, expectedSchemaObjectsist);
    }

    /**
     * Expected first, actual second: the result holds actual names that the reference does not
     * list.
     */
    private SchemaValidationResult verifyUnexpectedObjects(List<String> actualSchemaObjectsList, List<String> expectedSchemaObjectsist) {
        return containsAll(expectedSchemaObjectsist, actualSchemaObjectsList);
    }
        
    /**
     * Passes when list1 contains every element of list2; otherwise returns the elements of list2
     * that are absent from list1. Null and empty count the same. Both empty passes. An empty list1
     * fails with list2 itself. A null list2 passes.
     */
    private SchemaValidationResult containsAll(List<String> list1,List<String> list2) {
           if((list1==null || list1.isEmpty()) && (list2==null || list2.isEmpty())) {
               return SchemaValidationResult.TEST_PASSED;
           }
        
           if(list1==null || list1.isEmpty()) {
               return new SchemaValidationResult(false, list2);
           }
        
           if(list2 == null || list1.containsAll(list2)) {
               return SchemaValidationResult.TEST_PASSED;
           }
        
           // Works on a copy, so list2 is never modified. removeAll drops every occurrence, so
           // with list1 [A, B] and list2 [B, C, C] the result is [C, C].
           List misMatchedObjList = new ArrayList(list2);
           misMatchedObjList.removeAll(list1);
           return new SchemaValidationResult(false, misMatchedObjList);
    }
}
