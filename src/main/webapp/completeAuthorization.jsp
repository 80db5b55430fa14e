<%-- Where the mail provider's sign-in page sends the browser back (ImportJobManager.getRedirectURL,
     /faces/completeAuthorization in web.xml), with the authorization code or the error in its query; the import job
     page that opened this window reads its address (showAuthDialog in importJob.jspx) and closes it. --%>
<html>
  <head><title>Capture Administration</title></head>
  <body>Authorization complete.</body>
</html>
