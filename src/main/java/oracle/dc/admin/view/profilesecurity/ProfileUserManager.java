/*
 * Tracks access to the capture profile being edited: the names of the users and groups granted
 * access, loaded on first use through the "loadObjectGrantsIter" binding, and the principals to be
 * granted and revoked when the profile is saved. ProfileManager.persistTask runs the revokes, then
 * the grants, and keeps the granted names in step. The security page searches the users and groups of an
 * application role ("userSearchInRole" and "groupSearchInRole" bindings), adds the found ones it chooses and removes
 * chosen grantees; both only change the lists that persistTask works through.
 */
package oracle.dc.admin.view.profilesecurity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.faces.context.FacesContext;
import javax.faces.model.SelectItem;

import oracle.adf.model.bean.DCDataRow;
import oracle.adf.model.binding.DCBindingContainer;
import oracle.adf.model.binding.DCIteratorBinding;
import oracle.binding.OperationBinding;
import oracle.jbo.Row;
import oracle.odc.security.CaptureIdentity;
import oracle.odc.security.CaptureOPSS;
import oracle.odc.security.CaptureRole;

public class ProfileUserManager implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<ProfileUserData> newGrantees = new ArrayList<ProfileUserData>();
    private List<ProfileUserData> revokeGrantees = new ArrayList<ProfileUserData>();
    /**
     * Null until the first getProfileGrantees call, which loads it once.
     */
    private List<String> profileGrantees;
    /**
     * The granted principals as loaded, with their member types, so that a removed one is revoked as user or group.
     */
    private List<ProfileUserData> loadedGrantees = new ArrayList<ProfileUserData>();
    private String searchRole = "CaptureUser";
    private String searchText;
    private List<ProfileUserData> found = new ArrayList<ProfileUserData>();
    /** Indexes into found, and names of shown grantees, as chosen on the page. */
    private List<String> chosenFound = new ArrayList<String>();
    private List<String> chosenGrantees = new ArrayList<String>();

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
                fc.getApplication().evaluateExpressionGet(fc, "#{bindings}",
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
                    loadedGrantees.add(new ProfileUserData(identity.getName(), identity instanceof CaptureRole
                                                           ? CaptureOPSS.SECURITY_TYPE_GROUP : CaptureOPSS.SECURITY_TYPE_USER));
                }
            }
        }
        return profileGrantees;
    }

    /**
     * Lists the users, then the groups, of searchRole whose names match searchText ("*" as wildcard; blank for all).
     */
    public void search() {
        found = new ArrayList<ProfileUserData>();
        chosenFound = new ArrayList<String>();
        FacesContext fc = FacesContext.getCurrentInstance();
        DCBindingContainer bindingContainer =
            fc.getApplication().evaluateExpressionGet(fc, "#{bindings}", DCBindingContainer.class);
        String[] searches = { "userSearchInRole", "groupSearchInRole" };
        for (String name : searches) {
            OperationBinding binding = bindingContainer.getOperationBinding(name);
            binding.execute();
            if (binding.getResult() != null) {
                for (Object identity : (List<?>)binding.getResult()) {
                    found.add(new ProfileUserData(((CaptureIdentity)identity).getName(), identity instanceof CaptureRole
                                                  ? CaptureOPSS.SECURITY_TYPE_GROUP : CaptureOPSS.SECURITY_TYPE_USER));
                }
            }
        }
    }

    /**
     * Grants the chosen found principals on save (or keeps one whose revoke was pending).
     */
    public void add() {
        for (String index : chosenFound) {
            ProfileUserData data = found.get(Integer.parseInt(index));
            ProfileUserData pending = find(revokeGrantees, data.getName());
            if (pending != null) {
                revokeGrantees.remove(pending);
            } else if (!getProfileGrantees().contains(data.getName()) && find(newGrantees, data.getName()) == null) {
                newGrantees.add(data);
            }
        }
        chosenFound = new ArrayList<String>();
    }

    /**
     * Revokes the chosen grantees on save (or drops a grant not yet saved).
     */
    public void remove() {
        for (String name : chosenGrantees) {
            ProfileUserData pending = find(newGrantees, name);
            if (pending != null) {
                newGrantees.remove(pending);
            } else if (find(loadedGrantees, name) != null && find(revokeGrantees, name) == null) {
                revokeGrantees.add(find(loadedGrantees, name));
            }
        }
        chosenGrantees = new ArrayList<String>();
    }

    /** The found principals, each by its index. */
    public List<SelectItem> getFoundItems() {
        List<SelectItem> items = new ArrayList<SelectItem>();
        for (int i = 0; i < found.size(); i++) {
            items.add(new SelectItem(String.valueOf(i), label(found.get(i))));
        }
        return items;
    }

    /** The grantees as they will be once saved: the granted ones not to be revoked, and the new ones. */
    public List<SelectItem> getGranteeItems() {
        List<SelectItem> items = new ArrayList<SelectItem>();
        for (String name : getProfileGrantees()) {
            if (find(revokeGrantees, name) == null) {
                ProfileUserData data = find(loadedGrantees, name);
                items.add(new SelectItem(name, data != null ? label(data) : name));
            }
        }
        for (ProfileUserData data : newGrantees) {
            if (!getProfileGrantees().contains(data.getName())) {
                items.add(new SelectItem(data.getName(), label(data)));
            }
        }
        return items;
    }

    private static String label(ProfileUserData data) {
        return data.getName() + (data.getMemberType() == CaptureOPSS.SECURITY_TYPE_GROUP ? " (group)" : " (user)");
    }

    private static ProfileUserData find(List<ProfileUserData> list, String name) {
        for (ProfileUserData data : list) {
            if (data.getName().equals(name)) {
                return data;
            }
        }
        return null;
    }

    public String getSearchRole() {
        return searchRole;
    }

    public void setSearchRole(String searchRole) {
        this.searchRole = searchRole;
    }

    public String getSearchText() {
        return searchText;
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    public List<String> getChosenFound() {
        return chosenFound;
    }

    public void setChosenFound(List<String> chosenFound) {
        this.chosenFound = chosenFound;
    }

    public List<String> getChosenGrantees() {
        return chosenGrantees;
    }

    public void setChosenGrantees(List<String> chosenGrantees) {
        this.chosenGrantees = chosenGrantees;
    }
}
