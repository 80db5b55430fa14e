/*
 * Holds the saved per-item state of a folder import, which is only a document ID, and rebuilds it
 * from bytes through SerializationUtil. A null or zero-length byte array gives a fresh instance
 * with a null ID instead of an error.
 */
package oracle.odc.importprocessor.folder;

import java.io.IOException;
import java.io.Serializable;

import oracle.odc.util.SerializationUtil;

public class FolderHATokenItemState implements Serializable {

	private static final long serialVersionUID = 1L;

	private String documentID;

	public static FolderHATokenItemState deserializeFromByteArray(byte[] byteStream) throws IOException, ClassNotFoundException {

		FolderHATokenItemState tokenItemState = null;

		if ((byteStream == null) || (byteStream.length == 0)) {
			tokenItemState = new FolderHATokenItemState();
		} else {
			tokenItemState = SerializationUtil.deserializeFromByteArray(FolderHATokenItemState.class, byteStream);
		}

		return tokenItemState;
	}

	public void setDocumentID(String documentID) {
		this.documentID = documentID;
	}

	public String getDocumentID() {
		return documentID;
	}


}
