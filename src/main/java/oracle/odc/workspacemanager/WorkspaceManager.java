/*
 * Declares workspace administration: creating, loading, cloning, importing, exporting and deleting
 * capture workspaces, and granting users and groups access to workspaces and their objects. It
 * also covers each workspace's index definitions, commit profiles, document and attachment types,
 * batch statuses and extension profiles. Credential-store access goes through a map name, key and
 * partition. Most operations identify things by name rather than by entity, and every one reports
 * failure through the single checked CaptureException.
 */
package oracle.odc.workspacemanager;

import java.util.List;
import java.util.Locale;

import oracle.odc.commit.cs.ContentCommitConfiguration;
import oracle.odc.commit.docs.DocsCommitConfiguration;
import oracle.odc.entity.BatchStatusEntity;
import oracle.odc.entity.CaptureWorkspaceEntity;
import oracle.odc.entity.CommitProfileEntity;
import oracle.odc.entity.DocumentAttachmentTypeEntity;
import oracle.odc.entity.DocumentTypeEntity;
import oracle.odc.entity.ExtensionProfileEntity;
import oracle.odc.entity.IndexDefinitionEntity;
import oracle.odc.exception.CaptureException;
import oracle.odc.security.CaptureIdentity;
import oracle.security.jps.service.credstore.Credential;
import oracle.security.jps.service.credstore.PasswordCredential;

public interface WorkspaceManager {
	
	/**
	 * Export and one import overload share a String token parameter; the other import overload
	 * takes a workspace entity. None of them returns a value.
	 */
	void exportWorkspace(String workspaceName, String token) 
			throws CaptureException;
	
	void importWorkspace(CaptureWorkspaceEntity workspace) 
			throws CaptureException;
	
	void importWorkspace(String token) 
			throws CaptureException;
	
	/**
	 * Creation takes only a name and a description and returns the new entity. loadWorkspace looks
	 * it up by that same name.
	 */
	CaptureWorkspaceEntity createWorkspace(String workspaceName, String workspaceDescription) 
			throws CaptureException;
	
	CaptureWorkspaceEntity loadWorkspace(String workspaceName) 
			throws CaptureException;
	
	/**
	 * There are two listing overloads, one with no argument and one that takes a username.
	 */
	List<CaptureWorkspaceEntity> loadWorkspaces() 
			throws CaptureException;
	
	List<CaptureWorkspaceEntity> loadWorkspaces(String username) 
			throws CaptureException;
	
	void updateWorkspace(CaptureWorkspaceEntity workspace) 
			throws CaptureException;
	
	void deleteWorkspace(String workspaceName) 
			throws CaptureException;
	
	/**
	 * Takes a list of names, the multi-name form of deleteWorkspace.
	 */
	void deleteWorkspaces(List<String> workspaceNames) 
			throws CaptureException;
	
	/**
	 * Grant and revoke calls come in matching user and group pairs. Each takes a workspace name,
	 * an identity name and a list of privilege strings, so several privileges change in one call.
	 */
	void grantUserWorkspaceAccess(String workspaceName, String username, List<String> privileges)
		    throws CaptureException;
	
	void revokeUserWorkspaceAccess(String workspaceName, String username, List<String> privileges)
			throws CaptureException;
	
	void grantGroupWorkspaceAccess(String workspaceName, String groupname, List<String> privileges)
		     throws CaptureException;
	
	/**
	 * Grants are read back as CaptureIdentity lists, either for one object name or for one
	 * workspace name.
	 */
	List<CaptureIdentity> loadObjectGrants(String objectName)
	        throws CaptureException;
	
	List<CaptureIdentity> loadWorkspaceGrants(String workspaceName)
	        throws CaptureException;
	
	void revokeGroupWorkspaceAccess(String workspaceName, String groupname, List<String> privileges)
		    throws CaptureException;
	
	/**
	 * Object-level grants take a list of object names and no privilege list, unlike the
	 * workspace-level calls.
	 */
	void grantGroupObjectAccess(String workspaceName, String groupname, List<String> objectName)
	        throws CaptureException;
	
