/*
 * Session bean holding one user's accessibility and skin preferences for the admin pages. The
 * first read of an accessibility getter by an authenticated user loads the values through
 * PreferenceSettings; pages then read an accessibility mode, a profile and skin data from it.
 * Opening the preference dialog copies the bean's values into PreferenceSettings. On OK the chosen
 * skin is resolved, the current view is redirected and the values are written back. It also picks
 * the request locale: a language in a preferences cookie beats the browser locale, and the
 * application default is used when the language is unsupported.
 */
package oracle.dc.admin.view.preference;

import java.io.IOException;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

import javax.el.ELContext;
import javax.el.ExpressionFactory;
import javax.el.ValueExpression;
import javax.faces.application.Application;
import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.faces.event.ActionEvent;
import javax.faces.model.SelectItem;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import oracle.adf.share.ADFContext;
import oracle.adf.share.security.SecurityContext;
import oracle.adf.view.rich.context.AdfFacesContext;
import oracle.adf.view.rich.event.DialogEvent;
import oracle.dc.admin.view.AdminHelp;
import oracle.dc.admin.view.AdminUtil;
import oracle.dss.util.BASE64Decoder;

import org.apache.myfaces.trinidad.context.AccessibilityProfile;
import org.apache.myfaces.trinidad.render.ExtendedRenderKitService;
import org.apache.myfaces.trinidad.skin.Skin;
import org.apache.myfaces.trinidad.skin.SkinFactory;
import org.apache.myfaces.trinidad.util.Service;

/**
 * Fields keep preference state between requests; initialized guards the lazy load done by
 * getAccessibilityMode and getAccessibilityProfile.
 */
