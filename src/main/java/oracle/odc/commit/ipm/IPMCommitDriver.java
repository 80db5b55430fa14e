/*
 * Commits documents to an imaging server through IPMSystem, in the way the commit profile chooses:
 * directly, creating one imaging document per capture document in the chosen application (or, with
 * append on, adding the document's pages to the single document the saved search finds), or
 * through the imaging input agent, by copying each document file into a batch folder under the
 * configured input folder and writing one delimited record per file for the chosen input
 * definition. validateDriverConfig and initDriverState load the configuration; beginCommit signs in
 * with the profile's stored credential and picks the application or input definition;
 * releaseDocument maps the document's values to the imaging fields and commits them; endCommit
 * signs out.
 */
package oracle.odc.commit.ipm;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import oracle.odc.commit.CommitDriver;
import oracle.odc.commit.CommitDriverCommonMetadata;
import oracle.odc.commit.CommitDriverInformation;
import oracle.odc.commit.CommitEventObject;
import oracle.odc.data.IndexValue;
import oracle.odc.entity.CommitProfileEntity;
import oracle.odc.entity.DocumentCommitResultEntity;
import oracle.odc.entity.DocumentEntity;
import oracle.odc.exception.CaptureException;
import oracle.odc.exception.CommitException;
import oracle.odc.workspacemanager.WorkspaceManagerSession;
import oracle.security.jps.service.credstore.PasswordCredential;

/**
 * Only config survives serialization; the imaging session is made again by every beginCommit.
 */
public class IPMCommitDriver implements CommitDriver, Serializable, IPMCommitErrorConstants {
	private static final long serialVersionUID = 1L;
	private static final String DRIVER_NAME = IPMResourceManager.getString("DRIVER_NAME");
	private static final String DRIVER_VERSION = "1.0.0";

	private transient CommitDriverInformation driverInfo = new CommitDriverInformation();
	/**
	 * Set by initDriverState, which validateDriverConfig also calls; every commit method reads it.
	 */
	private IPMCommitConfiguration config;
	/**
	 * The signed-in session of the current commit, from beginCommit to endCommit.
	 */
	private transient IPMSystem ipmSystem;

	public IPMCommitDriver() {
		driverInfo.setDocFormatSupport(Boolean.FALSE);
		driverInfo.setDriverName(DRIVER_NAME);
		driverInfo.setDriverVersion(DRIVER_VERSION);
	}

	@Override
	public CommitDriverInformation getDriverInformation() {
		return driverInfo;
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		driverInfo = new CommitDriverInformation();
		driverInfo.setDocFormatSupport(Boolean.FALSE);
		driverInfo.setDriverName(DRIVER_NAME);
		driverInfo.setDriverVersion(DRIVER_VERSION);
	}

	/**
	 * Signs in and makes the configured application (direct commit) or input definition (input
	 * agent commit) current. For an input agent commit it also checks the input agent folder
	 * against the server's allowed folders, creates the batch folder under the input folder and
	 * names the record file after the batch; for a direct commit with append on it picks the saved
	 * search.
	 */
	@Override
	public void beginCommit(CommitEventObject event) throws CommitException {
		PasswordCredential pc;
		try {
			WorkspaceManagerSession wms = event.getWorkspaceManager();
			String workspaceID = event.getBatch().getWorkspace().getWorkspaceID();
			String profileID = event.getCommitProfile().getProfileID();
			pc = (PasswordCredential) wms.loadCredentialForProcessing(workspaceID, profileID, profileID);
		} catch (Exception ex) {
			throw new CommitException(ERR_LOADCREDENTIAL, IPMResourceManager.getString("ERR_LOADCREDENTIAL"), ex);
		}
		if (pc == null) {
			throw new CommitException(ERR_LOADCREDENTIAL, IPMResourceManager.getString("ERR_LOADCREDENTIAL"));
		}

		Locale locale = event.getCommitProfile().getDefaultLocale();
		if (locale == null) {
			locale = Locale.getDefault();
		}

		ipmSystem = new IPMSystem();
		ipmSystem.setLogger(event.getLogger());
		ipmSystem.login(pc.getName(), pc.getPassword(), config.getUrl(), locale, config.getPolicy());

		FieldMappings mappings = config.getMappings();
		if (config.isFilerCommit()) {
			ipmSystem.setCurrentInputDef(mappings.getName(), mappings.getId());
			ipmSystem.loadInputDirs();
			ipmSystem.setInputAgentDir(config.getInputAgentDir());

			// The records name the images as input agent folder/batch ID/file, so the batch
			// folder sits directly under the input folder the agent reads.
			String batchID = event.getBatch().getId();
			File imageDir = new File(config.getInputDir(), batchID);
			if (!imageDir.isDirectory() && !imageDir.mkdirs()) {
				throw new CommitException(ERR_CREATEIMAGEDIR,
						IPMResourceManager.getFormattedString("ERR_CREATEIMAGEDIR", new Object[] { imageDir.getAbsolutePath() }));
			}
			ipmSystem.setImageDir(imageDir);
			ipmSystem.generateOutputFileName(batchID);
		} else {
			ipmSystem.setCurrentApp(mappings.getName(), mappings.getId());
			if (config.isAppend()) {
				ipmSystem.setCurrentSearch(config.getSearchName(), config.getSearchID());
			}
		}
	}