	void revokeGroupObjectAccess(String workspaceName, String groupname, List<String> objectName)
			throws CaptureException;
	
	void grantUserObjectAccess(String workspaceName, String username, List<String> objectName)
	        throws CaptureException;
	
	void revokeUserObjectAccess(String workspaceName, String username, List<String> objectName)
			throws CaptureException;
	
	/**
	 * cloneWorkspace copies from an existing workspace name, while cloneWorkspaceFromFile reads
	 * from a file path. Both name the new workspace, give it a description and return it.
	 */
	CaptureWorkspaceEntity cloneWorkspace(String workspaceName, String cloneWorkspaceName, String workspaceDescription)
		    throws CaptureException;
	
	
	CaptureWorkspaceEntity cloneWorkspaceFromFile(String path, String workspaceName, String workspaceDescription) 
			throws CaptureException;
	
	/**
	 * One overload builds an index definition from a name, numeric version and global flag within
	 * a workspace; the other takes a full entity. Both return the created entity.
	 */
	IndexDefinitionEntity createIndexDefinition(String workspaceName, String indexName, Integer indexVersion, Boolean isGlobal) 
			throws CaptureException;
		
	IndexDefinitionEntity createIndexDefinition(IndexDefinitionEntity indexDefinition) 
			throws CaptureException;
	
	List<IndexDefinitionEntity> loadIndexDefinitions(String workspaceName) 
			throws CaptureException;
	
	void updateIndexDefinition(IndexDefinitionEntity indexDefintion) 
			throws CaptureException;
	
	/**
	 * Deletes one index definition by its name, while deleteWorkspaceIndexDefinitions removes them
	 * per workspace.
	 */
	void deleteIndexDefinition(String indexDefintionName) 
			throws CaptureException;
	
	void deleteWorkspaceIndexDefinitions(String workspaceName) 
			throws CaptureException;
	
	void deleteWorkspaceBatchStatuses(String workspaceName) 
			throws CaptureException;
	
	CommitProfileEntity createCommitProfile(CommitProfileEntity commitProfile) 
			throws CaptureException;
	
	/**
	 * Commit profiles are cloned and deleted by a URN name, and loaded per workspace.
	 */
	CommitProfileEntity cloneCommitProfile(String commitProfileUrnName, String newName) 
			throws CaptureException;
	
	List<CommitProfileEntity> loadCommitProfiles(String workspaceName) 
			throws CaptureException;
	
	void updateCommitProfile(CommitProfileEntity commitProfile) 
			throws CaptureException;
	
	void deleteCommitProfile(String commitProfileUrnName) 
			throws CaptureException;
	
	/**
	 * This delete overload selects by workspace name and batch class name instead of a URN name.
	 */
	void deleteCommitProfile(String workspaceName, String batchClassName) 
			throws CaptureException;
	
	/**
	 * A document type can be created from an id and name within a workspace, or from a full
	 * entity. It is found by workspace name plus id.
	 */
	DocumentTypeEntity createDocumentType(String workspaceName, String DocTypeId, String DocTypeName) 
			throws CaptureException;
	
	DocumentTypeEntity createDocumentType(DocumentTypeEntity docTypeEntity) 
			throws CaptureException;
	
	DocumentTypeEntity findDocumentTypeByID(String workspaceName, String docTypeId) 
			throws CaptureException;
	
	/**
	 * Loading document types also takes a Locale, unlike the other loaders.
	 */
	List<DocumentTypeEntity> loadDocumentTypes(String workspaceName, Locale locale) 
			throws CaptureException;
	
	List<IndexDefinitionEntity> loadDocumentTypeIndexDefinitions(String workspaceName, String documentTypeId) 
			throws CaptureException;
	
	/**
	 * Attachment types load either per workspace or, through loadDocumentTypeAttachmentTypes, per
	 * workspace and document type id.
	 */
	List<DocumentAttachmentTypeEntity> loadDocumentAttachmentTypes(String workspaceName) 
	    throws CaptureException;
	
	void updateDocumentType(DocumentTypeEntity documentType) 
			throws CaptureException;
	
