/*
 * Backs the login and logout controls of a JSF page. It holds the user name and password entered
 * on the page and checks them with WebLogic's Authentication service. It then attaches the
 * resulting Subject to the request, issues a new session ID, and forwards to the ADF
 * authentication servlet. Login failures become page messages taken from a resource bundle in the
 * session's preferred locale. Logout sends the user to an admin-specific URL, a general URL, or
 * the console page, in that order of preference.
 */
package oracle.dc.admin.view;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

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

import oracle.adf.share.ADFContext;
import oracle.adf.share.security.AuthenticationService;
import oracle.adf.share.security.SecurityContext;
import oracle.adf.share.security.authentication.AuthenticationServiceUtil;
import oracle.dc.admin.view.preference.PreferenceManager;
import oracle.odc.util.SystemManagerLookup;

import weblogic.security.URLCallbackHandler;
import weblogic.security.services.Authentication;
import weblogic.servlet.security.ServletAuthentication;

public class LoginManager {
    
    private static final Logger LOGGER = Logger.getLogger(LoginManager.class.getName());
    
    /**
     * Held per instance, and each call to initLoginBundle reloads it for the current
     * session's locale; doLogin's failure branch and reportUnexpectedLoginError read it,
     * so it must already be loaded when they run.
     */
    private ResourceBundle loginBundle;
    private String _userName;
    private String _password;
    private AdminHelp adminHelp = new AdminHelp();

    public LoginManager() {
    }

    /**
     * Returns false without touching loginBundle when there is no current FacesContext or request;
     * otherwise loads the bundle for the locale held by the session's PreferenceManager.
     */
    private boolean initLoginBundle()
    {
      FacesContext ctx = FacesContext.getCurrentInstance();
      if (ctx == null) {
          return false;
      }
      HttpServletRequest request = (HttpServletRequest)ctx.getExternalContext().getRequest(); 
      if (request == null) {
          return false;
      } 
      PreferenceManager preferences = PreferenceManager.getSessionBean();
      loginBundle = ResourceBundle.getBundle("oracle.dc.admin.resources.admin.dcLoginBundle",
      preferences.getLocale());
      if (loginBundle == null) {
          return false;
      } 
      return true;
    }

    /**
     * If the bundle cannot be loaded, returns the raw user name, which may be null. Otherwise it
     * formats SIGNED_IN_AS with that name, or with "unknown" when the security context has no user
     * name.
     */
    public String getSignedInAs() {
        ADFContext adfCtx = ADFContext.getCurrent() ;
        SecurityContext secCtx = adfCtx.getSecurityContext() ;
        String userName = (String) secCtx.getUserName() ;
        boolean init = initLoginBundle();
        if (!init )
        {
          return userName;
        } 
        String signedInAs = null;
        if (userName == null) {
          signedInAs = MessageFormat.format(loginBundle.getString("SIGNED_IN_AS"), "unknown");
        } else {
          signedInAs = MessageFormat.format(loginBundle.getString("SIGNED_IN_AS"), userName);
        } 
        return signedInAs;
    }

