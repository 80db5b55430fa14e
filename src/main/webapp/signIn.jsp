<%-- The host's form login page (web.xml login-config): one who asks for a page of the admin console without a login
     gets the console's login page (login.jspx, which goes on to the console); the rest, the capture client's. --%>
<%
    String asked = (String)request.getAttribute(javax.servlet.RequestDispatcher.FORWARD_REQUEST_URI);
    String client = request.getContextPath() + "/faces/dc-client.jspx";
    boolean console = asked != null && asked.startsWith(request.getContextPath() + "/faces/") && !asked.equals(client);
    request.getRequestDispatcher(console ? "/faces/login.jspx" : "/faces/dc-client-login.jspx").forward(request, response);
%>
