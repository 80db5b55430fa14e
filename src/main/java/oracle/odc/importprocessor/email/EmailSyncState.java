/*
 * Where the import of one mail folder of one account stopped for one import job, so the next run
 * reads only what changed since. MSGraphEmailSource keeps the folder's delta or skip link in
 * syncState (link, "::::", skip flag). It is stored as its own capture object, child of the import
 * job, under syncStateID (folder ID followed by job ID), and is Java-serialized there.
 */
package oracle.odc.importprocessor.email;

import java.io.Serializable;

public class EmailSyncState implements Serializable {

    private static final long serialVersionUID = 1L;

    private String syncStateID;
    private String jobID;
    private String accountID;
    private String folderPath;
    private String folderID;
    private String syncState;
    /**
     * Milliseconds since the epoch.
     */
    private long dateCreated;
    /**
     * Milliseconds since the epoch.
     */
    private long dateModified;

    public String getSyncStateID() {
        return syncStateID;
    }

    public void setSyncStateID(String syncStateID) {
        this.syncStateID = syncStateID;
    }

    public String getJobID() {
        return jobID;
    }

    public void setJobID(String jobID) {
        this.jobID = jobID;
    }

    public String getAccountID() {
        return accountID;
    }

    public void setAccountID(String accountID) {
        this.accountID = accountID;
    }

    public String getFolderPath() {
        return folderPath;
    }

    public void setFolderPath(String folderPath) {
        this.folderPath = folderPath;
    }

    public String getFolderID() {
        return folderID;
    }

    public void setFolderID(String folderID) {
        this.folderID = folderID;
    }

    public String getSyncState() {
        return syncState;
    }

    public void setSyncState(String syncState) {
        this.syncState = syncState;
    }

    public long getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(long dateCreated) {
        this.dateCreated = dateCreated;
    }

    public long getDateModified() {
        return dateModified;
    }

    public void setDateModified(long dateModified) {
        this.dateModified = dateModified;
    }
}
