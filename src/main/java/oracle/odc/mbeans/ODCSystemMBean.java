package oracle.odc.mbeans;

import java.util.List;

import oracle.as.jmx.framework.annotations.Description;
import oracle.as.jmx.framework.annotations.Name;
import oracle.as.jmx.framework.annotations.Visibility;
import oracle.as.jmx.framework.annotations.VisibilityLevel;

/**
 * The interface defines the MBean to manage and query an ODC system.
 */
@Description(resourceKey = "capture_description", resourceBundleBaseName = "oracle_odc_resources_mbeans_mbeanResourceBundle")
public interface ODCSystemMBean {

	/**
	 * Sets the identification code that enables receiving system to identify the
	 * ODC Import component.
	 * 
	 * @param captureSystemID The capture system ID.
	 */
	@Description(resourceKey = "CaptureSystemID_shortDescription", resourceBundleBaseName = "oracle_odc_resources_mbeans_mbeanResourceBundle")
	void setCaptureSystemID(String captureSystemID) throws Exception;

	/**
	 * Returns the identification code that enables receiving system to identify the
	 * ODC Import component.
	 * 
	 * @return Returns the capture system ID.
	 */
	String getCaptureSystemID() throws Exception;

	/**
	 * Sets the batch refresh limit.
	 * 
	 * @param batchRefreshLimit The batch refresh limit.
	 */
	@Description(resourceKey = "BatchRefreshLimit_shortDescription", resourceBundleBaseName = "oracle_odc_resources_mbeans_mbeanResourceBundle")
	void setBatchRefreshLimit(Integer batchRefreshLimit) throws Exception;

	/**
	 * Returns the batch refresh limit.
	 * 
	 * @return Returns the batch refresh limit.
	 */
	Integer getBatchRefreshLimit() throws Exception;

	/**
	 * Sets the default days to retain batches after they were processed.
	 * 
	 * @param defaultDaysToRetainBatches The number of days.
	 */
	@Description(resourceKey = "DefaultDaysToRetainBatches_shortDescription", resourceBundleBaseName = "oracle_odc_resources_mbeans_mbeanResourceBundle")
	void setDefaultDaysToRetainBatches(Integer defaultDaysToRetainBatches) throws Exception;

	/**
	 * Returns the default days to retain batches after processing.
	 * 
	 * @return Returns the default days to retain batches.
	 */
	Integer getDefaultDaysToRetainBatches() throws Exception;

	/**
	 * Sets the number of seconds between a poll for client bundles.
	 * 
	 * @param pollForBundles The polling interval.
	 */
	@Description(resourceKey = "PollForBundles_shortDescription", resourceBundleBaseName = "oracle_odc_resources_mbeans_mbeanResourceBundle")
	void setPollForBundles(Integer pollForBundles) throws Exception;

	/**
	 * Returns the number of seconds between a poll for client bundles.
	 * 
	 * @return Returns the polling interval.
	 */
	Integer getPollForBundles() throws Exception;

	/**
	 * Sets the location of client user data on the ODC server as a fully qualified
	 * file system path.
	 * 
	 * @param clientUserDataLocation The location of the client data.
	 */
	@Description(resourceKey = "ClientUserDataLocation_shortDescription", resourceBundleBaseName = "oracle_odc_resources_mbeans_mbeanResourceBundle")
	void setClientUserDataLocation(String clientUserDataLocation) throws Exception;

	/**
	 * Returns the location of client user data on the ODC server as a fully
	 * qualified file system path.
	 * 
	 * @return Returns the location of the client data.
	 */
	String getClientUserDataLocation() throws Exception;

	/**
	 * Sets the path to a directory that contains any fonts that need to be
	 * available to Graphics Magick.
	 * 
	 * @param gdFontPath The font path.
	 */
	@Description(resourceKey = "GDFontPath_shortDescription", resourceBundleBaseName = "oracle_odc_resources_mbeans_mbeanResourceBundle")
	void setGDFontPath(String gdFontPath) throws Exception;

	/**
	 * Returns the path to a directory that contains any fonts that need to be
	 * available to Graphics Magick.
	 * 
	 * @return Returns the font path.
	 */
	String getGDFontPath() throws Exception;

	/**
	 * Returns the path to the capture recognition JNI libraries.
	 * 
	 * @return Returns the path to the capture recognition JNI libraries.
	 */
	@Description(resourceKey = "CaptureNativePath_shortDescription", resourceBundleBaseName = "oracle_odc_resources_mbeans_mbeanResourceBundle")
	String getCaptureNativePath() throws Exception;

	/**
	 * Returns the path to the capture OIT JNI libraries.
	 * 
	 * @return Returns the path to the capture OIT JNI libraries.
	 */
	@Description(resourceKey = "OITNativePath_shortDescription", resourceBundleBaseName = "oracle_odc_resources_mbeans_mbeanResourceBundle")
	String getOITNativePath() throws Exception;

