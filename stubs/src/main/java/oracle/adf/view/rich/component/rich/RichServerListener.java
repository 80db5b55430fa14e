/*
 * Stand-in for the af:serverListener tag: a server listener of a custom event that the browser
 * page sends, here a hidden field named after the event type (written in place of the tag). On a
 * submit of its form with a non-empty value in that field, the method the "method" expression
 * names is called with a ClientEvent whose parameter "value" is the field's value, once the
 * form's values are in the model.
 */
package oracle.adf.view.rich.component.rich;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.el.ValueExpression;
import javax.faces.component.UIComponentBase;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;
import javax.faces.event.AbortProcessingException;
import javax.faces.event.FacesEvent;
import javax.faces.event.FacesListener;
import javax.faces.event.PhaseId;

import oracle.adf.view.rich.render.ClientEvent;

public class RichServerListener extends UIComponentBase {

    @Override
    public String getFamily() {
        return "oracle.adf.ServerListener";
    }

    @Override
    public void decode(FacesContext context) {
        String value = context.getExternalContext().getRequestParameterMap().get((String)getAttributes().get("type"));
        if (value != null && !value.isEmpty()) {
            Sent event = new Sent(this, value);
            event.setPhaseId(PhaseId.INVOKE_APPLICATION);
            queueEvent(event);
        }
    }

    @Override
    public void broadcast(FacesEvent event) throws AbortProcessingException {
        super.broadcast(event);
        ValueExpression method = getValueExpression("method");
        if (event instanceof Sent && method != null) {
            FacesContext context = FacesContext.getCurrentInstance();
            Map<String, Object> parameters = new HashMap<String, Object>(Collections.singletonMap("value", ((Sent)event).value));
            context.getApplication().getExpressionFactory().createMethodExpression(context.getELContext(),
                    method.getExpressionString(), null, new Class<?>[] { ClientEvent.class }).invoke(context.getELContext(), new Object[] { new ClientEvent(parameters) });
        }
    }

    @Override
    public void encodeEnd(FacesContext context) throws IOException {
        String type = (String)getAttributes().get("type");
        ResponseWriter writer = context.getResponseWriter();
        writer.startElement("input", this);
        writer.writeAttribute("type", "hidden", null);
        writer.writeAttribute("id", type, null);
        writer.writeAttribute("name", type, null);
        writer.endElement("input");
    }

    private static final class Sent extends FacesEvent {

        private static final long serialVersionUID = 1L;

        private final String value;

        Sent(RichServerListener source, String value) {
            super(source);
            this.value = value;
        }

        @Override
        public boolean isAppropriateListener(FacesListener listener) {
            return false;
        }

        @Override
        public void processListener(FacesListener listener) {
        }
    }
}
