/*
 * Carries the saved batch-level state of a list file import, the batch lock ID and whether the
 * batch was released, and turns it into bytes and back through SerializationUtil. An absent or
 * zero-length stored value gives a new instance with a null lock ID and batchReleased false
 * instead of failing deserialization.
 */
package oracle.odc.importprocessor.listfile;

import java.io.IOException;
import java.io.Serializable;

import oracle.odc.util.SerializationUtil;

public class ListFileHATokenState implements Serializable {

	private static final long serialVersionUID = 1L;

	private String batchLockID;
	private boolean batchReleased = false;

	public static ListFileHATokenState deserializeFromByteArray(byte[] byteStream) throws IOException, ClassNotFoundException {

		ListFileHATokenState tokenState = null;

		if ((byteStream == null) || (byteStream.length == 0)) {
			tokenState = new ListFileHATokenState();
		} else {
			tokenState = SerializationUtil.deserializeFromByteArray(ListFileHATokenState.class, byteStream);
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
