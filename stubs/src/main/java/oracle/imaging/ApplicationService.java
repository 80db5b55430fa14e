/*
 * Stand-in for oracle.imaging.ApplicationService, which lists the imaging server's applications
 * and reads their definitions; here they come from the folder stand-in's definitions file.
 */
package oracle.imaging;

import java.util.List;

public class ApplicationService {

    private final ImagingStore store;

    ApplicationService(ImagingStore store) {
        this.store = store;
    }

    public List<NameId> listApplications(Application.Ability ability) throws ImagingException {
        return store.listApplications();
    }

    /**
     * Finds the application by the id of the NameId.
     */
    public Application getApplication(NameId applicationId, Application.SectionSet sections) throws ImagingException {
        return store.getApplication(applicationId.getId());
    }
}
