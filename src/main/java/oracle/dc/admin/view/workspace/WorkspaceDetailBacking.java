/*
 * Request-scoped holder for the ADF components bound from the workspace detail page: the tables,
 * tree tables and a toolbar, each with a plain getter and setter. Other managers reach components
 * through it instead of keeping their own references; StatusManager, for example, resolves the
 * status table through the expression for workspaceDetailBackingBean.statusTable. Only the profile
 * table binding does more than store the component, because it also passes the table on to the
 * injected ProfilesManager.
 */
package oracle.dc.admin.view.workspace;

import oracle.adf.view.rich.component.rich.data.RichTable;
import oracle.adf.view.rich.component.rich.data.RichTreeTable;
import oracle.adf.view.rich.component.rich.layout.RichToolbar;
import oracle.dc.admin.view.profile.ProfilesManager;

public class WorkspaceDetailBacking {
    
    private RichTable jobsTable;
    
    /**
     * Bound from the page and read by StatusManager to get the selected row keys and the selected
     * row data.
     */
    private RichTable statusTable;
    
    private RichTable docTypeTable;
    
    private RichTable indexDefTable;
    
    private RichTable scriptsTable;
    
    private RichTable profileTable;
    
    private RichTable linkProfileTable;
    
    private RichTable lookupTable;
    
    private RichTable workspaceUserTable;
    
    private RichTable availableMembersTable;
    
    private RichTable importJobsTable;
    
    private RichTable convertorJobsTable;
    
    private RichTable commitprofileTable;
    
    private RichTable attachmentTypeTable;
    
    private RichTreeTable picklistTreeTable;
    
    private RichTreeTable dbPicklistTreeTable;
    
    private RichToolbar refreshXMLTransformationJobToolbar;
    
    private RichTable xslTransformationJobsTable;
    
    /**
     * Injected manager that receives the profile table when the page binds it.
     */
    private ProfilesManager profilesManager;
    
    public WorkspaceDetailBacking() {
    }
    
    public void setJobsTable(RichTable table) {
        this.jobsTable = table;
    }
    
    public RichTable getJobsTable() {
        return this.jobsTable;
    }
    
    /**
     * Plain store; StatusManager reads the selection from whatever component is set here, so it
     * must be the rendered status table.
     */
    public void setStatusTable(RichTable table) {
        this.statusTable = table;
    }
    
    public RichTable  getStatusTable() {
        return this.statusTable;
    }
    
    public void setDocTypeTable(RichTable table) {
        this.docTypeTable = table;
    }
    
    public RichTable getDocTypeTable() {
        return this.docTypeTable;
    }
    
    public void setIndexDefTable(RichTable table) {
        this.indexDefTable = table;
    }
    
    public RichTable  getIndexDefTable() {
        return this.indexDefTable;
    }
    
    public void setScriptsTable(RichTable table) {
        this.scriptsTable = table;
    }
    
    public RichTable  getScriptsTable() {
        return this.scriptsTable;
    }
    
    /**
     * Also hands the table to the ProfilesManager.
     */
    public void setProfileTable(RichTable table) {
        this.profileTable = table; 
        // profilesManager is dereferenced here, so the manager must be injected before the page
        // binds the profile table.
        profilesManager.setProfileTable(table);
    }
    
    public RichTable getProfileTable() {
        return this.profileTable;
    }
    
    public void setProfilesManager(ProfilesManager manager) {
        this.profilesManager = manager;
    }
    
    /**
     * @return Instance of the ProfilesManager class.
     */
    public ProfilesManager getProfilesManager() {
        return profilesManager;
    }
    
    public void setPicklistTreeTable(RichTreeTable table) {
        picklistTreeTable = table;
    }
    
    /**
     * @return The ADF tree table for the picklist summary
     */
    public RichTreeTable getPicklistTreeTable() {
        return picklistTreeTable;
    }
    
    public void setLinkProfileTable(RichTable table) {
        this.linkProfileTable = table;
    }
    
    public RichTable getLinkProfileTable() {
        return this.linkProfileTable;
    }
    
    public void setLookupTable(RichTable lookupTable) {
        this.lookupTable = lookupTable;
    }
    
    // Return the ADF table for lookups.
    public RichTable getLookupTable() {
        return lookupTable;
    }
    
    public void setWorkspaceUserTable(RichTable table) {
         workspaceUserTable = table;
    }
    
    public RichTable getWorkspaceUserTable() {
        return workspaceUserTable;
    }
    
    public void setImportJobsTable(RichTable table) {
        importJobsTable = table;
    }
    
    public RichTable getImportJobsTable() {
        return importJobsTable;
    }
    
    /**
     * The parameter name starts with a capital letter, but it is a normal local and is simply
     * stored in the field.
     */
    public void setConvertorJobsTable(RichTable ConvertorJobsTable) {
        this.convertorJobsTable = ConvertorJobsTable;
    }
    
    public RichTable getConvertorJobsTable() {
        return convertorJobsTable;
    }
    
    public void setCommitprofileTable(RichTable table) {
        commitprofileTable = table;
    }
    
    public RichTable getCommitprofileTable() {
        return commitprofileTable;
    }
    
    public void setAvailableMembersTable(RichTable table) {
        availableMembersTable = table;
    }
    
    public RichTable getAvailableMembersTable() {
        return availableMembersTable;
    }
    
    public void setDbPicklistTreeTable(RichTreeTable table) {
        this.dbPicklistTreeTable = table;
    }
    
    public RichTreeTable getDbPicklistTreeTable() {
        return dbPicklistTreeTable;
    }
    
    public void setAttachmentTypeTable(RichTable table) {
        attachmentTypeTable = table;
    }
    
    public RichTable getAttachmentTypeTable() {
        return attachmentTypeTable;
    }
    
    public RichToolbar getRefreshXMLTransformationJobToolbar() {
        return refreshXMLTransformationJobToolbar;
    }
    
    /**
     * The toolbar is stored as bound; nothing in this class reads it except the getter.
     */
    public void setRefreshXMLTransformationJobToolbar(RichToolbar refreshXMLTransformationJobToolbar) {
        this.refreshXMLTransformationJobToolbar = refreshXMLTransformationJobToolbar;
    }
    
    public RichTable getXslTransformationJobsTable() {
        return xslTransformationJobsTable;
    }
    
    public void setXslTransformationJobsTable(RichTable xslTransformationJobsTable) {
        this.xslTransformationJobsTable = xslTransformationJobsTable;
    }
}
