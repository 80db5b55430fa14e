/*
 * Fills in the index values of each document in several passes that run in a fixed order for every
 * document. First, a missing value list is built from the workspace index definitions. Next, job
 * fields overwrite their entries, and an optional database lookup then copies columns from a
 * matching row. After that, index-definition auto-populate rules fill only the entries that are
 * still empty, and finally the script hook determineIndexValues runs. Scripts share state through
 * the processor context: the current document, the lookup value and the cancel flag are written
 * there before each script call.
 */
package oracle.odc.recognitionprocessor;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import javax.script.ScriptException;

import oracle.odc.data.DBSearchFieldInfo;
import oracle.odc.data.DBSearchResultRow;
import oracle.odc.data.DBSearchResults;
import oracle.odc.data.IndexValue;
import oracle.odc.dbsearchmanager.DBSearchManagerSession;
import oracle.odc.entity.BatchStatusEntity;
import oracle.odc.entity.DocumentTypeEntity;
import oracle.odc.entity.IndexDefinitionEntity;
import oracle.odc.exception.CaptureException;
import oracle.odc.recognition.RecognitionJob;
import oracle.odc.recognition.RecognitionJobField;
import oracle.odc.scriptmanager.CaptureScriptEngines;
import oracle.odc.util.DateUtil;
import oracle.odc.util.NetworkUtil;

public class IndexPhase {
	
	/**
	 * Used only by databaseLookup to run the job's configured search.
	 */
	private DBSearchManagerSession dbsms;
	private RecognitionProcessorContext rpCtx;

	public IndexPhase(RecognitionProcessorContext rpCtx, DBSearchManagerSession dbsms) {
		this.rpCtx = rpCtx;
		this.dbsms = dbsms;
	}
	
	/**
     * Processes a list of ProcessorDocuments and sets the autopopulate values.
     * @param docs
     * @throws CaptureException
     */
	public void indexDocuments(List<ProcessorDocument> docs) throws CaptureException {
		RecognitionJob job = rpCtx.getJob();
		for (int i = 0; i < docs.size(); i++) {
			ProcessorDocument doc = docs.get(i);
			// Initialize the document Index values
			if (doc.getIndexValues() == null || doc.getIndexValues().isEmpty())
				doc.setIndexValues(initIndexValues(job.getJobFields()));
			rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_INDEX_BEGINDOC"), new Object[] {i} );
			// Order matters here. Job-field values are written first so that a lookup by index
			// field can read them. The lookup then overwrites the fields it matches, and
			// definition defaults run last so they fill only what is still empty.
			determineDocIndexes(doc, job.getJobFields());
			rpCtx.setDocument(doc);
			databaseLookup(doc, job);
			populateIndexDefDefault(doc);
			// Cleared so that a cancel set during an earlier script call does not carry over into
			// this document's hook.
			rpCtx.setCancelAction(false);
			// The document is published in the context so the script can read and change its index
			// values.
			rpCtx.setDocument(doc);
			invokeScriptMethod("determineIndexValues");
		}
    }
	
	/**
     * Gets the IndexDefinition metadata for the ID specified.
     * @param id
     * @return
     */
	private IndexDefinitionEntity getMetadata(String id) {
		// Linear search that returns the first definition whose field ID equals id, or null when
		// none matches; callers must handle null.
		List<IndexDefinitionEntity> indexDefs = rpCtx.getWorkspaceEntity().getIndexDefinitions();
		for (Iterator<IndexDefinitionEntity> itDef = indexDefs.iterator(); itDef.hasNext();) {
			IndexDefinitionEntity def = itDef.next();
			if (def.getIndexFieldID().equals(id))
				return def;
		}
		return null;
	}
	
