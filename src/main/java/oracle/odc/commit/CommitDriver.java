/*
 * The contract of a commit driver. Drivers are found through ServiceLoader (a
 * META-INF/services/oracle.odc.commit.CommitDriver file) and chosen by the fully qualified class
 * name a commit profile stores as its driver ID. For each active profile CommitProcessor calls
 * validateDriverConfig, initDriverState and beginCommit once, then preReleaseDocument,
 * releaseDocument and postReleaseDocument for every document, and endCommit once at the end.
 */
package oracle.odc.commit;

import oracle.odc.exception.CaptureException;
import oracle.odc.exception.CommitException;

/**
 * This interface is responsible for committing documents from Capture.
 *
 * @see CommitDriverInformation
 * @see CommitEventObject
 */
public interface CommitDriver {

	/**
	 * @return information about the driver
	 */
	public CommitDriverInformation getDriverInformation();

	/**
	 * Returns the serialized configuration of the driver, or null when there is none.
	 *
	 * @return serialized state of the driver
	 * @throws CaptureException if the state cannot be serialized
	 */
	public byte[] getDriverState() throws CaptureException;

	/**
	 * Loads the serialized configuration of a commit profile into the driver.
	 *
	 * @param state the serialized configuration
	 * @throws CaptureException if the configuration cannot be loaded
	 */
	public void initDriverState(byte[] state) throws CaptureException;

	/**
	 * Validates the serialized configuration of a commit profile before a commit.
	 *
	 * @param state the serialized configuration
	 * @param event the commit event of the batch
	 * @throws CaptureException if the configuration is invalid
	 */
	public void validateDriverConfig(byte[] state, CommitEventObject event) throws CaptureException;

	/**
	 * Called once per batch and commit profile before the first document.
	 *
	 * @param event the commit event of the batch
	 * @throws CommitException if the commit cannot begin
	 */
	public void beginCommit(CommitEventObject event) throws CommitException;

	/**
	 * Called for each document before it is exported.
	 *
	 * @param event the commit event carrying the document
	 * @throws CommitException if the document cannot be prepared
	 */
	public void preReleaseDocument(CommitEventObject event) throws CommitException;

	/**
	 * Commits the exported document.
	 *
	 * @param event the commit event carrying the document
	 * @throws CommitException if the document cannot be committed
	 */
	public void releaseDocument(CommitEventObject event) throws CommitException;

	/**
	 * Called for each document after it was committed.
	 *
	 * @param event the commit event carrying the document
	 * @throws CommitException if the post processing fails
	 */
	public void postReleaseDocument(CommitEventObject event) throws CommitException;

	/**
	 * Called once per batch and commit profile after the last document.
	 *
	 * @param event the commit event of the batch
	 * @throws CommitException if the commit cannot be ended
	 */
	public void endCommit(CommitEventObject event) throws CommitException;
}