	/**
	 * Returns the maximum number of times a batch will try to be processed.
	 * 
	 * @return Returns the MaxBatchProcessingAttempts value.
	 */
	@Description(resourceKey = "MaxBatchProcessingAttempts_shortDescription", resourceBundleBaseName = "oracle_odc_resources_mbeans_mbeanResourceBundle")
	Integer getMaxBatchProcessingAttempts() throws Exception;

	/**
	 * Sets the maximum number of times a batch will try to be processed.
	 * 
	 * @param maxBatchProcessingAttempts The new MaxBatchProcessingAttempts value.
	 */
	void setMaxBatchProcessingAttempts(Integer maxBatchProcessingAttempts) throws Exception;

	/**
	 * Returns the comma delimited list of ODC Actions that will be auditable.
	 * 
	 * @return Returns the Auditable Actions.
	 */
	@Description(resourceKey = "AuditableActions_shortDescription", resourceBundleBaseName = "oracle_odc_resources_mbeans_mbeanResourceBundle")
	String getAuditableActions() throws Exception;

	/**
	 * Sets the comma delimited list of ODC Actions that will be auditable.
	 * 
	 * @param auditableActions The actions.
	 */
	void setAuditableActions(String auditableActions) throws Exception;

	/**
	 * Returns the JVM arguments used when launching a new JVM for a
	 * RecognitionService.
	 * 
	 * @return Returns the Recognition Service JVM args.
	 */
	@Description(resourceKey = "RecognitionJVMargs_shortDescription", resourceBundleBaseName = "oracle_odc_resources_mbeans_mbeanResourceBundle")
	String getRecognitionServiceJVMArgs() throws Exception;

	/**
	 * Sets the JVM arguments used when launching a new JVM for a
	 * RecognitionService.
	 * 
	 * @param recognitionServiceJVMArgs The recognition service JVM args.
	 */
	void setRecognitionServiceJVMArgs(String recognitionServiceJVMArgs) throws Exception;

	/**
	 * Sets the OIT timeout in msec.
	 * 
	 * @param oitTimeout The timeout.
	 */
	@Description(resourceKey = "OITTimeout_shortDescription", resourceBundleBaseName = "oracle_odc_resources_mbeans_mbeanResourceBundle")
	void setOITTimeout(Integer oitTimeout) throws Exception;

	/**
	 * Returns the OIT timeout in msec.
	 * 
	 * @return Returns the timeout.
	 */
	Integer getOITTimeout() throws Exception;

	/**
	 * Returns a comma delimited list of allowed cookies.
	 * 
	 * @return Returns the list of allowed cookies.
	 */
	@Description(resourceKey = "CookieAllowlist_shortDescription", resourceBundleBaseName = "oracle_odc_resources_mbeans_mbeanResourceBundle")
	String getCookieAllowlist() throws Exception;

	/**
	 * Sets a comma delimited list of allowed cookies.
	 * 
	 * @param cookieAllowlist A comma delimited list of cookie names.
	 */
	void setCookieAllowlist(String cookieAllowlist) throws Exception;

	/**
	 * Returns a comma delimited list of allowed packages in a script engine.
	 * 
	 * @return Returns the list of allowed packages.
	 */
	@Description(resourceKey = "ScriptEngineAllowedPackages_shortDescription", resourceBundleBaseName = "oracle_odc_resources_mbeans_mbeanResourceBundle")
	String getScriptEngineAllowedPackages() throws Exception;

	/**
	 * Sets a comma delimited list of allowed packages in a script engine.
	 * 
	 * @param scriptEngineAllowedPackages A comma delimited list of package names.
	 */
	void setScriptEngineAllowedPackages(String scriptEngineAllowedPackages) throws Exception;

	/**
	 * Returns the URL used to redirect a user upon logout.
	 * 
	 * @return Returns the logout redirect URL.
	 */
	@Description(resourceKey = "logoutRedirectURL_shortDescription", resourceBundleBaseName = "oracle_odc_resources_mbeans_mbeanResourceBundle")
	String getlogoutRedirectURL() throws Exception;

	/**
	 * Sets the URL used to redirect a user upon logout.
	 * 
	 * @param logoutRedirectURL The new logout redirect URL.
	 */
	void setlogoutRedirectURL(String logoutRedirectURL) throws Exception;

	/**
	 * Returns the URL used to redirect an admin user upon logout.
	 * 
	 * @return Returns the logout redirect URL.
	 */
	@Description(resourceKey = "AdminLogoutRedirectURL_shortDescription", resourceBundleBaseName = "oracle_odc_resources_mbeans_mbeanResourceBundle")
	String getAdminLogoutRedirectURL() throws Exception;

	/**
	 * Sets the URL used to redirect an admin user upon logout.
	 * 
	 * @param adminLogoutRedirectURL The new logout redirect URL.
	 */
	void setAdminLogoutRedirectURL(String adminLogoutRedirectURL) throws Exception;

