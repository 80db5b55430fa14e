/*
 * Consumes the job messages queued by ImportJobSchedulerSessionBean and runs one import job per
 * message. It validates the two map entries, resolves the import source from the provider
 * registry, and reloads the job, returning if it was deleted or is offline. It then builds an
 * ImportProcessorContext holding the manager beans, the workspace and a script engine. The job's
 * optional script hooks run around the source's preProcess, process and postProcess calls, and
 * processing stops early if the context was cancelled. Every failure is logged; on all exits a
 * started DMS phase is stopped, and failures send an email to the job's failure address.
 */
package oracle.odc.importprocessor;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.ActivationConfigProperty;
import javax.ejb.EJB;
import javax.ejb.MessageDriven;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import oracle.dms.instrument.Noun;
import oracle.dms.instrument.PhaseEvent;
import oracle.odc.batchmanager.BatchManagerSession;
import oracle.odc.entity.CaptureWorkspaceEntity;
import oracle.odc.entity.ScriptEntity;
import oracle.odc.exception.CaptureException;
import oracle.odc.importmanager.ImportManagerSession;
import oracle.odc.scriptmanager.CaptureScriptEngines;
import oracle.odc.scriptmanager.ScriptManagerSession;
import oracle.odc.systemmanager.SystemManagerSession;
import oracle.odc.util.BlobManager;
import oracle.odc.util.ServiceProviderRegistry;
import oracle.odc.workspacemanager.WorkspaceManagerSession;

/**
 * Listens on the queue the scheduler sends to; with bean-managed transactions the container starts
 * no transaction around onMessage.
 */
@MessageDriven(activationConfig = { 
@ActivationConfigProperty(propertyName = "destinationType", propertyValue = "javax.jms.Queue")
}, mappedName = "jms/capture-batchinput-queue")

@TransactionManagement(value=TransactionManagementType.BEAN)
public class ImportProcessorBean implements MessageListener {
	private static final Logger LOGGER = Logger.getLogger(ImportProcessorBean.class.getName());
	private static final ResourceBundle DMS_LITERALS = ResourceBundle.getBundle("oracle.odc.resources.dms.DMSLiterals");
	private static final String DMSBASE = "/DC/KeyMetrics";
	private static final String DMS_IMPORT = DMSBASE + "/importprocessor";
	private static final String DC_IMPORT_METRICS = "DC_ImportProcessor";

	@EJB
	private ScriptManagerSession sms;

	@EJB
	private ImportManagerSession ims;

	@EJB
	private WorkspaceManagerSession wsms;

	@EJB
	private BatchManagerSession bms;

	@EJB
	private SystemManagerSession sysms;

	public ImportProcessorBean() {
	}

