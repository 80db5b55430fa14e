/*
 * Stand-in for oracle.adf.view.rich.component.rich.input.RichSelectOneListbox: a single-choice
 * list box, here the plain JSF list box so the standard renderer draws it. A form sent with no item
 * chosen in it leaves its value as it was (the JSF list box would take that as an empty choice).
 */
package oracle.adf.view.rich.component.rich.input;

import java.io.IOException;

import javax.faces.component.html.HtmlSelectOneListbox;
import javax.faces.context.FacesContext;

public class RichSelectOneListbox extends HtmlSelectOneListbox {

    @Override
    public void decode(FacesContext context) {
        if (context.getExternalContext().getRequestParameterMap().containsKey(getClientId(context))) {
            super.decode(context);
        }
    }

    /**
     * Draws it; first it takes the choice by item index when its items' values are objects.
     */
    @Override
    public void encodeBegin(FacesContext context) throws IOException {
        SelectItemIndexConverter.use(this);
        super.encodeBegin(context);
    }
}