public class PreferenceManager implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final String POPUP_ID_PREF = "pt_pAP";
	/**
	 * Filled once by the static block at the end; getSkinChoices checks skin ids, with ".desktop"
	 * removed, against these exact names.
	 */
	private static final List ALLOWED_SKIN_NAMES = new ArrayList();
	/**
	 * Set only after a load by an authenticated user, so until then every accessibility getter
	 * call tries initPreferences again.
	 */
	private boolean initialized;
	private boolean screenReader;
	private boolean highContrast;
	private boolean largeFonts;
	private String skinFamily = "blafplus-rich";
	private String skinVersion = null;
	/**
	 * Holds a SkinFactory id such as the ".desktop" ids offered by getSkinChoices; it is loaded
	 * from, and saved to, PreferenceSettings.
	 */
	private String selectedSkinID = null;
	/**
	 * Resolved from "pt_pAP" on the first dialog open and reused afterwards.
	 */
	private String prefPopupID;
	private String contextHelpID;
	private String howDoIHelpID = "GUID-F609F97D-0922-4B58-983E-6AA63B13FD77";
	private List<SelectItem> skinLists;
	private PreferenceSettings prefSettings;
	private AdminUtil adminUtil = new AdminUtil();
	private AdminHelp adminHelp = new AdminHelp();

	public PreferenceManager() {
		this.contextHelpID = null;
	}

	/**
	 * Returns early for an unauthenticated user, leaving prefSettings and initialized untouched.
	 * Otherwise it copies the stored flags and skin id into the bean, then lets getSkinInfo
	 * replace skinFamily and skinVersion when that id is registered.
	 */
	public void initPreferences() {
		ADFContext adfCtx = ADFContext.getCurrent();
		SecurityContext secCtx = adfCtx.getSecurityContext();
		if (!(secCtx.isAuthenticated())) {
			return;
		}

		this.prefSettings = new PreferenceSettings();
		this.prefSettings.loadPreferences();
		this.screenReader = this.prefSettings.isScreenReader();
		this.highContrast = this.prefSettings.isHighContrast();
		this.largeFonts = this.prefSettings.isLargeFonts();

		this.selectedSkinID = this.prefSettings.getSkinID();
		getSkinInfo(this.prefSettings.getSkinID());

		this.initialized = true;
	}

	/**
	 * Resolves "#{preferenceBean}" through EL, so callers get whatever instance that name maps to
	 * in the current faces context.
	 */
	public static PreferenceManager getSessionBean() {
		FacesContext facesContext = FacesContext.getCurrentInstance();
		Application app = facesContext.getApplication();
		ExpressionFactory elFactory = app.getExpressionFactory();
		ELContext elContext = facesContext.getELContext();
		ValueExpression valueExp = elFactory.createValueExpression(elContext,
				"#{preferenceBean}", PreferenceManager.class);
		return (PreferenceManager) valueExp.getValue(elContext);
	}

	/**
	 * Scans every registered skin. An exact id match copies its family and version and stops the
	 * scan. Before a match, a skin whose render kit id contains "desktop" after position 0 fills
	 * both values only while skinFamily is null. With the "blafplus-rich" default, that branch can
	 * act only after setSkinFamily(null). With no match, the earlier values remain.
	 */
	private void getSkinInfo(String id) {
		SkinFactory sf = SkinFactory.getFactory();
		FacesContext fctx = FacesContext.getCurrentInstance();
		Iterator it = sf.getSkinIds();
		while (it.hasNext()) {
			String skinID = (String) it.next();
			Skin skin = sf.getSkin(fctx, skinID);

			if (skinID.equals(id)) {
				this.skinFamily = skin.getFamily();
				this.skinVersion = skin.getVersion().getName();
				return;
			}
			if ((skin.getRenderKitId().indexOf("desktop") > 0)
					&& (this.skinFamily == null)) {
				this.skinFamily = skin.getFamily();
				this.skinVersion = skin.getVersion().getName();
			}
		}
	}

	/**
	 * Triggers the lazy load, then maps the flag: true gives "screenReader", false gives
	 * "default".
	 */
	public String getAccessibilityMode() {
		if (!(this.initialized)) {
			initPreferences();
		}

		return ((this.screenReader) ? "screenReader" : "default");
	}

	public AccessibilityProfile getAccessibilityProfile() {
		if (!(this.initialized)) {
			initPreferences();
		}

		return createAccessibilityProfile();
	}

	/**
	 * Maps the two flags to a shared profile; for example highContrast true and largeFonts false
	 * give HIGH contrast with MEDIUM font size.
	 */
	private AccessibilityProfile createAccessibilityProfile() {
		AccessibilityProfile.ColorContrast colorContrast = (this.highContrast) ? AccessibilityProfile.ColorContrast.HIGH
				: AccessibilityProfile.ColorContrast.STANDARD;

		AccessibilityProfile.FontSize fontSize = (this.largeFonts) ? AccessibilityProfile.FontSize.LARGE
				: AccessibilityProfile.FontSize.MEDIUM;

		return AccessibilityProfile.getInstance(colorContrast, fontSize);
	}

	public void setScreenReader(boolean screenReader) {
		this.screenReader = screenReader;
	}

	public boolean isScreenReader() {
		return this.screenReader;
	}

	public void setHighContrast(boolean highContrast) {
		this.highContrast = highContrast;
	}

	public boolean isHighContrast() {
		return this.highContrast;
	}

	public void setLargeFonts(boolean largeFonts) {
		this.largeFonts = largeFonts;
	}

	public boolean isLargeFonts() {
		return this.largeFonts;
	}

	public void setSkinFamily(String skinFamily) {
		this.skinFamily = skinFamily;
	}

	public String getSkinFamily() {
		return "alta";
	}

	/**
	 * Built on the first call and cached for the bean's lifetime. Only ids ending in ".desktop"
	 * whose base name is allowed are kept. For example "fusion.desktop" becomes "fusion", which is
	 * listed, so it is added with the full id as value and the skin family as label.
	 */
	public List<SelectItem> getSkinChoices() {
		if (this.skinLists == null) {
			this.skinLists = new ArrayList();
			SkinFactory sf = SkinFactory.getFactory();
			Iterator it = sf.getSkinIds();
			while (it.hasNext()) {
				String possibleSkin = (String) it.next();
				if (!(possibleSkin.endsWith(".desktop"))) {
					continue;
				}

				Skin skin = sf.getSkin(FacesContext.getCurrentInstance(),
						possibleSkin);
				String family = skin.getFamily();

				if (ALLOWED_SKIN_NAMES.contains(possibleSkin.replace(
						".desktop", ""))) {
					this.skinLists
							.add(new SelectItem(possibleSkin, family));
				}
			}
		}
		return this.skinLists;
	}

	/**
	 * Redirects to the action URL of the current view, so the next request renders with the new
	 * profile and skin. Redirect failures propagate to the caller.
	 */
	public void reloadPage() throws Exception {
		FacesContext fctx = FacesContext.getCurrentInstance();
		String viewId = fctx.getViewRoot().getViewId();
		String actionUrl = fctx.getApplication().getViewHandler()
				.getActionURL(fctx, viewId);

		ExternalContext eContext = fctx.getExternalContext();
		String resourceUrl = actionUrl;
		eContext.redirect(resourceUrl);
	}

	/**
	 * Acts only on the OK outcome. The order is skin lookup, then redirect, then save, so an
	 * exception from the redirect skips every settings write. prefSettings is set up by
	 * initPreferences or showPreferenceDialog before this runs.
	 */
	public void savePreferences(DialogEvent dialogEvent) {
		if (dialogEvent.getOutcome() == DialogEvent.Outcome.ok) {
			if (this.prefSettings != null);
			try {
				getSkinInfo(this.selectedSkinID);
				reloadPage();

				this.prefSettings.setHighContrast(this.highContrast);
				this.prefSettings.setLargeFonts(this.largeFonts);
				this.prefSettings.setScreenReader(this.screenReader);
				this.prefSettings.setSkinID(this.selectedSkinID);
				this.prefSettings.savePreferences();
			} catch (Exception ex) {
				// The failure is logged as SEVERE and shown as a global message (null client id),
				// with the exception text as detail.
				AdminUtil
						.getLogger()
						.log(Level.SEVERE, AdminUtil
								.getLogResources().getString(
										"ERROR_RELOAD_PAGE"), ex);
				FacesMessage message = new FacesMessage(
						FacesMessage.SEVERITY_ERROR,
						this.adminUtil.getMsgBundle().getString(
								"MSG_ERROR_RELOADPAGE"), ex.getMessage());
				FacesContext.getCurrentInstance().addMessage(null, message);
			}
		}
	}

	/**
	 * Creates PreferenceSettings when initPreferences did not, then seeds it with the bean's
	 * current values before the popup opens.
	 */
	public void showPreferenceDialog(ActionEvent actionEvent) {
		if (this.prefSettings == null) {
			this.prefSettings = new PreferenceSettings();
		}

		this.prefSettings.setHighContrast(this.highContrast);
		this.prefSettings.setLargeFonts(this.largeFonts);
		this.prefSettings.setScreenReader(this.screenReader);
		this.prefSettings.setSkinID(this.selectedSkinID);

		if (this.prefPopupID == null) {
			this.prefPopupID = AdminUtil.getPopupID("pt_pAP");
		}
		AdminUtil.showPopUp(this.prefPopupID);
	}

	public Locale getLocale() {
		FacesContext ctx = FacesContext.getCurrentInstance();
		HttpServletRequest request = (HttpServletRequest) ctx
				.getExternalContext().getRequest();
		return getLocale(request);
	}

	/**
	 * Style 2 is DateFormat.MEDIUM for both date and time. The cast relies on the JDK returning a
	 * SimpleDateFormat for the locale.
	 */
	public String getLocaleDateTimePattern() {
		Locale locale = getLocale();
		SimpleDateFormat format = (SimpleDateFormat) DateFormat
				.getDateTimeInstance(2, 2, locale);

		return format.toPattern();
	}

	/**
	 * Starts from the request locale and overrides it with the cookie language when present. Only
	 * the language part is compared against the supported locales, ignoring case, so a cookie "fr"
	 * is kept when "fr_FR" is supported.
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
			// getLanguageFromCookie returns "" instead of null after an IOException, so a found
			// cookie always reaches getLocalePreference. "" yields Locale(""), whose empty
			// language matches no supported locale, so the default locale wins.
			if (language != null) {
				localePreference = getLocalePreference(language);
			}
		}

		Application app = FacesContext.getCurrentInstance().getApplication();
		Iterator localeIterator = app.getSupportedLocales();
		boolean isSupported = false;
		while (localeIterator.hasNext()) {
			Locale supportedLocale = (Locale) localeIterator.next();
			if (supportedLocale.getLanguage().equalsIgnoreCase(
					localePreference.getLanguage())) {
				isSupported = true;
			}
		}

		if (!(isSupported)) {
			localePreference = app.getDefaultLocale();
		}

		return localePreference;
	}

	/**
	 * Splits on any non-letter character: "en-US" gives Locale("en", "US"), and "en_US_x" gives a
	 * three-part locale. Parts past the third are ignored. Any exception is printed and the JVM
	 * default locale is returned.
	 */
	private Locale getLocalePreference(String language) {
		Locale locale = null;

		try {
			if (null != language) {
				String[] localeParts = language.split("[^a-zA-Z]");
				switch (localeParts.length) {
				case 1:
					locale = new Locale(localeParts[0]);
					break;
				case 2:
					locale = new Locale(localeParts[0], localeParts[1]);
					break;
				default:
					locale = new Locale(localeParts[0], localeParts[1],
							localeParts[2]);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (locale == null) {
				locale = Locale.getDefault();
			}

		}

		return locale;
	}

	/**
	 * Returns the first cookie whose name matches ignoring case, or null when none does.
	 */
	private static Cookie getFusionAppCookie(Cookie[] cookies) {
		for (Cookie cookie : cookies) {
			String name = cookie.getName();
			if (name.equalsIgnoreCase("ORA_FUSION_PREFS")) {
				return cookie;
			}
		}
		return null;
	}

	/**
	 * Takes the segment after the first "~" and Base64-decodes it with the platform charset. It
	 * then returns the text after the first "=". With no "=", indexOf gives -1, so beginIndex is 0
	 * and the whole decoded text is returned.
	 */
	private String getLanguageFromCookie(String cookieString) {
		String language = "";
		try {
			// The part after "~" is Base64 text of the form "<key>=<language>"
			String[] base64StringArray = cookieString.split("~");
			if (base64StringArray.length < 2) {
				return language;
			}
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

	public void setSkinVersion(String skinVersion) {
		this.skinVersion = skinVersion;
	}

	public String getSkinVersion() {
		return this.skinVersion;
	}

	public void setSelectedSkinID(String selectedSkinID) {
		this.selectedSkinID = selectedSkinID;
	}

	public String getSelectedSkinID() {
		return this.selectedSkinID;
	}

	public void setAdminHelp(AdminHelp adminHelp) {
		this.adminHelp = adminHelp;
	}

	public AdminHelp getAdminHelp() {
		return this.adminHelp;
	}

	public void showHelpPreferences(ActionEvent actionevent) {
		this.adminHelp.showHelp("a_preferences.htm-A1003013958");
	}

	/**
	 * contextHelpID stays null until a page calls setContextHelpID, and that value is passed on
	 * unchanged.
	 */
	public void showHelp4ThisPage(ActionEvent actionEvent) {
		this.adminHelp.showHelp(this.contextHelpID);
	}

	public void setContextHelpID(String contextHelpID) {
		this.contextHelpID = contextHelpID;
	}

	public String getContextHelpID() {
		return this.contextHelpID;
	}

	/**
	 * Also adds the "cmiHowDoI" component as a partial target, so that menu item re-renders with
	 * the new id in the current partial request.
	 */
	public void setHowDoIHelpID(String howDoIHelpID) {
		this.howDoIHelpID = howDoIHelpID;

		UIComponent howdoiMenuItem = AdminUtil.findComponent("cmiHowDoI");
		AdfFacesContext.getCurrentInstance().addPartialTarget(howdoiMenuItem);
	}

	public String getHowDoIHelpID() {
		return this.howDoIHelpID;
	}

	/**
	 * Appends howDoIHelpID to a fixed lookup address and queues a window.open script that the
	 * client runs after the response.
	 */
	public void showHowDoI(ActionEvent actionEvent) {
		String url = "http://www.oracle.com/pls/topic/lookup?ctx=en/middleware/webcenter/content/12.2.1.4&id="
				+ this.howDoIHelpID;

		FacesContext fctx = FacesContext.getCurrentInstance();
		ExtendedRenderKitService erks = Service
				.getRenderKitService(fctx, ExtendedRenderKitService.class);
		StringBuilder script = new StringBuilder();
		script.append("window.open(\"" + url + "\");");
		erks.addScript(FacesContext.getCurrentInstance(), script.toString());
	}

	/**
	 * Runs once at class load, before any getSkinChoices call can read the list.
	 */
	static
	{
		ALLOWED_SKIN_NAMES.add("blafplus-medium");
		ALLOWED_SKIN_NAMES.add("blafplus-rich");
		ALLOWED_SKIN_NAMES.add("blafplus");
		ALLOWED_SKIN_NAMES.add("fusion");
		ALLOWED_SKIN_NAMES.add("fusion-11.1.1.3.0");
		ALLOWED_SKIN_NAMES.add("fusion-simple");
		ALLOWED_SKIN_NAMES.add("skyros-v1");
	}
}
