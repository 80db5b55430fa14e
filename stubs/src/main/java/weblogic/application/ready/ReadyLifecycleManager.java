/*
 * Stand-in for weblogic.application.ready.ReadyLifecycleManager, the host's ready-app signal.
 * On this host nothing reads the signal: it is a marker kept in memory.
 */
package weblogic.application.ready;

public class ReadyLifecycleManager {

    private static final int NOT_READY = 0;
    private static final int READY = 1;

    private static final ReadyLifecycleManager INSTANCE = new ReadyLifecycleManager();

    private volatile int readyStatus = NOT_READY;

    private ReadyLifecycleManager() {
    }

    public static ReadyLifecycleManager getInstance() {
        return INSTANCE;
    }

    /**
     * Marks the application ready.
     */
    public void ready() {
        readyStatus = READY;
    }

    /**
     * Marks the application not ready.
     */
    public void notReady() {
        readyStatus = NOT_READY;
    }

    /**
     * Returns 1 when the application is marked ready, else 0.
     */
    public int getReadyStatus() {
        return readyStatus;
    }
}
