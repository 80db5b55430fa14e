/*
 * Runs a daemon thread that checks once a minute whether the process has lost its parent and, if
 * no recognition jobs are in progress, kills the process itself. Recognition code brackets each
 * job with add and remove, so the shared counter keeps the process alive while a decode runs. A
 * platform-specific ProcessManager supplies PIDs, liveness checks and kill. getInstance creates
 * the single monitor lazily, and creating it starts the thread at once.
 */
package oracle.capture.barcoderecognition;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.capture.process.LinuxProcess;
import oracle.capture.process.ProcessManager;
import oracle.capture.process.WindowsProcess;

public class IPServerMonitor extends Thread {

    /**
     * Count of recognition jobs in progress; the monitor kills the process only when this reads
     * zero.
     */
    private AtomicInteger jobs = new AtomicInteger (0);

    public void add () {
        jobs.getAndIncrement();
    }

    public void remove () {
        jobs.getAndDecrement();
    }


    private final ProcessManager processManager;
    /**
     * Lower-cased once per instance; isLinux and isWindows match on its prefix.
     */
    String os = System.getProperty("os.name").toLowerCase();

    private static final Logger LOGGER = Logger.getLogger(IPServerMonitor.class.getName());
    /**
     * Declared volatile so the unlocked check in getInstance sees a fully built monitor without
     * taking the lock.
     */
    private static volatile IPServerMonitor instance = null;
    private static final Object lock = new Object();

    /**
     * The thread starts inside the constructor, so processManager must be chosen before start.
     * Daemon status lets the JVM exit without waiting on the monitor.
     */
    public IPServerMonitor () {
        super ("Recognition IPServerMonitor");
        processManager = getProcessManager();
        setDaemon(true);
        start();
    }

    public static IPServerMonitor getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new IPServerMonitor();
                }
            }
        }
        return instance;
    }

    /**
     * Returns null on other platforms; run checks the platform and returns before it would use
     * processManager.
     */
    public ProcessManager getProcessManager() {
        if (isLinux())
            return new LinuxProcess();
        else if (isWindows())
            return new WindowsProcess();
        else
            return null;
    }

    public boolean isLinux() {
        return os.startsWith("linux");
    }

    public boolean isWindows() {
        return os.startsWith("windows");
    }

    @Override
    public void run() {
        // monitoring is restarted after any unexpected error
        while (true) {
                try {

                if (!isLinux() && !isWindows()) {
                    String message =  "Recognition Monitor is not supported on this platform ("+os+"). This is only for some cleanup activity.";
                    LOGGER.warning(message);
                    System.out.println(message);
                    return;
                }

                while (true) {

                    long thisPID = processManager.getPID();
                    LOGGER.info("this Process PID = "+thisPID);
                    long parentPID = processManager.getParentPID(thisPID);
                    LOGGER.info("parentPID = "+parentPID);

                    LOGGER.info("no of jobs running = "+jobs);

                    // Because && binds tighter than ||, this is two cases. On Windows, the parent
                    // PID is positive and that process is no longer running. On Linux, the parent
                    // PID is 1, meaning the process was reparented to init. Both cases also
                    // require zero running jobs.
                    if ((isWindows() && parentPID >  0) && (!processManager.isRunning(parentPID)) &&
                         (jobs.get() == 0)                                                                       ||
                        (isLinux() &&
                         (parentPID == 1)) && (jobs.get() == 0) ) {

                        //if your parent process is dead and you expect to crash anytime
                        //please ensure you're existing process is also killed

                        //might be this is an orphan process
                        //try killing the process.

                        LOGGER.info("parent process does not seem to running, going to kill this process... ");
                        LOGGER.info("check later manually if the process is still running");
                        boolean killed = processManager.kill(thisPID);
                        if (!killed) {
                            LOGGER.info("unable to stop the process "+thisPID);
                        }


                        // Waits two seconds so the next log line shows whether the kill took
                        // effect.
                        sleep(2000);
                        LOGGER.info("Is still running? = " + processManager.isRunning(thisPID));
                    }

                    sleep((60 * 1000));
                } //forever Loop ends
            } catch (InterruptedException e) {
                // An interrupt ends the monitor for good; any other exception is logged, and the
                // outer loop starts the checks again, including the platform test.
                LOGGER.log(Level.WARNING, "warning:interrupted:aborted", e);
                return;
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "error", e);
            }
        }
    }

}
