/*
 * Gmail messages calls for one user: lists message ids matching a search, reads one message in a
 * given format, trashes a message and changes its labels. Requests carry the user's access token
 * as a bearer token and go through the configured proxy like the OAuth calls do. An error reply
 * raises GmailApiException through isValidResponse.
 */
package oracle.odc.importprocessor.email.google.api;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.logging.Logger;

import oracle.odc.importprocessor.email.google.GmailApiException;
import oracle.odc.importprocessor.email.google.GoogleOAuthAdapter;
import oracle.odc.importprocessor.email.google.api.model.AnonymousData;
import oracle.odc.importprocessor.email.google.api.model.ListMessagesResponse;
import oracle.odc.importprocessor.email.google.api.model.Message;
import oracle.odc.importprocessor.email.util.ProxyHandler;

import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class MessagesApi extends UsersApi
{
  public MessagesApi(String userID, String accessToken, Logger logger)
  {
    super(userID, accessToken, logger);
  }

  /**
   * One page of the ids of the user's messages. Each null argument is left out of the request,
   * so the server's defaults apply (its own page size, the first page, no search, any label).
   *
   * @param maxResults the page size
   * @param pageToken the nextPageToken of the previous page
   * @param q a Gmail search, e.g. "label:INBOX subject:Invoice"
   * @param labelIds ids of labels every listed message has
   * @param includeSpamTrash whether messages in SPAM and TRASH are listed too
   */
  public ListMessagesResponse listUserMessages(Integer maxResults, String pageToken, String q, List<String> labelIds,
                                               boolean includeSpamTrash) throws IOException, GmailApiException
  {
    StringBuilder query = new StringBuilder();
    addParameter(query, "maxResults", maxResults == null ? null : maxResults.toString());
    addParameter(query, "pageToken", pageToken);
    addParameter(query, "q", q);
    if (labelIds != null) {
      for (String labelId : labelIds) {
        addParameter(query, "labelIds", labelId);
      }
    }
    addParameter(query, "includeSpamTrash", String.valueOf(includeSpamTrash));
    return execute(new HttpGet(withQuery(toUri(userID(), "messages"), query)), ListMessagesResponse.class);
  }

  /**
   * The message in one of Message.FORMATS ("raw" fills raw, "full" the parsed payload).
   *
   * @param metadataHeaders with format "metadata", the only headers returned; null for all
   */
  public Message getMessage(String id, String format, List<String> metadataHeaders) throws IOException, GmailApiException
  {
    StringBuilder query = new StringBuilder();
    addParameter(query, "format", format);
    if (metadataHeaders != null) {
      for (String header : metadataHeaders) {
        addParameter(query, "metadataHeaders", header);
      }
    }
    return execute(new HttpGet(withQuery(toUri(userID(), "messages", id), query)), Message.class);
  }

  /**
   * Moves the message to the trash. The gmail.modify scope the account is authorized for allows
   * this, not an immediate, permanent delete.
   */
  public void deleteMessage(String id) throws IOException, GmailApiException
  {
    execute(new HttpPost(toUri(userID(), "messages", id, "trash")), Message.class);
  }

  /**
   * Takes the labels to remove off the message and puts the labels to add on it, which moves it
   * from the folders it was read in to the target folder.
   */
  public void moveMessage(String id, List<String> removeLabelIds, List<String> addLabelIds) throws IOException, GmailApiException
  {
    HttpPost post = new HttpPost(toUri(userID(), "messages", id, "modify"));
    String body = AnonymousData.create().putList("addLabelIds", addLabelIds).putList("removeLabelIds", removeLabelIds).encode();
    post.setEntity(new StringEntity(body, ContentType.APPLICATION_JSON));
    execute(post, Message.class);
  }

  private static void addParameter(StringBuilder query, String name, String value)
  {
    if (value == null) {
      return;
    }
    if (query.length() > 0) {
      query.append('&');
    }
    query.append(name).append('=').append(URLEncoder.encode(value, StandardCharsets.UTF_8));
  }

  private static URI withQuery(URI uri, StringBuilder query)
  {
    return query.length() == 0 ? uri : URI.create(uri.toString() + "?" + query);
  }

  /**
   * Sends the request with the user's token and reads a successful reply as the given type.
   */
  private <T> T execute(HttpRequestBase request, Class<T> resultType) throws IOException, GmailApiException
  {
    request.setHeader("Authorization", "Bearer " + getAccessToken());
    if (GoogleOAuthAdapter.useProxy) {
      HttpHost proxy = GoogleOAuthAdapter.getHttpHost(ProxyHandler.getProxyHost(), String.valueOf(ProxyHandler.getProxyPort()), "");
      request.setConfig(RequestConfig.custom().setProxy(proxy).build());
    }
    try (CloseableHttpClient httpClient = HttpClients.createDefault();
         CloseableHttpResponse response = httpClient.execute(request)) {
      if (!isValidResponse(response)) {
        return null;
      }
      return new ObjectMapper().readValue(EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8), resultType);
    }
  }
}
