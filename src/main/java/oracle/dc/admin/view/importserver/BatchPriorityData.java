/*
 * One row of the email import batch priority table: the localized name of a priority level (low,
 * normal or high) and the batch priority given to email of that level. The page edits the
 * priority, and ImportJobManager writes it back to the email source configuration on submit.
 */
package oracle.dc.admin.view.importserver;

import java.io.Serializable;

public class BatchPriorityData implements Serializable {
    private static final long serialVersionUID = 1L;

    private String displayName;
    private int priority;

    public BatchPriorityData(String displayName, int priority) {
        this.displayName = displayName;
        this.priority = priority;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getPriority() {
        return priority;
    }
}
