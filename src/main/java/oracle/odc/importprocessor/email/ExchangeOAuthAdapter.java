/*
 * Supports OAuth2 sign-in against the Microsoft identity platform for Exchange Web Services or
 * Graph mail access. The createEWSAuthURL or createGraphAPIAuthURL method builds the authorize URL
 * a user opens; the code sent back to the redirect URL goes to getAccessToken, whose id token
 * getAuthorizedUserInfo reads to get the user's email, and getAccessTokenByRefreshToken later
 * renews the access token. Both token calls POST a form to the tenant's token endpoint, through
 * the configured proxy when useProxy is set, and pass the reply through isValidResponse, which
 * turns a parseable error reply into OAuthException. The class also offers small JSON and string
 * helpers around a shared ObjectMapper.
 */
package oracle.odc.importprocessor.email;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.odc.importprocessor.email.google.api.model.OAuthErrorMessage;
import oracle.odc.importprocessor.email.util.ProxyHandler;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * This class is used as a utility class to support OAuth2 connection to exchange.
 */
public class ExchangeOAuthAdapter {
    private static final Logger logger = Logger.getLogger(ExchangeOAuthAdapter.class.getName());
    
    public static final String APPLICATION_NAME = "capture";
    /**
     * Read once when the class is initialized, so a later change to the proxy setting in
     * ProxyHandler is only seen if this public field is reassigned.
     */
    public static boolean useProxy = ProxyHandler.isIsProxyEnabled();

