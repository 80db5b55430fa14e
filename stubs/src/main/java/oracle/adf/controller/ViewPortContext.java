/*
 * Stand-in for the view port (the browser window's region) an ADF Controller task flow runs in:
 * here the one window of the session, whose task flow context it gives.
 */
package oracle.adf.controller;

public class ViewPortContext {

    public TaskFlowContext getTaskFlowContext() {
        return new TaskFlowContext();
    }
}
