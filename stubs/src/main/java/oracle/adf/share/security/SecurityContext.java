/*
 * Stand-in for oracle.adf.share.security.SecurityContext: the signed-in user of the current JSF
 * request and its roles, as the host's web container knows them.
 */
package oracle.adf.share.security;

import java.security.Principal;

import javax.faces.context.FacesContext;

public class SecurityContext {

    /**
     * The signed-in user's name, or null when nobody is signed in.
     */
    public String getUserName() {
        return FacesContext.getCurrentInstance().getExternalContext().getRemoteUser();
    }

    /**
     * The signed-in user, or null when nobody is signed in.
     */
    public Principal getUserPrincipal() {
        return FacesContext.getCurrentInstance().getExternalContext().getUserPrincipal();
    }

    public boolean isAuthenticated() {
        return getUserPrincipal() != null;
    }

    public boolean isUserInRole(String role) {
        return FacesContext.getCurrentInstance().getExternalContext().isUserInRole(role);
    }
}