	/**
	 * Returns the name or IP address of the SMTP server used to send the email
	 * after it has been processed.
	 * 
	 * @return The server host.
	 */
	@Description(resourceKey = "SMTPHost_shortDescription", resourceBundleBaseName = "oracle_odc_resources_mbeans_mbeanResourceBundle")
	String getSMTPHost() throws Exception;

	/**
	 * Sets the name or IP address of the SMTP server used to send the email after it
	 * has been processed.
	 * 
	 * @param smtpHost The new server host.
	 */
	void setSMTPHost(String smtpHost) throws Exception;

	/**
	 * Returns the TCP port of the SMTP server used to send the email after it has
	 * been processed.
	 * 
	 * @return The server port.
	 */
	@Description(resourceKey = "SMTPPort_shortDescription", resourceBundleBaseName = "oracle_odc_resources_mbeans_mbeanResourceBundle")
	Integer getSMTPPort() throws Exception;

	/**
	 * Sets the TCP port of the SMTP server used to send the email after it has been
	 * processed.
	 * 
	 * @param smtpPort The new server port.
	 */
	void setSMTPPort(Integer smtpPort) throws Exception;

	/**
	 * Returns the login username of the SMTP server used to send the email after it
	 * has been processed.
	 * 
	 * @return The server login username.
	 */
	@Description(resourceKey = "SMTPUserID_shortDescription", resourceBundleBaseName = "oracle_odc_resources_mbeans_mbeanResourceBundle")
	String getSMTPUserID() throws Exception;

	/**
	 * Sets the login username of the SMTP server used to send the email after it has
	 * been processed.
	 * 
	 * @param smtpUserID The new server login username.
	 */
	void setSMTPUserID(String smtpUserID) throws Exception;

	/**
	 * Sets the SMTP password.
	 * 
	 * @param smtpPassword The new password.
	 */
	@Description(resourceKey = "SMTPPassword_shortDescription", resourceBundleBaseName = "oracle_odc_resources_mbeans_mbeanResourceBundle")
	void setSMTPPassword(String smtpPassword) throws Exception;

	/**
	 * Returns if the SMTP server used to send email after it has been processed
	 * requires SSL.
	 * 
	 * @return SMTP require SSL.
	 */
	@Description(resourceKey = "SMTPSSL_shortDescription", resourceBundleBaseName = "oracle_odc_resources_mbeans_mbeanResourceBundle")
	Boolean getSMTPSSL() throws Exception;

	/**
	 * Sets if the SMTP server used to send email after it has been processed
	 * requires SSL.
	 * 
	 * @param smtpSSL Does the SMTP server require SSL.
	 */
	void setSMTPSSL(Boolean smtpSSL) throws Exception;

	/**
	 * Returns if the SMTP server used to send the email after it has been processed
	 * requires StartTLS.
	 * 
	 * @return SMTP require StartTLS.
	 */
	@Description(resourceKey = "SMTPStartTLS_shortDescription", resourceBundleBaseName = "oracle_odc_resources_mbeans_mbeanResourceBundle")
	Boolean getSMTPStartTLS() throws Exception;

	/**
	 * Sets if the SMTP server used to send the email after it has been processed
	 * requires StartTLS.
	 * 
	 * @param smtpStartTLS Does the SMTP server require StartTLS.
	 */
	void setSMTPStartTLS(Boolean smtpStartTLS) throws Exception;

	/**
	 * Returns the address used in the from field of the response email.
	 * 
	 * @return The sender address.
	 */
	@Description(resourceKey = "SMTPMessageFrom_shortDescription", resourceBundleBaseName = "oracle_odc_resources_mbeans_mbeanResourceBundle")
	String getSMTPMessageFrom() throws Exception;

	/**
	 * Sets the address to use in the from email on the response email.
	 * 
	 * @param smtpMessageFrom The new sender address.
	 */
	void setSMTPMessageFrom(String smtpMessageFrom) throws Exception;

	/**
	 * Returns the timeout that the recognition engine should use in milliseconds.
	 * 
	 * @return The recognition timeout.
	 */
	@Description(resourceKey = "AdvancedRecognitionTimeout_shortDescription", resourceBundleBaseName = "oracle_odc_resources_mbeans_mbeanResourceBundle")
	Integer getAdvancedRecognitionTimeout() throws Exception;

	/**
	 * Sets the timeout that the recognition engine should use. Valid values: Some
	 * integer value > 0
	 * 
	 * @param AdvancedRecognitionTimeout The new recognition timeout in
	 *                                   milliseconds.
	 */
	void setAdvancedRecognitionTimeout(Integer AdvancedRecognitionTimeout) throws Exception;

	/**
	 * Returns the symbologies that the recognition engine is looking for.
	 * 
	 * @return The symbologies.
	 */
	@Description(resourceKey = "AdvancedRecognitionSymbologies_shortDescription", resourceBundleBaseName = "oracle_odc_resources_mbeans_mbeanResourceBundle")
	String getAdvancedRecognitionSymbologies() throws Exception;