    /**
     * Shared, preconfigured mapper used only by writeJSON and parseJSON; it ignores unknown JSON
     * properties and uses toString for enums both ways, while the token methods build plain
     * ObjectMappers of their own.
     */
    public static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
            .configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false)
            .enable(SerializationFeature.WRITE_ENUMS_USING_TO_STRING)
            .enable(DeserializationFeature.READ_ENUMS_USING_TO_STRING);

    public static final String FIELD_ID_AUTHORIZATION_URL_PARAMETER_ERROR = "error";
    public static final String FIELD_ID_AUTHORIZATION_URL_PARAMETER_CODE = "code";

    /**
     * Joined with single spaces by formatScopes into the scope parameter; offline_access is the
     * standard scope that asks the server to also issue a refresh token.
     */
    public static final List<String> SCOPES =  Arrays.asList("EWS.AccessAsUser.All", "offline_access", "email", "openid");
    public static final List<String> GRAPHSCOPES =  Arrays.asList("user.read", "mail.readwrite", "mail.send", "offline_access", "email", "openid");

    /**
     * The literal <TENANT_ID> is replaced with the caller's tenant ID in buildUrl and in both
     * token methods; both endpoints are public and non-final, so they can be reassigned. The system
     * property capture.microsoft.login.url sets the server they start with.
     */
    public static String AUTH_END_POINT = System.getProperty("capture.microsoft.login.url", "https://login.microsoftonline.com") + "/<TENANT_ID>/oauth2/v2.0/authorize";
    public static String TOKEN_END_POINT = System.getProperty("capture.microsoft.login.url", "https://login.microsoftonline.com") + "/<TENANT_ID>/oauth2/v2.0/token";

    
    final static String FIELD_ID_CLIENT_ID = "client_id";
    final static String FIELD_ID_CLIENT_SECRET = "client_secret";
    
    public static final String FIELD_ID_REFRESH_TOKEN = "RefreshToken";
    public static final String FIELD_ID_ACCESS_TOKEN = "AccessToken";
    
    public static final String AUTH_REFRESH_GRANT_TYPE = "refresh_token";
    public static final String AUTH_CODE_GRANT_TYPE = "authorization_code";

    public static final String RESPONSE_MODE_QUERY = "query";

    
    /**
     * Only null and the empty string count as blank; a string of spaces is not blank.
     */
    public static boolean isBlank(String token) {
        return ((token == null) || token.isEmpty());
    }

    public static boolean isNotBlank(String token) {
        return ((token != null) && !token.isEmpty());
    }
        
    /**
     * Returns null when the host is blank, otherwise defaults the port to 80 and the scheme to
     * http when they are blank; for example ("proxy", "", "") gives proxy:80 over http. A
     * non-numeric port makes parseInt throw, which is caught, so the result is null and the
     * request goes without a proxy.
     */
    public static HttpHost getHttpHost(String proxyHost, String proxyPort, String proxyScheme) {
        HttpHost proxy = null;
        try {
            if (isNotBlank(proxyHost)) {
                proxy = new HttpHost(proxyHost, (isBlank(proxyPort)) ? 80 : Integer.parseInt(proxyPort), (isBlank(proxyScheme)) ? "http" : proxyScheme);
            }
        } catch (Throwable e) {
        } // ignore error quietly
        return proxy;
    }
    
    /**
     * Logs the failing type and error to standard output and rethrows, so the caller still sees
     * the original exception.
     */
    public static String writeJSON(Object info) throws Exception {
        String jsonString = null;
        ObjectWriter writer = OBJECT_MAPPER.writer();
        try
        {
            jsonString = writer.writeValueAsString(info);
            return (jsonString);
        }
        catch (Exception e)
        {
            System.out.println("Failed to create Json string for - " + info.getClass() + " Exception class: " + e.getClass().getName() + " Error message: " + e.getMessage());
            throw e;
        }
    }
    
    /**
     * Converts the text to bytes with getBytes, using the given encoding or the platform default,
     * then reads them into an instance of objClass with the shared mapper.
     */
    public static Object parseJSON(Class objClass, String jsonString, String encoding) throws Exception {
        Object obj = null;
        ObjectReader reader = OBJECT_MAPPER.reader(objClass);
        try
        {
            obj = reader.readValue( getBytes( jsonString, encoding ) );
            return (obj);
        }
        catch (Exception e)
        {
            throw e;
        }
    }
    
    /**
     * A null or empty encoding falls back to the platform default charset; an unknown encoding
     * name throws UnsupportedEncodingException.
     */
    public static byte[] getBytes(String text, String encoding) throws UnsupportedEncodingException {
        byte[] retByte = null;
        if (encoding != null && encoding.length() > 0)
        retByte = text.getBytes(encoding);
        else
        retByte = text.getBytes();
        return retByte;
    }
    
    /**
     *
     * @param response response of the http post call to access token
     * @return true status code is 200 ok else false.
     * @throws IOException IOException
     */
    protected static boolean isValidResponse(HttpResponse response) throws IOException, OAuthException {
        logger.log(Level.FINE, "isValidResponse called");
        // Only status 200 counts as success; any other code, including other 2xx codes, goes to
        // the error path.
        if (response.getStatusLine().getStatusCode() == 200) {
            logger.log(Level.FINE, "response status code 200 OK");
            return true;
        } else {
            // The body is read only on the error path, so on 200 the entity is still unread for
            // the caller to parse.
            String responseString = EntityUtils.toString(response.getEntity());
            ObjectMapper mapper = new ObjectMapper();
            // Starts as an empty map so the error logging below prints null instead of failing
            // when the body is not JSON.
            Map responseMap = Collections.emptyMap();
            try {
                responseMap = (Map) mapper.readValue(responseString, HashMap.class);
            } catch (Exception exe) {
                logger.log(Level.SEVERE,"Invalid Json response , creating empty map.");
            }
            logger.log(Level.FINE, "Failed to Get Access Token ");
            logger.log(Level.FINE, "Response String " + responseString);
            logger.log(Level.FINE, " Response Code: " + response.getStatusLine().getStatusCode());
            logger.log(Level.SEVERE,"Error Description: " + responseMap.get("error_description"));
            logger.log(Level.SEVERE,"Error : " + responseMap.get("error"));
            // A second parse of the same body into OAuthErrorMessage; when it succeeds the method
            // throws OAuthException carrying it, so false is returned only when the body cannot be
            // mapped.
            try {
                    OAuthErrorMessage err = mapper.readValue(responseString, OAuthErrorMessage.class);
                    if (err != null) {
                        logger.log(Level.FINE,"Throwing OAuthException");
                        throw new OAuthException(err);
                    }
            } catch (OAuthException oAuthException) {
               throw oAuthException;
            } catch (Exception e) {
               logger.log(Level.SEVERE,"Unable to map response string to OAuthErrorMessage ", e);
            }
            return false;
        }
    }
    
    /**
     *
     * @param refreshToken refreshToken obtained while calling auth server first time
     * @param clientId Azure app Registered client Id
     * @param clientSecret Azure App Registered client secret
     * @param tenantID Azure dedicated tenant id
     * @return OAuthToken with access token.
     * @throws IOException  IOException
     * @throws OAuthException OAuthException
     */
    public static OAuthToken getAccessTokenByRefreshToken(String refreshToken, String clientId, String clientSecret, String tenantID) throws 
            IOException, OAuthException {
        String newAccessToken = null;
        String newRefreshToken = null;
        long expiryTime = 0;
        logger.log(Level.FINE, "getAccessTokenByRefreshToken called");
        
        // Returns null here rather than an OAuthToken, so callers must handle both a null result
        // and a token with null fields.
        if (refreshToken == null || refreshToken.isEmpty()) {
            logger.log(Level.FINE, "Refresh token is empty, return oAuthToken object as null");
            return null;
        }

        HttpPost post = new HttpPost(TOKEN_END_POINT.replace("<TENANT_ID>", tenantID));

        List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();
        urlParameters.add(new BasicNameValuePair(FIELD_ID_CLIENT_ID, clientId));
        // Standard refresh-token grant form: client credentials plus the stored refresh token.
        urlParameters.add(new BasicNameValuePair("grant_type", "refresh_token"));
        urlParameters.add(new BasicNameValuePair(FIELD_ID_CLIENT_SECRET, clientSecret));
        urlParameters.add(new BasicNameValuePair("refresh_token", refreshToken));

        if (useProxy) {
            // An empty scheme makes getHttpHost default to http for the proxy.
            HttpHost proxy = ExchangeOAuthAdapter.getHttpHost(ProxyHandler.getProxyHost(), String.valueOf(ProxyHandler.getProxyPort()), "");
            logger.log(Level.FINE, "Using Proxy, Host:  " + ProxyHandler.getProxyHost() + " Port: " + ProxyHandler.getProxyPort());
            RequestConfig config = RequestConfig.custom().setProxy(proxy).build();
            post.setConfig(config);
        }
        post.setEntity(new UrlEncodedFormEntity(urlParameters));
        // Try-with-resources closes both the response and the client, so each call opens and tears
        // down its own HTTP client.
        try (CloseableHttpClient httpClient = HttpClients.createDefault(); CloseableHttpResponse response = httpClient.execute(post)) {                     
            // An OAuthException raised inside isValidResponse propagates out of this method after
            // the resources are closed.
            if (isValidResponse(response)) {
                logger.log(Level.FINE, "Valid response, getting access token from response");
                /* Authorization successful */
                String responseString = EntityUtils.toString(response.getEntity());
                ObjectMapper mapper = new ObjectMapper();
                Map token = (Map) mapper.readValue(responseString, HashMap.class);
                /* Update access token */
                newAccessToken = (String) token.get("access_token");
                newRefreshToken = (String) token.get("refresh_token");
                // Falls back to the refresh token passed in when the reply carries no new one, so
                // the returned token always has the usable one.
                if (newRefreshToken == null) {
                    // No new refresh token returned, keep using the previous one
                    newRefreshToken = refreshToken;
                }
                // expires_in is seconds; it is converted to an absolute epoch time in
                // milliseconds, for example 3599 gives now plus 3,599,000. The cast requires
                // expires_in to be present as a JSON integer.
                expiryTime= System.currentTimeMillis() + Math.round((((Integer)token.get("expires_in")).doubleValue()) * 1000);
            } else {
                logger.log(Level.SEVERE, "Unauthorized . Failed to access token using refresh token");
            }
        }

        // On a non-200 reply whose body cannot be mapped to an error, this returns a token with
        // null access and refresh tokens and expiry 0, not null.
        return new OAuthToken(newAccessToken, newRefreshToken, expiryTime);
    }
    
    /**
     *
     * @param code Authorization code that needs to be converted to access token
     * @param clientId Azure App Registered client ID
     * @param clientSecret Azure App Registered client Secret
     * @return OAuthToken with access and refresh tokens.
     * @throws IOException IOException
     * @throws OAuthException OAuthException
     */
    public static OAuthToken getAccessToken(String code, String clientId, String clientSecret, String tenantID, String redirectURL) throws IOException, OAuthException {
        String newAccessToken = null;
        String newRefreshToken = null;
        String idToken = null;
        long expiryTime = 0;
        logger.log(Level.FINE, "Getting Access Token using Redirect URL");
        
        HttpPost post = new HttpPost(TOKEN_END_POINT.replace("<TENANT_ID>", tenantID));        

        List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();

        // The code is URL-decoded with the platform default charset before UrlEncodedFormEntity
        // encodes it again, so a code copied raw from a redirect query string is not
        // double-encoded.
        urlParameters.add(new BasicNameValuePair("code", URLDecoder.decode(code)));
        urlParameters.add(new BasicNameValuePair(FIELD_ID_CLIENT_ID, clientId));
        urlParameters.add(new BasicNameValuePair("grant_type", "authorization_code"));
        urlParameters.add(new BasicNameValuePair(FIELD_ID_CLIENT_SECRET, clientSecret));
        // Must equal the redirect_uri used in the authorize URL, as the OAuth2 code grant
        // requires.
        urlParameters.add(new BasicNameValuePair("redirect_uri", redirectURL));

        if (useProxy) {
            HttpHost proxy = ExchangeOAuthAdapter.getHttpHost(ProxyHandler.getProxyHost(), String.valueOf(ProxyHandler.getProxyPort()), "");
            logger.log(Level.FINE, "Using Proxy to get Access Token, Host:  " + ProxyHandler.getProxyHost() + " Port: " + ProxyHandler.getProxyPort());

            RequestConfig config = RequestConfig.custom().setProxy(proxy).build();
            post.setConfig(config);
        }

        post.setEntity(new UrlEncodedFormEntity(urlParameters));
        try (CloseableHttpClient httpClient = HttpClients.createDefault(); CloseableHttpResponse response = httpClient.execute(post)) {      
            if (isValidResponse(response)) {
                logger.log(Level.FINE, "Valid response, getting access token from response");
                String responseString = EntityUtils.toString(response.getEntity());
                ObjectMapper mapper = new ObjectMapper();
                Map token = (Map) mapper.readValue(responseString, HashMap.class);
                /* Get the Access Token from Json response.*/
                newAccessToken = (String) token.get("access_token");
                newRefreshToken = (String) token.get("refresh_token");
                // Kept so getAuthorizedUserInfo can later read the user's email from it.
                idToken = (String) token.get("id_token");
                // Same seconds-to-milliseconds conversion as in getAccessTokenByRefreshToken, with
                // the same need for an integer expires_in.
                expiryTime= System.currentTimeMillis() + Math.round((((Integer)token.get("expires_in")).doubleValue()) * 1000);
            } else {
                logger.log(Level.SEVERE, "Unauthorized . Failed to get access token");
            }
        }
        
        return new OAuthToken(newAccessToken, newRefreshToken, idToken, expiryTime);
    }
    
    /**
     * This method is used to create Authoriztion URL
     *
     * @return Authorization URL that needs to shared with user, to authroize the auth app.
     */
    public String createEWSAuthURL(String tenantID, String ewsClientID, String redirectURL) throws UnsupportedEncodingException {
        // Params go in a HashMap, so their order in the URL is not fixed. prompt=login makes the
        // sign-in page ask for credentials again, which the Graph variant does not request.
        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("client_id", ewsClientID);
        queryParams.put("redirect_uri", redirectURL);
        queryParams.put("response_type", "code");
        // The EWS scope list gives "EWS.AccessAsUser.All offline_access email openid", which
        // appendParam encodes with %20 between scopes.
        queryParams.put("scope", formatScopes(SCOPES));
        queryParams.put("response_mode", RESPONSE_MODE_QUERY);
        queryParams.put("prompt", "login");
        return buildUrl(tenantID, queryParams);
    }
    
    /**
     *
     * @param tenantID Azure dedicated tenent ID
     * @param ewsClientID Application id from Azure portal(client Id)
     * @param redirectURL Redirect URL that was given during app creation
     * @return String of Authorization URL
     * @throws UnsupportedEncodingException UnsupportedEncodingException
     */
    public String createGraphAPIAuthURL(String tenantID, String ewsClientID, String redirectURL) throws UnsupportedEncodingException {
        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("client_id", ewsClientID);
        queryParams.put("redirect_uri", redirectURL);
        queryParams.put("response_type", "code");
        queryParams.put("scope", formatScopes(GRAPHSCOPES));
        queryParams.put("response_mode", RESPONSE_MODE_QUERY);
        // Logs the full parameter map, client ID and redirect URL included, at INFO level.
        logger.info("queryParams = " + queryParams);
        return buildUrl(tenantID, queryParams);
    }

    /**
     * Returns the updated first flag, which the caller must store, since assigning the boolean
     * parameter has no effect outside. URLEncoder turns spaces into +, so + is rewritten to %20; a
     * value that encodes to an empty string adds only the bare name. The value must be non-null;
     * addQueryParams skips nulls before calling.
     */
    private boolean appendParam(boolean first, StringBuilder buf, String name, Object value) throws UnsupportedEncodingException {
        boolean addParamName = false;
        if (first) {
            first = false;
            buf.append('?');
        } else {
            buf.append('&');
        }
        buf.append(name);

        String stringValue = null;
        try {
            stringValue = URLEncoder.encode(value.toString(), "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        if (stringValue.length() != 0)
            buf.append('=').append(stringValue);
        return first;
    }

    private void addQueryParams(Map<String, Object> queryParams, StringBuilder buf) throws UnsupportedEncodingException {
        boolean first = true;
        // Raw iterator over the entries; keys are cast to String, so the map must have String keys
        // only.
        Iterator iter = queryParams.entrySet().iterator();


        while (iter.hasNext()) {
            Map.Entry nameValueEntry = (Map.Entry) iter.next();
            Object value = nameValueEntry.getValue();
            if (value == null)
                continue;

            String name = null;
            try {
                name = URLEncoder.encode((String) nameValueEntry.getKey(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // A Collection value becomes one name=value pair per element, for example scope=[a, b]
            // gives ?scope=a&scope=b, while any other value is written once using toString.
            if (value instanceof Collection) {
                Collection collectionValue = (Collection) value;

                Iterator iter2 = collectionValue.iterator();
                while (iter2.hasNext()) {
                    Object repeatedValue = iter2.next();
                    first = appendParam(first, buf, name, repeatedValue);
                }
            } else {
                first = appendParam(first, buf, name, value);
            }
        }
    }

    private String buildRelativeUrl(Map<String, Object> queryParams) throws UnsupportedEncodingException {
        StringBuilder buf = new StringBuilder();

        addQueryParams(queryParams, buf);

        return buf.toString();
    }

    private String buildUrl(String tenantID, Map<String, Object> queryParams) throws UnsupportedEncodingException {
        StringBuilder url = new StringBuilder();

        // The relative part already starts with ? when any param was added, so it is appended
        // straight after the endpoint.
        url.append(AUTH_END_POINT.replace("<TENANT_ID>", tenantID)).append(buildRelativeUrl(queryParams));

        return url.toString();
    }    

    /**
     * Joins scopes with single spaces and no trailing space, for example ["a", "b"] gives "a b";
     * an empty list gives an empty string.
     */
    private String formatScopes(List<String> scopes) throws UnsupportedEncodingException {
        StringBuilder buf = new StringBuilder();
        for (String scope : scopes) {
            if (buf.length() > 0) {
                buf.append(" ");
            }
            buf.append(scope);
        }
        return buf.toString();
    }
    
    /**
     *
     * @param appClientID Application id from Azure portal(client Id)
     * @param idToken id token returned while obtaining the access token using the authorization code
     * @return User Email ID
     * @throws IOException IOException
     */
    public String getAuthorizedUserInfo(String appClientID, String idToken) throws IOException {
        logger.log(Level.FINE, " getAuthorizedUserInfo started");
        String userAccount = null;
        
        // An id token is header.payload.signature; anything not split into exactly three parts
        // returns null.
        String[] fragments = (idToken).split("\\.");
        if (fragments.length != 3) {
            logger.log(Level.SEVERE, "Received fragments are not equal to 3 in token id");
            return null;
        }
        // An empty payload part skips extraction and returns null.
        if (!fragments[1].isEmpty()) {
            logger.log(Level.FINE, "Retriving email id from the id token ");
            // The payload is base64 or base64url-encoded JSON; commons-codec decodes both
            // alphabets, and the bytes are read as UTF-8.
            String payload = new String(Base64.decodeBase64(fragments[1]), StandardCharsets.UTF_8);
            ObjectMapper mapper = new ObjectMapper();
            Map<String, String> payloadMap = (Map) mapper.readValue(payload, HashMap.class);
            String clientID = payloadMap.get("aud");
            // The aud claim must equal the app's own client ID, or null is returned instead of an
            // email.
            if (!clientID.equals(appClientID)) {
                logger.log(Level.FINE, "App Client ID and Client id of token id not matched, returning null");
                return null;
            }
            logger.log(Level.FINE, "App Client ID and Client id of token id matched");
            // Returns the email claim as is, which is null when the token carries none.
            userAccount = payloadMap.get("email");
        }
        return userAccount;
    }
}