	// Messages of any other type are dropped with a warning rather than rethrown.
	public void onMessage(Message message) {
		if (!(message instanceof MapMessage)) {
			LOGGER.warning("Ignoring unsupported import processor JMS message type: " + message.getClass().getName());
			return;
		}

		MapMessage mapMsg = (MapMessage) message;
		try {
			LOGGER.fine("Start of Processing JMS Message id = " + message.getJMSMessageID());
		} catch (JMSException exe) {
			LOGGER.warning("unable to print MessageID");
		}

		// Declared before the try so finally can use them: job and error drive the email, while
		// processJobEvent and its token drive the DMS stop.
		Noun metrics = null;
		PhaseEvent processJobEvent = null;
		long processJobToken = 0L;
		String error = null;
		ImportJob job = null;
		ImportProcessorContext ctx = null;
		try {
			ImportJobConfig config = createConfig(mapMsg);
			if (config == null) {
				LOGGER.fine("The import job configuraion could not be extracted from the message.");
				return;
			}

			// The source is resolved before the job is loaded, so an unknown source name fails
			// with job still null and therefore sends no email.
			ImportSource source = loadImportSource(config.getImportSource());
			LOGGER.fine(" Loading Import Job Details for processing ");
			job = ims.loadImportJob(config.getImportJobID());
			// A missing or offline job returns quietly: error stays null and no DMS phase has been
			// created, so finally does nothing.
			if (job == null) {

				LOGGER.fine("Job " + config.getImportJobID() + "() was not found and might have been deleted.");
				return;
			}

			if (!job.getIsJobOnline()) {
				LOGGER.fine("Job " + job.getJobName() + "() is offline.  Job will not be processed");
				return;
			}
			// Initialize DMS
			metrics = Noun.create(DMS_IMPORT + "/" + job.getJobName(), DC_IMPORT_METRICS);
			// The noun path includes the job name, so each job gets its own metrics node; the
			// phase starts only after the job is known to be online.
			processJobEvent = PhaseEvent.create(metrics, "processJob",
					DMS_LITERALS.getString("IMPORTPROCESSOR_PROCESS_JOB_PHASE"));
			// DMS phase metric flags
			processJobEvent.deriveMetric(511);
			processJobToken = processJobEvent.start();

			// createContext evaluates the job's script into the context's engine, so the hook
			// functions invoked below exist; an evaluation error propagates and is handled like
			// any failure.
			ctx = createContext(job);
			ctx.setSourceName(source.getSourceName());
			LOGGER.fine(" Processing Start for Source " + source.getSourceName());
			// Script hooks are optional: a missing function raises NoSuchMethodException, logged
			// at FINEST and ignored, while a ScriptException is wrapped so it is reported and
			// emailed. Order per job: script preProcess, source preProcess, script process, source
			// process, source postProcess, script postProcess.
			if (job.getScriptID() != null && !job.getScriptID().isEmpty()) {
				try {
					CaptureScriptEngines.invokeFunction(ctx.getScriptEngine(), "preProcess", ctx);
				} catch (ScriptException e) {
					throw new CaptureException(e);
				} catch (NoSuchMethodException e) {
					ctx.getLogger().log(Level.FINEST, e.getMessage());
				} finally {
					ctx.getLogger().info("preProcess");
				}
			}

			// The script can set cancel on the context to stop before the source runs; returning
			// still goes through finally, which stops the DMS phase without sending email.
			if (ctx.getCancel()) {

				return;
			}

			LOGGER.fine(" Calling preProcess for import source " + source.getSourceName());
			source.preProcess(ctx);
			
			// A second check lets the source's own preProcess cancel the job.
			if (ctx.getCancel()) {
				return;
			}

			if (job.getScriptID() != null && !job.getScriptID().isEmpty()) {
				try {
					CaptureScriptEngines.invokeFunction(ctx.getScriptEngine(), "process", ctx);
				} catch (ScriptException e) {
					throw new CaptureException(e);
				} catch (NoSuchMethodException e) {
					ctx.getLogger().log(Level.FINEST, e.getMessage());
				} finally {
					ctx.getLogger().info("process");
				}
			}

			LOGGER.fine(" calling process for import source " + source.getSourceName());
			source.process(ctx);
			LOGGER.fine(" calling postProcess for import source " + source.getSourceName());
			source.postProcess(ctx);
			if (job.getScriptID() != null && !job.getScriptID().isEmpty()) {
				try {
					CaptureScriptEngines.invokeFunction(ctx.getScriptEngine(), "postProcess", ctx);
				} catch (ScriptException e) {
					throw new CaptureException(e);
				} catch (NoSuchMethodException e) {
					ctx.getLogger().log(Level.FINEST, e.getMessage());
				} finally {
					ctx.getLogger().info("postProcess");
				}
			}
			try {
				LOGGER.fine(" End of JMS Message Processing for Message ID =" + message.getJMSMessageID());
			} catch (JMSException exe) {
			}
		} catch (JMSException e) {
			error = e.getMessage();
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		} catch (CaptureException e) {
			error = e.getMessage();
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		} catch (ScriptException e) {
			error = e.getMessage();
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		} catch (Exception e) {
			error = e.getMessage();
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		} finally {
			// Email only if there is a configured recipient email address
			if (error != null && null != job) {
				// Only failures after the job was loaded send email; an exception with a null
				// message leaves error null, so no email is sent for it.
				this.sendEmailAlert(job, error);
			}

			// Stops the phase on every exit after it was created, including cancel returns and
			// failures.
			if (null != processJobEvent) {
				// Notify DMS
				processJobEvent.stop(processJobToken);
			}
		}
	}