	void deleteDocumentType(String documentTypeId) 
			throws CaptureException;
		
	DocumentAttachmentTypeEntity createDocumentAttachmentType(DocumentAttachmentTypeEntity docTypeEntity) 
			throws CaptureException;
	
	void updateDocumentAttachmentType(DocumentAttachmentTypeEntity documentAttachmentType) 
			throws CaptureException;
	
	void deleteDocumentAttachmentType(String documentAttachmentTypeId) 
			throws CaptureException;
	
	List<DocumentAttachmentTypeEntity> loadDocumentTypeAttachmentTypes(String workspaceName, String documentTypeId) 
			throws CaptureException;
	
	/**
	 * A batch status is created within a workspace, but updated, deleted and found by its name
	 * alone.
	 */
	BatchStatusEntity createBatchStatus(String workspaceName, String batchStatusName) 
			throws CaptureException;
	
	List<BatchStatusEntity> loadBatchStatuses(String workspaceName) 
			throws CaptureException;
	
	void updateBatchStatus(BatchStatusEntity batchStatus) 
			throws CaptureException;
	
	void deleteBatchStatus(String batchStatusName) 
			throws CaptureException;
	
	BatchStatusEntity findBatchStatus(String batchStatusName) 
			throws CaptureException;
	
	/**
	 * Credential calls address the store by map name, key and partition. The password arrives as a
	 * char array, which the caller can overwrite after the call.
	 */
	PasswordCredential createPasswordCredential(String mapName, String key, String username, String description, char[] password) 
			throws CaptureException;
	
	/**
	 * Loads the credentials for a list of keys in one map, while loadCredential fetches a single
	 * key.
	 */
	public List<Credential> loadCredentialMap(String mapName, String partitionName, List<String> keys) 
			throws CaptureException;
	        
	public Credential loadCredential(String mapName, String key, String partitionName) 
	            throws CaptureException;
	
	/**
	 * Both viewing logins take a commit profile URN name, a partition and an existing
	 * configuration object. The content variant returns a configuration; the docs variant returns
	 * a Boolean.
	 */
	ContentCommitConfiguration loginContentCommitProfileForViewing(String urnCommitProfileName, String partitionName, ContentCommitConfiguration contentCommitConfiguration) 
			throws CaptureException;
	
	Boolean loginDocsCommitProfileForViewing(String urnCommitProfileName, String partitionName, DocsCommitConfiguration docsCommitConfiguration) 
			throws CaptureException;
	
	/**
	 * deleteCredential removes one key, while deleteCredentialMap drops a whole map in a
	 * partition.
	 */
	void deleteCredential(String mapName, String key, String partitionName) 
			throws CaptureException;
	
	void deleteCredentialMap(String mapName, String partitionName) 
			throws CaptureException;
	
	/**
	 * Extension profiles are found by a surrogate name and listed or bulk-deleted per workspace. A
	 * single profile is deleted by passing the entity itself.
	 */
	public void createExtensionProfile(ExtensionProfileEntity extensionProfileEntity)
		    throws CaptureException;
	
	public ExtensionProfileEntity findExtensionProfile(String surrogateName)
		    throws CaptureException;
	
	public List<ExtensionProfileEntity> loadExtensionProfiles(String workspaceName)
	        throws CaptureException;
	
	public void updateExtensionProfile(ExtensionProfileEntity extensionProfileEntity)
		    throws CaptureException;
	
	public void deleteExtensionProfile(ExtensionProfileEntity extensionProfileEntity)
		    throws CaptureException;
	
	public void deleteExtensionProfiles(String workspaceName)
	        throws CaptureException;
	
	/**
	 * Checks existence by name and returns a boxed Boolean rather than a primitive.
	 */
	Boolean workspaceExistsByName(String workspaceName) 
			 throws CaptureException;
	
	<T>String getObjectProperty(String urn, String name, String value, String property) throws CaptureException;
	 
	<T>void setObjectProperty(String urn, String name, String value, String property) throws CaptureException;

	<T>void setObjectCredentials(String urn, String name, String value, String property, String secret) throws CaptureException;
}
