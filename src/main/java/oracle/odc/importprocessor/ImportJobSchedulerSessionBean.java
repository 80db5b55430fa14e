/*
 * Runs a self-rescheduling 5-second EJB timer that decides which import jobs have work and hands
 * them off through a JMS queue. On startup it cancels this bean's existing timers, runs one
 * orphaned-token check and creates the timer. Each timeout cancels the firing timer, may repeat
 * the token check and refresh the cached job list, then polls the import source of each due job
 * and posts a MapMessage for each job that has work. The cached list, the two window start times
 * and the two intervals are instance state shared across timeouts. With the default write lock of
 * a container-managed singleton, those timeouts do not run concurrently. ImportProcessorBean
 * consumes the queued message and reads the same two map keys.
 */
package oracle.odc.importprocessor;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.annotation.Resource;
import javax.ejb.DependsOn;
import javax.ejb.EJB;
import javax.ejb.SessionContext;
import javax.ejb.Singleton;
import javax.ejb.Startup;
import javax.ejb.Timeout;
import javax.ejb.Timer;
import javax.ejb.TimerConfig;
import javax.ejb.TimerService;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import oracle.odc.entity.CaptureWorkspaceEntity;
import oracle.odc.exception.CaptureException;
import oracle.odc.importmanager.ImportManagerSession;
import oracle.odc.systemmanager.SystemManagerSession;
import oracle.odc.util.ServiceProviderRegistry;
import oracle.odc.workspacemanager.WorkspaceManagerSession;

@Startup
@DependsOn(value={"CaptureApplicationLifecycleListener"})
@Singleton(name="ImportJobSchedulerSessionBean", mappedName="ImportJobSchedulerSessionBean")
@TransactionManagement(value=TransactionManagementType.BEAN)
public class ImportJobSchedulerSessionBean {
	private static final Logger LOGGER = Logger.getLogger(ImportJobSchedulerSessionBean.class.getName());
	
	private static final Integer DEFAULT_IMPORT_JOB_REFRESH_INTERVAL = 60;		// refresh job list from the DB in seconds
	private static final Integer DEFAULT_IMPORT_ORPHANED_TOKEN_CHECK_INTERVAL = 86400;		// 86400, a day
	
	@Resource
	protected SessionContext ctx;
	
	@EJB
    private ImportManagerSession ims;
	
	@EJB
    private WorkspaceManagerSession wms;

	@EJB
    private SystemManagerSession sms;
	
	// Cached jobs across all workspaces from loadAllWorkspacesForT2P; null until the first
	// successful load, and a null value forces a load on the next timeout.
	private List<ImportJob> systemJobs;
	// Start of the current job-refresh window; stays null until isTimeToLoadJobs first runs, which
	// only happens once the list is already loaded.
	private Date lastJobRefresh;
	// Start of the current orphaned-token window; set on the first timeout, so the next check
	// after the startup one comes about orphanTokenCheckInterval seconds later.
	private Date lastImportTokenCheckTime;
	// Latest timer this bean created; replaced on every timeout and cancelled at shutdown.
	protected Timer timer;

	// Both intervals are in seconds and are overwritten from system settings each time their
	// window expires.
	protected Integer jobRefreshInterval;
	protected Integer orphanTokenCheckInterval;
	
	public ImportJobSchedulerSessionBean() {
		jobRefreshInterval = DEFAULT_IMPORT_JOB_REFRESH_INTERVAL;
		orphanTokenCheckInterval = DEFAULT_IMPORT_ORPHANED_TOKEN_CHECK_INTERVAL;
	}
	
	// Runs at shutdown; a cancel that throws, for example on a timer that already expired, is
	// logged at FINEST and ignored.
	@PreDestroy
	public void cancelTimer() {
		LOGGER.fine("cancelTimer");
		try {
		if(this.timer != null) 
			this.timer.cancel();
		} 
		catch(Exception e) {
			LOGGER.finest(e.getMessage());
		}
	}

	// Order matters: timers are cleared first so the new interval timer is the only one driving
	// processImportJobs, and a failed token check only logs a warning so the timer is still
	// created.
	@PostConstruct
	public void startScheduler() {
	    LOGGER.fine("startScheduler");
		cancelJobSchedulerTimers();
		try {
			LOGGER.fine("Check for Orphaned Tokens");
			ims.checkForOrphanedTokens();
		} catch (CaptureException e) {
			LOGGER.log(Level.WARNING, e.getMessage(), e);
		}
		TimerConfig config = new TimerConfig();
		config.setPersistent(false);
		config.setInfo(null);
		// First fires 5 s after startup, then every 5 s; non-persistent, so it does not survive a
		// server restart.
		this.timer = ctx.getTimerService().createIntervalTimer(5 * 1000, 5 * 1000, config);
	}

