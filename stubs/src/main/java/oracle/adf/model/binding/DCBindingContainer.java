/*
 * Stand-in for oracle.adf.model.binding.DCBindingContainer: the bindings of one page ("#{bindings}")
 * over data controls, here plain objects (the session beans) whose public methods the bindings
 * call. The operation binding "<method>" runs the data control method of that name, and
 * "<method>1", "<method>2", ... run the same method (a page may bind one method more than once);
 * the iterator binding "<method>Iter" gives the rows of what the operation binding "<method>"
 * returns. A binding is made on its first use and kept, with its params map, for the container's
 * life. A binding may be given a method of another name (setMethodName). A failed call is reported,
 * as the framework's error handler does, by an error message on the page: its summary the message of
 * the exception (that of its cause where the exception only wraps one), its detail that of the
 * underlying cause; the messages are kept for the page that a redirect then lands on.
 */
package oracle.adf.model.binding;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.EJBException;
import javax.el.ELContext;
import javax.el.ValueExpression;
import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.event.PhaseId;

import oracle.binding.OperationBinding;
import oracle.jbo.Row;

public class DCBindingContainer {

    private static final Logger LOGGER = Logger.getLogger(DCBindingContainer.class.getName());

    private static final String ITERATOR_SUFFIX = "Iter";

    private static final String SHOWN_ROWS = DCBindingContainer.class.getName() + ".shownRows.";

    private final Object[] dataControls;
    private final Map<String, OperationBinding> operationBindings = new HashMap<String, OperationBinding>();
    private final Map<String, DCIteratorBinding> iteratorBindings = new HashMap<String, DCIteratorBinding>();
    private final Map<String, DCIteratorBinding> shownIterators = new HashMap<String, DCIteratorBinding>();
    private final Map<String, String> methodNames = new HashMap<String, String>();

    /**
     * A container whose bindings call the public methods of the given data controls; a method name
     * is looked up in them in the order given.
     */
    public DCBindingContainer(Object... dataControls) {
        this.dataControls = dataControls;
    }

    /**
     * Has the operation binding of that name call the data control method of the other name.
     */
    public synchronized void setMethodName(String name, String methodName) {
        methodNames.put(name, methodName);
    }

    /**
     * The operation binding of that name, or null when no data control has a method of that name.
     */
    public synchronized OperationBinding getOperationBinding(String name) {
        OperationBinding binding = operationBindings.get(name);
        if (binding == null) {
            String methodName = methodNames.containsKey(name) ? methodNames.get(name) : name;
            Object dataControl = findDataControl(methodName);
            if (dataControl == null) {
                methodName = name.replaceFirst("[0-9]+$", "");
                dataControl = findDataControl(methodName);
            }
            if (dataControl == null) {
                return null;
            }
            binding = new MethodBinding(dataControl, methodName);
            operationBindings.put(name, binding);
        }
        return binding;
    }

    /**
     * The iterator binding of that name ("<method>Iter"), or null when there is no operation
     * binding "<method>".
     */
    public synchronized DCIteratorBinding findIteratorBinding(String name) {
        DCIteratorBinding binding = iteratorBindings.get(name);
        if (binding == null && name.endsWith(ITERATOR_SUFFIX)) {
            String methodName = name.substring(0, name.length() - ITERATOR_SUFFIX.length());
            OperationBinding source = getOperationBinding(methodName);
            if (source == null) {
                return null;
            }
            binding = new DCIteratorBinding(source);
            iteratorBindings.put(name, binding);
        }
        return binding;
    }

    /**
     * The binding of that name: an iterator binding for a name ending in "Iter", else an operation
     * binding; null when there is none.
     */
    public Object get(String name) {
        if (name.endsWith(ITERATOR_SUFFIX)) {
            return pageIterator(name);
        }
        return getOperationBinding(name);
    }

    /**
     * The iterator binding as the page reads it ("#{bindings.get(...)}"): the rows it shows are kept
     * with the view, and on a postback of the view the page reads the rows it showed, so that a row
     * the user chose in a table is the row shown, whatever the data became meanwhile (the rows are
     * read again for rendering).
     */
    @SuppressWarnings("unchecked")
    private synchronized DCIteratorBinding pageIterator(String name) {
        DCIteratorBinding binding = findIteratorBinding(name);
        FacesContext fc = FacesContext.getCurrentInstance();
        if (binding == null || fc == null || fc.getViewRoot() == null) {
            return binding;
        }
        Map<String, Object> view = fc.getViewRoot().getViewMap();
        String key = SHOWN_ROWS + name;
        if (fc.getCurrentPhaseId() == PhaseId.RENDER_RESPONSE) {
            binding.keepRows(view, key);
            return binding;
        }
        List<Row> shown = (List<Row>)view.get(key);
        if (!fc.isPostback() || shown == null) {
            return binding;
        }
        if (!shownIterators.containsKey(name)) {
            shownIterators.put(name, new DCIteratorBinding(shown));
        }
        return shownIterators.get(name);
    }

