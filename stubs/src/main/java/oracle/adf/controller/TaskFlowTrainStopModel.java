/*
 * Stand-in for oracle.adf.controller.TaskFlowTrainStopModel: one stop of a train (a wizard whose
 * steps are pages), named by the navigation outcome that leads to its page.
 */
package oracle.adf.controller;

import java.io.Serializable;

public class TaskFlowTrainStopModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String outcome;

    public TaskFlowTrainStopModel(String outcome) {
        this.outcome = outcome;
    }

    public String getOutcome() {
        return outcome;
    }
}
