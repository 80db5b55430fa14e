/*
 * Stand-in for oracle.adf.view.rich.component.rich.input.RichSelectOneRadio: a radio button group,
 * here the plain JSF radio group so the standard renderer draws it.
 */
package oracle.adf.view.rich.component.rich.input;

import java.io.IOException;

import javax.faces.component.html.HtmlSelectOneRadio;
import javax.faces.context.FacesContext;

public class RichSelectOneRadio extends HtmlSelectOneRadio {

    /**
     * Draws it; first it takes the choice by item index when its items' values are objects.
     */
    @Override
    public void encodeBegin(FacesContext context) throws IOException {
        SelectItemIndexConverter.use(this);
        super.encodeBegin(context);
    }
}
