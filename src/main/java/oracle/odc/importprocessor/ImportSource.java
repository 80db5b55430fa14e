/*
 * The contract of an import source. Sources are found through ServiceLoader (a
 * META-INF/services/oracle.odc.importprocessor.ImportSource file) and named by their fully
 * qualified class name in an import job. The scheduler asks pollForWork whether a job has work;
 * ImportProcessorBean then runs preProcess, process and postProcess for the job. The admin pages
 * list the attributes a job's field mappings may use through getMappableMetadata.
 */
package oracle.odc.importprocessor;

import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import oracle.odc.data.NameIdPair;
import oracle.odc.entity.ImportHATokenEntity;
import oracle.odc.exception.CaptureException;

public interface ImportSource {

	/**
	 * Checks without importing whether the job's source holds anything to import.
	 *
	 * @param job the import job
	 * @param logger the logger to use
	 * @return true when there is work for the job
	 * @throws CaptureException if the source cannot be checked
	 */
	public Boolean pollForWork(ImportJob job, Logger logger) throws CaptureException;

	/**
	 * Prepares the import of the context's job; runs before process.
	 */
	public void preProcess(ImportProcessorContext ctx) throws CaptureException;

	/**
	 * Imports the work of the context's job into batches.
	 */
	public void process(ImportProcessorContext ctx) throws CaptureException;

	/**
	 * Runs after process.
	 */
	public void postProcess(ImportProcessorContext ctx) throws CaptureException;

	/**
	 * Lists the attributes that a field mapping of the job may use for an index field of the given
	 * data type (-1 for all types), as pairs of localized name and attribute ID.
	 */
	public List<NameIdPair> getMappableMetadata(ImportJob importJob, int dataType, Locale locale);

	/**
	 * Whether a stored HA token of an interrupted import still refers to something of the source.
	 */
	public Boolean isTokenValid(ImportHATokenEntity token) throws CaptureException;

	/**
	 * The display name of the source.
	 */
	public String getSourceName();

	public String getVersion();
}