	/**
	 * Sets the symbologies the recognition engine should look for. Possible values
	 * include: * DDValuePresent * Symbology_BMPCodes * Symbology_BMPPDF *
	 * Symbology_RomanianPost * Symbology_AustralianPost *
	 * Symbology_UnitedStatesPostal * Symbology_KIX * Symbology_Matrix2of5 *
	 * Symbology_Matrix2of5Adjust * Symbology_Interleaved2of5 *
	 * Symbology_Interleaved2of5Adjust * Symbology_USPSPLANET * Symbology_USPSPOSTNET
	 * * Symbology_Code11 * Symbology_Code39 * Symbology_Code39Adjust * Symbology_PZN
	 * * Symbology_Telepen * Symbology_Pharma2of5 * Symbology_ITF14 * Symbology_UPCA
	 * * Symbology_UPCASupp5 * Symbology_UPCE * Symbology_UPCESupp5 *
	 * Symbology_EAN13 * Symbology_EAN13Supp5 * Symbology_EAN13Adjust *
	 * Symbology_EAN13Supp5Adjust * Symbology_EAN8 * Symbology_EAN8Adjust *
	 * Symbology_ISBN * Symbology_ISBNAdjust * Symbology_ISMN * Symbology_ISMNAdjust
	 * * Symbology_ISSN * Symbology_ISSNAdjust * Symbology_ISSNSupp2 *
	 * Symbology_ISSNSupp5 * Symbology_Code93 * Symbology_Code93Adjust *
	 * Symbology_Code93Shift * Symbology_Code93ShiftAdjust * Symbology_Code128 *
	 * Symbology_JP3OF9 * Symbology_Code128KIX * Symbology_Code128KIXAdjust *
	 * Symbology_Code128AI * Symbology_ISBT128 * Symbology_Pharma1D * Symbology_RSS14
	 * * Symbology_RSSLimited * Symbology_RSSExpanded * Symbology_TLCode39 *
	 * Symbology_TLITALY * Symbology_DataMatrix * Symbology_DATAMATRIXGS1 *
	 * Symbology_DATAMATRIXRP * Symbology_QRCode * Symbology_PHARMACODE *
	 * Symbology_PDF417 * Symbology_PDF417RP * Symbology_MicroPDF * Symbology_RoyalMail
	 * * Symbology_JAPPOST * Symbology_KIXBARCODE * Symbology_MRPCA3 *
	 * Symbology_MRPCA2 Example: Symbology_BMPCodes,Symbology_BMPPDF or leave blank
	 * for all.
	 * 
	 * @param AdvancedRecognitionSymbologies The comma seperated list of
	 *                                       symbologies.
	 */
	void setAdvancedRecognitionSymbologies(String AdvancedRecognitionSymbologies) throws Exception;

	/**
	 * Returns a comma delimited list of symbologies to enable in windows. Can be
	 * turned off if a windows sequence of images takes too long to load. Possible
	 * values include: Symbology_All, Symbology_Code39
	 * 
	 * @return The windows symbologies.
	 */
	@Description(resourceKey = "AdvancedWindowsEngineSymbologies_shortDescription", resourceBundleBaseName = "oracle_odc_resources_mbeans_mbeanResourceBundle")
	String getAdvancedWindowsEngineSymbologies() throws Exception;

	/**
	 * Sets a comma delimited list of symbologies to enable in windows. Can be turned
	 * off if a windows sequence of images takes too long to load. Possible values
	 * include: Symbology_All, Symbology_Code39
	 * 
	 * @param AdvancedWindowsEngineSymbologies The list of symbologies.
	 */
	void setAdvancedWindowsEngineSymbologies(String AdvancedWindowsEngineSymbologies) throws Exception;

	/**
	 * Returns the number of seconds between processing the queue of import jobs.
	 * 
	 * @return The time in seconds.
	 */
	@Description(resourceKey = "ImportJobRefreshInterval_shortDescription", resourceBundleBaseName = "oracle_odc_resources_mbeans_mbeanResourceBundle")
	Integer getImportJobRefreshInterval() throws Exception;

	/**
	 * Sets the number of seconds between processing the queue of import jobs.
	 * 
	 * @param ImportJobRefreshInterval The new interval.
	 */
	void setImportJobRefreshInterval(Integer ImportJobRefreshInterval) throws Exception;

	/**
	 * Returns the number of seconds that a new ODC import HA/DR token that has been
	 * issued is valid for.
	 * 
	 * @return The time in seconds.
	 */
	@Description(resourceKey = "ImportHATokenExpiration_shortDescription", resourceBundleBaseName = "oracle_odc_resources_mbeans_mbeanResourceBundle")
	Integer getImportHATokenExpiration() throws Exception;

	/**
	 * Sets the number of seconds that a new ODC import HA/DR token that has been
	 * issued is valid for.
	 * 
	 * @param importHATokenExpiration The time in seconds.
	 */
	void setImportHATokenExpiration(Integer importHATokenExpiration) throws Exception;