	// Both entries must be present and non-blank after trimming; otherwise a CaptureException is
	// thrown, so a malformed message is logged and dropped with no email because no job was
	// loaded.
	private ImportJobConfig createConfig(MapMessage message) throws JMSException, CaptureException {
		ImportJobConfig config = new ImportJobConfig();
		config.setImportSource(message.getString("ODC_IMPORT_SOURCE"));
		config.setImportJobID(message.getString("ODC_IMPORT_JOB_ID"));
		if (config.getImportSource() == null || config.getImportSource().trim().isEmpty()) {
			throw new CaptureException("Import source is missing from the JMS message.");
		}
		if (config.getImportJobID() == null || config.getImportJobID().trim().isEmpty()) {
			throw new CaptureException("Import job ID is missing from the JMS message.");
		}
		return config;
	}

	// Only names registered as ImportSource providers are resolved; any other name from the
	// message is refused with a CaptureException.
	private ImportSource loadImportSource(String importSource) throws CaptureException {
		ImportSource source = ServiceProviderRegistry.findProvider(ImportSource.class, importSource,
				LOGGER);
		if (source != null)
			return source;
		throw new CaptureException("Import source is not allowed: " + importSource);
	}

	// True for null, an empty list, or a list of only null or empty entries; e.g. [null, ""] gives
	// true, and ["", "x"] gives false at the second entry.
	private boolean isEmptyRecipient(List<String> to) {
		if (to == null) {
			return true;
		} else if (to.size() == 0) {
			return true;
		} else {
			for (int i = 0; i < to.size(); i++) {
				if (to.get(i) == null || to.get(i).isEmpty()) {
					continue;
				}
				return false;
			}
			return true;
		}
	}

	// A new script engine is created on each call and stored on the context. When the job names a
	// script, its text is read by object ID through BlobManager and evaluated, so its hook
	// functions are defined before onMessage calls them.
	private ImportProcessorContext createContext(ImportJob job) throws CaptureException, ScriptException {
		ImportProcessorContext ctx = new ImportProcessorContext();
		ctx.setBatchManager(bms);
		ctx.setWorkspaceManager(wsms);
		ctx.setImportJob(job);
		ctx.setLogger(LOGGER);
		ctx.setImportManager(ims);
		// The workspace is loaded by the job's workspace ID and stored on the context passed to
		// the source and script hooks.
		CaptureWorkspaceEntity workspaceEntity = wsms.loadWorkspace(job.getWorkspaceID());
		ctx.setWorkspaceEntity(workspaceEntity);

		ScriptEngine engine = CaptureScriptEngines.newScriptEngine();
		ctx.setScriptEngine(engine);

		String scriptID = job.getScriptID();
		if (scriptID != null && !scriptID.isEmpty()) {
			ScriptEntity se = sms.loadScriptByID(scriptID);
			BlobManager bm = new BlobManager();
			String script = bm.retriableStreamToString(se.getScriptObjectEntity().getObjectID());
			CaptureScriptEngines.eval(engine, script);
		}
		return ctx;
	}

	// Sends to the job's single failure address; the body is the error text, and the subject is a
	// newline followed by the localized subject pattern with the job name as {0}. Nothing is sent
	// when the address is blank or the error text is empty, and a send failure is only logged.
	private void sendEmailAlert(ImportJob job, String error) {
		String recipient = null;
		String subject = null;
		String msg = null;
		ResourceBundle bundle = ResourceBundle.getBundle("oracle.odc.importprocessor.ImportProcessor",
				Locale.getDefault());
		if (error != null) {
			recipient = job.getFailureEmail();
			subject = "\n" + MessageFormat.format(bundle.getString("PPEMAIL_SUBJECT_FAILED_IMPORT"), job.getJobName());
			msg = error;

			List<String> tos = new ArrayList<String>();
			if (recipient != null && !recipient.isEmpty()) {
				tos.add(recipient);
			}
			if (!isEmptyRecipient(tos)) {
				if (null != msg && !msg.isEmpty()) {
					try {
						sysms.sendSystemEmail(tos, subject, msg);
						// The recipient list is passed as the log record's single parameter.
						LOGGER.log(Level.FINE, bundle.getString("LOG_POST_EMAILSENT"), tos);
					} catch (CaptureException e) {
						LOGGER.log(Level.SEVERE, "CAPTURE-10132", e.getMessage());
					}
				}
			}
		}
	}
}
