/*
 * Stand-in for oracle.adf.share.security.AuthenticationService: signs the user of the current JSF
 * request out of the host's web container.
 */
package oracle.adf.share.security;

import java.io.IOException;

import javax.faces.FacesException;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

public class AuthenticationService {

    /**
     * Signs the user out, ends the session and sends the browser to url; a url starting with "/"
     * is taken within this application. The JSF response is complete afterwards. Callers pass null
     * as the second argument, which is not used.
     */
    public void logout(String url, Object unused) {
        FacesContext fc = FacesContext.getCurrentInstance();
        ExternalContext ec = fc.getExternalContext();
        try {
            ((HttpServletRequest)ec.getRequest()).logout();
            ec.invalidateSession();
            ec.redirect(url.startsWith("/") ? ec.getRequestContextPath() + url : url);
        } catch (ServletException | IOException e) {
            throw new FacesException(e);
        }
        fc.responseComplete();
    }
}