    public void setPassword(String _password){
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

    public String doLogin(){
        String un = this._userName;
        // A null password stays null and goes to the callback handler as is; a non-null one is
        // turned into bytes with the platform default charset.
        byte[] pw = null;
        if (this._password != null)
          pw = this._password.getBytes();
        FacesContext ctx = FacesContext.getCurrentInstance();
        HttpServletRequest request = (HttpServletRequest)ctx.getExternalContext().getRequest(); 
        // Loaded before authenticating because both catch branches read their messages from
        // loginBundle.
        initLoginBundle();
        CallbackHandler handler = new URLCallbackHandler(un, pw);
        try {
          // Bad credentials raise FailedLoginException, which is caught before the more general
          // LoginException that covers every other login error.
          Subject mySubject = (Subject)Authentication.login(handler);
          // Associate the subject with the current request
          ServletAuthentication.runAs(mySubject, request);

          //Sanitize the session by generating a new session id for the authenticated user.
          ServletAuthentication.generateNewSessionID(request);

          // The success_url parameter names the console page as the place the ADF authentication
          // servlet should send the user to.
          String forwardUrl = "/adfAuthentication?success_url=/faces/console.jspx";
          HttpServletResponse response = (HttpServletResponse)ctx.getExternalContext().getResponse();
          sendForward(request, response, forwardUrl);
        } catch (FailedLoginException fle) {
           // Authentication failed, account could not be verified
           FacesMessage msg = new FacesMessage(FacesMessage.SEVERITY_ERROR, loginBundle.getString("MSG_INVALID_CREDENTIAL"), "");
           // A null client ID makes this a global message rather than one attached to a single
           // field.
           ctx.addMessage(null, msg);
        } catch (LoginException le) {
           // An unexpected authentication error occurred
           reportUnexpectedLoginError("LoginException", le);
        }
        return null; // returning null here so that if there is a login failure the page does not navigate
    }

    public String onLogout(){
        FacesContext fctx = FacesContext.getCurrentInstance();
        fctx.getExternalContext();

        String url = "/faces/console.jspx";
        // An empty setting is treated like a missing one, so the console page stays the target.
        String customLogoutUrl = getSystemLogoutSetting();
        if (customLogoutUrl != null && !customLogoutUrl.isEmpty()) {
            System.out.println("customLogoutUrl = " + customLogoutUrl);
            url = customLogoutUrl;
        }
        // The ADF service ends the session and redirects to url; returning null leaves JSF
        // navigation idle.
        AuthenticationService service = AuthenticationServiceUtil.getAuthenticationService();
        service.logout(url, null);
        return null;
    }
    
    /**
     * Retrieves the configured logout URL, preferring the admin-specific one.
     * @return the logout URL, or null if none is configured
     */
    private String getSystemLogoutSetting() {
        String logoutURL = null;
        String adminLogoutURL = null;
        // If either lookup throws, the method returns whatever logoutURL held at that point: the
        // general URL if the first lookup succeeded, or null otherwise.
        try {
            // get the general logout redirect url
            logoutURL = SystemManagerLookup.getSettingWithRemoteFallback("oracle.odc.logout.redirect.url");
            // get the admin logout redirect url
            adminLogoutURL = SystemManagerLookup.getSettingWithRemoteFallback("oracle.odc.admin.logout.redirect.url");
            // if the admin redirect url exists then use it, otherwise use the general logout url. 
            if (adminLogoutURL != null && !adminLogoutURL.isEmpty()) {
                // An empty admin setting does not override the general one; for example, admin ""
                // with general "/bye" yields "/bye".
                logoutURL = adminLogoutURL;
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to retrieve custom admin logout URL; using the available logout default", e);
        }
        return logoutURL;
    }

    /**
     * Forwards within the same request. Forward errors become page messages. responseComplete runs
     * in every case, so JSF does not render its own view over the response.
     */
    private void sendForward(HttpServletRequest request, HttpServletResponse response, String forwardUrl){
        FacesContext ctx = FacesContext.getCurrentInstance();
        RequestDispatcher dispatcher = request.getRequestDispatcher(forwardUrl);
        try {
            dispatcher.forward(request, response);
        } catch (ServletException se) {
           reportUnexpectedLoginError("ServletException", se);
        } catch (IOException ie) {
           reportUnexpectedLoginError("IOException", ie);
        }
        ctx.responseComplete();
    }

    /**
     * Prints the stack trace and adds a global error message with errType filled into
     * MSG_UNEXPECTED_ERROR; it depends on loginBundle having been loaded first.
     */
    private void reportUnexpectedLoginError(String errType, Exception e) {
        e.printStackTrace();
        FacesMessage msg = new FacesMessage(FacesMessage.SEVERITY_ERROR, MessageFormat.format(loginBundle.getString("MSG_UNEXPECTED_ERROR"), errType), "");
        FacesContext.getCurrentInstance().addMessage(null, msg);
    }
}
