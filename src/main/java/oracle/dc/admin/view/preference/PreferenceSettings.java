/*
 * The accessibility and skin preferences of the signed-in user, as stored between sessions:
 * screen reader mode, high contrast, large fonts and the chosen skin id. loadPreferences reads
 * them and savePreferences writes them, in the java.util.prefs user store under a node named after
 * the user; a user with nothing stored gets every flag off and no skin id.
 */
package oracle.dc.admin.view.preference;

import java.io.Serializable;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import oracle.adf.share.ADFContext;

public class PreferenceSettings implements Serializable {
	private static final long serialVersionUID = 1L;

	private static final String KEY_SCREEN_READER = "screenReader";
	private static final String KEY_HIGH_CONTRAST = "highContrast";
	private static final String KEY_LARGE_FONTS = "largeFonts";
	private static final String KEY_SKIN_ID = "skinID";

	private boolean screenReader;
	private boolean highContrast;
	private boolean largeFonts;
	private String skinID;

	public PreferenceSettings() {
	}

	/**
	 * Replaces the values held here with the stored ones of the current user.
	 */
	public void loadPreferences() {
		Preferences prefs = getUserPreferences();
		this.screenReader = prefs.getBoolean(KEY_SCREEN_READER, false);
		this.highContrast = prefs.getBoolean(KEY_HIGH_CONTRAST, false);
		this.largeFonts = prefs.getBoolean(KEY_LARGE_FONTS, false);
		this.skinID = prefs.get(KEY_SKIN_ID, null);
	}

	/**
	 * Stores the values held here for the current user; a null skin id removes the stored one.
	 */
	public void savePreferences() throws BackingStoreException {
		Preferences prefs = getUserPreferences();
		prefs.putBoolean(KEY_SCREEN_READER, this.screenReader);
		prefs.putBoolean(KEY_HIGH_CONTRAST, this.highContrast);
		prefs.putBoolean(KEY_LARGE_FONTS, this.largeFonts);
		if (this.skinID == null) {
			prefs.remove(KEY_SKIN_ID);
		} else {
			prefs.put(KEY_SKIN_ID, this.skinID);
		}
		prefs.flush();
	}

	/**
	 * The node of the current user, named after the user name of the security context.
	 */
	private Preferences getUserPreferences() {
		String userName = ADFContext.getCurrent().getSecurityContext().getUserName();
		return Preferences.userNodeForPackage(PreferenceSettings.class).node(userName);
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

	public void setSkinID(String skinID) {
		this.skinID = skinID;
	}

	public String getSkinID() {
		return this.skinID;
	}
}
