/*
 * Declares the remote EJB business interface through which clients read system settings and load
 * batch processors, their jobs, commit and export drivers, import sources, and user or group
 * search results. Clients can also ask whether a feature is supported. Every operation may fail
 * with CaptureException.
 */
package oracle.odc.systemmanager;

import java.util.List;

import javax.ejb.Remote;

import oracle.odc.batchprocessor.BatchProcessorJob;
import oracle.odc.batchprocessor.DCBatchProcessor;
import oracle.odc.commit.CommitDriver;
import oracle.odc.entity.SystemParameter;
import oracle.odc.exception.CaptureException;
import oracle.odc.export.ExportDriver;
import oracle.odc.importprocessor.ImportSource;
import oracle.odc.security.CaptureIdentity;

/**
 * Because the interface is marked Remote, calls cross the EJB remote boundary, and arguments and
 * returned lists are passed by value. Changes a client makes to a returned list do not reach the
 * server.
 */
@Remote
public interface SystemManagerRemote {

    List<SystemParameter> loadSettings() throws CaptureException;

    String getSetting(String setting) throws CaptureException;

    List<DCBatchProcessor> loadBatchProcessors() throws CaptureException;

    /**
     * Unlike loadAllBatchProcessorJobs, this method selects jobs by a business unit key and a
     * forced artifact state rather than by a batch processor ID.
     */
    List<BatchProcessorJob> loadBatchProcessorJobs(String businessUnitPK, String forcedArtifactState) throws CaptureException;

    DCBatchProcessor findBatchProcessorByID(String batchProcessorID) throws CaptureException;

    List<CommitDriver> loadCommitDrivers() throws CaptureException;

    List<ExportDriver> loadExportDrivers() throws CaptureException;

    List<CaptureIdentity> userSearchInRole(String searchBase, String wildcard) throws CaptureException;

    List<CaptureIdentity> groupSearchInRole(String searchBase, String wildcard) throws CaptureException;

    List<String> loadUserRoles(String searchBase) throws CaptureException;

    List<String> loadRoleRoles(String searchBase) throws CaptureException;

    List<ImportSource> loadImportSources() throws CaptureException;

    Boolean isFeatureSupported(String featurePK) throws CaptureException;

    /**
     * Get all batch processor jobs of all types for given DCBatchProcessor
     *
     * @param batchProcessorID The Batch Processor ID to lookup jobs against
     * @return A list of {@link BatchProcessorJob} objects
     * @throws CaptureException If the jobs cannot be loaded
     */
    List<BatchProcessorJob> loadAllBatchProcessorJobs(String batchProcessorID)
        throws CaptureException;
}
