/*
 * Stand-in for weblogic.workarea.WorkContextHelper, the entry point to the host's work-area
 * context. There is one helper and one WorkContextMap per JVM; the map keeps its values per thread.
 */
package weblogic.workarea;

public class WorkContextHelper {

    private static final WorkContextHelper HELPER = new WorkContextHelper();

    private final WorkContextMap map = new WorkContextMap();

    private WorkContextHelper() {
    }

    public static WorkContextHelper getWorkContextHelper() {
        return HELPER;
    }

    public WorkContextMap getWorkContextMap() {
        return map;
    }
}