	/**
	 * Returns comma delimited directory list for folder import functionality. A list of
	 * all directories to scan for importing files.
	 * 
	 * @return The directory list.
	 */
	@Description(resourceKey = "FolderImportDirectoryList_shortDescription", resourceBundleBaseName = "oracle_odc_resources_mbeans_mbeanResourceBundle")
	String getFolderImportDirectoryList() throws Exception;

	/**
	 * Sets the comma delimited directory list for folder import functionality. A list of
	 * all directories to scan for importing files.
	 * 
	 * @param folderImportDirectoryList The new directory list.
	 */
	void setFolderImportDirectoryList(String folderImportDirectoryList) throws Exception;

	/**
	 * Reloads the folder import directory list.
	 * @return          the list of import paths.
	 */
	@Description(resourceKey = "reloadFolderImportDirectoryList_shortDescription", resourceBundleBaseName = "oracle_odc_resources_mbeans_mbeanResourceBundle")
	String reloadFolderImportDirectoryList() throws Exception;
	
	/**
	 * Returns the number of times the email processor should try to connect to a host before failing.
	 * @return the number of times the email processor should try to connect to a host before failing.
	 */
	@Description(resourceKey = "EMailProcessorConnectionRetries_shortDescription", resourceBundleBaseName = "oracle_odc_resources_mbeans_mbeanResourceBundle")
	Integer getEMailProcessorConnectionRetries() throws Exception;

	/**
	 * Sets the number of times the email processor should try to connect to a host before failing.
	 * @param num the number of retries.
	 */
	void setEMailProcessorConnectionRetries(Integer num) throws Exception;
	
	/**
	 * Returns the number of seconds that the email processor will attempt to connect to a host before failing.
	 * @return the number of seconds that the email processor will attempt to connect to a host before failing.
	 */
	@Description(resourceKey = "EMailProcessorConnectionTimeout_shortDescription", resourceBundleBaseName = "oracle_odc_resources_mbeans_mbeanResourceBundle")
	Integer getEMailProcessorConnectionTimeout() throws Exception;
	
	/**
	 * Sets the number of seconds that the email processor will attempt to connect to a host before failing.
	 * @param milliseconds the number of seconds that the email processor will attempt to connect to a host before failing.
	 */
	void setEMailProcessorConnectionTimeout(Integer milliseconds) throws Exception;
	
	/**
	 * Returns the number of seconds that email processor will allow connected operations to a host before failing.
	 * @return the number of seconds that email processor will allow connected operations to a host before failing.
	 */
	@Description(resourceKey = "EMailProcessorOperationTimeout_shortDescription", resourceBundleBaseName = "oracle_odc_resources_mbeans_mbeanResourceBundle")
	Integer getEMailProcessorOperationTimeout() throws Exception;
	
	/**
	 * Sets the number of seconds that email processor will allow connected operations to a host before failing.
	 * @param milliseconds the number of seconds that email processor will allow connected operations to a host before failing.
	 */
	void setEMailProcessorOperationTimeout(Integer milliseconds) throws Exception;
	
	
	/**
	 * Returns if JavaMail debugging is used in the email processor.
	 * @return if JavaMail debugging is used in the email processor.
	 */
	@Description(resourceKey = "EMailProcessorJavaMailDebug_shortDescription", resourceBundleBaseName = "oracle_odc_resources_mbeans_mbeanResourceBundle")
	Boolean getEMailProcessorJavaMailDebug() throws Exception;
	
	/**
	 * Sets if JavaMail debugging is used in the email processor. Should not be used in production.
	 * @param debug the setting for if JavaMail debugging is used in the email processor.
	 */
	void setEMailProcessorJavaMailDebug(Boolean debug) throws Exception;
	
	/**
	 * Returns the buffer size to use when transferring an email attachment during processing.
	 * @return the buffer size.
	 */
	@Description(resourceKey = "EMailProcessorJavaMailBufferSize_shortDescription", resourceBundleBaseName = "oracle_odc_resources_mbeans_mbeanResourceBundle")
	Integer getEMailProcessorJavaMailBufferSize() throws Exception;

	/**
	 * Sets the buffer size to use when transferring an email attachment during processing.
	 * @param size the buffer size.
	 */
	void setEMailProcessorJavaMailBufferSize(Integer size) throws Exception;
	
	/**
	 * Returns a comma delimited list of email properties that will be set onto each email transport.
	 * @return the email client properties.
	 */
	@Description(resourceKey = "EMailProcessorJavaMailProps_shortDescription", resourceBundleBaseName = "oracle_odc_resources_mbeans_mbeanResourceBundle")
	String getEMailProcessorJavaMailProps() throws Exception;

	/**
	 * Sets a comma delimited list of email properties that will be set onto each email transport.
	 * @param properties the email client properties.
	 */
	void setEMailProcessorJavaMailProps(String properties) throws Exception;
	
