/*
 * Stand-in for oracle.imaging.ServicesFactory, a signed-in session with an imaging server that
 * hands out its services. The imaging server itself is played by a folder (system property
 * capture.imaging.dir, default capture-imaging under java.io.tmpdir; its layout and the format of
 * its definitions file are described in ImagingStore), whatever server the URL names. Any user
 * signs in.
 */
package oracle.imaging;

import java.util.Locale;

public class ServicesFactory {

    private final ImagingStore store;

    private ServicesFactory(ImagingStore store) {
        this.store = store;
    }

    /**
     * @param userToken the user's credentials
     * @param locale the locale of the session
     * @param url the imaging server's URL
     */
    public static ServicesFactory login(UserToken userToken, Locale locale, String url) throws ImagingException {
        return new ServicesFactory(new ImagingStore());
    }

    /**
     * Ends the session; nothing is held open for it here.
     */
    public void logout() throws ImagingException {
    }

    public ApplicationService getApplicationService() throws ImagingException {
        return new ApplicationService(store);
    }

    public InputService getInputService() throws ImagingException {
        return new InputService(store);
    }

    public SearchService getSearchService() throws ImagingException {
        return new SearchService(store);
    }

    public PreferenceService getPreferenceService() throws ImagingException {
        return new PreferenceService(store);
    }

    public DocumentService getDocumentService() throws ImagingException {
        return new DocumentService(store);
    }

    public DocumentContentService getDocumentContentService() throws ImagingException {
        return new DocumentContentService(store);
    }
}
