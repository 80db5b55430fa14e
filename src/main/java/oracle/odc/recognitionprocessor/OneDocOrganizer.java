/*
 * Turns each document already in the batch into one ProcessorDocument, keeping the existing
 * document boundaries instead of splitting pages. organize skips documents whose first page has a
 * source format and carries over their existing index values. In a second pass it reads barcodes
 * from each document's leading pages, records the first page that matches the cover-page
 * definition as the separator, and merges the valid barcodes into the document. The result is kept
 * in a field that getOrganizedDocuments returns.
 */
package oracle.odc.recognitionprocessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import oracle.odc.data.IndexValue;
import oracle.odc.entity.BatchEntity;
import oracle.odc.entity.BatchItemEntity;
import oracle.odc.entity.DocumentEntity;
import oracle.odc.entity.DocumentPageEntity;
import oracle.odc.entity.IndexDefinitionEntity;
import oracle.odc.exception.CaptureException;
import oracle.odc.picklistdrivers.PickListDriverException;
import oracle.odc.recognition.RecognitionJob;
import oracle.odc.recognition.RecognitionJobField;
import oracle.odc.recognition.SeparatorDefinition;

public class OneDocOrganizer implements OrganizationPhase {
	private RecognitionProcessorContext rpCtx;
	/**
	 * Null until organize runs; each call to organize replaces it with a new list.
	 */
	private List<ProcessorDocument> organizedDocuments;
	
	public OneDocOrganizer(RecognitionProcessorContext rpCtx) {
		this.rpCtx = rpCtx;
	}
	/* (non-Javadoc)
	 * @see oracle.odc.recognitionprocessor.OrganizationPhase#getOrganizedDocuments()
	 */
	@Override
	public List<ProcessorDocument> getOrganizedDocuments() {
		return organizedDocuments;
	}
	/* (non-Javadoc)
	 * @see oracle.odc.recognitionprocessor.OrganizationPhase#getUndeterminedItems()
	 */
	@Override
	public List<String> getUndeterminedItems() {
		// Always empty, since every page already belongs to an existing document.
		return Collections.emptyList();
	}
	/* (non-Javadoc)
	 * @see oracle.odc.recognitionprocessor.OrganizationPhase#organize()
	 */
	@Override
	public void organize() throws CaptureException, PickListDriverException {
		RecognitionJob job = rpCtx.getJob();
		BatchEntity batch = rpCtx.getBle().getBatch();
		organizedDocuments = new ArrayList<ProcessorDocument>();
		for (DocumentEntity doc : batch.getDocuments()) {
			// Documents that are not image documents are logged and left out, so they receive no
			// further processing here.
			if (isDocumentImageType(doc)) {
				ProcessorDocument pDoc = new ProcessorDocument();
				pDoc.initBarcodes(job.getBarcodes());
				pDoc.setBatchItems(getBatchItems(doc));
				pDoc.setCaptureDocID(doc.getDocumentID());
				pDoc.setIndexValues(initIndexValues(job.getJobFields(), doc));
				organizedDocuments.add(pDoc);
			} else {
				rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_ORG3_NOTIMAGE"), new Object[] {doc.getDocumentTitle()});
			}
		}
		
		// Post-processing barcode validations
		for (ProcessorDocument pDoc : organizedDocuments) {
			barcodeValidation4Doc(pDoc);
		}
	}
	
	/**
	 * Builds entries in workspace definition order and copies field and display values from the
	 * document's index map when present. This means later default-filling only touches fields that
	 * are still empty.
	 */
	private List<IndexValue> initIndexValues(List<RecognitionJobField> jobFields, DocumentEntity doc) {
		List<IndexValue> indexes = new ArrayList<IndexValue>();
		Map<String, IndexValue> original = doc.getIndexMap();	
		
		List<IndexDefinitionEntity> indexDefs = rpCtx.getWorkspaceEntity().getIndexDefinitions();
		for (Iterator<IndexDefinitionEntity> itDef = indexDefs.iterator(); itDef.hasNext();) {
			IndexDefinitionEntity def = itDef.next();
			IndexValue iv = new IndexValue();
			iv.setFieldID(def.getIndexFieldID());
			if (original.containsKey(def.getIndexFieldID())) {
				IndexValue existingIv = original.get(def.getIndexFieldID());
				iv.setDisplayValue(existingIv.getDisplayValue());
				iv.setFieldValue(existingIv.getFieldValue());
			}
			indexes.add(iv);
		}
		return indexes;
	}
	
