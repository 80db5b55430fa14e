/*
 * Stand-in for oracle.adf.share.security.AuthenticationService: signs the user of the current JSF
 * request out through the authentication servlet, at the admin console's address
 * (/console/adfAuthentication, whose logout filter checks the address the user goes on to).
 */
package oracle.adf.share.security;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.faces.FacesException;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;

public class AuthenticationService {

    /**
     * Sends the browser to the authentication servlet with logout=true and end_url=url, where the
     * login and the session end and the browser goes on to url (a url starting with "/" is taken
     * within this application). The JSF response is complete afterwards. Callers pass null as the
     * second argument, which is not used.
     */
    public void logout(String url, Object unused) {
        FacesContext fc = FacesContext.getCurrentInstance();
        ExternalContext ec = fc.getExternalContext();
        try {
            ec.redirect(ec.getRequestContextPath() + "/console/adfAuthentication?logout=true&end_url="
                        + URLEncoder.encode(url, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new FacesException(e);
        }
        fc.responseComplete();
    }
}
