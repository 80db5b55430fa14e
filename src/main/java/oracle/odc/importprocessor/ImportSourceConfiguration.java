/*
 * Marks the source-specific settings of an import job (folder, list file or email settings). An
 * import job holds one and is stored serialized, so every configuration is Serializable.
 */
package oracle.odc.importprocessor;

import java.io.Serializable;

public interface ImportSourceConfiguration extends Serializable {

	/**
	 * Whether the subfolders of the configured folders are read too; every source has this
	 * setting. Declaring it also keeps the host's RMI-IIOP from taking this interface for an
	 * abstract interface (one whose methods all throw RemoteException): such a field of an import
	 * job sent to a remote bean is read back through the wrong class loader.
	 */
	boolean isProcessSubfolders();
}
