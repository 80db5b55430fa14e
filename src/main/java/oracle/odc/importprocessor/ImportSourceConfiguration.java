/*
 * Marks the source-specific settings of an import job (folder, list file or email settings). An
 * import job holds one and is stored serialized, so every configuration is Serializable.
 */
package oracle.odc.importprocessor;

import java.io.Serializable;

public interface ImportSourceConfiguration extends Serializable {
}
