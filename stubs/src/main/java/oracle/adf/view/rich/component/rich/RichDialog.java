/*
 * Stand-in for oracle.adf.view.rich.component.rich.RichDialog: the content of a dialog with a
 * title, here the plain JSF panel group (so the standard renderer draws it) whose title is kept in
 * its state (the attributes map would call this setter again). After its content it draws the
 * buttons of its "type" (okCancel, the default, yesNo, ok); a pressed OK, Yes or No button calls
 * the method the "dialogListener" expression names, with a DialogEvent, once the content's values
 * are in the model; Cancel calls nothing and leaves the model as it was (the values sent go no further).
 */
package oracle.adf.view.rich.component.rich;

import java.io.IOException;

import javax.el.ValueExpression;
import javax.faces.component.UIComponent;
import javax.faces.component.html.HtmlPanelGroup;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;
import javax.faces.event.AbortProcessingException;
import javax.faces.event.FacesEvent;
import javax.faces.event.FacesListener;
import javax.faces.event.PhaseId;

import oracle.adf.view.rich.event.DialogEvent;

public class RichDialog extends HtmlPanelGroup {

    public void setTitle(String title) {
        getStateHelper().put("title", title);
    }

    @Override
    public void decode(FacesContext context) {
        super.decode(context);
        for (DialogEvent.Outcome outcome : DialogEvent.Outcome.values()) {
            if (context.getExternalContext().getRequestParameterMap().containsKey(getClientId(context) + ":" + outcome)) {
                Pressed event = new Pressed(this, outcome);
                event.setPhaseId(PhaseId.INVOKE_APPLICATION);
                queueEvent(event);
            }
        }
        if (context.getExternalContext().getRequestParameterMap().containsKey(getClientId(context) + ":cancel")) {
            context.renderResponse();
        }
    }

    @Override
    public void broadcast(FacesEvent event) throws AbortProcessingException {
        super.broadcast(event);
        ValueExpression listener = getValueExpression("dialogListener");
        if (event instanceof Pressed && listener != null) {
            FacesContext context = FacesContext.getCurrentInstance();
            context.getApplication().getExpressionFactory().createMethodExpression(context.getELContext(),
                    listener.getExpressionString(), null, new Class<?>[] { DialogEvent.class }).invoke(context.getELContext(), new Object[] { new DialogEvent(((Pressed)event).outcome) });
        }
    }

    @Override
    public void encodeEnd(FacesContext context) throws IOException {
        String type = (String)getAttributes().get("type");
        String[] buttons = "yesNo".equals(type) ? new String[] { "yes", "no" }
                : "ok".equals(type) ? new String[] { "ok" } : new String[] { "ok", "cancel" };
        ResponseWriter writer = context.getResponseWriter();
        for (String button : buttons) {
            writer.startElement("input", this);
            writer.writeAttribute("type", "submit", null);
            writer.writeAttribute("name", getClientId(context) + ":" + button, null);
            writer.writeAttribute("value", Character.toUpperCase(button.charAt(0)) + button.substring(1), null);
            writer.endElement("input");
        }
        super.encodeEnd(context);
    }

    private static final class Pressed extends FacesEvent {

        private static final long serialVersionUID = 1L;

        private final DialogEvent.Outcome outcome;

        Pressed(UIComponent source, DialogEvent.Outcome outcome) {
            super(source);
            this.outcome = outcome;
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