	/**
	 * Returns the number of seconds between checking for old and now unused import tokens
	 * @return the number of seconds between checking for old and now unused import tokens
	 */
	@Description(resourceKey = "OrphanedImportTokensCheckInterval_shortDescription", resourceBundleBaseName = "oracle_odc_resources_mbeans_mbeanResourceBundle")
	Integer getOrphanedImportTokensCheckInterval() throws Exception;

	/**
	 * Sets the number of seconds between checking for old and now unused import tokens
	 * @param seconds  the number of seconds between checking for old and now unused import tokens
	 */
	void setOrphanedImportTokensCheckInterval(Integer seconds) throws Exception;

	/**
	 * Returns the maximum number of property update actions which can be submitted in one OIT request. Relevant for Template-To-Process projects.
	 * @return the maximum number of property update actions which can be submitted in one OIT request
	 */
	@Description(resourceKey = "MaxPropertyUpdatesT2P_shortDescription", resourceBundleBaseName = "oracle_odc_resources_mbeans_mbeanResourceBundle")
	Integer getMaxPropertyUpdatesT2P() throws Exception;

	/**
	 * Sets the maximum number of property update actions which can be submitted in one OIT request. Relevant for Template-To-Process projects.
	 * @param i  the maximum number of property update actions which can be submitted in one OIT request
	 */
	void setMaxPropertyUpdatesT2P(Integer i) throws Exception;
	
	
	/**
	 * Returns if the email processor should disable PLAIN authentication even if the
	 * server reports supporting it.
	 * @return if the email processor should disable PLAIN authentication even if the server reports supporting it.
	 */
	@Description(resourceKey = "EMailProcessorDisablePlainAuth_shortDescription", resourceBundleBaseName = "oracle_odc_resources_mbeans_mbeanResourceBundle")
	Boolean getEMailProcessorDisablePlainAuth() throws Exception;
	
	/**
	 * Sets if the email processor should disable PLAIN authentication even if the
	 * server reports supporting it.
	 * @param bool if the email processor should disable PLAIN authentication even if the server reports supporting it.
	 */
	void setEMailProcessorDisablePlainAuth(Boolean bool) throws Exception;
	
	/**
	 * Returns the maximum printing layout for document conversion.
	 *
	 * @return String the max printing layout in OIT.
	 */
	@Description(resourceKey = "DocConversionMaxPaperSizeOIT_shortDescription", resourceBundleBaseName = "oracle_odc_resources_mbeans_mbeanResourceBundle")
	String getDocConversionMaxPaperSizeOIT() throws Exception;
	
	/**
	 * Sets the maximum paper size for printing documents in OIT. The value set here must be a valid PaperSize
	 * enum name value.
	 * @param maxPaperSize String representation of a PaperSize enum referencing a supported paper size.
	 */
	void setDocConversionMaxPaperSizeOIT(String maxPaperSize) throws Exception;
	
	/**
	 * Returns a comma delimited list of fully qualified paths to external binaries
	 * @return a comma delimited list of fully qualified paths to external binaries
	 */
	@Description(resourceKey = "ExternalProgramPaths_shortDescription", resourceBundleBaseName = "oracle_odc_resources_mbeans_mbeanResourceBundle")
	String getExternalProgramPaths() throws Exception;
	
	/**
	 * Sets a comma delimited list of fully qualified paths to external binaries
	 * @param properties a comma delimited list of fully qualified paths to external binaries
	 */
	void setExternalProgramPaths(String properties) throws Exception;
	
	/**
	 * Returns list of the client bundles currently installed on ODC Server
	 * @return list of the client bundles currently installed on ODC Server
	 */
	@Description(resourceKey = "getInstalledBundles_shortDescription", resourceBundleBaseName = "oracle_odc_resources_mbeans_mbeanResourceBundle")
	String getInstalledBundles() throws Exception;

	/**
	 * Trigger scan for client bundle updates
	 */
	
	@Description(resourceKey = "scanForClientBundles_shortDescription", resourceBundleBaseName = "oracle_odc_resources_mbeans_mbeanResourceBundle")
	List<String> scanForClientBundles() throws Exception;

	/**
	 * Delete specified project bundle
	 */
	
	@Description(resourceKey = "deleteBundle_shortDescription", resourceBundleBaseName = "oracle_odc_resources_mbeans_mbeanResourceBundle")
	void deleteBundle(@Name("bundleName") String bundleName) throws Exception;

	/**
	 * List workspaces
	 * @return list of workspaces
	 */
	
	@Description(resourceKey = "listWorkspaces_shortDescription", resourceBundleBaseName = "oracle_odc_resources_mbeans_mbeanResourceBundle")
	List<String> listWorkspaces() throws Exception;

	/**
	 * List batches for given workspace
	 * @return list of batches
	 */
	
	@Description(resourceKey = "listBatches_shortDescription", resourceBundleBaseName = "oracle_odc_resources_mbeans_mbeanResourceBundle")
	List<String> listBatches(@Name("workspaceID") String workspaceID) throws Exception;

	/**
	 * Export batch
	 * @param batchID to export
	 * @param exportFileName file
	 */
	
