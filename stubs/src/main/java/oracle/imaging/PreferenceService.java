/*
 * Stand-in for oracle.imaging.PreferenceService, which reads the imaging server's preferences;
 * here a system preference is the preference.<name> entry of the folder stand-in's definitions
 * file.
 */
package oracle.imaging;

public class PreferenceService {

    private final ImagingStore store;

    PreferenceService(ImagingStore store) {
        this.store = store;
    }

    /**
     * @return the value, or null when the preference is not set
     */
    public String getSystemPreference(String name) throws ImagingException {
        return store.getSystemPreference(name);
    }
}
