/*
 * Stand-in for the EL names the UI framework adds to JSF pages: "bindings", the binding container
 * of the page being processed, made from its page definition; "pageFlowScope", the page-flow scope
 * of AdfFacesContext; "backingBeanScope", the backing beans of the request, each a request-scoped
 * managed bean found by its name. The page definition of /x/name.jspx is
 * /WEB-INF/pagedefs/namePageDef.properties, read line by line: "dataControls=" the JNDI names of
 * the session beans whose methods the bindings call, separated by commas; "<method>=" an operation
 * binding without parameters; "<binding>=<method>" a binding that runs the method of another
 * name; "<method>.<param>=#{...}" a parameter of that binding, in the method's order. The
 * container is made once per request and page, and afresh for rendering, so
 * that a page shows what the operations of the request changed.
 */
package oracle.adf.model.binding;

import java.beans.FeatureDescriptor;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.el.ELContext;
import javax.el.ELResolver;
import javax.faces.FacesException;
import javax.faces.context.FacesContext;
import javax.faces.event.PhaseId;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import oracle.adf.view.rich.context.AdfFacesContext;
import oracle.binding.OperationBinding;

public class BindingELResolver extends ELResolver {

    private static final String CONTAINERS = BindingELResolver.class.getName() + ".containers";

    @Override
    public Object getValue(ELContext context, Object base, Object property) {
        if (base != null || property == null) {
            return null;
        }
        FacesContext fc = FacesContext.getCurrentInstance();
        switch (property.toString()) {
        case "bindings":
            context.setPropertyResolved(true);
            return bindings(fc);
        case "pageFlowScope":
            context.setPropertyResolved(true);
            return AdfFacesContext.getCurrentInstance().getPageFlowScope();
        case "backingBeanScope":
            context.setPropertyResolved(true);
            return new BackingBeanScope(fc);
        default:
            return null;
        }
    }

    /**
     * The container of the current view, made from its page definition on first use in the
     * request; null when the view has no page definition.
     */
    @SuppressWarnings("unchecked")
    private static DCBindingContainer bindings(FacesContext fc) {
        if (fc.getViewRoot() == null || fc.getViewRoot().getViewId() == null) {
            return null;
        }
        String page = fc.getViewRoot().getViewId();
        page = page.substring(page.lastIndexOf('/') + 1);
        page = page.contains(".") ? page.substring(0, page.lastIndexOf('.')) : page;
        Map<String, Object> request = fc.getExternalContext().getRequestMap();
        Map<String, DCBindingContainer> containers = (Map<String, DCBindingContainer>)request.get(CONTAINERS);
        if (containers == null) {
            containers = new java.util.HashMap<String, DCBindingContainer>();
            request.put(CONTAINERS, containers);
        }
        String key = fc.getCurrentPhaseId() == PhaseId.RENDER_RESPONSE ? page + ":render" : page;
        if (!containers.containsKey(key)) {
            containers.put(key, load(fc, "/WEB-INF/pagedefs/" + page + "PageDef.properties"));
        }
        return containers.get(key);
    }

    private static DCBindingContainer load(FacesContext fc, String path) {
        List<String[]> lines = new ArrayList<String[]>();
        List<Object> dataControls = new ArrayList<Object>();
        try (InputStream in = fc.getExternalContext().getResourceAsStream(path)) {
            if (in == null) {
                return null;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            InitialContext naming = new InitialContext();
            for (String line; (line = reader.readLine()) != null;) {
                line = line.trim();
                int eq = line.indexOf('=');
                if (line.isEmpty() || line.startsWith("#") || eq < 0) {
                    continue;
                }
                String key = line.substring(0, eq).trim();
                String value = line.substring(eq + 1).trim();
                if (key.equals("dataControls")) {
                    for (String name : value.split(",")) {
                        dataControls.add(naming.lookup(name.trim()));
                    }
                } else {
                    lines.add(new String[] { key, value });
                }
            }
        } catch (IOException | NamingException e) {
            throw new FacesException("Cannot read the page definition " + path, e);
        }
        DCBindingContainer container = new DCBindingContainer(dataControls.toArray());
        for (String[] line : lines) {
            int dot = line[0].indexOf('.');
            if (dot < 0 && !line[1].isEmpty()) {
                container.setMethodName(line[0], line[1]);
            }
            OperationBinding binding = container.getOperationBinding(dot < 0 ? line[0] : line[0].substring(0, dot));
            if (binding != null && dot >= 0) {
                binding.getParamsMap().put(line[0].substring(dot + 1), fc.getApplication().getExpressionFactory()
                        .createValueExpression(fc.getELContext(), line[1], Object.class));
            }
        }
        return container;
    }

    /**
     * The backing beans of the request: a name gives the managed bean of that name.
     */
    private static final class BackingBeanScope extends AbstractMap<String, Object> {

        private final FacesContext fc;

        BackingBeanScope(FacesContext fc) {
            this.fc = fc;
        }

        @Override
        public Object get(Object name) {
            return fc.getApplication().evaluateExpressionGet(fc, "#{" + name + "}", Object.class);
        }

        @Override
        public Set<Entry<String, Object>> entrySet() {
            return Collections.emptySet();
        }
    }

    @Override
    public Class<?> getType(ELContext context, Object base, Object property) {
        return null;
    }

    @Override
    public void setValue(ELContext context, Object base, Object property, Object value) {
    }

    @Override
    public boolean isReadOnly(ELContext context, Object base, Object property) {
        return false;
    }

    @Override
    public Iterator<FeatureDescriptor> getFeatureDescriptors(ELContext context, Object base) {
        return null;
    }

    @Override
    public Class<?> getCommonPropertyType(ELContext context, Object base) {
        return base == null ? String.class : null;
    }
}
