/*
 * Turns the recognition results for a batch into capture documents and pages through the batch
 * manager session. createCaptureDocuments either builds new documents out of the batch's first
 * document, with pages, script-supplied titles and attachments, when the job organizes the batch,
 * or, for single-document jobs, trims separator and blank pages from the existing documents;
 * either way it copies index values, state and comment and then updates each document. Every batch
 * item handed to a new document or attachment is recorded in deletePagesMap, and cleanUpBatch,
 * which must run after createCaptureDocuments, uses that map to strip those pages from the first
 * document before deleting any document left without pages. docTypes and attachmentTypes must be
 * set through their setters before documents are created.
 */
package oracle.odc.recognitionprocessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import javax.script.ScriptException;

import oracle.dms.instrument.Event;
import oracle.odc.batchmanager.BatchManagerSession;
import oracle.odc.data.IndexValue;
import oracle.odc.entity.BatchEntity;
import oracle.odc.entity.BatchItemEntity;
import oracle.odc.entity.DocumentAttachmentTypeEntity;
import oracle.odc.entity.DocumentEntity;
import oracle.odc.entity.DocumentPageEntity;
import oracle.odc.entity.DocumentTypeEntity;
import oracle.odc.exception.BatchLockException;
import oracle.odc.exception.CaptureException;
import oracle.odc.recognition.RecognitionJob;
import oracle.odc.scriptmanager.CaptureScriptEngines;

public class DocCreationPhase 
{
	/**
	 * Supplies the job settings, batch lock entry, logger, resource strings and script engine, and
	 * carries per-document values such as the current document, cancel flag and unindexed title to
	 * and from the scripts.
	 */
	private RecognitionProcessorContext         rpCtx;
	/**
	 * Persistence calls; every write below passes the batch lock ID taken from the context.
	 */
	private BatchManagerSession                 bms;
	/**
	 * The first document's attachments, offered to every new document; left null in
	 * single-document mode or when the job excludes source attachments.
	 */
	private List<DocumentEntity>                attachments;
	/**
	 * Searched by ID in updateDocumentType and matchAttachment, so it must be set via setDocTypes
	 * before createCaptureDocuments runs.
	 */
	private List<DocumentTypeEntity>            docTypes;
	/**
	 * Searched by getAttachmentTypeEntityFromID; must be set before an attachment with a type ID
	 * is created.
	 */
	private List<DocumentAttachmentTypeEntity>  attachmentTypes;
	/**
	 * Batch item IDs, stored as both key and value, whose pages were copied into new documents or
	 * attachments; rebuilt on each createCaptureDocuments call and consumed by cleanUpBatch.
	 */
	private Map<String, String>                 deletePagesMap;
	
	/**
	 * Only stores the two collaborators; the type lists arrive later through the setters.
	 */
	public DocCreationPhase(RecognitionProcessorContext   _rpCtx,
			                BatchManagerSession           _bms)
	{
		this.bms   = _bms;
		this.rpCtx = _rpCtx;
	}
	
