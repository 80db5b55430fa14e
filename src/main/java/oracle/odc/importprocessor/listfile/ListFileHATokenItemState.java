/*
 * Holds the saved per-item progress of a list file import, the document ID, list file line number
 * and parent document ID, serialized to and from bytes through SerializationUtil. Null or empty
 * bytes give a fresh state with line number 0 and null IDs. The parent DocumentEntity is
 * transient, so after deserialization only parentDocumentID survives and the entity getter returns
 * null until the entity is set again.
 */
package oracle.odc.importprocessor.listfile;

import java.io.IOException;
import java.io.Serializable;

import oracle.odc.entity.DocumentEntity;
import oracle.odc.util.SerializationUtil;

public class ListFileHATokenItemState implements Serializable {

	private static final long serialVersionUID = 1L;

	private String documentID;
	/**
	 * Starts at 0 when no state was saved.
	 */
	private int lineNumber = 0;

	private String parentDocumentID;
	private transient DocumentEntity parentDocumentEntity;

	public void setLineNumber(int lineNumber) {
		this.lineNumber = lineNumber;
	}

	public int getLineNumber() {
		return lineNumber;
	}

	public static ListFileHATokenItemState deserializeFromByteArray(byte[] byteStream) throws IOException, ClassNotFoundException {

		ListFileHATokenItemState tokenItemState = null;

		if ((byteStream == null) || (byteStream.length == 0)) {
			tokenItemState = new ListFileHATokenItemState();
		} else {
			tokenItemState = SerializationUtil.deserializeFromByteArray(ListFileHATokenItemState.class, byteStream);
		}

		return tokenItemState;
	}

	public byte[] serializeToByteArray() throws IOException {
		return SerializationUtil.serializeToByteArray(this);
	}

	public void setDocumentID(String documentID) {
		this.documentID = documentID;
	}

	public String getDocumentID() {
		return documentID;
	}

	public void setParentDocumentID(String parentDocumentID) {
		this.parentDocumentID = parentDocumentID;
	}

	public String getParentDocumentID() {
		return parentDocumentID;
	}


	public void setParentDocumentEntity(DocumentEntity parentDocumentEntity) {
		this.parentDocumentEntity = parentDocumentEntity;
		// Keeps parentDocumentID in step with the entity so the parent survives serialization.
		// Passing null clears only the entity and leaves the previous ID in place.
		if (parentDocumentEntity != null) {
			parentDocumentID = parentDocumentEntity.getDocumentID();
		}
	}

	public DocumentEntity getParentDocumentEntity() {
		return parentDocumentEntity;
	}
}
