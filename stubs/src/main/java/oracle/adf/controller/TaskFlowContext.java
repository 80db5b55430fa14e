/*
 * Stand-in for the context of the running ADF Controller task flow: here only its train model,
 * kept in the HTTP session, one at a time (the wizard the user has open).
 */
package oracle.adf.controller;

import java.util.Map;

import javax.faces.context.FacesContext;

public class TaskFlowContext {

    private static final String TRAIN_MODEL = TaskFlowContext.class.getName() + ".trainModel";

    /**
     * The train model of the wizard the user has open, or null when none is set.
     */
    public TaskFlowTrainModel getTaskFlowTrainModel() {
        Map<String, Object> session = FacesContext.getCurrentInstance().getExternalContext().getSessionMap();
        return (TaskFlowTrainModel)session.get(TRAIN_MODEL);
    }

    /**
     * The same as getTaskFlowTrainModel; the name the pages' expressions use
     * ("...taskFlowContext.trainModel").
     */
    public TaskFlowTrainModel getTrainModel() {
        return getTaskFlowTrainModel();
    }

    /**
     * Sets the train model of the wizard being opened.
     */
    public void setTaskFlowTrainModel(TaskFlowTrainModel trainModel) {
        FacesContext.getCurrentInstance().getExternalContext().getSessionMap().put(TRAIN_MODEL, trainModel);
    }
}
