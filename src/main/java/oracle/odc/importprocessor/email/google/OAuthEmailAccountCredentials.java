/*
 * Holds the account name, user ID and verification flag of a mail account authorized through
 * OAuth, as a serializable bean with plain getters and setters.
 */
package oracle.odc.importprocessor.email.google;

import java.io.Serializable;

/**
 * Email account information for an OAuth authorized account.
 */
public class OAuthEmailAccountCredentials implements Serializable {

	/**
	 * Fixed at 1 so serialized instances stay readable while the fields are unchanged.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Authorization/ authentication type
	 */
	public static final String BEARER_AUTH_TYPE = "Bearer";
 
	private String account;
	private String userID;
	private boolean verified;
	
	public OAuthEmailAccountCredentials(String account,boolean verified,String userID){
		this.account = account;
		this.verified = verified;
		this.userID = userID;
	}

	public OAuthEmailAccountCredentials() {
	}

	public String getAccount() {
		return account;
	}
	
	public void setAccount(String account){
		this.account = account;
	}

	/**
	 * Leaves userID null and verified false.
	 */
	public OAuthEmailAccountCredentials(String account) {
		this.account = account;
	}

	public void setUserID(String userID) {
		this.userID = userID;
		
	}

	public String getUserID() {
		return userID;
	}

	public void setVerified(boolean verified) {
		this.verified = verified;
		
	}

	public boolean isVerified() {
		return verified;
	}

}
