/*
 * Talks to Google's OAuth 2.0 endpoints for a mail account. It builds the consent URL a user is
 * sent to, trades the returned authorization code for tokens, refreshes an access token from a
 * stored token JSON, and revokes a token. Each token call builds a form-encoded POST, routes it
 * through the ProxyHandler proxy when useProxy is set, sends it on a fresh HTTP client, and checks
 * the reply with isValidResponse, which turns a non-200 reply into an OAuthException. A successful
 * reply is read as a map and turned into an OAuthToken whose expiry is an absolute millisecond
 * time. parseJSON and writeJSON use the shared lenient mapper, while replies are read with new
 * default mappers.
 */
package oracle.odc.importprocessor.email.google;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.odc.importprocessor.email.OAuthException;
import oracle.odc.importprocessor.email.OAuthToken;
import oracle.odc.importprocessor.email.google.api.model.OAuthErrorMessage;
import oracle.odc.importprocessor.email.util.ProxyHandler;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class GoogleOAuthAdapter {
	private final static Logger logger = Logger.getLogger(GoogleOAuthAdapter.class.getName());

	public static final String APPLICATION_NAME = "capture";
	/**
	 * Read once when the class loads, so a later change in ProxyHandler's setting is not seen
	 * unless this public field is reassigned.
	 */
	public static boolean useProxy = ProxyHandler.isIsProxyEnabled();
	/**
	 * On read, unknown JSON properties are ignored. On write, empty beans do not fail and null map
	 * values are left out. Enums go through toString in both directions.
	 */
	public static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
			.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
			.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false)
			.enable(SerializationFeature.WRITE_ENUMS_USING_TO_STRING)
			.enable(DeserializationFeature.READ_ENUMS_USING_TO_STRING);
	public static final String FIELD_ID_AUTHORIZATION_URL_PARAMETER_ERROR = "error";
	public static final String FIELD_ID_AUTHORIZATION_URL_PARAMETER_CODE = "code";
	/** Scopes requested in the authorization URL. */
	public static final List<String> SCOPES = Arrays.asList("https://www.googleapis.com/auth/userinfo.email",
			"https://www.googleapis.com/auth/gmail.modify", "https://www.googleapis.com/auth/userinfo.profile");

	/**
	 * Not final, so these endpoints can be changed at run time; the token calls and the auth URL
	 * builder read them each time they run. The system property capture.google.accounts.url
	 * sets the server they start with.
	 */
	private static final String ACCOUNTS_URL = System.getProperty("capture.google.accounts.url", "https://accounts.google.com");
	public static String AUTH_END_POINT = ACCOUNTS_URL + "/o/oauth2/v2/auth";
	public static String TOKEN_END_POINT = ACCOUNTS_URL + "/o/oauth2/token";
	public static String REVOKE_TOKEN_END_POINT = ACCOUNTS_URL + "/o/oauth2/revoke";

	public static String AUTH_FLOW_NAME = "GeneralOAuthFlow";

	static final String FIELD_ID_CLIENT_ID = "ClientID";
	static final String FIELD_ID_CLIENT_SECRET = "ClientSecret";

	public static final String FIELD_ID_USER_ID = "UserID";
	public static final String FIELD_ID_REFRESH_TOKEN = "RefreshToken";
	public static final String FIELD_ID_ACCESS_TOKEN = "AccessToken";
	public static final String FIELD_ID_EXPIRATION_TIME = "ExpirationTime";
	public static final String AUTH_REFRESH_GRANT_TYPE = "refresh_token";;

	public static final String AUTH_CODE_GRANT_TYPE = "authorization_code";
	
	/**
	 * Only null and the empty string count as blank, so a whitespace-only string is not blank.
	 */
	public static boolean isBlank(String str) {
		return str == null || str.isEmpty();
	}
	
	public static boolean isNotBlank(String str) {
		return str != null && !str.isEmpty();
	}
	
	public static HttpHost getHttpHost(String proxyHost, String proxyPort, String proxyScheme) {
		HttpHost result = null;
		try {
			if (isNotBlank(proxyHost)) {
				result = new HttpHost(proxyHost, isBlank(proxyPort) ? 80 : Integer.parseInt(proxyPort), isBlank(proxyScheme) ? "http" : proxyScheme);
			}
		}
		catch (Throwable throwable) {
			
		}
		return result;
	}

	/**
	 * On failure it prints the value's class and the error to standard output, then rethrows the
	 * same exception.
	 */
	public static String writeJSON(Object info) throws Exception {
		String jsonString = null;
		ObjectWriter writer = OBJECT_MAPPER.writer();
		try {
			jsonString = writer.writeValueAsString(info);
		}
		catch (Exception ex) {
			System.out.println("Failed to create Json string for - " + info.getClass() + " Exception class: " + ex.getClass().getName() + " Error message: " + ex.getMessage());
			throw ex;
		}
		
		return jsonString;
	}
	
	/**
	 * Converts the string to bytes in the given encoding, or the platform default when that is
	 * null or empty, and binds them to objClass with the shared mapper. Failures propagate to the
	 * caller.
	 */
	public static Object parseJSON(@SuppressWarnings("rawtypes") Class objClass, String jsonString, String encoding) throws Exception {
		Object obj = null;
		ObjectReader reader = OBJECT_MAPPER.reader(objClass);
		
		try {
			obj = reader.readValue(getBytes(jsonString, encoding));
		} catch (Exception ex) {
			throw ex;
		}
		return obj;
	}
	
	/**
	 * An unknown encoding name throws UnsupportedEncodingException, and a null str throws
	 * NullPointerException.
	 */
	public static byte[] getBytes(String str, String encoding) throws UnsupportedEncodingException {
		byte[] retByte = null;

		if (encoding != null && encoding.length() > 0) {
			retByte = str.getBytes(encoding);
		}
		else {
			retByte = str.getBytes();
		}

		return retByte;
	}
	
	/**
	 * Only HTTP 200 counts as valid, and in that case the body is left unread so the caller can
	 * consume it. Any other status reads the body, logs it and parses it as an OAuthErrorMessage.
	 * A non-null result is thrown as OAuthException, so false is returned only when the body
	 * parses to null, for example a JSON null. A body that is not JSON makes readValue throw an
	 * IOException instead.
	 */
	protected static boolean isValidResponse(HttpResponse response) throws IOException, OAuthException{
		logger.log(Level.FINE, "Inside isValidReponse");
		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			logger.log(Level.FINE, "Response is Valid");
			return true;
		} else {
			String responseString = EntityUtils.toString(response.getEntity());
			logger.log(Level.SEVERE, " Unsuccessful Response Code : " + response.getStatusLine().getStatusCode()
					+ " , Response String " + responseString);
			ObjectMapper mapper = new ObjectMapper();
			OAuthErrorMessage err = mapper.readValue(responseString, OAuthErrorMessage.class);
			if (err != null) {
				logger.log(Level.SEVERE, "Error Description : " + err.errorDescription());
				logger.log(Level.SEVERE, "Error : " + err.error());
					throw new OAuthException(err);
			}
			return false;
		}
	}
	

	/**
	 * Parses storedToken as OAuthToken JSON, then posts its refresh token with the client
	 * credentials and the refresh_token grant. If parsing fails, the error is logged, the token
	 * stays null, and the method returns null without contacting the server.
	 */
	@SuppressWarnings({ "unchecked", "unused" })
	public static OAuthToken getAccessTokenByRefreshToken(String storedToken,String clientId,String clientSecret) throws IOException, OAuthException {
		logger.log(Level.FINE, "Getting Access Token for Google OAuth Code flow using Refresh Token");
		OAuthToken oauthToken = null;
		try {
			oauthToken = (OAuthToken) parseJSON(OAuthToken.class, storedToken, "UTF-8");
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error wile parsing the stored token");
			e.printStackTrace();
		}
		String storedRefreshToken = null;
		if(oauthToken!=null){
			storedRefreshToken = oauthToken.getRefreshToken();
			org.apache.http.client.methods.HttpPost post = new org.apache.http.client.methods.HttpPost(TOKEN_END_POINT);
			List<NameValuePair> urlParameters = new ArrayList<>();
			urlParameters.add(new BasicNameValuePair("client_id", clientId));
			urlParameters.add(new BasicNameValuePair("grant_type", AUTH_REFRESH_GRANT_TYPE));
			urlParameters.add(new BasicNameValuePair("client_secret", clientSecret));
			urlParameters.add(new BasicNameValuePair("refresh_token", storedRefreshToken));
			if(useProxy){
				// The port is turned into a string here and parsed back to a number by
				// getHttpHost.
				HttpHost proxy = getHttpHost(ProxyHandler.getProxyHost(), String.valueOf(ProxyHandler.getProxyPort()), "");
			    RequestConfig config = RequestConfig.custom().setProxy(proxy).build();
			    post.setConfig(config);
			}
			post.setEntity(new UrlEncodedFormEntity(urlParameters));
			String newAccessToken = null, newRefreshToken = null;
			long expiryTime = 0;
			// Both the client and the response are closed when this block ends, after the body has
			// been read into a string.
			try (CloseableHttpClient httpClient = HttpClients.createDefault();
					CloseableHttpResponse response = httpClient.execute(post);) {
				if (isValidResponse(response)) {
					String responseString = EntityUtils.toString(response.getEntity());
					ObjectMapper mapper = new ObjectMapper();
					// An untyped read returns small JSON integers as Integer, which is the type
					// the expires_in cast below works with.
					Map<String, Object> token = mapper.readValue(responseString, HashMap.class);
					newAccessToken = (String) token.get("access_token");
					newRefreshToken = (String) token.get("refresh_token");
					// A refresh reply may carry no new refresh token, so the stored one is reused
					// to keep the returned token refreshable.
					if(newRefreshToken == null){
						newRefreshToken = storedRefreshToken;
					}
					// Converts expires_in from seconds to an absolute time in milliseconds. For
					// example, now = 1,000,000 and expires_in = 3599 give 1,000,000 + 3,599,000 =
					// 4,599,000.
					expiryTime = System.currentTimeMillis() + Math.round(Double.valueOf((int) token.get("expires_in")) * 1000);
				} else {
					logger.log(Level.SEVERE, "Unauthorized . Failed to refresh access token");
				}
	
			}
			// Also reached when isValidResponse returned false, which yields a token with a null
			// access token and zero expiry.
			return new OAuthToken(newAccessToken, newRefreshToken, expiryTime);

		}
		else{
			// Reached only when the stored JSON could not be parsed. A parsed token whose refresh
			// token is null is still sent to the server.
			logger.log(Level.WARNING, "Refresh Token is empty");
			return null;
		}
	}
	
	/**
	 * Returns true on HTTP 200. Any other status raises OAuthException from isValidResponse, so
	 * false is returned only when the error body parses to null.
	 */
	@SuppressWarnings("unused")
	public static boolean revokeGmailAccess(String token) throws IOException, OAuthException {
		org.apache.http.client.methods.HttpPost post = new org.apache.http.client.methods.HttpPost(REVOKE_TOKEN_END_POINT);
		List<NameValuePair> urlParameters = new ArrayList<>();
		urlParameters.add(new BasicNameValuePair("token", token));
		if(useProxy){
			HttpHost proxy = getHttpHost(ProxyHandler.getProxyHost(), String.valueOf(ProxyHandler.getProxyPort()), "");
		    RequestConfig config = RequestConfig.custom().setProxy(proxy).build();
		    post.setConfig(config);
		}
		post.setEntity(new UrlEncodedFormEntity(urlParameters));
		try (CloseableHttpClient httpClient = HttpClients.createDefault();
				CloseableHttpResponse response = httpClient.execute(post);) {
			if (isValidResponse(response)) {
				return true;
			}else{
				logger.log(Level.SEVERE, "Unable to revoke access to gmail account");
				return false;
			}
		} 
	}
	
	/**
	 * Exchanges an authorization code for tokens using the authorization_code grant. Under OAuth
	 * 2.0, redirectURL must equal the one placed in the authorization URL. The code is URL-decoded
	 * first so that a percent-encoded value is not encoded twice when the form entity encodes it.
	 */
	@SuppressWarnings({ "unchecked", "unused" })
	public static OAuthToken getAccessToken(String code, String clientId, String clientSecret,String redirectURL) throws IOException, OAuthException {
		logger.log(Level.FINE, "Getting Access Token ofr Google OAuth Code flow" );
		org.apache.http.client.methods.HttpPost post = new org.apache.http.client.methods.HttpPost(TOKEN_END_POINT);
		List<NameValuePair> urlParameters = new ArrayList<>();
		urlParameters.add(new BasicNameValuePair("code", URLDecoder.decode(code)));
		urlParameters.add(new BasicNameValuePair("client_id", clientId));
		urlParameters.add(new BasicNameValuePair("grant_type", AUTH_CODE_GRANT_TYPE));
		urlParameters.add(new BasicNameValuePair("client_secret", clientSecret));
		urlParameters.add(new BasicNameValuePair("redirect_uri", redirectURL));
		if(useProxy){
			HttpHost proxy = getHttpHost(ProxyHandler.getProxyHost(), String.valueOf(ProxyHandler.getProxyPort()), "");
			logger.log(Level.FINE, "Using Proxy Host: " + ProxyHandler.getProxyHost() + " Port : " + ProxyHandler.getProxyPort());
		    RequestConfig config = RequestConfig.custom().setProxy(proxy).build();
		    post.setConfig(config);
		}
		post.setEntity(new UrlEncodedFormEntity(urlParameters));
		String newAccessToken = null, newRefreshToken = null;
		long expiryTime = 0;
		try (CloseableHttpClient httpClient = HttpClients.createDefault();
				CloseableHttpResponse response = httpClient.execute(post);) {
			if (isValidResponse(response)) {
				String responseString = EntityUtils.toString(response.getEntity());
				ObjectMapper mapper = new ObjectMapper();
				Map<String, Object> token = mapper.readValue(responseString, HashMap.class);
				newAccessToken = (String) token.get("access_token");
				// Unlike the refresh path, a missing refresh_token stays null here.
				newRefreshToken = (String) token.get("refresh_token");
				expiryTime = System.currentTimeMillis() + Math.round(Double.valueOf((int) token.get("expires_in")) * 1000);
			} else {
				logger.log(Level.SEVERE, "Unauthorized . Failed to get access token");
			}

		}
		// A non-200 reply whose error body parses to null also ends here, with an empty token and
		// zero expiry.
		return new OAuthToken(newAccessToken, newRefreshToken, expiryTime);
	}
	
	/**
	 * Returns AUTH_END_POINT followed by a query string. Offline access with a forced consent
	 * prompt asks for a refresh token, which getAccessTokenByRefreshToken later needs. The
	 * parameter order follows HashMap iteration, so it is not fixed.
	 */
	public String createGoogleAuthURL(String googleClientID, String redirectURL) throws UnsupportedEncodingException{
		//Construct the authorization URL the client is redirected to for authorization
		Map<String,Object> queryParams = new HashMap<>();
		queryParams.put("prompt", "consent");
		queryParams.put("access_type", "offline");
		queryParams.put("client_id", googleClientID);
		queryParams.put("redirect_uri", redirectURL);
		queryParams.put("response_type", "code");
		// Scopes are joined with single spaces, and appendParam then encodes each space as %20.
		queryParams.put("scope", formatScopes(GoogleOAuthAdapter.SCOPES));
		queryParams.put("flowName", AUTH_FLOW_NAME);
		return buildUrl(queryParams);
	}
	
	/**
	 * Writes '?' before the first parameter and '&' before the others, then the name and the UTF-8
	 * encoded value with '+' turned into %20. The returned flag must be passed back in so that
	 * only one call writes '?'. An empty encoded value leaves just the name, so name x with value
	 * "" gives "&x".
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
        if (stringValue.length() != 0) {
            buf.append('=').append(stringValue);
        }
        return first;
    }
	
	/**
	 * Skips entries whose value is null. Each element of a Collection value becomes a repeated
	 * parameter, so key a with [1, 2] gives "?a=1&a=2". Keys are cast to String before encoding,
	 * so every key must be a String.
	 */
	private void addQueryParams(Map<String, Object> queryParams, StringBuilder buf) throws UnsupportedEncodingException {
        boolean first = true;
        Iterator iter = queryParams.entrySet().iterator();
        while(iter.hasNext()) {
        Map.Entry nameValueEntry = (Map.Entry)iter.next();
        Object value = nameValueEntry.getValue();
        if(value != null) {
            String name = null;
	    try {
		name = URLEncoder.encode((String)nameValueEntry.getKey(), "UTF-8");
            } catch(UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            if(value instanceof Collection) {
                Collection<?> collectionValue = (Collection<?>)value;
                Iterator iter2 = collectionValue.iterator();
                while(iter2.hasNext()) {
                Object repeatedValue = iter2.next();
                first = appendParam(first, buf, name, repeatedValue);
            }
        } else {
                    first = appendParam(first, buf, name, value);
       }
        }
    }
}

	
	/**
	 * Returns only the query string, starting with '?' when any parameter is written, or an empty
	 * string when every value is null.
	 */
	private String buildRelativeUrl(Map<String,Object> queryParams) throws UnsupportedEncodingException{
		StringBuilder buf = new StringBuilder();
        addQueryParams(queryParams, buf);
        return buf.toString();
	}
	
	/**
	 * The query is appended directly to the endpoint, so AUTH_END_POINT must not already hold a
	 * query string.
	 */
	private String buildUrl(Map<String,Object> queryParams) throws UnsupportedEncodingException{
		StringBuilder url = new StringBuilder();
		url.append(AUTH_END_POINT).append(buildRelativeUrl(queryParams));
		return url.toString();
	}
	
	/**
	 * An empty list gives an empty string, because the separator is added only once something is
	 * already in the buffer.
	 */
	private String formatScopes(List<String> scopes) throws UnsupportedEncodingException {
		StringBuilder buf = new StringBuilder();
	    for(String scope : scopes) {
	        if(buf.length() > 0) {
	            buf.append(" ");
	        }
	        buf.append(scope);
	    }
        return  buf.toString();
	}		
}