	/**
     * Populates the AutoPopulate/DefaultValue values in the IndexValue. The
     * AutoPopulate = none is ignored. The IndexValues that are auto populated
     * are only set if the value is null or empty.
     * @param doc
     */
	private void populateIndexDefDefault(ProcessorDocument doc) {
		for (Iterator<IndexValue> itIndex = doc.getIndexValues().iterator(); itIndex.hasNext();) {
			IndexValue iv = itIndex.next();
			IndexDefinitionEntity def = getMetadata(iv.getFieldID());
			String defaultValue = null;
			// Only empty values that have a known definition are filled, so values set by job
			// fields, the lookup or the batch's earlier index data are kept.
			if ((iv.getFieldValue() == null || iv.getFieldValue().isEmpty())
					&& def != null) {
				// Each branch compares the definition's auto-populate code with one constant; a
				// code that matches none of them leaves the value empty.
				if (def.getAutoPopulate().equals(IndexDefinitionEntity.AP_BATCH_NAME)) {
					defaultValue = rpCtx.getBle().getBatchName();
					iv.setFieldValue(defaultValue);
				} else if (def.getAutoPopulate().equals(IndexDefinitionEntity.AP_BATCH_PRIORITY)) {
					// Priority and status are written only when present; when they are absent the
					// value stays empty.
					Integer priority = rpCtx.getBle().getBatch().getPriority();
					if (priority != null)
						iv.setFieldValue(priority.toString());
				} else if (def.getAutoPopulate().equals(IndexDefinitionEntity.AP_BATCH_STATUS)) {
					BatchStatusEntity status = rpCtx.getBle().getBatch().getStatus();
					if (status != null)
						iv.setFieldValue(status.getValue());
				} else if (def.getAutoPopulate().equals(IndexDefinitionEntity.AP_COMPUTER_NAME)) {
					defaultValue = NetworkUtil.getComputerName();
					iv.setFieldValue(defaultValue);
				} else if (def.getAutoPopulate().equals(IndexDefinitionEntity.AP_CURRENT_DATE)) {
					// Date auto-populate values are stored as UTC strings.
					defaultValue = DateUtil.toUTCString(new Date());
					iv.setFieldValue(defaultValue);
				} else if (def.getAutoPopulate().equals(IndexDefinitionEntity.AP_DEFAULT_VALUE)) {
					defaultValue = def.getDefaultValue();
					iv.setFieldValue(defaultValue);
				} else if (def.getAutoPopulate().equals(IndexDefinitionEntity.AP_DOCUMENT_TYPE)) {
					// Null when the document has no type ID or the ID matches no workspace
					// document type.
					defaultValue = getDocTypeName(doc.docTypeID);
					iv.setFieldValue(defaultValue);
				} else if (def.getAutoPopulate().equals(IndexDefinitionEntity.AP_PROFILE_NAME)) {
					// The profile name auto-populate takes the recognition job's name.
					defaultValue = rpCtx.getJob().getJobName();
					iv.setFieldValue(defaultValue);
				} else if (def.getAutoPopulate().equals(IndexDefinitionEntity.AP_SCAN_DATE)) {
					defaultValue = DateUtil.toUTCString(rpCtx.getBle().getBatch().getDateTime());
					iv.setFieldValue(defaultValue);
				} else if (def.getAutoPopulate().equals(IndexDefinitionEntity.AP_USER_ID)) {
					defaultValue = rpCtx.getBle().getUserID();
					iv.setFieldValue(defaultValue);
				}
			}
		}
	}
	