	/**
	 * For each document created, it's going to create a document's pages
	 * ready to be delivered(persisted)...
	 * 
	 * @param docs
	 * @throws CaptureException
	 * @throws BatchLockException
	 */
	public void createCaptureDocuments(List<ProcessorDocument> docs) 
			throws CaptureException, BatchLockException
	{
		/**
		 * The pages to be unlinked from the db after all
		 * the deliveries are completed...
		 */
		this.deletePagesMap = new HashMap<String, String>();
		
		// The batch must hold at least one document, because index 0 is read as the source of all
		// pages in organize mode.
		BatchEntity batch = rpCtx.getBle().getBatch();
		// This lock ID is passed to every persistence call made while documents are created.
		String batchLockID = rpCtx.getBle().getId();			
		RecognitionJob job = rpCtx.getJob();
		
		/**
		 * At the moment, no attachments
		 */
		attachments = null;
		
		/**
		 * If the recognition job needs to organize documents and/or attachements
		 */		
		if (job.getBatchOrganization().intValue() != RecognitionJob.ORGANIZE_SINGLEDOC.intValue())
		{
			/**
			 * Reset some variables so script can take care of them 
			 */
			rpCtx.setUnIndexedDocTitle("unindexed"); 
			// Known values are set before renameOrigCaptureDocTitle runs, so whatever the context
			// holds afterwards is what the script left.
			rpCtx.setCancelAction(false);
			
			/**
			 * Invoke, if any, capture's engine document title creation script
			 */
			this.invokeScriptMethod("renameOrigCaptureDocTitle");
			
			/**
			 * Get and verify(took from script) the first document
			 */
			DocumentEntity firstDoc = batch.getDocuments().get(0);
			
			// A null title from the script leaves the first document untouched, and only a title
			// that differs is persisted; if the script keeps "unindexed" and the document already
			// has it, nothing is written.
			if ((rpCtx.getUnIndexedDocTitle() != null) &&  (!rpCtx.getUnIndexedDocTitle().equals(firstDoc.getDocumentTitle())))
			{
				firstDoc.setDocumentTitle(rpCtx.getUnIndexedDocTitle());
				bms.persistDocument(batchLockID, firstDoc);
			}
			// A missing attachment setting is treated as include-all and written back to the job,
			// so the later equals calls on it in createDocument never see null.
			if (rpCtx.getJob().getSourceDocAttachments() == null)
				rpCtx.getJob().setSourceDocAttachments(RecognitionJob.ATTACHMENT_INCLUDEALL);
			
			// Every value except ATTACHMENT_NOTINCLUDE shares the first document's attachment list
			// with each new document.
			if (!rpCtx.getJob().getSourceDocAttachments().equals(RecognitionJob.ATTACHMENT_NOTINCLUDE))
			{
				attachments = firstDoc.getAttachments();
			}
		}
		/**
		 * Create an event monitor
		 */
		Event totalDocumentsCreated = 
				Event.create(rpCtx.getProcessorBase(), "totalDocumentsCreated",rpCtx.getDMS_Literals().getString("KEY_TOTAL_CREATED_BATCHES"));
		totalDocumentsCreated.deriveMetric(511);
		
		/**
		 * Process all documents
		 */
		for(int i = 0; i < docs.size(); i++)
		{
			// The default title counts from 1, so the third entry gets "DOCUMENT 3" unless the
			// createCaptureDoc script changes it.
			ProcessorDocument doc = docs.get(i);
			DocumentEntity captureDoc = null;
			
			/**
			 * Initialise default document name/title 
			 */
			doc.setTitle("DOCUMENT " + (i + 1));
			
			// Cleared before the script runs so each document starts with the same flag, and the
			// document is published so the script can read it.
			rpCtx.setCancelAction(false);
			rpCtx.setDocument(doc);
			
			/**
			 * Invoke any scripts
			 */
			this.invokeScriptMethod("createCaptureDoc");
			
			if (job.getBatchOrganization().intValue() != RecognitionJob.ORGANIZE_SINGLEDOC.intValue())
			{
				// Built in memory from the document's batch items; nothing is written until
				// updateDocument at the end of this iteration.
				captureDoc = createDocument(doc, attachments);
				// Numbers run one above the title's count: entry i=0 is titled "DOCUMENT 1" and
				// numbered 2.
				captureDoc.setDocumentNumber(i + 2);
				// Counts only newly built documents; single-document mode never fires this event.
				totalDocumentsCreated.occurred();
			}
			else
			{
				// Single-document mode reuses the batch's existing document; an unknown
				// captureDocID yields null, so nothing is updated for that entry.
				captureDoc = getCaptureDoc(doc.getCaptureDocID());
				
				if (captureDoc != null)
				{
					rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_C_CAPTUREDOC"), new Object[] {captureDoc.getDocumentTitle()});
					
					/**
					 *  If there's a separator, histoy shows that it's always on top of the list of batch items
					 */
					if (doc.getSeparator() != null)
					{
						// Only an excluded separator loses its page, and only the page linked to
						// the separator's own item is unlinked.
						if (!doc.getSeparator().isInclude())
						{
							rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_C_DELETESEP"));
							String itemID = doc.getSeparator().getBatchItem().getItemID(); 
							deleteDocumentPageByItemItd(batchLockID, captureDoc, itemID);
						}           
					}
					/**
					 * The blank pages needs to be removed, if any
					 */
					if ((job.getBlankPageThreshold() != 0) && (job.isRemoveBlankPages()))
					{
						// Both a nonzero threshold and the remove flag are needed; with threshold
						// 2000, an item of length 2000 is unlinked and one of 2001 is kept.
						for (BatchItemEntity docItem : doc.getBatchItems()) 
						{
							if (docItem.getFileLength() <= rpCtx.getJob().getBlankPageThreshold())
							{
								this.deleteDocumentPageByItemItd(batchLockID, captureDoc, docItem.getItemID());
							}
						}
					}
					// Runs after page removal; an unresolved type raises the failure status, which
					// then decides HOLD below.
					updateDocumentType(doc, captureDoc);
				}
			}
			/**
			 * If a document exists, it's indexes needs to be updated
			 */			
			if (captureDoc != null)
			{
				rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_C_UPDATE"));
				// Merges the recognised values into the document's indexes before the state is
				// chosen.
				updateIndexValues(captureDoc, doc.getIndexValues());
				
				// Any nonzero failure status, including the one set by updateDocumentType when no
				// type matches, puts the document on hold.
				if (doc.getFailureStatus() == 0)
				{
					captureDoc.setDocumentState(DocumentEntity.DOCUMENT_READY);
				}
				else
				{
					captureDoc.setDocumentState(DocumentEntity.DOCUMENT_HOLD);
				}
				if (doc.getComment() != null)
				{
					// String.getBytes() encodes with the platform default charset.
					captureDoc.setComment(doc.getComment().getBytes());
				}
				
				// The same call writes both new and existing documents, with their pages, indexes,
				// state and comment as set above.
				bms.updateDocument(batchLockID, captureDoc);
				rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_C_PERSISTED"));
			}		
		}
	}	
	
