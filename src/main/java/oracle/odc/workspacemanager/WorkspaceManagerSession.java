/*
 * Exposes the workspace manager as a local EJB business interface. It adds loaders for all
 * workspaces, including one for T2P, plus ForProcessing credential loaders whose parameters match
 * loadCredentialMap and loadCredential.
 */
package oracle.odc.workspacemanager;

import java.util.List;

import javax.ejb.Local;

import oracle.odc.entity.CaptureWorkspaceEntity;
import oracle.odc.exception.CaptureException;
import oracle.security.jps.service.credstore.Credential;

@Local
public interface WorkspaceManagerSession extends WorkspaceManager {
	
	List<CaptureWorkspaceEntity> loadAllWorkspacesForT2P() 
			throws CaptureException;
	
	List<CaptureWorkspaceEntity> loadAllWorkspaces() 
			throws CaptureException;
	
	List<Credential> loadCredentialMapForProcessing(String mapName, String partitionName, List<String> keys) 
			throws CaptureException;
	
	Credential loadCredentialForProcessing(String mapName, String key, String partitionName) 
			throws CaptureException;

}
