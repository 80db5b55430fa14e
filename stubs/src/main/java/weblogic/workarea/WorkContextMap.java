/*
 * Stand-in for weblogic.workarea.WorkContextMap, the work-area context of the current request.
 * On this host it is a map kept per thread: a value put on a thread is read back on that thread.
 */
package weblogic.workarea;

import java.util.HashMap;
import java.util.Map;

public class WorkContextMap {

    private final ThreadLocal<Map<String, WorkContext>> contexts = ThreadLocal.withInitial(HashMap::new);

    WorkContextMap() {
    }

    /**
     * Returns the context stored under the key on this thread, or null when there is none.
     */
    public WorkContext get(String key) {
        return contexts.get().get(key);
    }

    /**
     * Stores the context under the key on this thread, replacing any earlier one.
     */
    public void put(String key, WorkContext context) {
        contexts.get().put(key, context);
    }
}
