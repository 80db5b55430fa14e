/*
 * A command-line tool that reads tables, views, their typed columns and table indexes over JDBC
 * through SchemaDetails, and writes them as the XML reference file that CaptureDBSchemaValidator
 * loads. generateSchemaXML drives the whole run: it opens the connection, creates the DOM document
 * and root element, adds tables and then views, writes the file, and closes the connection. The
 * private helpers all share mDocument and mSchemaDetails, which are assigned at the start of
 * generateSchemaXML. The helpers can therefore only run inside that call. The output path is built
 * with SchemaDetailsReader.getSchemaFileName, the same naming the validator uses to find its
 * resource.
 */
package oracle.odc.internal.upgrade;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class  generates an XML representation  of a database
 * tables/views and its columns and indexes.The XML file is used as
 * a validator for checking a valid schema.
 */
public class XMLSchemaGenerator {
    private String mUserName;
    private String mPassword;
    private String mJDBCURL;
    private String mSchemaVersion;
    private String mPlatform;
    /**
     * Fixed by the constructor and written only as the component attribute of the root element.
     */
    private String mComponent;
    private Document mDocument;
    /**
     * Opened lazily by getConnection and reused on later calls to it.
     */
    private Connection mConn;
    private SchemaDetails mSchemaDetails;

    public XMLSchemaGenerator(String userName,
                              String password,
                              String jdbcURL,
                              String schemaVersion,
                              String platform) {
        mUserName = userName;
        mPassword = password;
        mJDBCURL = jdbcURL;
        mSchemaVersion = schemaVersion;
        mPlatform = platform;
        mComponent = "capture";
    }

    public static void main(String[] args) throws Exception {

        // Arguments by position: 0 user, 1 password, 2 JDBC URL, 3 output parent directory, 4
        // schema version, 5 platform. Fewer than six arguments throw
        // ArrayIndexOutOfBoundsException.
        final String userName = args[0];
        final String password = args[1];
        final String jdbcurl = args[2];
        final String schemaVersion = args[4];
        final String platform = args[5];

        String xmlFileLocation = getSchemaFileLocation(args[3], schemaVersion, platform);

        XMLSchemaGenerator xmlSchemaGenerator =
            new XMLSchemaGenerator(userName, password, jdbcurl, schemaVersion, platform);

        xmlSchemaGenerator.generateSchemaXML(xmlFileLocation);
    }

    public void generateSchemaXML(String xmlFileLocation) throws Exception {
        //get connection
        Connection conn = null;

        try {
            // The connection is used to build SchemaDetails, together with the user name.
            // SchemaDetails supplies every result set read below.
            conn = getConnection();

            //create XML doc
            mDocument = createDocument();

            //create SchemaDetails object used to get schema details
            mSchemaDetails = new SchemaDetails(conn, mUserName);

            //create root element
            Element rootElement = createDocumentElement();
            // The root element is attached before any children are added. Tables go in first and
            // views second, which fixes their order in the file.
            mDocument.appendChild(rootElement);

            //add table information
            rootElement.appendChild(getTables());

            //add views
            rootElement.appendChild(getViews());

            //write XML doc to a file
            writeXMLDocumentToFile(xmlFileLocation);

        } finally {
            if (conn != null) {
                // Closes the connection even when building or writing the document fails; any
                // exception still propagates to the caller.
                conn.close();
                mConn = null;
            }
        }
    }

