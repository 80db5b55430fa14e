/*
 * Backs a JSF login form: the form fills the user name and password, and doLogin checks them
 * against the container's authentication service. On success it binds the resulting subject to the
 * request, replaces the session ID, and works out where to land. That target is the URI the
 * container saved for form authentication, cut to be relative to the context path, or else the
 * default page. It then forwards to the ADF authentication servlet. Failures become localized
 * faces messages. getSignedInAs and onLogout read and end the session started here.
 */
package oracle.oddc.login;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import oracle.adf.share.ADFContext;
import oracle.adf.share.security.SecurityContext;
import oracle.adf.share.security.authentication.AuthenticationServiceUtil;
import oracle.oddc.clientpage.ClientPageBean;

import weblogic.security.URLCallbackHandler;
import weblogic.security.services.Authentication;
import weblogic.servlet.security.ServletAuthentication;

public class LoginManager {
    private String _userName;
    private String _password;

    /**
     * Landing page used when the container has no saved target; it is used as is, without URL
     * encoding.
     */
    private String defaultSuccessUrl = "/faces/dc-client.jspx";
    
    public LoginManager() {
    }

    /**
     * Retrieves the localized message resource bundle.
     */
    private ResourceBundle getResBundle() {
        // The locale comes from the session's ClientPageBean, and the bundle is looked up again on
        // every call, so messages follow the client's current locale.
        ClientPageBean clientPreferences = ClientPageBean.getSessionBean();
        Locale locale = clientPreferences.getLocale();
        return ResourceBundle.getBundle("oracle.oddc.resource.oddc-waBundle", locale);
    }

    public void setPassword(String _password) {
        this._password = _password;
    }

    public String getPassword() {
        return _password;
    }

    public void setUserName(String _userName) {
        this._userName = _userName;
    }

    public String getUserName() {
        return _userName;
    }

    /**
     * Always returns null, so JSF stays on the current view. On success the forward has already
     * completed the response; on failure the queued error messages are shown on the login page.
     */
    public String doLogin() {
        String un = _userName;
        byte[] pw = null;
        // A null password is passed on to the callback handler as null; otherwise it is converted
        // with the platform default charset.
        if (_password != null) pw = _password.getBytes();
        FacesContext ctx = FacesContext.getCurrentInstance();        
        HttpServletRequest request = (HttpServletRequest)ctx.getExternalContext().getRequest();
        CallbackHandler handler = new URLCallbackHandler(un, pw);
        try {
            // A rejected user name or password arrives as FailedLoginException and is caught
            // separately below; any other LoginException goes to the generic error report.
            Subject mySubject = Authentication.login(handler);
            ServletAuthentication.runAs(mySubject, request);
            // The session ID is regenerated only after the subject is bound, so the ID used before
            // login does not carry on into the authenticated session.
            ServletAuthentication.generateNewSessionID(request);

            String callbackUrl = weblogic.servlet.security.ServletAuthentication.getTargetURIForFormAuthentication(request.getSession(false));
            System.out.println("callbackUrl = " + callbackUrl);
            if (callbackUrl != null && !callbackUrl.isEmpty()) {
                //remove the context path
                String contextPath = "" + request.getContextPath();
                // The prefix is stripped only for a real context path longer than one character.
                // For example, context "/dc" and target "/dc/faces/x.jspx" give "/faces/x.jspx",
                // which encoding then turns into "%2Ffaces%2Fx.jspx".
                if ((callbackUrl.indexOf(contextPath) > -1) && (contextPath.length() > 1)) {
                    callbackUrl = callbackUrl.substring(callbackUrl.indexOf(contextPath) + contextPath.length());
                }
                // Encoding keeps any query string of the target inside the single success_url
                // parameter instead of mixing it into the forward URL.
                callbackUrl = java.net.URLEncoder.encode(callbackUrl, "UTF-8");
                System.out.println("callbackUrl2 = " + callbackUrl);
            } else {
                callbackUrl = this.defaultSuccessUrl;
                System.out.println("defaultSuccessUrl = " + defaultSuccessUrl);
            }
            
            System.out.println("callbackUrl1 = " + callbackUrl);
            
            // A server-side forward, not a redirect: the ADF authentication servlet receives this
            // same request and takes the browser on to success_url.
            String loginUrl = "/adfAuthentication?success_url=" + callbackUrl;
            
            System.out.println("loginUrl = " + loginUrl);
            
            HttpServletResponse response = (HttpServletResponse)ctx.getExternalContext().getResponse();
            this.sendForward(request, response, loginUrl);            
        } catch (FailedLoginException fle) {
            // This exception is thrown when the (un/pw) is invalid
            FacesMessage msg =
                new FacesMessage(FacesMessage.SEVERITY_ERROR,
                                 getResBundle().getString("MSG_INVALID_CREDENTIAL"), "");
            // A null client ID makes this a global message, not tied to any one form field.
            ctx.addMessage(null, msg);
        } catch (LoginException | UnsupportedEncodingException le) {
            this.reportUnexpectedLoginError("LoginException", le);
        }
        return null;
    }
    
    /**
     * Returns a GUI message text string indicating the current signed-in user.
     */
    public String getSignedInAs() {
    	ADFContext adfCtx = ADFContext.getCurrent();
    	SecurityContext secCtx = adfCtx.getSecurityContext();
    	String userName = secCtx.getUserName();
    	String signedInAs = null;
    	// With no authenticated user the placeholder is filled with the literal "unknown";
    	// otherwise the ADF security context's user name is used.
    	if (userName == null) signedInAs = MessageFormat.format(getResBundle().getString("SIGNED_IN_AS"), "unknown");
    	else signedInAs = MessageFormat.format(getResBundle().getString("SIGNED_IN_AS"), userName);
    	return signedInAs;
    }
    
    public String onLogout() {
        System.out.println("LoginManager.onLogout");        
        FacesContext fctx = FacesContext.getCurrentInstance();
        // getSession(false) does not create a session; the flag below is set on the session that
        // already exists.
        HttpSession session = (HttpSession)fctx.getExternalContext().getSession(false);
        session.setAttribute("user.logout", true);      
        String url = "/";
        System.out.println("url = " + url);
        
        // Logs out through the ADF authentication service, with "/" given as the URL to end up at.
        AuthenticationServiceUtil.getAuthenticationService().logout(url, null);
        return null;
    }
    
    private void sendForward(HttpServletRequest request, 
                             HttpServletResponse response,
                             String forwardUrl) {
        FacesContext ctx = FacesContext.getCurrentInstance();
        RequestDispatcher dispatcher = request.getRequestDispatcher(forwardUrl);
        try {
            // A forward error is turned into a faces message instead of being thrown to the
            // caller.
            dispatcher.forward(request, response);
        } catch (ServletException se) {
            this.reportUnexpectedLoginError("ServletException", se);
        } catch (IOException ie) {
            this.reportUnexpectedLoginError("IOException", ie);
        }
        // Runs even after a failed forward, so JSF always skips rendering the view for this
        // request.
        ctx.responseComplete();
    }
    
    private void reportUnexpectedLoginError(String errType, Exception e) {
        // The stack trace goes to standard error; the user sees only the localized message with
        // errType put into its placeholder.
        e.printStackTrace();
        FacesMessage msg =
            new FacesMessage(FacesMessage.SEVERITY_ERROR,
                             MessageFormat.format(getResBundle().getString("MSG_UNEXPECTED_ERROR"),
                                                   errType),
                             "");
        FacesContext.getCurrentInstance().addMessage(null, msg);
    }
}