	// The firing timer is cancelled first and a fresh one is created in finally, so no new tick is
	// scheduled until this one ends, and any exception still leaves the schedule running.
	@Timeout
	public void processImportJobs(final Timer timer) {
		try {
			timer.cancel();
			if(this.isTimeToCheckForOrphanedTokens()) 
				ims.checkForOrphanedTokens();
			
			// On the first tick the null check short-circuits and isTimeToLoadJobs is skipped; the
			// second tick (about 10 s) opens the window, so with the 60 s default the first reload
			// comes at about 75 s.
			if(this.systemJobs == null || this.isTimeToLoadJobs())
				this.loadSystemJobs();

			LocalDateTime startTime = LocalDateTime.now();
			LOGGER.fine("Looping Import job at StartTime = " + startTime + " number of jobs = " + systemJobs.size());
			// An exception from any job ends the loop for this tick; the remaining jobs wait for
			// the next tick.
			for(int count = 0; count < systemJobs.size(); count++) {
				ImportJob job = systemJobs.get(count);
				// isTimeToPoll decides from the job's own state; the job is then reloaded so an
				// edit or deletion since the last list refresh is seen before polling.
				if(job.isTimeToPoll()) {
					job = ims.loadImportJob(job.getJobID());
					LOGGER.fine("StartTime = " + startTime + " Loaded import job " + (job != null ? job.getJobID() : null));
					// A deleted or offline job keeps its old cached entry, so its lastCheck does
					// not advance.
					if(job != null && job.getIsJobOnline()) {
							LOGGER.fine("StartTime = " + startTime + " job = " + job.getJobName() +  " is online");
							job.setLastCheck(new Date());
							// The reloaded job with a fresh lastCheck is stored before polling, so
							// the new check time is kept even if the source throws.
							systemJobs.set(count, job);
							// The source class name is resolved through the provider registry; an
							// unregistered name only logs a warning and the job is skipped.
							ImportSource source = ServiceProviderRegistry.findProvider(ImportSource.class, 
									job.getImportSourceClassName(), LOGGER);
							if(source == null) 
								LOGGER.warning("Unsupported import source "+ job.getImportSourceClassName() + " for job " + 
										job.getJobID());
							else {
								LOGGER.fine("StartTime = " + startTime + " Checking job ["+ job.getJobName() +  "] for work");
								if(source.pollForWork(job, LOGGER)) {
										LOGGER.fine("StartTime = " + startTime + " Queuing job ["+ job.getJobName() + "] for processing");
										// Only the source name and job ID are queued; the consumer
										// reloads the job itself.
										this.queueJobForProcessing(job.getImportSourceClassName(), job.getJobID());
								}
								else
									LOGGER.fine("StartTime = " + startTime + " No Work for job ["+ job.getJobName() + "]");
							}
					}
				}
			}

		} catch(CaptureException err) {
			LOGGER.log(Level.SEVERE, err.getMessage(), err);
		} 
		catch(Exception err) {
			LOGGER.log(Level.WARNING, err.getMessage(), err);
		} finally {
			TimerConfig config = new TimerConfig();
			config.setPersistent(false);
			config.setInfo(null);
			this.timer = ctx.getTimerService().createIntervalTimer(5 * 1000, 5 * 1000, config);
		}
	}

	// A complete new list is built before being swapped in, so a CaptureException midway leaves
	// the previous list. lastCheck is copied from the matching cached job so a refresh does not
	// reset each job's poll timing.
	private void loadSystemJobs() {
		LOGGER.fine("Start of load system jobs");

		ArrayList<ImportJob> newJobs = new ArrayList<ImportJob>();
		try {
			List<CaptureWorkspaceEntity> workspaces =  wms.loadAllWorkspacesForT2P();
			// Returning here skips the swap and keeps whatever list was cached, which may still be
			// null.
			if(workspaces == null)
				return;

			for(CaptureWorkspaceEntity workspace : workspaces) {
				List<ImportJob> workspaceJobs = ims.loadImportJobs(workspace.getWorkspaceID());
				for(ImportJob job : workspaceJobs) {
					ImportJob existingJob = this.findSystemJob(job.getJobID());
					if(existingJob != null)
						job.setLastCheck(existingJob.getLastCheck());
					newJobs.add(job);
				} 
			}
			this.systemJobs = newJobs;
		} catch (CaptureException e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		}
		finally {
			LOGGER.fine("End of load system jobs");
		}
	}


