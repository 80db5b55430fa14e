/*
 * Servlet filter for logout requests. It records on the session whether the user asked to log out
 * and, if a custom logout URL is configured, stores that URL on the session too. For logout=true
 * requests it checks the end_url parameter against a fixed allow-list before letting the request
 * continue down the chain.
 */
package oracle.oddc.filter;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import oracle.odc.util.SystemManagerLookup;

public class LogoutFilter implements Filter 
{
    private static final Logger LOGGER = Logger.getLogger(LogoutFilter.class.getName());
    /**
     * Exact relative paths accepted as end_url; the set cannot be modified after class
     * initialization.
     */
    private static final Set<String> ALLOWED_REDIRECT_URLS;
    static {
        HashSet<String> urls = new HashSet<String>();
        urls.add("/dc-client");
        ALLOWED_REDIRECT_URLS = Collections.unmodifiableSet(urls);
    }

    @Override
    public void init(FilterConfig filterConfig) {}

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) 
            throws IOException, ServletException
    {
        HttpServletRequest httpRequest = (HttpServletRequest) servletRequest;
        HttpServletResponse httpResponse = (HttpServletResponse) servletResponse;

        //check if logout being asked from /logout?logout=true
        String logout = httpRequest.getParameter("logout");

        //redirect target, validated below to prevent open redirect
        String value = httpRequest.getParameter("end_url");

        //check if logout was initiated by the user
        HttpSession session = httpRequest.getSession(false);
        String userInitiatedLogoutString = session == null ? null : String.valueOf(session.getAttribute("user.logout"));
        // Removing the attribute right after reading it makes the session flag apply to one
        // request only. A missing attribute becomes the string "null", which parses as false.
        if (session != null)
            session.removeAttribute("user.logout");

        //user-initiated if either the session flag or the logout parameter is true
        boolean userInitiatedLogout = Boolean.parseBoolean(userInitiatedLogoutString) | Boolean.parseBoolean(logout);

        //store the custom logout URL on the session
        if (userInitiatedLogout){
            String customLogoutUrl = getSystemLogoutSetting();
            //non null means custom logout was found
            if(customLogoutUrl != null && !customLogoutUrl.isEmpty())
            {
                httpRequest.getSession().setAttribute("logout", "true");
                httpRequest.getSession().setAttribute("end_url", customLogoutUrl);
            }
        }

        // Only requests whose logout parameter is exactly lowercase "true" have end_url checked;
        // all others go straight to the chain.
        if (logout != null && logout.equals("true")){
            if(value != null && !value.isEmpty()) {
                boolean isValid = false;
                try {
                    URI uri = new URI(value);
                    if (!uri.isAbsolute() && ALLOWED_REDIRECT_URLS.contains(value))
                        isValid = true;
                } catch (URISyntaxException e) {
                    isValid = false;
                } finally {
                    if (!isValid) {
                        httpResponse.sendError(404);
                        return;
                    }
                }
            } else {
                // A logout request with no end_url is refused with 403 and is not passed on down
                // the chain.
                httpResponse.sendError(403);
                return;
            }
        }
        filterChain.doFilter(servletRequest, servletResponse);
    }

    /**
     * Returns null when the lookup throws, which the caller treats the same as no custom URL being
     * configured.
     */
    private String getSystemLogoutSetting() 
    {
        String logoutURL = null;
        try {
            // check with Setting manager for logout url first
            logoutURL = SystemManagerLookup.getSettingWithRemoteFallback("oracle.odc.logout.redirect.url");
        } catch(Exception e) {
            LogoutFilter.LOGGER.log(Level.WARNING, "Unable to retrieve custom logout URL. Default logout URL will be used.", e);
        }
        return logoutURL;
    }

    @Override
    public void destroy() {}

}
