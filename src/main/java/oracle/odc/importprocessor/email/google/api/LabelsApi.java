/*
 * Gmail labels calls for one user: lists the user's labels and creates a new one. Requests carry
 * the user's access token as a bearer token and go through the configured proxy like the OAuth
 * calls do. An error reply raises GmailApiException through isValidResponse.
 */
package oracle.odc.importprocessor.email.google.api;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.logging.Logger;

import oracle.odc.importprocessor.email.google.GmailApiException;
import oracle.odc.importprocessor.email.google.GoogleOAuthAdapter;
import oracle.odc.importprocessor.email.google.api.model.Label;
import oracle.odc.importprocessor.email.google.api.model.ListLabelsResponse;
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

public class LabelsApi extends UsersApi
{
  public LabelsApi(String userID, String accessToken, Logger logger)
  {
    super(userID, accessToken, logger);
  }

  /**
   * All labels of the user, system and user labels alike; null when the reply carries no data.
   */
  public List<Label> listUserLabels() throws IOException, GmailApiException
  {
    ListLabelsResponse labels = execute(new HttpGet(toUri(userID(), "labels")), ListLabelsResponse.class);
    return labels == null ? null : labels.labels();
  }

  /**
   * Creates a user label with the given name and returns it as the server made it, with its id.
   */
  public Label createNewLabel(String name) throws IOException, GmailApiException
  {
    HttpPost post = new HttpPost(toUri(userID(), "labels"));
    post.setEntity(new StringEntity(Label.create().name(name).encode(), ContentType.APPLICATION_JSON));
    return execute(post, Label.class);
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
