/*
 * One node of the database lookup summary tree. A search field node names the capture field, the
 * database schema, table and field it searches and its sort description; its items are the return
 * field nodes, which name only the capture field and the database field. The tree model reads the
 * children through the "items" property.
 */
package oracle.dc.admin.view.dblookup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LookupTreeNode implements Serializable {

	private static final long serialVersionUID = 1L;

	private String captureField;
	private String dbSchema;
	private String dbTable;
	private String dbField;
	private String sort;
	/**
	 * Child nodes; starts empty, so a return field node is a leaf.
	 */
	private List<LookupTreeNode> items = new ArrayList<LookupTreeNode>();

	public LookupTreeNode() {
	}

	public void setCaptureField(String captureField) {
		this.captureField = captureField;
	}

	public String getCaptureField() {
		return captureField;
	}

	public void setDbSchema(String dbSchema) {
		this.dbSchema = dbSchema;
	}

	public String getDbSchema() {
		return dbSchema;
	}

	public void setDbTable(String dbTable) {
		this.dbTable = dbTable;
	}

	public String getDbTable() {
		return dbTable;
	}

	public void setDbField(String dbField) {
		this.dbField = dbField;
	}

	public String getDbField() {
		return dbField;
	}

	public void setSort(String sort) {
		this.sort = sort;
	}

	public String getSort() {
		return sort;
	}

	public List<LookupTreeNode> getItems() {
		return items;
	}
}
