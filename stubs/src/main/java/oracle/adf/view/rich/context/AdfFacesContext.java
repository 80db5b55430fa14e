/*
 * Stand-in for oracle.adf.view.rich.context.AdfFacesContext: the page-flow scope, kept as one map
 * per HTTP session, and partial targets, which become the render ids of the JSF partial (Ajax)
 * request.
 */
package oracle.adf.view.rich.context;

import java.util.HashMap;
import java.util.Map;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;

public class AdfFacesContext {

    private static final String PAGE_FLOW_SCOPE = AdfFacesContext.class.getName() + ".pageFlowScope";

    private static final AdfFacesContext INSTANCE = new AdfFacesContext();

    /**
     * The context of the current JSF request; it holds no state of its own.
     */
    public static AdfFacesContext getCurrentInstance() {
        return INSTANCE;
    }

    /**
     * The page-flow scope of the current session, created on first use.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getPageFlowScope() {
        Map<String, Object> session = FacesContext.getCurrentInstance().getExternalContext().getSessionMap();
        Map<String, Object> scope = (Map<String, Object>)session.get(PAGE_FLOW_SCOPE);
        if (scope == null) {
            scope = new HashMap<String, Object>();
            session.put(PAGE_FLOW_SCOPE, scope);
        }
        return scope;
    }

    /**
     * Has the component rendered again in the response to the current partial request. A null
     * component (one the page does not hold) is passed over.
     */
    public void addPartialTarget(UIComponent component) {
        if (component == null) {
            return;
        }
        FacesContext fc = FacesContext.getCurrentInstance();
        fc.getPartialViewContext().getRenderIds().add(component.getClientId(fc));
    }
}
