/*
 * Tracks access to the capture profile being edited: the names of the users and groups granted
 * access, loaded on first use through the "loadObjectGrantsIter" binding, and the principals to be
 * granted and revoked when the profile is saved. ProfileManager.persistTask runs the revokes, then
 * the grants, and keeps the granted names in step.
 */
package oracle.dc.admin.view.profilesecurity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.faces.context.FacesContext;

import oracle.adf.model.bean.DCDataRow;
import oracle.adf.model.binding.DCBindingContainer;
import oracle.adf.model.binding.DCIteratorBinding;
import oracle.jbo.Row;
import oracle.odc.security.CaptureIdentity;

public class ProfileUserManager implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<ProfileUserData> newGrantees = new ArrayList<ProfileUserData>();
    private List<ProfileUserData> revokeGrantees = new ArrayList<ProfileUserData>();
    /**
     * Null until the first getProfileGrantees call, which loads it once.
     */
    private List<String> profileGrantees;

    public ProfileUserManager() {
    }

    public List<ProfileUserData> getNewGrantees() {
        return newGrantees;
    }

    public List<ProfileUserData> getRevokeGrantees() {
        return revokeGrantees;
    }

    /**
     * Principal names of the users and groups granted access to the profile, loaded on the first
     * call; callers change the returned list itself.
     */
    public List<String> getProfileGrantees() {
        if (profileGrantees == null) {
            profileGrantees = new ArrayList<String>();
            FacesContext fc = FacesContext.getCurrentInstance();
            DCBindingContainer bindingContainer =
                (DCBindingContainer)fc.getApplication().evaluateExpressionGet(fc, "#{bindings}",
                                                                              DCBindingContainer.class);
            DCIteratorBinding grantsIter = bindingContainer.findIteratorBinding("loadObjectGrantsIter");
            grantsIter.setRangeSize(-1);
            grantsIter.executeQuery();
            Row[] datRows = grantsIter.getAllRowsInRange();
            if (datRows != null) {
                for (int i = 0; i < datRows.length; i++) {
                    DCDataRow row = (DCDataRow)datRows[i];
                    CaptureIdentity identity = (CaptureIdentity)row.getDataProvider();
                    profileGrantees.add(identity.getName());
                }
            }
        }
        return profileGrantees;
    }
}
