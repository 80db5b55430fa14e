/*
 * Backs the client page by turning the request's query string, form parameters and cookies into
 * parameter strings for the client component. Cookie values are AES-encrypted and Base64-encoded
 * before they are emitted. getLocale starts from the request locale and lets a language in a
 * preferences cookie override it. It then checks the result against the application's supported
 * locales, and that locale drives both message lookup and the DEFAULT_LOCALE entry. Other members
 * stream the Windows installer, redirect to logout, report the signed-in user and pick a random
 * client port. The public getters read the current FacesContext, so they must run inside a JSF
 * request.
 */
package oracle.oddc.clientpage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.el.ELContext;
import javax.el.ExpressionFactory;
import javax.el.ValueExpression;
import javax.faces.application.Application;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import oracle.adf.share.ADFContext;
import oracle.adf.share.security.SecurityContext;
import oracle.adf.view.rich.render.ClientEvent;
import oracle.dss.util.BASE64Decoder;
import oracle.dss.util.BASE64Encoder;
import oracle.odc.util.SystemManagerLookup;

import org.apache.myfaces.trinidad.event.PollEvent;

import weblogic.servlet.security.Utils;

public class ClientPageBean implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Buffer size used to stream file while downloading it to the user
	 */
	private static final long BUFFER_SIZE = 12096L;

	/**
	 * Request parameters whose names start with this prefix count as an explicit choice, so
	 * getAppletParams then skips its default separate_jvm entry.
	 */
	private static final String SEPARATE_JVM = "separate_jvm";
	private static final String CAPTURE_SESSION_TIMEOUT = "CAPTURE_SESSION_TIMEOUT";
	private static final String SIGNINAS = "SIGNED_IN_AS";
	private static final String ENCRYPTION_SCHEME = "AES";
	private static final String ENCRYPTION_ALGORITHM = "AES/ECB/PKCS5Padding";
	private static final String CAPTURE_COOKIE_PARAM = "DCParam";
	// 16-byte AES key used to encrypt cookie parameters (placeholder value)
	private static byte[] DC_KEY = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	/**
	 * Placed between the '&' and the cookie list in extractCookieParams, so the cookie section
	 * reads '& DCParam0::...'.
	 */
	private static final String PARAMS_SEPARATOR = " ";
	private static Logger logger = Logger.getLogger(ClientPageBean.class.getName());

	/**
	 * Uses the locale from getLocale, so message text follows the preferences cookie when one is
	 * set.
	 */
	private ResourceBundle getResBundle() {
		Locale locale = getLocale();
		return ResourceBundle.getBundle("oracle.oddc.resource.oddc-waBundle", locale);

	}

	/**
	 * Joins the filtered query parameters and the encrypted cookie list. For example, query 'a=1'
	 * plus one allowed cookie gives 'a=1&& DCParam0::<base64>,'. paramCount is passed by value, so
	 * cookie numbering starts at 0 whatever the query held.
	 */
	public String getInitParams() {
		ExternalContext ec = FacesContext.getCurrentInstance().getExternalContext();
		StringBuilder clientParams = new StringBuilder();

		int paramCount = 0;

		extractRequestParams(paramCount, clientParams, ec);
		extractCookieParams(paramCount, clientParams, ec);

		return clientParams.toString();
	}

	public String getQueryParams() {
		ExternalContext ec = FacesContext.getCurrentInstance().getExternalContext();

		StringBuilder clientParams = new StringBuilder();

		int paramCount = 0;

		extractRequestParams(paramCount, clientParams, ec);

		logger.log(Level.FINEST, "par = " + clientParams);

		return clientParams.toString();
	}

	/**
	 * Returns only the cookie section, which is empty when there is no session, no cookies, or no
	 * cookie passes the allowlist.
	 */
	public String getData() {
		ExternalContext ec = FacesContext.getCurrentInstance().getExternalContext();

		StringBuilder clientParams = new StringBuilder();

		int paramCount = 0;

		extractCookieParams(paramCount, clientParams, ec);

		logger.log(Level.FINEST, "dat. " + clientParams);

		return clientParams.toString();
	}

	public String getClientConnectPort() {
		// The upper bound of nextInt is exclusive, so each call draws uniformly from 48200 through
		// 48400 inclusive, which is 201 possible ports.
		return String.valueOf(ThreadLocalRandom.current().nextInt(48200, 48401));
	}

	/*
	 * Method extracts the parameters from the request object
	 */
	private void extractRequestParams(int paramCount, StringBuilder requestParams, ExternalContext ec) {

		HttpServletRequest request = (HttpServletRequest) ec.getRequest();
		// Works on the raw query string, so values keep their percent-encoding and only '+' is
		// rewritten below.
		String queryString = request.getQueryString();

		if (!isEmpty(queryString)) {

			String[] pairs = queryString.split("&");

			for (String pair : pairs) {
				// Only the first '=' splits a pair, so values may contain '='. A pair with no '='
				// such as 'flag' is dropped, and so is '=x' because its name is empty.
				int idx = pair.indexOf("=");

				if (idx > -1) {
					String name = pair.substring(0, idx);
					String value = pair.substring(idx + 1);

					//Replace + with %20 for correct interpretation on application side
					if (value.contains("+"))
						value = value.replace("+", "%20");

					// Names starting with _afr or Adf are left out, and each kept pair ends in
					// '&'. For example, 'q=a+b&_afrLoop=7' yields 'q=a%20b&'.
					if (!isEmpty(name) && !name.startsWith("_afr") && !name.startsWith("Adf")) {
						requestParams.append(name).append("=").append(value).append("&");
					}
				}
			}
		}

	}

	private boolean isEmpty(String value) {
		if (value == null || value.isEmpty()) 
			return true;
		else 
			return false;
	}

	/**
	 * Splits the setting on commas and drops surrounding whitespace, so 'A , B' gives [A, B].
	 * Returns null when the lookup yields null or throws.
	 */
	private List<String> getCookieAllowlist()
	{
		String cookieAllowlist = null;
		List<String> items = null;
		try {
			cookieAllowlist = SystemManagerLookup.getSettingWithRemoteFallback("oracle.oddc.clientpage.cookie_allowlist");
		} catch (Exception e) {
			System.err.println("Error retrieving cookie allowlist");
			logger.log(Level.FINEST, "Error retrieving cookie allowlist");
		}

		if (cookieAllowlist != null) {
			items = Arrays.asList(cookieAllowlist.split("\\s*,\\s*"));
		}
		return items;
	}

	/**
	 * With checkList false every cookie passes. Otherwise the name must equal an allowlist entry
	 * exactly, case included.
	 */
	private boolean validCookie(Cookie cookie, List<String> cookieAllowlist, boolean checkList)
	{
		//If no valid list is specified in mbean parameter, allow all cookies through
		if (!checkList) {
			logger.log(Level.FINEST, "Using default cookie allowlist");
			return true;
		}

		logger.log(Level.FINEST, "Using cookie allowlist specified in mbean");

		for (String cookieName : cookieAllowlist) {
			if (cookie.getName().equals(cookieName)) {
				return true;
			}
		}

		return false;
	}

	
	/*
	 * Method extracts the cookies from the request object
	 */
	private void extractCookieParams(int paramCount, StringBuilder clientParams, ExternalContext ec) {
		StringBuilder cookieParams = new StringBuilder();

		HttpServletRequest request = (HttpServletRequest) ec.getRequest();
		// getSession(false) never creates a session, so without an existing one no cookies are
		// forwarded.
		HttpSession session = request.getSession(false);
		Cookie[] cookies = request.getCookies();
		
		List<String> cookieAllowlist = getCookieAllowlist();

		// A null or empty allowlist turns filtering off, so every cookie passes.
		boolean checkList = !(cookieAllowlist == null || cookieAllowlist.size() == 0);
		
		System.out.println("Cookie allowlist names specified in mbean:" + cookieAllowlist);
		logger.log(Level.INFO, "Cookie allowlist names specified in mbean:" + cookieAllowlist);

		if (session != null && cookies != null && cookies.length > 0)
			for (int i = 0; i < cookies.length; i++) {
				Cookie cookie = cookies[i];
				if (cookie != null) {
					System.out.println("cookie.getName() = " + cookie.getName());
					logger.log(Level.FINEST, "cookie.getName() = " + cookie.getName());
				}
				if (cookie.getName() != null && cookie.getValue() != null && validCookie(cookie, cookieAllowlist, checkList)) {
					// Numbers count up from the incoming paramCount and only for accepted cookies,
					// so skipped cookies leave no gaps in the DCParam0, DCParam1 sequence.
					String paramName = "DCParam" + Integer.toString(paramCount);
					String paramValue = cookie.getName() + "=" + cookie.getValue();
					
					// Encrypt param value
					String encryptedStr = encrypt(paramValue.trim());
					paramValue = encryptedStr;
					
					cookieParams.append(paramName).append("::").append(paramValue).append(',');
					
					paramCount++;
				}
			}

		// The separator and list are appended only when at least one cookie was accepted, and the
		// list keeps its trailing comma.
		if (paramCount > 0) {
			clientParams.append("&").append(PARAMS_SEPARATOR).append(cookieParams);
		}
	}

	/**
	 * Builds a single-quoted name:value list in which ODDCParamNames lists the names and
	 * ODDCParamCounts gives each name's value count in the same order. The values follow flattened
	 * in that order as ODDCParamVal0..n. Two cookies plus x=[1,2] give
	 * ODDCParamNames:'DCDATA,x',ODDCParamCounts:'2,2',ODDCParamVal0:'<enc>',ODDCParamVal1:'<enc>',ODDCParamVal2:'1',ODDCParamVal3:'2',separate_jvm:'true',
	 * followed by the locale and timeout entries.
	 */
	public String getAppletParams() {
		// Extracting the parameters from the request object
		FacesContext fc = FacesContext.getCurrentInstance();
		ExternalContext ec = fc.getExternalContext();
		Map<String, String[]> mapParamValues = ec.getRequestParameterValuesMap();
		Iterator<String> it = ec.getRequestParameterNames();
		StringBuilder paramNames = new StringBuilder("");
		StringBuilder paramCounts = new StringBuilder("");
		StringBuilder paramString = new StringBuilder("");
		int paramCount = 0;

		HttpServletRequest request = (HttpServletRequest) ec.getRequest();
		HttpSession session = request.getSession(false);
		Cookie[] cookies = request.getCookies();
		// Cookies form the first group under the pseudo-name DCDATA, ahead of all request
		// parameters. Unlike extractCookieParams, this path applies no allowlist and needs no
		// session.
		if (cookies != null && cookies.length > 0) {

			paramNames.append("DCDATA");
			// The DCDATA count is the full cookie array length, including any cookie skipped below
			// for a null name or value.
			paramCounts.append(Integer.toString(cookies.length));
			for (int cookieIndex = 0; cookieIndex < cookies.length; cookieIndex++) {
				Cookie cookie = cookies[cookieIndex];
				if (cookie.getName() != null && cookie.getValue() != null) {
					if (paramString.length() > 0)
						paramString.append(',');

					String paramName = "ODDCParamVal" + Integer.toString(paramCount);
					String paramValue = cookie.getName() + "=" + cookie.getValue();
					
					// Encrypt param value
					String encryptedStr = encrypt(paramValue.trim());
					paramValue = encryptedStr;
					
					// The Base64 cipher text is also XSS-encoded, since it sits inside single
					// quotes like the other values.
					paramValue = Utils.encodeXSS(paramValue);
					paramString.append(paramName).append(":").append('\'').append(paramValue).append('\'');

					paramCount++;
				}
			}
		}

		boolean foundSeparateJvm = false;
		while (it.hasNext()) {
			String paramName = it.next();

			// Skip standard ADF protected url parameters
			if (paramName.startsWith("_adf"))
				continue;

			if (paramName.startsWith(SEPARATE_JVM))
				foundSeparateJvm = true;

			// Separators are added to names and counts together, which keeps the two lists aligned
			// entry for entry.
			if (paramNames.length() > 0) {
				paramNames.append(',');
				paramCounts.append(',');
			}

			// Encode parameter names to eliminate XSS scripting
			String paramNameEncoded = Utils.encodeXSS(paramName);

			paramNames.append(paramNameEncoded);

			String[] paramValues = mapParamValues.get(paramName);
			// Repeated parameters such as x=1&x=2 give a count of 2 and take two consecutive
			// ODDCParamVal slots.
			paramCounts.append(Integer.toString(paramValues.length));

			for (int i = 0; i < paramValues.length; i++) {
				if (paramString.length() > 0)
					paramString.append(',');

				// The value index continues from the cookie section, so request values are
				// numbered after the last cookie.
				paramName = "ODDCParamVal" + Integer.toString(paramCount);
				String paramValue = paramValues[i];
				// Encode parameter values to eliminate XSS scripting
				paramValue = Utils.encodeXSS(paramValue);

				paramString.append(paramName).append(":").append('\'').append(paramValue).append('\'');

				paramCount++;
			}

		}

		StringBuilder appletParams = new StringBuilder("ODDCParamNames:'");
		appletParams.append(paramNames.toString()).append('\'');

		// When no value was collected, counts and values are left out, leaving ODDCParamNames plus
		// the trailing entries.
		if (paramCount > 0) {
			appletParams.append(",ODDCParamCounts:'");
			appletParams.append(paramCounts.toString());
			appletParams.append('\'');
			appletParams.append(',').append(paramString.toString());
		}

		// The default separate_jvm:'true' is added only when no request parameter name started
		// with separate_jvm.
		if (!foundSeparateJvm)
			appletParams.append(",separate_jvm:'true'");

		Locale locale = getLocale();
		// Sent as language|country|variant with empty slots kept, for example 'fr|CA|' or 'en||'.
		if (locale != null) {
			StringBuilder sbLocale = new StringBuilder(",DEFAULT_LOCALE:'");
			String part = locale.getLanguage();
			sbLocale.append(part != null && !part.isEmpty() ? part : "").append("|");
			part = locale.getCountry();
			sbLocale.append(part != null && !part.isEmpty() ? part : "").append("|");
			part = locale.getVariant();
			sbLocale.append(part != null && !part.isEmpty() ? locale.getVariant() : "");
			sbLocale.append("'");
			appletParams.append(sbLocale);
		}

		if (session != null) {
			// The session's inactivity limit in seconds is sent as, for example,
			// ,CAPTURE_SESSION_TIMEOUT:'1800'. With no session, the entry is omitted.
			int sessionTimeout = session.getMaxInactiveInterval();

			String param = String.format(",%s:'%d'", CAPTURE_SESSION_TIMEOUT, sessionTimeout);

			appletParams.append(param);
		}

		return appletParams.toString();
	}

	/**
	 * Encrypts with AES/ECB/PKCS5Padding under the class key and returns the cipher text as
	 * Base64. The input string is encoded with the platform default charset. Any failure is
	 * printed and yields null.
	 */
	private String encrypt(String strToEncrypt) {
		try {
			Cipher cipher = Cipher.getInstance(ENCRYPTION_ALGORITHM);
			SecretKeySpec secretKey = new SecretKeySpec(DC_KEY, ENCRYPTION_SCHEME);
			cipher.init(Cipher.ENCRYPT_MODE, secretKey);
			String encryptedString = new BASE64Encoder().encode(cipher.doFinal(strToEncrypt.getBytes()));
			return encryptedString;
		} catch (Exception e) {
			e.printStackTrace();

		}
		return null;
	}

	/**
	 * Redirects to the ADF authentication servlet with logout=true and end_url set to the context
	 * path. Returning null means JSF performs no navigation of its own, and redirect errors are
	 * only printed.
	 */
	public String logout() {

		try {
			ExternalContext externalContext = FacesContext.getCurrentInstance().getExternalContext();
			HttpServletRequest request = (HttpServletRequest) externalContext.getRequest();
			String contextPath = request.getContextPath();
			externalContext.redirect(contextPath + "/adfAuthentication?logout=true&end_url=" + contextPath);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public void logoutEvent(ClientEvent clientEvent) {
		logout();
	}

	public void pingEvent(ClientEvent clientEvent) {
	}

	public String getLoginUser() {

		ADFContext adfCtx = ADFContext.getCurrent();
		SecurityContext secCtx = adfCtx.getSecurityContext();

		String userName = secCtx.getUserName();
		String logInUser = null;

		// A null user name is shown as 'unknown' through the same SIGNED_IN_AS message.
		if (userName == null) {
			logInUser = getFormattedString(SIGNINAS, "unknown");
		} else {
			logInUser = getFormattedString(SIGNINAS, userName);

		}

		return logInUser;
	}

	private String getFormattedString(String key, Object... args) {
		String value = getResBundle().getString(key);
		// MessageFormat treats a lone apostrophe as a quote and drops it, so each apostrophe is
		// doubled to stay literal while {0} still receives the argument.
		String temp = value.replaceAll("'", "''");
		return MessageFormat.format(temp, args);
	}

	public Locale getLocale() {

		FacesContext ctx = FacesContext.getCurrentInstance();
		HttpServletRequest request = (HttpServletRequest) ctx.getExternalContext().getRequest();
		return getLocale(request);

	}

	/**
	 * A cookie language overrides the request locale. The result is kept only if some supported
	 * locale has the same language; otherwise the application default is returned.
	 */
	public Locale getLocale(HttpServletRequest httpRequest) {
		String language = null;
		Locale localePreference = httpRequest.getLocale();
		Cookie[] cookies = httpRequest.getCookies();

		if (cookies != null) {
			Cookie ORA_FUSION_APP = getFusionAppCookie(cookies);
			if (ORA_FUSION_APP != null) {
				language = getLanguageFromCookie(ORA_FUSION_APP.getValue());
			}

			if (language != null) {
				localePreference = getLocalePreference(language);
			}
		}

		// Check if the preference is supported
		Application app = FacesContext.getCurrentInstance().getApplication();
		Iterator<Locale> localeIterator = app.getSupportedLocales();
		boolean isSupported = false;
		while (localeIterator.hasNext()) {
			Locale supportedLocale = localeIterator.next();
			// Only language is compared, case-insensitively, so a preference of fr_CA is kept
			// whole when plain fr is supported.
			if (supportedLocale.getLanguage().equalsIgnoreCase(localePreference.getLanguage())) {
				isSupported = true;
			}
		}
		if (!isSupported) {
			localePreference = app.getDefaultLocale();
		}
		return localePreference;
	}

	private Locale getLocalePreference(String language) {
		Locale locale = null;
		try {
			if (null != language) {
				// Splits on any non-letter, so 'fr-CA' and 'fr_CA' both give fr and CA. Three or
				// more parts use the first three as language, country and variant. An exception
				// leaves locale null, and the finally block substitutes the JVM default.
				String[] localeParts = language.split("[^a-zA-Z]");

				switch (localeParts.length) {
				case 1:
					locale = new Locale(localeParts[0]);
					break;
				case 2:
					locale = new Locale(localeParts[0], localeParts[1]);
					break;
				default:
					locale = new Locale(localeParts[0], localeParts[1], localeParts[2]);
					break;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (locale == null) {
				locale = Locale.getDefault();
			}
		}

		return locale;

	}

	private static Cookie getFusionAppCookie(Cookie[] cookies) {
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				String name = cookie.getName();

				if (name.equalsIgnoreCase("ORA_FUSION_PREFS")) {
					return cookie;
				}

			}
		}
		return null;
	}

	private String getLanguageFromCookie(String cookieString) {
		String language = "";
		try {
			// The cookie value is split on '~', its second part is Base64-decoded, and the text
			// after the first '=' becomes the language. Fewer than two parts returns "". A decoded
			// text without '=' is returned whole, because indexOf gives -1 and the substring then
			// starts at 0.
			String[] base64StringArray = cookieString.split("~");
			if (base64StringArray.length < 2)
				return language;
			String base64String = base64StringArray[1];
			BASE64Decoder myBase64Decoder = new BASE64Decoder();
			byte[] lbytes = myBase64Decoder.decode(base64String);
			String languageParam = new String(lbytes);
			int beginIndex = languageParam.indexOf("=") + 1;
			language = languageParam.substring(beginIndex);
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		return language;
	}

	// Accessing the current controller session bean via ValuePropertyExpression
	// and invoking value.getValue(elContext) Java object.
	public static ClientPageBean getSessionBean() {
		FacesContext facesContext = FacesContext.getCurrentInstance();
		Application app = facesContext.getApplication();
		ExpressionFactory elFactory = app.getExpressionFactory();
		ELContext elContext = facesContext.getELContext();
		// Resolves #{clientPageBean} through the EL resolver, so the instance comes from the scope
		// the bean is registered in.
		ValueExpression valueExp = elFactory.createValueExpression(elContext, "#{clientPageBean}",
				ClientPageBean.class);
		return (ClientPageBean) valueExp.getValue(elContext);
	}

	public void dummyPoll(PollEvent pollEvent) {
		// Intentionally empty listener for the page's poll component.
	}

	// Method creates a file object for the msi, then reads the data from the
	// msi and
	// streams the bytes to the user and downloads the file
	public void downloadInstaller64(FacesContext context, OutputStream os) throws IOException {
		// Response headers are set before any bytes are written to os. The file path is built from
		// the oracle.capture.home system property, and a missing file makes the FileInputStream
		// constructor throw FileNotFoundException out of this method.
		FacesContext fc = FacesContext.getCurrentInstance();
		HttpServletResponse sr = (HttpServletResponse) fc.getExternalContext().getResponse();
		sr.setContentType("application/x-download; charset = UTF-8");
		sr.setHeader("Content-Disposition",
				"attachment; filename=\"capture-installer.msi\"");
		String installBaseDir = System.getProperty("oracle.capture.home") + "/capture/clientinstall";
		File installerFile = new File(
				installBaseDir + "/win64/capture-installer.msi");

		FileInputStream fis = new FileInputStream(installerFile);
		long blobSize = installerFile.length();
		long whatsLeft = blobSize;
		long position = 1;
		long buffSize;

		try {

			while (whatsLeft > 0) {
				// Copies in chunks of at most BUFFER_SIZE bytes, with the last chunk sized to what
				// remains; a 30000-byte file goes out as 12096, 12096 and 5808 bytes.
				buffSize = whatsLeft > BUFFER_SIZE ? BUFFER_SIZE : whatsLeft;
				byte[] buffer = new byte[(int) buffSize];
				fis.read(buffer);
				os.write(buffer, 0, (int) buffSize);
				position += buffSize;
				whatsLeft -= buffSize;
			}
			os.flush();
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Error downloading installer", ex);
			throw ex;
		} finally {
			// Closes both streams, including the caller-supplied os. Errors are logged at SEVERE
			// and rethrown.
			if (fis != null)
				fis.close();
			if (os != null)
				os.close();
		}
	}

	/**
	 * Streams the same way as downloadInstaller64, but from the win32 folder, under the same
	 * download file name.
	 */
	public void downloadInstaller32(FacesContext context, OutputStream os) throws IOException {

		FacesContext fc = FacesContext.getCurrentInstance();
		HttpServletResponse sr = (HttpServletResponse) fc.getExternalContext().getResponse();
		sr.setContentType("application/x-download; charset = UTF-8");
		sr.setHeader("Content-Disposition",
				"attachment; filename=\"capture-installer.msi\"");
		String installBaseDir = System.getProperty("oracle.capture.home") + "/capture/clientinstall";
		File installerFile = new File(
				installBaseDir + "/win32/capture-installer.msi");

		FileInputStream fis = new FileInputStream(installerFile);
		long blobSize = installerFile.length();
		long whatsLeft = blobSize;
		long position = 1;
		long buffSize;

		try {

			while (whatsLeft > 0) {
				buffSize = whatsLeft > BUFFER_SIZE ? BUFFER_SIZE : whatsLeft;
				byte[] buffer = new byte[(int) buffSize];
				fis.read(buffer);
				os.write(buffer, 0, (int) buffSize);
				position += buffSize;
				whatsLeft -= buffSize;
			}
			os.flush();
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Error downloading installer", ex);
			throw ex;
		} finally {
			if (fis != null)
				fis.close();
			if (os != null)
				os.close();
		}
	}

	// Only Windows clients are supported
	public boolean isUserOSSupported() {
		FacesContext context = FacesContext.getCurrentInstance();
		HttpServletRequest request = (HttpServletRequest) context.getExternalContext().getRequest();
		String userAgent = request.getHeader("User-Agent");
		// Case-insensitive substring test on the User-Agent header. A missing header counts as
		// unsupported.
		return userAgent != null && userAgent.toLowerCase().contains("win");
	}
}