	/**
	 * Besides the ones, that could not be removed, cause they were not indentify by background or ocr...
	 * 
	 * @param undeterminedItems
	 * @throws CaptureException
	 * @throws BatchLockException
	 */
	void deleteUndeterminedBlankItems(List<String> undeterminedItems) 
			throws CaptureException, BatchLockException 
	{
		/**
		 *  Only when blank pages need to be removed
		 */
		if ((!rpCtx.getJob().isRemoveBlankPages()) || 
		    (rpCtx.getJob().getBlankPageThreshold() == 0))
		{
			// Same condition as the blank-page removal in createCaptureDocuments, so both stay
			// consistent.
			return;
		}
		/**
		 * If no list, bail out
		 */
		if ((undeterminedItems == null) || (undeterminedItems.isEmpty()))
		{
			// Null and empty lists both mean no work and no persistence calls.
			return;
		}
		
		BatchEntity batch = rpCtx.getBle().getBatch();
		String batchLockID = rpCtx.getBle().getId();
		
		/**
		 * Get the first document
		 */
		DocumentEntity firstDoc = batch.getDocuments().get(0);
		
		/**
		 * Verify the items
		 */
		for (BatchItemEntity docItem : firstDoc.getBatchEntity().getItems()) 
		{
			// An item is unlinked only if it is within the threshold and also listed; with
			// threshold 2000, an unlisted item of length 1500 is kept.
			if (docItem.getFileLength() <= rpCtx.getJob().getBlankPageThreshold())
			{
				if (undeterminedItems.contains(docItem.getItemID()))
				{
					// Pages are unlinked from the first document only, even though all the batch's
					// items are scanned.
					this.deleteDocumentPageByItemItd(batchLockID, firstDoc, docItem.getItemID());
				}
				
			}
		}
	}
	