    //- private methods
    private Document createDocument() throws ParserConfigurationException {
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder documentBuilder;
        //Disable external entities and DOCTYPE declarations
        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities",
                             false);
        // External general entities are disabled and DOCTYPE declarations are refused. This
        // builder only creates an empty document, so these settings affect no input here.
        documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl",
                             true);
        documentBuilder = documentBuilderFactory.newDocumentBuilder();
        return documentBuilder.newDocument();
    }

    private Element createDocumentElement() {
        Element rootElement =
            mDocument.createElementNS("http://xmlns.oracle.com/capture/upgrade", "db-schema");
        // Version, platform and component are recorded on the root element, next to the namespaced
        // db-schema name.
        rootElement.setAttribute("version", mSchemaVersion);
        rootElement.setAttribute("platform", mPlatform);
        rootElement.setAttribute("component", mComponent);
        return rootElement;
    }

    private static String getSchemaFileLocation(String parentDir, String schemaVersion,
                                                String dbPlatform) {
        StringBuilder sb = new StringBuilder();
        // The parent directory and file name are joined by plain concatenation. parentDir
        // therefore needs a trailing separator for the file to land inside it.
        sb.append(parentDir);
        sb.append(SchemaDetailsReader.getSchemaFileName(schemaVersion, dbPlatform));

        String xmlFilePath = sb.toString();
        File xmlFile = new File(xmlFilePath);
        // Creates any missing directories in the output path before the file is written; the
        // result of mkdirs is not checked.
        xmlFile.getParentFile().mkdirs();
        return xmlFilePath;
    }

    //get all the views  for which we want to get schema definition
    private Element getViews() throws SQLException {

        //create root element views
        Element viewsElement = mDocument.createElement("views");

        //get views
        ResultSet viewResultSet = null;
        // Views are fetched before the try, so the finally block can close a result set that is
        // already open.
        viewResultSet = mSchemaDetails.getViews();

        try {
            while (viewResultSet.next()) {
                String viewName = viewResultSet.getString("TABLE_NAME");

                Element viewElement = mDocument.createElement("view");
                // View columns are read through the same getColumnsForTable call that tables use,
                // and views get no indexes element.
                viewElement.setAttribute("name", viewName);

                //get columns
                viewElement.appendChild(getColumns(viewName));

                //add view element to views element
                viewsElement.appendChild(viewElement);
            }
        } finally {
            viewResultSet.close();
        }
        return viewsElement;
    }

    //get all the tables  for which we want to get schema definition
    private Element getTables() throws SQLException {

        //create root element tables
        Element tablesElement = mDocument.createElement("tables");

        ResultSet tableResultSet = null;

        try {
            tableResultSet = mSchemaDetails.getAllTablesNames();
            while (tableResultSet.next()) {
                String tableName = tableResultSet.getString("TABLE_NAME");

                // Each table element receives a columns element and then an indexes element, in
                // that order.
                Element tableElement = mDocument.createElement("table");
                tableElement.setAttribute("name", tableName);

                //get columns
                tableElement.appendChild(getColumns(tableName));

                //Get Indexes
                tableElement.appendChild(getIndexes(tableName));

                //add table element to tables element
                tablesElement.appendChild(tableElement);
            }
        } finally {
            if (tableResultSet != null) {
                tableResultSet.close();
            }
        }
        return tablesElement;
    }

    //get all the columns for a particular table
    private Element getColumns(String tableName) throws SQLException {

        //create element to hold the columns
        Element columnsElement = mDocument.createElement("columns");

        ResultSet columnsResultSet = null;

        try {
            columnsResultSet = mSchemaDetails.getColumnsForTable(tableName);
            while (columnsResultSet.next()) {
                String columnName = columnsResultSet.getString("COLUMN_NAME");
                // The driver's TYPE_NAME is stored unchanged as the type attribute. The validator
                // later compares it with TYPE_NAME strings using exact equality.
                String columnType = columnsResultSet.getString("TYPE_NAME");

                Element columnElement = mDocument.createElement("column");
                columnElement.setAttribute("name", columnName);
                columnElement.setAttribute("type", columnType);

                columnsElement.appendChild(columnElement);
            }
        } finally {
            if (columnsResultSet != null) {
                columnsResultSet.close();
            }
        }
        return columnsElement;
    }

    //get all indexes for a particular table
    private Element getIndexes(String tableName) throws SQLException {
        //create element to hold the indexes
        Element indexesElement = mDocument.createElement("indexes");

        ResultSet indexResultSet = null;

        try {
            indexResultSet = mSchemaDetails.getIndexesForTable(tableName);

            //Keep track of already added indexes to avoid duplicates
            //in the case of multi-part indexes
            List alreadyAddedIndexes = new ArrayList();

            while (indexResultSet.next()) {
                // Index metadata can return a row with a null name, and the null check above skips
                // it. Dropping SYS_ names here matches the SYS_ filtering applied in the
                // validator's unexpected-index check.
                String indexName = indexResultSet.getString("INDEX_NAME");
                //Need the following condition to exclude auto generated indexes since
                //those will be different names in different db installations and hence cannot
                //be checked.
                if (indexName != null && !indexName.startsWith("SYS_")) {
                    //Need to add only the first unique index in the case of multi-part index.
                    if (!alreadyAddedIndexes.contains(indexName)) {
                        // An index is added only once even when it spans several columns, so the
                        // file lists each index name a single time.
                        Element indexElement = mDocument.createElement("index");
                        indexElement.setAttribute("name", indexName);
                        indexesElement.appendChild(indexElement);
                        alreadyAddedIndexes.add(indexName);
                    }
                }
            }
        } finally {
            if (indexResultSet != null) {
                indexResultSet.close();
            }
        }
        return indexesElement;
    }

    //write XML document to file
    private void writeXMLDocumentToFile(String xmlFileLocation) throws Exception {
        //create a transformer factory
        TransformerFactory transformerFactory = TransformerFactory.newInstance();

        //transform the DOM into file
        Transformer transformer = transformerFactory.newTransformer();
        
        // Indent by two spaces
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");

        // Setup input for XSLT transformation
        DOMSource source = new DOMSource(mDocument);
        // Setup output for XSLT transformation
        StreamResult result = new StreamResult(new File(xmlFileLocation));

        // Indentation is turned on so the two-space indent amount set above takes effect in the
        // written file.
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");

        // Start transformation
        transformer.transform(source, result);
    }

    //get database connection
    private Connection getConnection() throws SQLException {
        // A connection is opened only when none is cached; later calls return the same object
        // until generateSchemaXML closes it.
        if (mConn == null) {
            mConn = DriverManager.getConnection(mJDBCURL, mUserName, mPassword);
        }
        return mConn;
    }
}
