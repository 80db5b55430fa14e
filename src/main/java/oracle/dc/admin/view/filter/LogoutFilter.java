/*
 * Guards the redirect target of a logout request before it reaches the rest of the filter chain.
 * The end_url parameter is checked only when the logout parameter is exactly "true". A missing or
 * empty end_url gets 403, and a value that is absolute, unparsable or not one of two fixed paths
 * gets 404; in both cases the chain stops there. All other requests pass straight through.
 */
package oracle.dc.admin.view.filter;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LogoutFilter implements Filter {
    /**
     * Read-only after class loading and matched by whole-string equality, so
     * "/faces/login.jspx?x=1" is rejected even though its path is listed.
     */
    private static final Set<String> ALLOWED_REDIRECT_URLS;
    
    /**
     * Static initializer to add allowed redirection urls
     */
    static {
    	HashSet<String> urls = new HashSet<String>();
    	urls.add("/faces/console.jspx");
    	urls.add("/faces/login.jspx");
    	ALLOWED_REDIRECT_URLS = Collections.unmodifiableSet(urls);
    }
    
    /**
     * Constructor
     */
    public LogoutFilter() {
        super();
    }

    /*
     * (non-Javadoc)
     * @see javax.servlet.Filter#destroy()
     */
    @Override
    public void destroy() {
    }

    /*
     * (non-Javadoc)
     * @see javax.servlet.Filter#init() 
     */    
	@Override
	public void init(FilterConfig filterConfig) {
	}

    /*
     * (non-Javadoc)
     * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest,
     * javax.servlet.ServletResponse, javax.servlet.FilterChain)
     */
	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
		
		HttpServletRequest httpRequest = (HttpServletRequest) servletRequest;
		HttpServletResponse httpResponse = (HttpServletResponse) servletResponse;
		
		String logout = httpRequest.getParameter("logout");
		String value = httpRequest.getParameter("end_url");
		
		if(logout != null && logout.equals("true")) {
		    // Checked before parsing, so an absent or empty end_url always gives 403 rather than
		    // the 404 used for bad values.
		    if(value == null || value.isEmpty()) {
		    	httpResponse.sendError(HttpServletResponse.SC_FORBIDDEN);
				return;
		    }
		    
		    boolean isValid = false;
		    try {
				URI uri = new URI(value);
				
				// Both tests must hold, so a value with a scheme such as "http:" fails even if its
				// text were in the set.
				if(!uri.isAbsolute() && ALLOWED_REDIRECT_URLS.contains(value)) {
			        isValid = true;
				}
			} catch (URISyntaxException e) {
				isValid=false;
			} finally {
				// Runs after both a parse failure and a mismatch, so exactly one 404 is sent for
				// any rejected value.
				if(!isValid) {
					httpResponse.sendError(HttpServletResponse.SC_NOT_FOUND);
			    }
			}
		    // The error response is already committed by sendError, so the chain must not run.
		    if(!isValid) {
		    	return;
		    }
		}
		
       	filterChain.doFilter(servletRequest, servletResponse);
	}
}