	@Description(resourceKey = "exportBatch_shortDescription", resourceBundleBaseName = "oracle_odc_resources_mbeans_mbeanResourceBundle")
	void exportBatch(@Name("batchID") String batchID, @Name("exportFileName") String exportFileName) throws Exception;

	/**
	 * Export given workspace
	 * @param workspaceID to export
	 * @param exportFileName file
	 */
	
	@Description(resourceKey = "exportWorkspace_shortDescription", resourceBundleBaseName = "oracle_odc_resources_mbeans_mbeanResourceBundle")
	void exportWorkspace(@Name("workspaceID") String workspaceID, @Name("exportFileName") String exportFileName) throws Exception;

	/**
	 * Imports given workspace file
	 * @param exportFileName workspace export file name
	 */
	
	@Description(resourceKey = "importWorkspace_shortDescription", resourceBundleBaseName = "oracle_odc_resources_mbeans_mbeanResourceBundle")
	void importWorkspace(@Name("exportFileName") String exportFileName) throws Exception;

	/**
	 * Clear specified batch lock
	 * @param batchID batch to unlock
	 */
	
	@Description(resourceKey = "clearBatchLock_shortDescription", resourceBundleBaseName = "oracle_odc_resources_mbeans_mbeanResourceBundle")
	void clearBatchLock(@Name("batchID") String batchID) throws Exception;

	/**
	 * List locked batches for given workspace
	 * @param workspaceID to list all locked batches
	 */
	
	@Description(resourceKey = "listLockedBatchesForWorkspace_shortDescription", resourceBundleBaseName = "oracle_odc_resources_mbeans_mbeanResourceBundle")
	List<String> listLockedBatchesForWorkspace(@Name("workspaceID") String workspaceID) throws Exception;

	/**
	 * Clone workspace from workspace file
	 * @param exportFileName workspace file name
	 * @param NewWorkspaceName newly created workspace name
	 * @param NewWorkspaceDescription newly created workspace description
	 */
	
	@Description(resourceKey = "cloneWorkspaceFromFile_shortDescription", resourceBundleBaseName = "oracle_odc_resources_mbeans_mbeanResourceBundle")
	void cloneWorkspaceFromFile(@Name("exportFileName") String exportFileName, @Name("NewWorkspaceName") String NewWorkspaceName, @Name("NewWorkspaceDescription") String NewWorkspaceDescription) throws Exception;

	/**
	 * Clone workspace from existing workspace ID
	 * @param workspaceID workspace ID name
	 * @param NewWorkspaceName newly created workspace name
	 * @param NewWorkspaceDescription newly created workspace description
	 */
	
	@Description(resourceKey = "cloneWorkspaceFromID_shortDescription", resourceBundleBaseName = "oracle_odc_resources_mbeans_mbeanResourceBundle")
	void cloneWorkspaceFromID(@Name("workspaceID") String workspaceID, @Name("NewWorkspaceName") String NewWorkspaceName, @Name("NewWorkspaceDescription") String NewWorkspaceDescription) throws Exception;

	/**
	 * List import HA tokens for specified workspace
	 * @param workspaceID the workspace
	 */
	
	@Description(resourceKey = "listImportHATokens_shortDescription", resourceBundleBaseName = "oracle_odc_resources_mbeans_mbeanResourceBundle")
	List<String> listImportHATokens(@Name("workspaceID") String workspaceID) throws Exception;

	/**
	 * Delete specified Import HA token
	 * @param tokenID to delete
	 */
	
	@Description(resourceKey = "deleteImportHAToken_shortDescription", resourceBundleBaseName = "oracle_odc_resources_mbeans_mbeanResourceBundle")
	void deleteImportHAToken(@Name("tokenID") String tokenID) throws Exception;

	/**
	 * Checks if the specified Import HA token exists
	 * @return true if token exists
	 */
	
	@Description(resourceKey = "checkImportHATokenExists_shortDescription", resourceBundleBaseName = "oracle_odc_resources_mbeans_mbeanResourceBundle")
	boolean checkImportHATokenExists(@Name("tokenID") String tokenID) throws Exception;

	/**
	 * Gets if the specified Import HA Token has expired
	 * @return true if token has expired
	 */
	
	@Description(resourceKey = "hasImportHATokenExpired_shortDescription", resourceBundleBaseName = "oracle_odc_resources_mbeans_mbeanResourceBundle")
	boolean hasImportHATokenExpired(@Name("tokenID") String tokenID) throws Exception;

	/**
	 * Gets value of object property
	 * @param workspaceName name of the workspace
	 * @param className class name
	 * @param objectIdentifier object identifer
	 * @param propertyName property name
	 * @return value
	 */

	@Description(resourceKey = "getObjectProperty_shortDescription", resourceBundleBaseName = "oracle_odc_resources_mbeans_mbeanResourceBundle")
	String getObjectProperty(@Name("workspaceName") String workspaceName, @Name("className") String className, @Name("objectIdentifier") String objectIdentifier, @Name("propertyName") String propertyName) throws Exception;

