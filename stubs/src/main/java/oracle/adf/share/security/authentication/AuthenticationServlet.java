/*
 * Stand-in for the authentication servlet of oracle.adf.share.security.authentication, mapped to
 * /adfAuthentication in the web descriptor (and at /console/adfAuthentication for the admin
 * console's sign-out). The login pages forward to it with success_url once the user is logged in,
 * and the launch page and the console send logout=true with end_url to it (after the logout filter
 * has checked end_url).
 */
package oracle.adf.share.security.authentication;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class AuthenticationServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    /**
     * logout=true ends the login and the session and sends the browser to end_url, or to the URL
     * a logout filter left on the session as end_url. Otherwise the browser goes on to
     * success_url. A path starting with "/" is taken within this application. A request a filter
     * has already answered (a refused end_url) is left as it is.
     */
    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        if (response.isCommitted()) {
            return;
        }
        if ("true".equals(request.getParameter("logout"))) {
            String endUrl = request.getParameter("end_url");
            HttpSession session = request.getSession(false);
            if (session != null && "true".equals(session.getAttribute("logout"))) {
                endUrl = (String) session.getAttribute("end_url");
            }
            request.logout();
            if (session != null) {
                session.invalidate();
            }
            response.sendRedirect(endUrl.startsWith("/") ? request.getContextPath() + endUrl : endUrl);
            return;
        }
        String successUrl = request.getParameter("success_url");
        response.sendRedirect(request.getContextPath() + (successUrl == null ? "/" : successUrl));
    }
}
