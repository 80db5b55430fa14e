/*
 * Stand-in for oracle.adf.view.rich.context.AdfFacesContext: the page-flow scope and partial
 * targets, which become the render ids of the JSF partial (Ajax) request.
 *
 * Page flows: each page (view id) a user enters begins a page flow of its own, called from the page
 * before it, and leaving it for a page of a calling flow returns to that flow. The session keeps the
 * flows as a stack; the page-flow scope of a flow begins anew (empty) when the flow is entered and
 * ends when the flow returns, and it reads through to the scopes of its calling flows (so a flow
 * sees what its callers hold, e.g. the workspace chosen on the console). The admin managers are
 * kept in the page-flow scope (faces-config.xml: managed-bean-scope #{pageFlowScope}), so a
 * workspace chosen, or a New or Edit opened, starts with new managers.
 */
package oracle.adf.view.rich.context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.component.UIComponent;
import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;

public class AdfFacesContext {

    private static final String PAGE_FLOWS = AdfFacesContext.class.getName() + ".pageFlows";

    private static final AdfFacesContext INSTANCE = new AdfFacesContext();

    /**
     * The context of the current JSF request; it holds no state of its own.
     */
    public static AdfFacesContext getCurrentInstance() {
        return INSTANCE;
    }

    /**
     * The page-flow scope of the current page: that of the flow the page began, after the flows
     * entered above it have returned; a page not yet in the session's flows enters a new one.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getPageFlowScope() {
        FacesContext fc = FacesContext.getCurrentInstance();
        Map<String, Object> session = fc.getExternalContext().getSessionMap();
        List<PageFlowScope> flows = (List<PageFlowScope>)session.get(PAGE_FLOWS);
        if (flows == null) {
            flows = new ArrayList<PageFlowScope>();
            session.put(PAGE_FLOWS, flows);
        }
        synchronized (flows) {
            UIViewRoot view = fc.getViewRoot();
            String page = view == null ? null : view.getViewId();
            if (page == null && !flows.isEmpty()) {
                return flows.get(flows.size() - 1);
            }
            int at = flows.size() - 1;
            while (at >= 0 && (page == null || !page.equals(flows.get(at).page))) {
                at--;
            }
            if (at < 0) {
                flows.add(new PageFlowScope(page, flows.isEmpty() ? null : flows.get(flows.size() - 1)));
                at = flows.size() - 1;
            }
            flows.subList(at + 1, flows.size()).clear();
            return flows.get(at);
        }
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

    /**
     * The page-flow scope of one flow: its own values, then those of the flow that called it.
     */
    private static final class PageFlowScope extends HashMap<String, Object> {

        private static final long serialVersionUID = 1L;

        private final String page;
        private final PageFlowScope caller;

        PageFlowScope(String page, PageFlowScope caller) {
            this.page = page;
            this.caller = caller;
        }

        @Override
        public Object get(Object key) {
            return super.containsKey(key) || caller == null ? super.get(key) : caller.get(key);
        }

        @Override
        public boolean containsKey(Object key) {
            return super.containsKey(key) || caller != null && caller.containsKey(key);
        }
    }
}
