/*
 * The organization pass of the recognition processor. An organizer groups the pages of a batch
 * into ProcessorDocuments; RecognitionProcessor picks one by the job's batch organization code,
 * calls organize once and then reads both lists, which later passes consume.
 */
package oracle.odc.recognitionprocessor;

import java.util.List;

import oracle.odc.exception.CaptureException;
import oracle.odc.picklistdrivers.PickListDriverException;

public interface OrganizationPhase {

    /**
     * Groups the batch pages into documents; both getters describe the result of the last call.
     */
    void organize() throws CaptureException, PickListDriverException;

    /**
     * @return the documents built by organize, in batch order
     */
    List<ProcessorDocument> getOrganizedDocuments();

    /**
     * @return IDs of the batch items that organize could place in no document
     */
    List<String> getUndeterminedItems();
}
