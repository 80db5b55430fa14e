/*
 * Holds the settings for committing documents to I/PM and turns a whole configuration into Java
 * serialized bytes and back. The settings are commit method, policy, search, URL, directories,
 * field mappings, script ID and failure email. deserializeFromByteArray reads through a
 * RestrictedObjectInputStream built with this class, FieldMapping, FieldMappings and FieldType.
 * serializeToByteArray writes this object with a plain ObjectOutputStream. Only setUrl checks its
 * input, and only when the URL is not blank; every other setter stores its value as given.
 */
package oracle.odc.commit.ipm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import oracle.imaging.FieldType;
import oracle.odc.util.CommitTargetUrlSecurity;
import oracle.odc.util.RestrictedObjectInputStream;

public class IPMCommitConfiguration implements Serializable {   
    /**
     * Bytes written under a different serialVersionUID fail to read back into this class, so
     * changing it breaks stored configurations.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Stored in policy; setPolicy does not check that a value is one of these two.
     */
    public final static int POLICY_BASIC = 0;
    public final static int POLICY_TOKEN = 1;
    
    /**
     * isDirectCommit and isFilerCommit compare against these, so any other stored value makes both
     * return false.
     */
    public final static int COMMIT_METHOD_DIRECT = 0;
    public final static int COMMIT_METHOD_FILER = 1;

    /**
     * Null or zero-length input returns a new instance with the field defaults rather than null or
     * an error.
     */
    public static IPMCommitConfiguration deserializeFromByteArray(byte[] data) throws IOException, ClassNotFoundException {
        if (data == null || data.length == 0) {
            return new IPMCommitConfiguration();
        }
        IPMCommitConfiguration config = null;
        ObjectInputStream ois = null;
        Exception firstException = null;
        
        try {
            ois = new RestrictedObjectInputStream(
                    new ByteArrayInputStream(data),
                    IPMCommitConfiguration.class,
                    FieldMapping.class,
                    FieldMappings.class,
                    FieldType.class
            );
            config = (IPMCommitConfiguration)ois.readObject();
        } catch (Exception e) {
            // I/O and class errors are rethrown below; any other failure yields a null result
            firstException = e;
        } finally {
            // A close failure is kept only when nothing failed earlier, so a read error followed
            // by a close error rethrows the read error.
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException ioe) {
                    if (firstException == null) {
                        firstException = ioe;
                    }
                }
            }
            if (firstException != null) {
                if (firstException instanceof IOException) {
                    throw (IOException) firstException;
                } else if (firstException instanceof ClassNotFoundException) {
                    throw (ClassNotFoundException) firstException;
                } else {
                    throw new IOException(firstException);
                }
            }
        }
        
        return config;
    }
    
    /**
     * The fields below are not transient, so every one of them, including the mappings graph, is
     * written.
     */
    public byte[] serializeToByteArray() throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        ObjectOutputStream oss = null;
        IOException firstException = null;
        
        try {
            oss = new ObjectOutputStream(data);
            oss.writeObject(this);
        } catch (IOException e) {
            firstException = e;
        } finally {
            if (oss != null) {
                try {
                    oss.close();   
                } catch (IOException e) {
                    if (firstException == null) {
                        firstException = e;
                    }
                }
            }
            if (firstException != null) {
                // As in reading, the first failure wins over a later close failure.
                throw firstException;
            }
        }
        // The bytes are taken after close, which flushes the stream's buffered data, so the array
        // is complete.
        return data.toByteArray();
    }



    /**
     * By default an instance uses direct commit and the basic policy with empty strings; scriptId
     * and failureEmail start as null.
     */
    private int commitMethod = COMMIT_METHOD_DIRECT;
    private boolean append = false;
    
    // basic policy-related fields
    private long searchID = 0;
    private String searchName = "";
    // The script ID associated with the document.
    private String scriptId;
     
    
    
    /**
     * <p>
     * The URL for I/PM
     * </p>
     */
    private String url = "";

    /**
     * May stay null, so callers of getMappings must handle a missing mapping set.
     */
    private FieldMappings mappings = null;
    
    
    private int policy = POLICY_BASIC;

    /**
     * File Agent Input directory
     */
    private String inputDir = "";

    /**
     * I/PM Input directory
     */
    private String inputAgentDir = "";
    
    
    // Failure email
    private String failureEmail;
    


    public void setAppend(boolean append) {
        this.append = append;
    }

    public boolean isAppend() {
        return this.append;
    }

    public void setSearchID(long searchID) {
        this.searchID = searchID;
    }

    public long getSearchID() {
        return this.searchID;
    }
    
    public void setSearchName(String searchName) {
        this.searchName = searchName;
    }

    public String getSearchName() {
        return this.searchName;
    }

    /**
     * Null, empty or whitespace-only URLs skip validation and are stored as given. If validation
     * throws, the old URL is kept, because the assignment comes after the check.
     */
    public void setUrl(String url) {
        if (url != null && !url.trim().isEmpty()) {
            validateUrl(url);
        }
        this.url = url;
    }

    public String getUrl() {
        return this.url;
    }

    // The I/PM URL must be a valid HTTP URL.
    public static void validateUrl(String url) {
        // Deserialized instances restore url directly and never pass through this check.
        CommitTargetUrlSecurity.validateHttpUrl(url, "I/PM URL");
    }
    
    public void setPolicy(int policy) {
        this.policy = policy;
    }

    public int getPolicy() {
        return this.policy;
    }
    
    public void setInputDir(String inputDir) {
        this.inputDir = inputDir;
    }

    public String getInputDir() {
        return this.inputDir;
    }

    public void setInputAgentDir(String inputAgentDir) {
        this.inputAgentDir = inputAgentDir;
    }

    public String getInputAgentDir() {
        return this.inputAgentDir;
    }

    public void setCommitMethod(int commitMethod) {
        this.commitMethod = commitMethod;
    }

    public int getCommitMethod() {
        return this.commitMethod;
    }

    public boolean isDirectCommit() {
        return this.commitMethod == COMMIT_METHOD_DIRECT;
    }

    public boolean isFilerCommit() {
        return this.commitMethod == COMMIT_METHOD_FILER;
    }
    
	public void setMappings(FieldMappings mappings) {
		this.mappings = mappings;
	}

	public FieldMappings getMappings() {
		return mappings;
	}
    
    public String getScriptId() {
		return scriptId;
	}

	public void setScriptId(String scriptId) {
		this.scriptId = scriptId;
	}



    public void setFailureEmail(String failureEmail) {
        this.failureEmail = failureEmail;
    }

    public String getFailureEmail() {
        return this.failureEmail;
    }    
}