	/**
	 * Signs out; called even when beginCommit failed, so there may be no session.
	 */
	@Override
	public void endCommit(CommitEventObject event) throws CommitException {
		if (ipmSystem != null) {
			try {
				ipmSystem.logout();
			} finally {
				ipmSystem = null;
			}
		}
	}

	/**
	 * Returns the serialized configuration, or null when none has been loaded.
	 */
	@Override
	public byte[] getDriverState() throws CaptureException {
		byte[] configData = null;
		if (config != null) {
			try {
				configData = config.serializeToByteArray();
			} catch (IOException e) {
				throw new CaptureException(IPMResourceManager.getString("ERR_SAVE_DRIVER_STATE"), e);
			}
		}
		return configData;
	}

	@Override
	public void initDriverState(byte[] state) throws CaptureException {
		try {
			config = IPMCommitConfiguration.deserializeFromByteArray(state);
		} catch (Exception e) {
			throw new CaptureException(IPMResourceManager.getString("ERR_LOAD_DRIVER_STATE"), e);
		}
	}

	/**
	 * Makes the document file name absolute in the working directory, where the document is
	 * exported to and where releaseDocument takes it from.
	 */
	@Override
	public void preReleaseDocument(CommitEventObject event) throws CommitException {
		File documentFile = new File(event.getWorkingDirectory(), event.getDocumentFileName());
		event.setDocumentFileName(documentFile.getAbsolutePath());
	}

	/**
	 * Commits the exported document file with the mapped values. The imaging commit takes no
	 * attachments: they are left out and marked committed for this profile, so the document counts
	 * as done.
	 */
	@Override
	public void releaseDocument(CommitEventObject event) throws CommitException {
		HashMap<String, DocField> docFields = getDocFields(event);
		List<String> docPages = new ArrayList<String>();
		docPages.add(event.getDocumentFileName());

		ipmSystem.checkRequiredFields(docFields);
		if (config.isFilerCommit()) {
			ipmSystem.commitDocumentInput(docFields, docPages, event.getCommitProfile().getEncoding());
		} else {
			// Searching needs a saved search, which beginCommit picks only with append on.
			boolean search = config.isAppend() && ipmSystem.getCurrSearch() != null;
			ipmSystem.commitDocumentDirect(docFields, docPages, search);
		}

		for (DocumentEntity attachment : event.getDocument().getAttachments()) {
			findCommitResultForProfile(attachment, event.getCommitProfile()).setResult(true);
		}
	}

	@Override
	public void postReleaseDocument(CommitEventObject event) throws CommitException {
	}

