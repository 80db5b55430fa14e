/*
 * Stand-in for oracle.adf.controller.ControllerContext: the entry to the running task flow's
 * state. It holds no state of its own (the state lives in the HTTP session), so the pages'
 * expressions can reach it as an application-scoped bean named "controllerContext".
 */
package oracle.adf.controller;

public class ControllerContext {

    private static final ControllerContext INSTANCE = new ControllerContext();

    public static ControllerContext getInstance() {
        return INSTANCE;
    }

    public ViewPortContext getCurrentViewPort() {
        return new ViewPortContext();
    }
}
