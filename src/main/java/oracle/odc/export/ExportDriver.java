package oracle.odc.export;

import oracle.odc.commit.CommitEventObject;
import oracle.odc.docconverter.Job;
import oracle.odc.exception.CaptureException;
import oracle.odc.exception.CommitException;

/**
 * This interface is responsible for exporting of Documents from Capture
 *
 * Each driver has to implement this interface
 *
 * @see ExportDriverInformation
 *
 * @see oracle.odc.commit.CommitEventObject
 */

public interface ExportDriver {

    /**
     * Export container stores the necessary information about the driver
     *
     * @return Information about the driver
     */
    public ExportDriverInformation getDriverInformation();

    /**
     * If the state of the driver is needed to be saved between export jobs or
     * deployments this function should process the necessary objects and
     * return serialized state of the bean.
     *
     * If no driver state is needed the function should return an array of
     * size zero or null.
     *
     * @return serialized state of the bean
     * @throws CaptureException To be thrown if errors occur while getting the driver state
     */
    public byte[] getDriverState() throws CaptureException;

    /**
     * After the drivers are loaded, the container should
     * pass the serialized driver configured information if available.
     *
     * @param Config This Array may be null
     * @throws CaptureException To be thrown when initializing the driver
     */
    public void initDriverState(byte[] Config) throws CaptureException;

    /**
     * Validates the configuration of the driver
     *
     * @param Config Configuration data
     * @throws CaptureException if configuration data is invalid
     */
    public void validateDriverConfig(byte[] Config) throws CaptureException;

    /**
     * The pre-document-export routine - this should only be run once per batch.
     * If no document level pre-processing is required it should do nothing.
     *
     * @param event CommitEventObject
     * @throws CommitException if any errors occur while pre - exporting the batch document
     */
    public void preDocumentExport(CommitEventObject event) throws CommitException;

    /**
     * This method is used to export the given document to the required
     * destination. The destination is given by the CommitEventObject argument.
     *
     * In some drivers it is possible that a single document is split over
     * multiple pages so this interface method should be aware of multiple pages
     * for each document.
     *
     * @param event Object carrying all information about the batch
     *
     * @throws CommitException if any errors occur while exporting the batch or document
     *
     * @see oracle.odc.commit.CommitEventObject
     */
    public void exportDocument(CommitEventObject event) throws CommitException;

    /**
     * This method is used to export the given document to the required
     * destination, using a Job as parameter.
     *
     * In some drivers it is possible that a single document is split over
     * multiple pages so this interface method should be aware of multiple pages
     * for each document.
     *
     * @param job Job
     */
    public void exportDocument(Job job) throws Exception;

    /**
     * The post-document-export routine - this should only be run once per batch.
     * If no document level post-processing is required it should do nothing.
     *
     * @param event CommitEventObject
     * @throws CommitException if any errors occur while post - exporting the batch document
     */
    public void postDocumentExport(CommitEventObject event) throws CommitException;

    /**
     * The name of the add-on component for which the driver belongs.
     * If the driver is not part of an add-on component, returns null.
     *
     * @return the name of the add-on component to which this driver belongs.
     */
     public String getFeatureName();
	 
	/**
	 * Perform any post-export cleanup operations.
	 * @param job Job
	 * */
	 public void cleanup(Job job);

}