	private void barcodeValidation4Doc(ProcessorDocument pDoc)
			throws CaptureException, PickListDriverException {
		RecognitionJob job = rpCtx.getJob();
		List<BatchItemEntity> docPages = pDoc.getBatchItems();

		// Get the number pages to read
		int max, read = 0;
		// A null or zero setting means all pages are read, and a larger setting is capped at the
		// page count. For example, 2 with 5 pages reads pages 0 and 1, while 7 with 5 pages reads
		// all 5.
		Integer pages2Read = job.getPagesPerDoc2ReadBarcodes();
		if (pages2Read != null)
			read = job.getPagesPerDoc2ReadBarcodes();
		
		if (read == 0)
			max = docPages.size();
		else if (read > docPages.size())
			max = docPages.size();
		else
			max = read;
		
		// Process each page
		for (int i = 0; i < max; i++) {
			BatchItemEntity batchItem = docPages.get(i);
			// The item is set in the context before the validator is created, because the
			// validator receives the context.
			rpCtx.setBatchItem(batchItem);
			rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_ORG3_VALIDATEBARCODE"), new Object[] {batchItem.getItemID()});	//$NON-NLS-1$
			BarCodeValidator barCodeValidator = new BarCodeValidator(rpCtx);

			List<ProcessorItem> batchItemValidBarcodes = barCodeValidator
					.getValidBarcodes(batchItem.getBarcodes(), job
							.getBarcodes());

			// A page counts as blank when the threshold is non-zero and its file length is at or
			// below the threshold; a threshold of 0 disables blank detection.
			boolean isPageBlank = (job.getBlankPageThreshold() != 0
					&& batchItem.getFileLength() <= job
							.getBlankPageThreshold());

			// Check if it could be a separator page
			if (job.getCoverPages() != null && job.getCoverPages().size() > 0) {
				// Only the first cover-page definition is checked, and only until a separator has
				// been found, so the earliest matching page wins.
				if (pDoc.getSeparator() == null) {
					SeparatorDefinition def = job.getCoverPages().get(0);
					if (SeparatorPageValidator.isPageSeparator(def,
							batchItemValidBarcodes, batchItem.getPatchCode(),
							isPageBlank)) {
						rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_ORG3_SEP"));
						// The separator gets sequence 0, and its keep flag is the inverse of the
						// definition's delete-upon-commit setting.
						ProcessSeparatorPage sep = new ProcessSeparatorPage(0, def.getName(), !def.getDeleteUponCommit());
						sep.setBatchItem(batchItem);
						pDoc.setSeparator(sep);
					}
				}
			}

			// Update barcode values in the document.
			boolean success = pDoc.updateValidBarCodes(job.getMultiBarcodeValuesOption(),
					batchItemValidBarcodes, rpCtx.getLogger());
			// A failed barcode update stops reading any further pages of this document.
			if (!success)
				break;
		}
	}
	
	private BatchItemEntity getItemByID(String id) {
		BatchEntity batch = rpCtx.getBle().getBatch();
		for (BatchItemEntity item : batch.getItems()) {
			if (item.getItemID().equals(id))
				return item;
		}
		return null;
	}
	
	private List<BatchItemEntity> getBatchItems(DocumentEntity doc) {
		List<BatchItemEntity> items = new ArrayList<BatchItemEntity>();
		// Items follow the document's page order, which the page limit above relies on.
		for (DocumentPageEntity page : doc.getDocumentPages()) {
			items.add(page.getBatchItemEntity());
		}
		return items;
	}
	private boolean isDocumentImageType(DocumentEntity document) {
		boolean imageType = false;
		// A document counts as an image document only when its first page has a null or empty
		// source format; a document with no pages is not.
		if (document.getDocumentPages().size() > 0) {
			BatchItemEntity batchItem = document.getDocumentPages().get(0).getBatchItemEntity();
			if (batchItem.getSourceFormat() == null || batchItem.getSourceFormat().isEmpty())
				imageType = true;
		}
		return imageType;
	}
	
}