	// Linear search by job ID; returns null when there is no cached list or no match.
	private ImportJob findSystemJob(String jobID) {
		if(systemJobs == null) {
			return null;
		}
		
		for(ImportJob job : this.systemJobs) {
			if(job.getJobID().equals(jobID))
				return job;
		}
		return null;
	}

	// Returns true at most once per window: on expiry it reads the interval setting and restarts
	// the window at now. The new value applies to the next window, e.g. with 60 s and a setting of
	// 300 the reload comes at 60 s and the next one 300 s later. A non-numeric setting throws
	// NumberFormatException before the window moves, so the check repeats on the next tick.
	private Boolean isTimeToLoadJobs() throws CaptureException {
		LOGGER.fine("isTimeToLoadJobs");
		if(this.lastJobRefresh == null) {
			this.lastJobRefresh = new Date();
		}
		Calendar current = Calendar.getInstance();
		Calendar future = Calendar.getInstance();
		future.setTimeInMillis(this.lastJobRefresh.getTime());

		future.add(Calendar.SECOND, this.jobRefreshInterval);
		if(current.after(future)) {
			String param =  sms.getSetting("oracle.odc.import_job_refresh_interval");
			if(param != null && param.length() > 0)
				this.jobRefreshInterval = Integer.parseInt(param);
			lastJobRefresh = current.getTime();
			LOGGER.fine("isTimeToLoadJobs = TRUE");
			return true;
		}
		else {
			LOGGER.fine("isTimeToLoadJobs = FALSE ");
			return false;
		}
	}
	
	// Opens a new connection per message with a non-transacted, auto-acknowledge session, so the
	// send takes effect immediately. Closing the connection in finally also closes its session and
	// producer. Failures are logged, not thrown, so the caller moves on to the next job.
	private void queueJobForProcessing(String source, String jobID) {
		Connection connection = null;
		try {
			InitialContext ic = new InitialContext();
			ConnectionFactory connectionFactory = (ConnectionFactory) ic.lookup("jms/capture-connection-factory");
			connection = connectionFactory.createConnection();
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			// This queue name matches the mappedName that ImportProcessorBean listens on.
			Queue batchInputQueue = (Queue) ic.lookup("jms/capture-batchinput-queue");
			MessageProducer producer = session.createProducer(batchInputQueue);
			MapMessage message = session.createMapMessage();

			message.setString("ODC_IMPORT_SOURCE", source);
			message.setString("ODC_IMPORT_JOB_ID", jobID);
			producer.send(message);
			LOGGER.finest("Added message: " + message.getJMSMessageID() + " to the batch input queue");

		} catch (JMSException | NamingException e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		} finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (JMSException e) {
					LOGGER.log(Level.SEVERE, e.getMessage(), e);
				}
			}
		}
	}
	
	// TimerService.getTimers returns only this bean's timers; each cancel is wrapped so one
	// failure does not stop the rest.
	@SuppressWarnings("unchecked")
	private void cancelJobSchedulerTimers() {
		TimerService timerService = ctx.getTimerService();
		Collection<Timer> timers = timerService.getTimers();
		
		for(Timer timer : timers) {
			try {
				timer.cancel();
			}
			catch(Throwable t) {
				LOGGER.finest(t.getMessage());
			}
		}
	}
	
	// Same window logic as isTimeToLoadJobs, using the orphaned-token interval and setting; with
	// the 86400 s default the first repeat check runs about a day after the first tick.
	private Boolean isTimeToCheckForOrphanedTokens() throws CaptureException {
		LOGGER.fine("isTimeToCheckForOrphanedTokens "); 
		if(this.lastImportTokenCheckTime == null) {
			this.lastImportTokenCheckTime = new Date();
		}
		Calendar current = Calendar.getInstance();
		Calendar future = Calendar.getInstance();
		future.setTimeInMillis(this.lastImportTokenCheckTime.getTime());

		future.add(Calendar.SECOND, this.orphanTokenCheckInterval);
		if(current.after(future)) {
			String param =  sms.getSetting("oracle.odc.orphaned_import_token_check_interval");
			if(param != null && param.length() > 0)
				this.orphanTokenCheckInterval = Integer.parseInt(param);
			lastImportTokenCheckTime = current.getTime();
			LOGGER.fine("isTimeToCheckForOrphanedTokens = TRUE");
			return true;
		}
		else {
			LOGGER.fine("isTimeToCheckForOrphanedTokens = FALSE");
			return false;
		}
	}
}
