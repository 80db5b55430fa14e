/*
 * Reads a reference schema definition, the XML file that XMLSchemaGenerator writes: a
 * db-schema root holding tables/table elements (each with columns/column and indexes/index
 * elements) and views/view elements (each with columns/column), every element named by its name
 * attribute and every column typed by its type attribute. The names are kept in file order. A
 * table or view the file does not list has no columns and no indexes.
 */
package oracle.odc.internal.upgrade;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SchemaDetailsReader {

    /**
     * Table name to its columns, each column name to its type.
     */
    private final Map<String, Map<String, String>> mTableColumns = new LinkedHashMap<String, Map<String, String>>();

    private final Map<String, List<String>> mTableIndexes = new LinkedHashMap<String, List<String>>();

    private final Map<String, Map<String, String>> mViewColumns = new LinkedHashMap<String, Map<String, String>>();

    /**
     * The class-path resource name of the reference definition for a schema version on a database
     * platform, also the path, below an output directory, that XMLSchemaGenerator writes it to.
     * For example version 12.2.1.4.0 on Oracle gives
     * oracle/odc/internal/upgrade/capture_12.2.1.4.0_Oracle.xml.
     */
    public static String getSchemaFileName(String schemaVersion, String dbPlatform) {
        return "oracle/odc/internal/upgrade/capture_" + schemaVersion + "_" + dbPlatform + ".xml";
    }

    /**
     * Parses the definition; the stream is left open.
     */
    public SchemaDetailsReader(InputStream is) throws Exception {
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
        Document document = documentBuilder.parse(is);
        Element root = document.getDocumentElement();

        NodeList tables = root.getElementsByTagName("table");
        for (int i = 0; i < tables.getLength(); i++) {
            Element table = (Element) tables.item(i);
            String tableName = table.getAttribute("name");
            mTableColumns.put(tableName, readColumns(table));
            List<String> indexes = new ArrayList<String>();
            NodeList indexElements = table.getElementsByTagName("index");
            for (int j = 0; j < indexElements.getLength(); j++) {
                indexes.add(((Element) indexElements.item(j)).getAttribute("name"));
            }
            mTableIndexes.put(tableName, indexes);
        }

        NodeList views = root.getElementsByTagName("view");
        for (int i = 0; i < views.getLength(); i++) {
            Element view = (Element) views.item(i);
            mViewColumns.put(view.getAttribute("name"), readColumns(view));
        }
    }

    private static Map<String, String> readColumns(Element tableOrView) {
        Map<String, String> columns = new LinkedHashMap<String, String>();
        NodeList columnElements = tableOrView.getElementsByTagName("column");
        for (int i = 0; i < columnElements.getLength(); i++) {
            Element column = (Element) columnElements.item(i);
            columns.put(column.getAttribute("name"), column.getAttribute("type"));
        }
        return columns;
    }

    public List<String> getTables() {
        return new ArrayList<String>(mTableColumns.keySet());
    }

    public List<String> getViews() {
        return new ArrayList<String>(mViewColumns.keySet());
    }

    public List<String> getIndexes(String tableName) {
        List<String> indexes = mTableIndexes.get(tableName);
        return indexes == null ? new ArrayList<String>() : new ArrayList<String>(indexes);
    }

    public List<String> getColumnsInATable(String tableName) {
        return columnNames(mTableColumns.get(tableName));
    }

    public List<String> getColumnsInAView(String viewName) {
        return columnNames(mViewColumns.get(viewName));
    }

    /**
     * @return the column's type as the driver named it, or null for a column the file does not
     *         list for the table
     */
    public String getColumnType(String tableName, String columnName) {
        Map<String, String> columns = mTableColumns.get(tableName);
        return columns == null ? null : columns.get(columnName);
    }

    private static List<String> columnNames(Map<String, String> columns) {
        return columns == null ? new ArrayList<String>() : new ArrayList<String>(columns.keySet());
    }
}