	/**
	 * Set the object property value
	 * @param workspaceName name of the workspace
	 * @param className class name
	 * @param objectIdentifier object identifer
	 * @param propertyAssignmentString property assignment string
	 */
	@Description(resourceKey = "setObjectProperty_shortDescription", resourceBundleBaseName = "oracle_odc_resources_mbeans_mbeanResourceBundle")
	void setObjectProperty(@Name("workspaceName") String workspaceName, @Name("className") String className, @Name("objectIdentifier") String objectIdentifier, @Name("propertyAssignmentString") String propertyAssignmentString) throws Exception;

	/**
	 * Set username and password 
	 * @param workspaceName name of the workspace
	 * @param className class name
	 * @param objectIdentifier object identifer
	 * @param userName user name
	 * @param password password
	 */

	@Description(resourceKey = "setObjectCredentials_shortDescription", resourceBundleBaseName = "oracle_odc_resources_mbeans_mbeanResourceBundle")
	void setObjectCredentials(@Name("workspaceName") String workspaceName, @Name("className") String className, @Name("objectIdentifier") String objectIdentifier, @Name("userName") String userName, @Name("password") String password) throws Exception;

	/**
	 * Update script and compile
	 * @param workspaceName name of the workspace
	 * @param scriptName script name
	 * @param scriptFile script file
	 */
	
	@Description(resourceKey = "updateScript_shortDescription", resourceBundleBaseName = "oracle_odc_resources_mbeans_mbeanResourceBundle")
	void updateScript(@Name("workspaceName") String workspaceName, @Name("scriptName") String scriptName, @Name("scriptFile") String scriptFile) throws Exception;

	/**
	 * Performs Template to Process Workspace Copy operation
	 * @return Exported Workspace Data
	 */
	
	@Description(resourceKey = "t2pCopy_shortDescription", resourceBundleBaseName = "oracle_odc_resources_mbeans_mbeanResourceBundle")
	@Visibility(VisibilityLevel.Advanced)
	String t2pCopy() throws Exception;

	/**
	 * Performs Template to Process Workspace Paste operation
	 * @param t2pExportedData Exported Workspace Data from Copy operation
	 */
	
	@Description(resourceKey = "t2pPaste_shortDescription", resourceBundleBaseName = "oracle_odc_resources_mbeans_mbeanResourceBundle")
	@Visibility(VisibilityLevel.Advanced)
	void t2pPaste(@Name("t2pExportedData") String t2pExportedData) throws Exception;

	/**
	 * Exports IMAP Email message as file.
	 * @param emailServerName name of the server. 
	 * @param port port number. 
	 * @param iMAPConnectionSecurity connection security (NONE = 0, SSL = 1, STARTTLS = 2). 
	 * @param emailAddress The user's email address. 
	 * @param password password. 
	 * @param messageId Identifier of the email message. 
	 * @param searchFolder Name of the search Folder. 
	 * @param exportFileName output file name.  
	 */
            
	@Description(resourceKey = "exportIMAPEmailMessage_shortDescription", resourceBundleBaseName = "oracle_odc_resources_mbeans_mbeanResourceBundle")
	void exportIMAPEmailMessage(@Name("emailServerName") String emailServerName, 
			@Name("port") Integer port,
			@Name("iMAPConnectionSecurity") Integer iMAPConnectionSecurity,
			@Name("emailAddress") String emailAddress, 
			@Name("password") String password,
			@Name("messageId") String messageId,
			@Name("searchFolder") String searchFolder,
			@Name("exportFileName") String exportFileName) 
                   throws Exception;

	/**
	  * Exports Exchange Email message as file.
	  * @param exchangeServiceURL URL of the Exchange server. 
	  * @param emailAddress The user's email address. 
	  * @param password password. 
	  * @param messageId Identifier of the email message. 
	  * @param searchFolder Name of the search Folder. 
	  * @param exportFileName output file name.  
	  */
	@Description(resourceKey = "exportEWSEmailMessage_shortDescription", resourceBundleBaseName = "oracle_odc_resources_mbeans_mbeanResourceBundle")
	void exportEWSEmailMessage(@Name("exchangeServiceURL") String exchangeServiceURL, 
			@Name("emailAddress") String emailAddress, 
			@Name("password") String password, 
			@Name("messageId") String messageId,
			@Name("searchFolder") String searchFolder,
			@Name("exportFileName") String exportFileName)
                   throws Exception;

	/**
	 * Delete specified Batches by given IDs.
	 * @param batchIDs batch(es) to delete. 
	 * @return List of unity batch IDs in format WorkpaceName|BatchID. 
	 */
	@Description(resourceKey = "deleteBatches_shortDescription", resourceBundleBaseName = "oracle_odc_resources_mbeans_mbeanResourceBundle")
	List<String> deleteBatches(@Name("batchIDs") String batchIDs) throws Exception;

}