    private Object findDataControl(String methodName) {
        for (Object dataControl : dataControls) {
            for (Method method : dataControl.getClass().getMethods()) {
                if (method.getName().equals(methodName)) {
                    return dataControl;
                }
            }
        }
        return null;
    }

    /**
     * Runs the public method of that name on the data control whose parameter count is the size
     * of the params map and whose parameter types take the values.
     */
    private static final class MethodBinding implements OperationBinding {

        private final Object dataControl;
        private final String methodName;
        private final Map<String, Object> params = new LinkedHashMap<String, Object>();
        private final List<Exception> errors = new ArrayList<Exception>();
        private Object result;

        MethodBinding(Object dataControl, String methodName) {
            this.dataControl = dataControl;
            this.methodName = methodName;
        }

        @Override
        public synchronized Object execute() {
            errors.clear();
            result = null;
            Object[] args = new Object[params.size()];
            int i = 0;
            for (Object value : params.values()) {
                if (value instanceof ValueExpression) {
                    ELContext elContext = FacesContext.getCurrentInstance().getELContext();
                    value = ((ValueExpression)value).getValue(elContext);
                }
                args[i++] = value;
            }
            Method method = findMethod(args);
            if (method == null) {
                errors.add(new NoSuchMethodException(dataControl.getClass().getName() + "." + methodName + " with "
                                                     + args.length + " parameter(s) taking the given values"));
            } else {
                try {
                    result = method.invoke(dataControl, args);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    if (cause instanceof Error) {
                        throw (Error)cause;
                    }
                    errors.add((Exception)cause);
                } catch (IllegalAccessException e) {
                    errors.add(e);
                }
            }
            if (!errors.isEmpty()) {
                LOGGER.log(Level.WARNING, "Operation " + methodName + " failed", errors.get(0));
                report(errors.get(0));
            }
            return result;
        }

        private static void report(Throwable error) {
            FacesContext fc = FacesContext.getCurrentInstance();
            if (fc == null) {
                return;
            }
            while ((error.getMessage() == null || error instanceof EJBException) && error.getCause() != null) {
                error = error.getCause();
            }
            Throwable cause = error;
            while (cause.getCause() != null) {
                cause = cause.getCause();
            }
            String summary = error.getMessage() == null ? error.toString() : error.getMessage();
            String detail = cause == error || cause.getMessage() == null ? null : cause.getMessage();
            fc.addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR, summary, detail));
            fc.getExternalContext().getFlash().setKeepMessages(true);
        }

        @Override
        public synchronized Object getResult() {
            return result;
        }

        @Override
        public synchronized List<Exception> getErrors() {
            return new ArrayList<Exception>(errors);
        }

        @Override
        public Map<String, Object> getParamsMap() {
            return params;
        }

        private Method findMethod(Object[] args) {
            for (Method method : dataControl.getClass().getMethods()) {
                if (method.getName().equals(methodName) && takes(method.getParameterTypes(), args)) {
                    return method;
                }
            }
            return null;
        }

        private static boolean takes(Class<?>[] types, Object[] args) {
            if (types.length != args.length) {
                return false;
            }
            for (int i = 0; i < types.length; i++) {
                Class<?> type = types[i];
                if (args[i] == null) {
                    if (type.isPrimitive()) {
                        return false;
                    }
                } else if (!wrapper(type).isInstance(args[i])) {
                    return false;
                }
            }
            return true;
        }

        private static Class<?> wrapper(Class<?> type) {
            if (!type.isPrimitive()) {
                return type;
            }
            if (type == int.class) {
                return Integer.class;
            }
            if (type == long.class) {
                return Long.class;
            }
            if (type == boolean.class) {
                return Boolean.class;
            }
            if (type == double.class) {
                return Double.class;
            }
            if (type == float.class) {
                return Float.class;
            }
            if (type == short.class) {
                return Short.class;
            }
            if (type == byte.class) {
                return Byte.class;
            }
            return Character.class;
        }
    }
}