	/**
	 * Loads the configuration and checks that a commit can start: the profile has a stored user
	 * name and password, a valid URL and an application or input definition, and an input agent
	 * commit has an input folder. Every problem found goes into one CaptureException, one per line.
	 */
	@Override
	public void validateDriverConfig(byte[] state, CommitEventObject event) throws CaptureException {
		if (state == null || state.length == 0) {
			throw new CaptureException(IPMResourceManager.getString("ERR_CONFIG_EMPTY"));
		}
		initDriverState(state);

		List<String> errors = new ArrayList<String>();

		WorkspaceManagerSession wms = event.getWorkspaceManager();
		String workspaceID = event.getBatch().getWorkspace().getWorkspaceID();
		String profileID = event.getCommitProfile().getProfileID();
		PasswordCredential pc = (PasswordCredential) wms.loadCredentialForProcessing(workspaceID, profileID, profileID);
		String userName = null;
		char[] password = null;
		if (pc != null) {
			userName = pc.getName();
			password = pc.getPassword();
		}
		if (userName == null || userName.isEmpty()) {
			errors.add(IPMResourceManager.getString("TXT_EMPTYUSERNAME"));
		}
		if (password == null || password.length == 0) {
			errors.add(IPMResourceManager.getString("TXT_EMPTYPASSWORD"));
		}

		if (config.getUrl() == null || config.getUrl().trim().isEmpty()) {
			errors.add(IPMResourceManager.getString("TXT_EMPTYURL"));
		} else {
			try {
				IPMCommitConfiguration.validateUrl(config.getUrl());
			} catch (IllegalArgumentException e) {
				errors.add(e.getMessage());
			}
		}

		if (config.getMappings() == null || config.getMappings().getId() == 0) {
			errors.add(IPMResourceManager.getString("TXT_NOAPPLICATION"));
		}

		if (config.isFilerCommit() && (config.getInputDir() == null || config.getInputDir().trim().isEmpty())) {
			errors.add(IPMResourceManager.getString("TXT_EMPTYINPUTDIR"));
		}

		if (errors.size() > 0) {
			StringBuilder sb = new StringBuilder();
			for (String error : errors) {
				if (sb.length() > 0) {
					sb.append("\n");
				}
				sb.append(error);
			}
			throw new CaptureException(sb.toString());
		}
	}

	/**
	 * Gives each mapped imaging field the value of its capture field: a common metadata value
	 * (dates as UTC strings) or else the document's index value. Fields whose capture field the
	 * document has no value entry for get no DocField, so IPMSystem uses the field default.
	 */
	private HashMap<String, DocField> getDocFields(CommitEventObject event) {
		HashMap<String, DocField> docFields = new HashMap<String, DocField>();
		for (FieldMapping mapping : config.getMappings().values()) {
			String captureField = mapping.getCaptureField();
			if (captureField == null || captureField.isEmpty()) {
				continue;
			}
			String value = CommitDriverCommonMetadata.getCommonMetadataValue(captureField, event, null);
			if (value == null) {
				IndexValue indexValue = getIndexValue(event.getDocument(), captureField);
				if (indexValue == null) {
					continue;
				}
				value = (indexValue.getFieldValue() != null ? indexValue.getFieldValue() : "");
			}
			event.getLogger().info(IPMResourceManager.getFormattedString("LOG_MAPFIELD",
					new Object[] { mapping.getIpmField(), value }));
			docFields.put(mapping.getIpmField(), new DocField(mapping.getIpmField(), value));
		}
		return docFields;
	}

	/**
	 * The document's index value of the field ID, or null when it has none.
	 */
	private IndexValue getIndexValue(DocumentEntity document, String fieldID) {
		for (IndexValue indexValue : document.getIndexes()) {
			if (indexValue.getFieldID().equals(fieldID)) {
				return indexValue;
			}
		}
		return null;
	}

	/**
	 * Looks up the document's result by profile ID; when there is none, a new one linked to the
	 * document and the profile is added to the document's results.
	 */
	private DocumentCommitResultEntity findCommitResultForProfile(DocumentEntity document, CommitProfileEntity cpe) {
		for (DocumentCommitResultEntity drre : document.getCommitResults()) {
			CommitProfileEntity resultProfileEntity = drre.getCommitProfile();
			if ((resultProfileEntity != null) &&
					(resultProfileEntity.getProfileID().equals(cpe.getProfileID()))) {
				return drre;
			}
		}
		DocumentCommitResultEntity result = new DocumentCommitResultEntity();
		result.setResultID(UUID.randomUUID().toString());
		result.setDocumentEntity(document);
		result.setCommitProfile(cpe);
		result.setCommitProfileName(cpe.getProfileName());
		document.getCommitResults().add(result);
		return result;
	}
}
