/*
 * Carries the saved batch-level state of a folder import, a batch lock ID and a released flag, and
 * converts it to and from bytes through SerializationUtil so it can be stored and restored.
 * Reading null or zero-length bytes returns a new state with no lock ID and batchReleased false,
 * so a first run needs no stored token.
 */
package oracle.odc.importprocessor.folder;

import java.io.IOException;
import java.io.Serializable;

import oracle.odc.util.SerializationUtil;

public class FolderHATokenState implements Serializable {

	private static final long serialVersionUID = 1L;

	private String batchLockID;
	private boolean batchReleased = false;

	public static FolderHATokenState deserializeFromByteArray(byte[] byteStream) throws IOException, ClassNotFoundException {

		FolderHATokenState tokenState = null;

		if ((byteStream == null) || (byteStream.length == 0)) {
			tokenState = new FolderHATokenState();
		} else {
			tokenState = SerializationUtil.deserializeFromByteArray(FolderHATokenState.class, byteStream);
		}

		return tokenState;
	}

	public byte[] serializeToByteArray() throws IOException {
		return SerializationUtil.serializeToByteArray(this);
	}

	public void setBatchReleased(boolean batchReleased) {
		this.batchReleased = batchReleased;
	}

	public boolean isBatchReleased() {
		return batchReleased;
	}

	public void setBatchLockID(String batchLockID) {
		this.batchLockID = batchLockID;
	}

	public String getBatchLockID() {
		return batchLockID;
	}

}
