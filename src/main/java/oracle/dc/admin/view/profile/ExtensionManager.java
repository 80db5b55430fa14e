/*
 * Holds the client extensions of the capture profile being edited, in execution order. The list
 * is loaded on first use through the "loadExtensionProfilesIter" binding; the pages work on it,
 * and ProfileManager.persistTask saves it back as the profile's extensions, giving each its
 * position as execution order.
 */
package oracle.dc.admin.view.profile;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.faces.context.FacesContext;

import oracle.adf.model.bean.DCDataRow;
import oracle.adf.model.binding.DCBindingContainer;
import oracle.adf.model.binding.DCIteratorBinding;
import oracle.jbo.Row;
import oracle.odc.entity.ExtensionProfileEntity;

public class ExtensionManager implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null until the first getExtensions call, which loads it once; the same list is returned
     * afterwards.
     */
    private List<ExtensionProfileEntity> extensions;

    public ExtensionManager() {
    }

    /**
     * Loads every extension stored for the profile on the first call; a null row array leaves the
     * list empty.
     */
    public List<ExtensionProfileEntity> getExtensions() {
        if (extensions == null) {
            extensions = new ArrayList<ExtensionProfileEntity>();
            FacesContext fc = FacesContext.getCurrentInstance();
            DCBindingContainer bindingContainer =
                fc.getApplication().evaluateExpressionGet(fc, "#{bindings}",
                                                                              DCBindingContainer.class);
            DCIteratorBinding extensionsIter =
                bindingContainer.findIteratorBinding("loadExtensionProfilesIter");
            extensionsIter.setRangeSize(-1);
            extensionsIter.executeQuery();
            Row[] datRows = extensionsIter.getAllRowsInRange();
            if (datRows != null) {
                for (int i = 0; i < datRows.length; i++) {
                    DCDataRow row = (DCDataRow)datRows[i];
                    extensions.add((ExtensionProfileEntity)row.getDataProvider());
                }
            }
        }
        return extensions;
    }
}
