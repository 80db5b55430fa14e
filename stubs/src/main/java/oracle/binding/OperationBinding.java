/*
 * Stand-in for oracle.binding.OperationBinding: a binding that runs one method of a data control
 * with the parameters of its params map, in the map's order.
 */
package oracle.binding;

import java.util.List;
import java.util.Map;

public interface OperationBinding {

    /**
     * Runs the method and returns its result, or null when it failed; the failure is then in
     * getErrors.
     */
    Object execute();

    /**
     * The result of the last execute.
     */
    Object getResult();

    /**
     * The exceptions of the last execute; empty when it succeeded.
     */
    List<Exception> getErrors();

    /**
     * The method's parameters by name, in the method's order. A value that is a
     * javax.el.ValueExpression is evaluated each time the method runs.
     */
    Map<String, Object> getParamsMap();
}