	/**
	 * Get the document pages by itemID and hence delete it 
	 * 
	 * @param batchLockID
	 * @param captureDoc
	 * @param itemID
	 * @throws CaptureException
	 * @throws BatchLockException
	 */
	private void deleteDocumentPageByItemItd(String batchLockID, DocumentEntity captureDoc, String itemID)
			throws CaptureException, BatchLockException
	{
		/**
		 * Load the document pages
		 */
		List<DocumentPageEntity> pages = bms.loadDocumentPages(captureDoc.getDocumentID());
		// Searches the freshly loaded pages, not captureDoc's in-memory list, so pages unlinked by
		// earlier calls cannot be found again.
		DocumentPageEntity page = findDocumentPage(itemID, pages);
		if (page != null)
		{
			// Only the first page linked to the item is unlinked; an item with no page does
			// nothing.
			bms.unlinkDocumentPage(batchLockID, page.getDocPageID());  
			rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_C_UNLINKPAGE"), 
					                           new Object[] {page.getDocPageID(), page.getPageNumber()});
			
			// Reloads the pages so the in-memory list matches the store before updateDocument
			// later writes the document.
			captureDoc.setDocumentPages(bms.loadDocumentPages(captureDoc.getDocumentID()));
		} 
	}
	
	/**
	 * For the current capture document, reflects all the document index values
	 * 
	 * @param captureDoc
	 * @param indexes
	 */
	private void updateIndexValues(DocumentEntity captureDoc, List<IndexValue> indexes)
	{
		/**
		 * For each index from the document just created...
		 */
		for (IndexValue index : indexes)
		{
			/**
			 * ... getting the id will hint the early capture doc empty indexes 
			 */
			String id = index.getFieldID();
			
			/**
			 * ... only indexes that have a value are reflected
			 */
			if (index.getFieldValue() != null)
			{
				/**
				 * Get indexes for document just created
				 */
				Map<String, IndexValue> indexMap = captureDoc.getIndexMap();
				
				/**
				 * Get the corresponding field, which will be null, if batch/template capture mode
				 */
				IndexValue  docIndex = indexMap.get(id);
				
				/**
				 * For template/batch, hence no indexes initially
				 */
				if (docIndex == null)
				{
					// Used when the document has no entry for this field ID, as for a newly
					// created document, so the value is appended.
					captureDoc.getIndexes().add(index);
				}
				/**
				 * For early capture choice mode, update the corresponding field
				 */
				else
				{
					// Only the value is replaced; values that are null were skipped above, so they
					// never clear an existing value.
					docIndex.setFieldValue(index.getFieldValue());
				}
			}
		}
	}
	
	/**
	 *  The publishing modules completed, do some cleaning for unlinked pages(if any)
	 *  
	 *  Afterwards, use that opportunity
	 *  to unlink whole document[s] that have no pages to be/re processed again
	 * 
	 * @throws CaptureException
	 * @throws BatchLockException
	 */
	public void   cleanUpBatch()
			throws CaptureException, BatchLockException
	{
		// Must run after createCaptureDocuments, since deletePagesMap is only created there.
		rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_C_CLEANUP"));
		BatchEntity batch = rpCtx.getBle().getBatch();
		String batchLockID = rpCtx.getBle().getId();
		RecognitionJob job = rpCtx.getJob();
		
		/**
		 * If the batch was not single doc'ntized,
		 * it needs to eliminate any references from the 
		 * updated delete items and not remove from the 
		 * doc's itself
		 */
		if (job.getBatchOrganization().intValue() != RecognitionJob.ORGANIZE_SINGLEDOC.intValue())
		{
			/**
			 * Get the first document
			 */
			DocumentEntity firstDoc = batch.getDocuments().get(0);
			// The first document's in-memory page list is edited directly below.
			List<DocumentPageEntity> firstDocPages = firstDoc.getDocumentPages();
			List<String> pageIDs = new ArrayList<String>();
			
			/**
			 * For each item...
			 */
			for (Iterator<Map.Entry<String, String>> it = deletePagesMap.entrySet().iterator(); it.hasNext();) 
			{
				// Key and value hold the same item ID.
				Map.Entry<String, String> itemID = it.next();
				/**
				 * ... get out the document page page attachment
				 */
				DocumentPageEntity page = findDocumentPage(itemID.getValue(),firstDocPages );
				// Items whose page is absent from the first document, for instance already
				// unlinked, are skipped.
				if (page != null)
				{
					// IDs are gathered so that a single deleteDocumentPagesByID call removes them
					// all.
					pageIDs.add(page.getDocPageID());
					
					/**
					 * Remove the references from the item
					 */
					page.setBatchItemEntity(null);
					// Both links are cleared before the page leaves the list, so the page no
					// longer points at the item or the document.
					page.setDocumentEntity(null);
					// Removing during the scan shrinks the list that later findDocumentPage calls
					// search.
					firstDocPages.remove(page);
					rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_C_UNLINK"), 
							                           new Object[] {itemID.getValue()});
				}
			}
			/**
			 * We have to fiture out wherther the document needs to be removed or not
			 */
			if (firstDocPages.size() == 0)
			{
				// If the first document had 5 pages and all 5 moved to new documents, the list is
				// empty and the whole document is deleted; if 2 remain, only the 3 collected pages
				// are deleted.
				bms.deleteDocument(batchLockID, firstDoc.getDocumentID());
			}
			else
			{
				// No call is made when no page matched.
				if (pageIDs.size() > 0)
					bms.deleteDocumentPagesByID(batchLockID, pageIDs);
			}
		} 
		
		/**
		 * For every document in the batch...
		 */
		List<DocumentEntity> docs = bms.loadDocuments(batch.getId());
		// Runs for every organization mode; documents are reloaded so earlier unlinks and
		// deletions are reflected.
		rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_C_REFRESHDOCS"));
		for (DocumentEntity doc: docs)
		{
			/**
			 * ... ensure that it still had any pages associated
			 */
			List<DocumentPageEntity> pages = bms.loadDocumentPages(doc.getDocumentID()); 
			// Null and empty page lists both count as no pages.
			if ((pages == null) || (pages.size() == 0))
			{
				/**
				 * Otherwise, unlink it as it is not used anywhere else
				 */
				bms.deleteDocument(batchLockID, doc.getDocumentID());  
				// Any document left without pages is deleted, whichever mode produced it.
				rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_C_REMOVEDOC"));
			}
		}
	}
	
	
	/**
	 * Invokes any script methods, if any and if they do exist  
	 * 
	 * @param methodName
	 * @throws CaptureException
	 */
	private void    invokeScriptMethod(String methodName)
			throws CaptureException
	{
		// Without a script ID no function is called and nothing is logged.
		if ((rpCtx.getJob().getScriptID() == null) || (rpCtx.getJob().getScriptID().isEmpty()))
			return;
		
		try 
		{
			// The whole context is handed to the script function, which is how scripts read and
			// set titles and documents.
			CaptureScriptEngines.invokeFunction(rpCtx.getScriptEngine(), methodName, rpCtx);
		} 
		catch (ScriptException e) 
		{
			// A script error aborts the current phase as a CaptureException.
			throw new CaptureException(e);
		}
		catch (NoSuchMethodException e)
		{
			// Script functions are optional: a missing one is logged at FINEST and processing
			// continues.
			rpCtx.getLogger().log(Level.FINEST, rpCtx.getResourceManager().getString("SCRIPT_NOSUCHMETHOD"), new Object[] {methodName, e});
		}
		finally
		{
			// Logged in finally, so it appears even when the script threw.
			rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("SCRIPT_METHODCALLED"), new Object[] {methodName});
		}
	}
	
	/**
	 * Updating the document type of the document
	 * 
	 * @param pDoc
	 * @param captureDoc
	 */
	private void updateDocumentType(ProcessorDocument pDoc, DocumentEntity captureDoc)
	{
        /**
         * May need to lookup the document types for the current 
         * in the context of the modeller
         */
        if (pDoc.getDocTypeID() != null)
        {
        	 /**
             * If it's not set to 0, lookup the document type
             * Otherwise, unlink the document type from the document
             */
            if (!pDoc.getDocTypeID().equals("0"))
        	{
            	// The first type with a matching ID wins; if none matches, control falls through
            	// to the failure marking below.
            	for (DocumentTypeEntity docType : docTypes)
            	{
            		if (docType.getDocTypeID().equals(pDoc.getDocTypeID()))
            		{
            			captureDoc.setDocumentType(docType);
            			rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_C_UPDATEDOCTYPE"), 
		                        new Object[] {(docType.getDocTypeName())});
                		return;
            		}
            	}
        	}
            else
            {
                // The ID "0" clears the type and returns without marking a failure.
                captureDoc.setDocumentType(null);
                return;
            }
        }

        // Reached when there is no type ID or no match; only a document not already failed gets
        // status 3 and the comment, so an earlier failure and its comment are kept.
        if (pDoc.getFailureStatus() == 0)
        {
        	pDoc.setFailureStatus(3);
        	 pDoc.setComment(rpCtx.getResourceManager().getString("LOG_C_NODOCTYPE"));
             rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_C_NODOCTYPE"));
        }
	}
	
	/**
	 * Return a document entity based out of the batch capture docID's
	 * 
	 * @param docID
	 * @return
	 */
	private DocumentEntity getCaptureDoc(String docID)
	{
		// Linear search over the batch's in-memory documents.
		BatchEntity batch = rpCtx.getBle().getBatch();
		for (DocumentEntity doc: batch.getDocuments())
		{
			// A null docID matches nothing, so null is returned.
			if (doc.getDocumentID().equals(docID))
				return doc;
		}
		return null;
	}
	
	/**
	 * When batch[s]/single doc[ument], verifies if the item, that has no background pages, 
	 * belongs to this separator and if the separator itself was include in a capture 
	 * doc[ument] - either way, it needs to be deleted from the capture doc[ument]
	 * 
	 * @param docItem
	 * @param sep
	 * @return
	 */
	private boolean isItemNotIncludeInDoc(String docItem, ProcessSeparatorPage sep)
	{
	    // A separator with no batch item never excludes anything.
	    if (sep.getBatchItem() != null)
		{
	    	if (sep.getBatchItem().getItemID().equals(docItem))
	    	{
	    		// True only for the separator's own item when it is excluded; separator item "S"
	    		// not included gives true for "S" and false for every other item.
	    		return !sep.isInclude(); 
	    	}
	    }
	    return false;
	}
	
	/**
	 * When early capture, verifies if the item, that has no background pages, 
	 * belongs to at least one of the separators in the list and if the separator itself was include
	 * in the capture doc[ument] - either way, it is going to delete from the whole capture doc[ument]
	 * 
	 * @param docItem
	 * @param seps
	 * @return
	 */
	private boolean isItemNotIncludeInDoc(String docItem, List<ProcessSeparatorPage> seps)
	{
		// The first separator whose item matches decides; later separators are not checked.
		for (ProcessSeparatorPage sep : seps)
		{
		    if (sep.getBatchItem() != null)
			{
		    	if (sep.getBatchItem().getItemID().equals(docItem))
		    	{
		    		/**
		    		 * As soon as the item corresponds to a similar separator item,
		    		 * bail out accoring to the separator's include status
		    		 */
		    		return !sep.isInclude(); 
		    	}
		    }
		}
	    return false;
	}
	
	/**
	 * Creates capture document[s]
	 * 
	 * @param doc - current processor capture document
	 * @param attachments - any attachments(if any) associated with the document
	 * @return
	 * @throws BatchLockException
	 */
	private DocumentEntity createDocument(ProcessorDocument doc, List<DocumentEntity> attachments)
		throws BatchLockException, CaptureException
	{
		/**
		 * Create the document to be delivered
		 */
	    DocumentEntity captureDoc = new DocumentEntity();
	    /**
	     * Start with the document container
	     */
	    captureDoc.setBatchEntity(this.rpCtx.getBle().getBatch());
	    
	    /**
	     * Initially, it has no pages
	     */
	    captureDoc.setDocumentPages(new  ArrayList<DocumentPageEntity>());
	    // A random UUID gives each new document its own ID without a database call.
	    captureDoc.setDocumentID(java.util.UUID.randomUUID().toString());
	    captureDoc.setDocumentTitle(doc.getTitle());
	    rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_C_DOCCREATED"), 
                                       new Object[] {captureDoc.getDocumentTitle()});

	    /**
	     * We need to update the document's type
	     */
	    updateDocumentType(doc, captureDoc);

	    /**
	     * The page's index within the document
	     */
	    int insert = 1;
	    
	    /**
	     * For each backgroung item of the current document...
	     */
	    for (BatchItemEntity docItem : doc.getBatchItems()) 
	    {
	        // The type was already resolved above, so a failure status of 3 from a missing type
	        // skips the separator and blank checks and every item becomes a page.
	        boolean notInclude = false;
	        rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_C_PROCESSITEM"), 
                    new Object[] {docItem.getItemID()});
	        /**
	         * If everything went fine, let's verify those items
	         */
	        if (doc.getFailureStatus() == 0)
	        {
		        /**
		         * If it's a single doc but has several separators on... but it could also be separator attachments
		         */
		        if ((doc.getHierarchySeparators() != null) && (doc.getHierarchySeparators().size() > 0))
		        {
		        	/**
		        	 * ... persue the item check whether the item belongs to any separator
		        	 */
		        	notInclude = this.isItemNotIncludeInDoc(docItem.getItemID(), doc.getHierarchySeparators());
		        }
		        /**
		         * Case the document has not corresponding separators or or it's from a background template or early capture
		         */
		        else
		        {
		        	// The single separator is consulted only when there are no hierarchy
		        	// separators.
		        	if (doc.getSeparator() != null)
		        		notInclude = this.isItemNotIncludeInDoc(docItem.getItemID(), doc.getSeparator());
		        }
		        
		        /**
		         * If it's not includded as a separator and the explicit blank threshhold pages 
		         * need's to be removed for this current item. 
		         */
		        if ((!notInclude) && (rpCtx.getJob().isRemoveBlankPages()))
		        {
		        	// A zero threshold never marks a page blank; with threshold 2000, an item of
		        	// length 1800 is dropped.
		        	boolean isPageBlank = (rpCtx.getJob().getBlankPageThreshold() != 0) &&
		                                   (docItem.getFileLength() <= rpCtx.getJob().getBlankPageThreshold());
		 
		            // Blank checking runs only for items not already excluded as separators.
		            notInclude = isPageBlank;  
		        }
	        }
	        
	        /**
	         * Lastly, if the current item will be added to the document,
	         * create a new document page
	         */
	        if (!notInclude)
	        {
	            // Page numbers count included items only: items A, B (blank) and C become pages 1
	            // and 2 for A and C.
	            DocumentPageEntity page = new DocumentPageEntity();
	            page.setDocumentEntity(captureDoc);
	            page.setDocPageID(java.util.UUID.randomUUID().toString());
	            page.setBatchItemEntity(docItem);
	            page.setPageNumber(insert);
	            // Each new page link adds one to the item's link count.
	            docItem.setLinkCount(docItem.getLinkCount() + 1);
	            captureDoc.getDocumentPages().add(page);
	            insert++;
	          rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_C_LINKPAGE"));
	        }
	        else
	        {
	            rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_C_NOTINCLUDE"));
	        }
	        
	        /**
	         * unless it was alread processed, add current processed item to
	         * the delete page map - this list is going to be used
	         * when the cleanup effort of the batch[s]
	         */
	        if (!deletePagesMap.containsKey(docItem))
	            deletePagesMap.put(docItem.getItemID(), docItem.getItemID());
	    }
	    
	    // Every item, included or not, was recorded in deletePagesMap, so cleanUpBatch still
	    // unlinks excluded separators and blanks from the first document.
	    if (insert == 1)
	    {
	        rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_C_SKIPATTACHMENT"));
	        // A document with no pages gets no attachments at all.
	        return captureDoc;
	    }		
	    
	    /**
	     * Create the attachments of the document
	     */
	    int count = 1;
	    // Attachments found by recognition are numbered from 1 in list order.
	    for (ProcessorAttachment p : doc.getAttachments())
	    {
	        createAttachment(captureDoc, p, count);
	        count += 1;   
	    }			

	    // Source attachments restart numbering at 1, separately from the recognition attachments.
	    if ((attachments != null) && (attachments.size() > 0))
	    {
	        count = 1;
	        for (DocumentEntity attachment : attachments)
	        {
	            boolean bAttachment = false;

	            // Under INCLUDEMATCH only attachments whose type fits the new document's type are
	            // copied; every other setting copies them all.
	            if (rpCtx.getJob().getSourceDocAttachments().equals(RecognitionJob.ATTACHMENT_INCLUDEMATCH))
	            {
	                bAttachment = matchAttachment(captureDoc.getDocumentType(), attachment);
	            }
	            else
	            {
	                bAttachment = true;
	            }

	            if (bAttachment)
	            {
	                // The count advances only for copied attachments, keeping their numbers
	                // consecutive.
	                createAttachment2(captureDoc, attachment, count);
	                count += 1;
	            }
	        }
	    }		
		return  captureDoc;
		
    }

	/**
	 * At the moment, that attachment works only within the context of 
	 * document type and doc file types permitted within for extension 
	 * 
	 * @param docType
	 * @param attachment
	 * @return
	 */
	private boolean matchAttachment(DocumentTypeEntity docType, DocumentEntity attachment) 
	{
	    DocumentTypeEntity currDocType = null;

	    if (docType == null)
	    {
	        // A document without a type accepts every attachment.
	        return true;
	    }
	    /**
	     * Find the similar docType(with the context of reco)
	     */
	    for (DocumentTypeEntity d : this.docTypes)
	    {
	        // Confirms the document's type is one of the known docTypes.
	        if (d.getDocTypeID().equals(docType.getDocTypeID()))
	        {
	            currDocType = d;
	            break;
	        }
	    }
	    // An unknown type, a type with no attachment types, or an untyped attachment never
	    // matches.
	    if ((currDocType == null) || (currDocType.getAttachmentTypes() == null) || (attachment.getDocumentAttachmentType() == null))
	        return false;

	    /**
	     * For the current attachment types...
	     */
	    for (DocumentAttachmentTypeEntity attachmentType : docType.getAttachmentTypes())
	    {
	        String id, id2;

	        id = attachmentType.getDocumentAttachmentTypeID();
	        id2 = attachment.getDocumentAttachmentType().getDocumentAttachmentTypeID();
	        // The first equal attachment type ID is enough to match.
	        if (id.equals(id2)) {
	            return true;
	        }
	    }
	    return false;
	}	
	
	/**
	 * Creates for the attachment associated with the current processor attachment
	 * 
	 * @param parentDoc - the document to be linked to the current attachment
	 * @param attachment - the attachment doc[s]
	 * @param count - the index of the attachment
	 * @throws BatchLockException
	 */
	private void createAttachment(DocumentEntity parentDoc, ProcessorAttachment attachment, int count)
			throws BatchLockException, CaptureException 
	{
	    /**
	     * If the attachment is an empty separator
	     * document, it will be removed altogether
	     */
	    if (attachment.getBatchItems().size() == 0)
	    {
	        // An attachment with no items produces nothing and records no items for cleanup.
	        return;
	    }
	    /**
	     *  For batch[s] that have separators
	     *  with one background item ...
	     */
	    if (attachment.getBatchItems().size() == 1)
	    {
	        /**
	         *  ... verify if only separator was add to the document
	         *  in which case that page must be unlinked 
	         */
	        if (!attachment.getSeparator().isInclude())
	        {
	            // A one-item attachment whose separator is excluded is only recorded for cleanup;
	            // no attachment document is created, so attachments reaching this method must
	            // carry a separator.
	            String itemID = attachment.getBatchItems().get(0).getItemID(); 
	            if (!deletePagesMap.containsKey(itemID))
	                deletePagesMap.put(itemID, itemID);      
	            
	            return;
	        }
	    }

	    /**
	     * If the parentDoc has no attachment associated yet, create one
	     */
	    if (parentDoc.getAttachments() == null)
	        parentDoc.setAttachments(new ArrayList<DocumentEntity>());

	    /**
	     * Create the attachment
	     */
	    DocumentEntity attachmentDoc = new DocumentEntity();
	    attachmentDoc.setBatchEntity(parentDoc.getBatchEntity());
	    attachmentDoc.setDocumentID(java.util.UUID.randomUUID().toString());
	    attachmentDoc.setDocumentNumber(count);
	    // Titles follow the count, so count 3 gives "Attachment 3".
	    attachmentDoc.setDocumentTitle("Attachment " + count);
	    attachmentDoc.setDocumentPages( new ArrayList<DocumentPageEntity>());

	    /**
	     * Try to use attachment types when possible.
	     */
	    DocumentAttachmentTypeEntity e = getAttachmentTypeEntityFromID(attachment.getAttachmentTypeID());	
	    // A null or unknown type ID leaves the attachment untyped.
	    if (e != null) {
	        attachmentDoc.setDocumentAttachmentType(e);    
	    }

	    attachmentDoc.setParentDocument(parentDoc);

	    // The attachment belongs to the parent in memory only and is written with it later.
	    parentDoc.getAttachments().add(attachmentDoc);

	    rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_C_ATTACHMENTCREATED"), 
                new Object[] {attachmentDoc.getDocumentTitle()});

	    int insert = 1;
	    /**
	     * For each item for this attachment...
	     */
	    for (int i = 0; i < attachment.getBatchItems().size(); i++)
	    {
	        String itemID; 
	        /**
	         * ... create the document attachment page
	         */
	        itemID = attachment.getBatchItems().get(i).getItemID();
	        rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_C_PROCESSITEM"), 
                    new Object[] {itemID});
	        
	        /**
	         * Create a document page out of the page, if necessary 
	         */
	        if (!isItemNotIncludeInDoc(itemID, attachment.getSeparator()))
	        {
	          // Every item gets a page except the attachment's own excluded separator item.
	          DocumentPageEntity page = new DocumentPageEntity();
	          page.setDocumentEntity(attachmentDoc);
	          page.setDocPageID(java.util.UUID.randomUUID().toString());
	          page.setBatchItemEntity(attachment.getBatchItems().get(i));
	          page.setPageNumber(insert);
	          attachmentDoc.getDocumentPages().add(page);
	          insert += 1;
	          rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_C_LINKPAGE"));
	        }                  

	        /**
	         * remember to update the delete page map, unless it was remember
	         * this item in the past
	         */
	        if (!this.deletePagesMap.containsKey(itemID))
	             this.deletePagesMap.put(itemID, itemID);
	    }
	}
	
	/**
	 * Looks up the attachment type with the given id
	 * 
	 * @param id
	 * @return the attachment type, or null if none matches
	 */
	private DocumentAttachmentTypeEntity getAttachmentTypeEntityFromID(String id) {
		
		if (id == null) {
			// A null ID always yields no type.
			return null;
		}
		
		// The first type with an equal ID is returned.
		for (DocumentAttachmentTypeEntity e : this.attachmentTypes) {	
			if (e.getDocumentAttachmentTypeID().equals(id)) {
				return e;
			}	
		}
		
		return null;
	}
	
	/**
	 * Complete the link between the document created and the associated
	 * attachment
	 * 
	 * @param parentDoc - the document to be linked to the current attachment
	 * @param attachment - the attachment doc[s]
	 * @param docNum - the index of the document
	 * @throws BatchLockException
	 */
    private void createAttachment2(DocumentEntity parentDoc, DocumentEntity attachment, int docNum) 
    		throws BatchLockException, CaptureException 
    {
        
        /**
         * If the parentDoc has no attachment associated yet, create one
         */
        if (parentDoc.getAttachments() == null)
            parentDoc.setAttachments(new ArrayList<DocumentEntity>());
        
        /**
         * Create the attachment
         */
        DocumentEntity attachmentDoc = new DocumentEntity();
        attachmentDoc.setBatchEntity(parentDoc.getBatchEntity());
        attachmentDoc.setDocumentID(java.util.UUID.randomUUID().toString());
        attachmentDoc.setDocumentNumber(docNum);
        // Title and attachment type are copied from the source attachment, while ID and number are
        // new.
        attachmentDoc.setDocumentTitle(attachment.getDocumentTitle());
        attachmentDoc.setDocumentAttachmentType(attachment.getDocumentAttachmentType());
        attachmentDoc.setDocumentPages(new ArrayList<DocumentPageEntity>());
        attachmentDoc.setParentDocument(parentDoc);
        
        /**
         * For the current parent
         */
        parentDoc.getAttachments().add(attachmentDoc);
        rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_C_ATTACHMENTCREATED"), 
                new Object[] {attachmentDoc.getDocumentTitle()});
        int insert = 1;
        // Every source page is copied in order, with no separator or blank filtering; a source
        // with pages 4, 7 and 9 yields pages 1, 2 and 3 on the new attachment.
        for (int i = 0; i < attachment.getDocumentPages().size(); i++)
        {
            DocumentPageEntity page = attachment.getDocumentPages().get(i);
            // Each source page must be linked to a batch item, whose ID is recorded for cleanup
            // below.
            String docItem = page.getBatchItemEntity().getItemID();
            rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_C_PROCESSITEM"), 
                    new Object[] {docItem});

            DocumentPageEntity attachmentPage = new DocumentPageEntity();
            attachmentPage.setDocumentEntity(attachmentDoc);
            attachmentPage.setDocPageID(java.util.UUID.randomUUID().toString());
            // The new page points at the same batch item as the source page rather than at the
            // source page itself.
            attachmentPage.setBatchItemEntity(page.getBatchItemEntity());
            attachmentPage.setPageNumber(insert);
            attachmentDoc.getDocumentPages().add(attachmentPage);
            insert += 1;
            
            rpCtx.getLogger().log(Level.FINE, rpCtx.getResourceManager().getString("LOG_C_LINKPAGE"));

            // Records the item so cleanUpBatch unlinks its page from the first document.
            if (!deletePagesMap.containsKey(docItem))
                deletePagesMap.put(docItem, docItem);
            
        }           
    }
	
	/**
	 * Finds the document page that is linked to the given item
	 * 
	 * @param itemID - the item ID
	 * @param pages - collections of document pages to be searched
	 * @return Returns the desired document page entity 
	 */
	private DocumentPageEntity findDocumentPage(String itemID, List<DocumentPageEntity> pages)
	{
	    DocumentPageEntity returnPage = null;

        /**
         * If no item, bail out
         */
        if (itemID == null)
        	return null;
        
	    /**
	     * For the current pages...
	     */
	    for (DocumentPageEntity docPage : pages)
	    {
	        /**
	         * .. returns the document page that has the batch reference
	         * indicated by the background imae id
	         */
	        if (docPage.getBatchItemEntity() != null)
	        {
	            // Pages with no batch item, such as those cleared in cleanUpBatch, are skipped,
	            // and the first match wins.
	            if (docPage.getBatchItemEntity().getItemID().equals(itemID))
	            {
	                returnPage = docPage;
	                break;
	            } 
	        }
	    }

	    // Null when no page is linked to the item.
	    return returnPage;
    }
	
	/**
	 * Stores the list itself, so later changes to it are seen by the lookups.
	 */
	public void setDocTypes(List<DocumentTypeEntity> docTypes)
	{
		this.docTypes = docTypes;
	}
	public List<DocumentTypeEntity> getDocTypes()
	{
		return this.docTypes;
	}
	/**
	 * Stores the list itself; it must be non-null before getAttachmentTypeEntityFromID is given a
	 * non-null ID.
	 */
	public void setAttachmentTypes(List<DocumentAttachmentTypeEntity> attachmentTypes)
	{
		this.attachmentTypes = attachmentTypes;
	}
	public List<DocumentAttachmentTypeEntity> getAttachmentTypes()
	{
		return this.attachmentTypes; 
	}
}
