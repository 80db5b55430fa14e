/*
 * Builds Gmail users-API request URIs and checks HTTP responses for subclasses that each hold one
 * user's id, access token and logger. toUri normalises its path parts and joins them onto a single
 * base URI that is built lazily. isValidResponse turns any non-200 reply into a logged
 * GmailApiException that carries the parsed error object. The base URI is static, so all
 * subclasses and instances share it once it is built.
 */
package oracle.odc.importprocessor.email.google.api;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.UriBuilder;

import oracle.odc.importprocessor.email.google.GmailApiException;
import oracle.odc.importprocessor.email.google.api.model.AnonymousData;
import oracle.odc.importprocessor.email.google.api.model.GmailErrorMessage;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * Abstract base class for calls against the Gmail users API.
 * <p> Think of this class as a quasi base url </p>
 * Since this is abstract, it can not be directly instantiated
 *
 */
public abstract class UsersApi
{
  //the end point for the base URI; the system property capture.gmail.url points it at another server
  private final static String DEFAULT_BASE_URL = System.getProperty("capture.gmail.url", "https://gmail.googleapis.com") + "/gmail/v1/users/";

  /**
   * Shared by all instances; null until the first getBaseURI call.
   */
  private static URI baseURI;

  private Logger logger;

  //user id is provided at runtime
  private String userID;

  private String accessToken;

  /**
   * Builds the URI on first use and caches it; if parsing fails the stack trace is printed and
   * null is returned.
   */
  protected static URI getBaseURI()
  {
    if(baseURI==null){
      try
      {
        baseURI = new URI(DEFAULT_BASE_URL);
      }
      catch (URISyntaxException e)
      {
        e.printStackTrace();
      }
    }
    return baseURI;
  }

  protected UsersApi(String userID,String accessToken,Logger logger){
    this.userID = userID;
    this.accessToken = accessToken;
    this.logger = logger;
  }

  public Logger getLogger()
  {
    return logger;
  }

  public String getAccessToken(){
    return accessToken;
  }

  public String userID(){
    return this.userID;
  }

  /**
   * With no parts the result is the base URI alone; otherwise, for example, toUri("me",
   * "history/") appends the path "/me/history" to the base.
   */
  protected URI toUri(String ... parts){
    if(parts == null || parts.length <= 0){
      return UriBuilder.fromUri(getBaseURI()).build();
    }

    return UriBuilder.fromUri(getBaseURI()).path(concatenate(parts)).build();
  }

  /**
   * Normalises each part with the single-string overload and joins them, so null or blank parts
   * add nothing; e.g. (" me/", "/labels") gives "/me/labels".
   */
  protected static String concatenate(String... ctxStrs) {
    if (ctxStrs == null || ctxStrs.length == 0) {
      return "";
    }
    StringBuilder buffer = new StringBuilder(ctxStrs.length * 16);
    for (String str : ctxStrs) {
      buffer.append(concatenate(str));
    }
    return buffer.toString();
  }

  // Normalizes a path part to one leading slash and no trailing slashes
  protected static String concatenate(String ctxStr) {
    if (ctxStr == null||(ctxStr = ctxStr.trim()).length() == 0) {
      return "";
    }
    char[] ctxChars = ctxStr.toCharArray();
    if (ctxChars.length == 1 && ctxChars[0] == '/') {
      return "/";
    } else {
      int st = 0;
      int len = ctxChars.length;
      // Leading and trailing slashes are stripped but inner ones are kept; an input of only
      // slashes such as "///" leaves st equal to len and yields "/".
      while ((st < len) && (ctxChars[st] == '/')) {
        st++;
      }
      while ((st < len) && (ctxChars[len - 1] == '/')) {
        len--;
      }
      StringBuilder buffer = new StringBuilder(len - st).append('/');
      for (int i = st; i < len; i++) {
        buffer.append(ctxChars[i]);
      }

      return buffer.toString();
    }
  }

  /**
   * Checks the HTTP response and raises a GmailApiException on an error response
   *
   * @param response
   * @throws IOException
   * @throws GmailApiException
   */
  protected boolean isValidResponse(HttpResponse response) throws IOException, GmailApiException
  {
    // Only status 200 counts as success; any other code, other 2xx codes included, goes on to
    // error parsing.
    if (response.getStatusLine().getStatusCode() == 200)
    {
      return true;
    }
    // A body that is not JSON makes readValue throw, and that exception leaves the method as an
    // IOException.
    String responseString = EntityUtils.toString(response.getEntity());

    ObjectMapper mapper = new ObjectMapper();
    AnonymousData data = mapper.readValue(responseString, AnonymousData.class);
    if (data != null)
    {
      GmailErrorMessage err = data.get("error", GmailErrorMessage.class);
      logger.log(Level.WARNING, MessageFormat.format("[{0}] .Received an unsuccessful response from gmail [status: {1}] [error : {2}]", userID(), String.valueOf(response.getStatusLine().getStatusCode()), err.message()),
      new GmailApiException(err));
      throw new GmailApiException(err);
    }
    // Reached only when the body parses to null, such as the JSON literal null.
    return false;
  }
}