	/**
     * Returns the DocumentTypeName.
     * @param id
     * @return
     */
	private String getDocTypeName(String id) {
		// A null id returns at once, so the loop never compares against null.
		if (id == null)
			return null;
		List<DocumentTypeEntity> docTypes = rpCtx.getWorkspaceEntity().getDocumentTypes();
		for (Iterator<DocumentTypeEntity> it = docTypes.iterator(); it.hasNext();) {
			DocumentTypeEntity docType = it.next();
			if (docType.getDocTypeID().equals(id))
				return docType.getDocTypeName();
		}
		return null;
	}
	/**
     * Executes the script method by the name passed-in.
     * @param methodName
     * @throws CaptureException
     */
	private void invokeScriptMethod(String methodName) throws CaptureException {
		// Hooks run only when the job names a script; otherwise every hook is a no-op and the
		// context values set for it go unread.
		if (rpCtx.getJob().getScriptID() == null || rpCtx.getJob().getScriptID().isEmpty())
			return;

		try {
			// The context is passed to the script as its only argument, which is how the script
			// reaches the document, lookup value and cancel flag.
			CaptureScriptEngines.invokeFunction(rpCtx.getScriptEngine(), methodName, rpCtx);
		} catch (ScriptException e) {
			// A script error aborts the phase as a CaptureException.
			throw new CaptureException(e);
		} catch (NoSuchMethodException e) {
			// A script without this hook is treated as normal: the event is logged at FINEST and
			// processing continues.
			rpCtx.getLogger().log(Level.FINEST, rpCtx.getResourceManager().getString("SCRIPT_NOSUCHMETHOD"), new Object[] {methodName, e});
		} finally {
			// Runs in every case, so the call is logged even when it failed or the method was
			// missing.
			rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("SCRIPT_METHODCALLED"), new Object[] {methodName});
		}
	}

	/**
     * Executes the database lookup based on the settings from the Recognition Job.
     * @param doc
     * @param job
     * @throws CaptureException
     */
	private void databaseLookup(ProcessorDocument doc, RecognitionJob job) throws CaptureException {
		String lookupValue = null;
		// The lookup value comes either from an index field, which already holds any job-field
		// value, or from the first valid barcode with the configured name. Any other lookup mode
		// leaves the value null, and the lookup is skipped.
		if (job.getDblookupUsing().intValue() == RecognitionJob.DBLOOKUP_INDEXFIELD.intValue()) {
			lookupValue = getFieldValue(doc, job.getDblookupIndexDefID());
		} else if (job.getDblookupUsing().intValue() == RecognitionJob.DBLOOKUP_BARCODE.intValue()
				&& job.getDblookupBarcodeField() != null) {
			lookupValue = getBarcodeValue(doc, job.getDblookupBarcodeField().getBarcodeName());
		}

		rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_INDEX_LOOKUPVALUE"), new Object[] { lookupValue });

		// The lookup needs a value, a profile and a search field; if any one is missing, nothing
		// is searched.
		if (lookupValue == null || job.getDblookupProfile() == null
				|| job.getDblookupSearchField() == null)
			return;
		
		// The value is placed in the context so beginDatabaseLookup can rewrite it or cancel; it
		// is read back after the call.
		rpCtx.setDbLookupValue(lookupValue);
		rpCtx.setCancelAction(false);
		invokeScriptMethod("beginDatabaseLookup");
		if (rpCtx.isCancelAction())
			return;
		lookupValue = rpCtx.getDbLookupValue();

		DBSearchResults results = dbsms.execDBSearch(job.getDblookupProfile(), job
				.getDblookupSearchField(), lookupValue, null, null, null, null,
				null, null);
		List<DBSearchResultRow> resultList = results.getResultsList();

		// With no rows, only the no-commit action marks the document as failed and adds a comment;
		// any other action leaves the values unchanged.
		if (resultList == null || resultList.size() == 0) {
			rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_INDEX_NORECORDS"));	//$NON-NLS-1$
			if (job.getDblookupNoMatchAction().intValue() == RecognitionJob.DBNOMATCH_NOCOMMIT.intValue()) {
				doc.setFailureStatus(4);
				doc.setComment(rpCtx.getResourceManager().getString("LOG_INDEX_NORESULTS"));	//$NON-NLS-1$
				rpCtx.getLogger().log(Level.WARNING, rpCtx.getResourceManager().getString("LOG_INDEX_NORESULTSTATUS"));	//$NON-NLS-1$
			}
		} else if (resultList.size() > 1) {
			rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_INDEX_MULTIRECORDS"));	//$NON-NLS-1$
			// With several rows, only the use-first action copies row 0; any other action leaves
			// the values unchanged.
			if (job.getDblookupMultipleRecordAction().intValue() == RecognitionJob.DBMULTIPLERECORD_USEFIRST.intValue()) {
				updateSearchResult(doc, resultList.get(0), results
						.getFieldInfoList());
			}
		} else {
			rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_INDEX_ONERECORD"));	//$NON-NLS-1$
			updateSearchResult(doc, resultList.get(0), results.getFieldInfoList());
		}
	}
	
	/**
     * Updates the list of IndexValues for the document.
     * @param doc
     * @param resultRow
     * @param defs
     */
	private void updateSearchResult(ProcessorDocument doc,
			DBSearchResultRow resultRow, List<DBSearchFieldInfo> defs) {
		List<String> values = resultRow.getResults();

		rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_INDEX_UPDATELOOKUPRESULT")); //$NON-NLS-1$
		if (values == null || defs == null)
			return;

		// Columns are paired with values by position. For example, field infos for index
		// definitions A and B with values ["x","y"] set A to x and B to y.
		for (int i = 0; i < defs.size(); i++) {
			String id = defs.get(i).getCaptureIndexDefID();
			String value = values.get(i);
			
			rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_INDEX_UDPATEVALUE"), new Object[] {defs.get(i).getDbColumnName(), value});
			// A definition ID that is not in the document's list is ignored, because
			// updateIndexValue adds no entries.
			updateIndexValue(doc.getIndexValues(), id, value);
		}
	}
	
	/**
     * Returns the value of a field by ID
     * @param doc
     * @param id
     * @return
     */
	private String getFieldValue(ProcessorDocument doc, String id) {
		// Returns the first match; null means the field is absent or has no value.
		for (IndexValue index : doc.getIndexValues()) {
			if (index.getFieldID().equals(id))
				return index.getFieldValue();
		}
		return null;
	}
	
	/**
     * Updates the list of index values based on the job fields and the auto populate methods.
     * @param doc
     * @param jobFields
     */
	private void determineDocIndexes(ProcessorDocument doc, List<RecognitionJobField> jobFields) {
		for (RecognitionJobField jobField : jobFields) {
			String value = null;
			// Each job field picks one source by its auto-populate code. Unlike the definition
			// defaults, these values overwrite non-empty entries.
			if (jobField.getAutoPopulate().intValue() == RecognitionJobField.AUTOPOPULATE_BARCODE.intValue()) {
				value = getBarcodeValue(doc, jobField.getPopulateValue());
			} else if (jobField.getAutoPopulate().intValue() == RecognitionJobField.AUTOPOPULATE_BATCHNAME.intValue()) {
				value = rpCtx.getBle().getBatchName();
			} else if (jobField.getAutoPopulate().intValue() == RecognitionJobField.AUTOPOPULATE_DEFAULT.intValue()) {
				value = jobField.getPopulateValue();
			} else if (jobField.getAutoPopulate().intValue() == RecognitionJobField.AUTOPOPULATE_INDEXDATE.intValue()) {
				value = DateUtil.toUTCString(new Date());
			} else if (jobField.getAutoPopulate().intValue() == RecognitionJobField.AUTOPOPULATE_SCANDATE.intValue()) {
				value = DateUtil.toUTCString(rpCtx.getBle().getBatch().getDateTime());
			}
			// A null value leaves the entry unchanged, for example when no barcode with the named
			// name was found or the code matched no branch.
			if (value != null) {
				rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_INDEX_JOBFIELD"), new Object[] {jobField.getIndexDefID(), value});
				updateIndexValue(doc.getIndexValues(), jobField.getIndexDefID(), value);
			}
		}
	}

	/**
     * Updates the value of the IndexValue with the ID id with the value value.
     * @param indexValues
     * @param id
     * @param value
     */
	private void updateIndexValue(List<IndexValue> indexValues, String id, String value) {
		for (IndexValue indexValue : indexValues) {
			// Only the first entry with the ID is changed, and both the stored value and the
			// displayed value are set to the same string.
			if (indexValue.getFieldID().equals(id)) {
				indexValue.setFieldValue(value);
				indexValue.setDisplayValue(value);
				break;
			}
		}
	}
	
	/**
     * Returns the first found value of the barcode with the name barcodeName.
     * @param doc
     * @param barcodeName
     * @return
     */
	private String getBarcodeValue(ProcessorDocument doc, String barcodeName) {
		// Only barcodes already accepted as valid for the document are searched; the first one
		// with the given name wins, and null is returned when none has that name.
		for (ProcessorItem barCode : doc.getValidBarCodes()) {
			if (barCode.getName().equals(barcodeName))
				return barCode.getValue();
		}
		return null;
	}

	/**
     * Initialize the list of indexes associated with the job.
     * @param jobFields
     * @return
     */
	private List<IndexValue> initIndexValues(List<RecognitionJobField> jobFields) {
		// One empty entry is created per workspace index definition, in workspace order, which
		// gives every later pass a slot to update by ID.
		List<IndexValue> indexes = new ArrayList<IndexValue>();
		List<IndexDefinitionEntity> indexDefs = rpCtx.getWorkspaceEntity().getIndexDefinitions();
		for (Iterator<IndexDefinitionEntity> itDef = indexDefs.iterator(); itDef.hasNext();) {
			IndexDefinitionEntity def = itDef.next();
			IndexValue iv = new IndexValue();
			iv.setFieldID(def.getIndexFieldID());
			indexes.add(iv);
		}
		return indexes;
	}
	
}
