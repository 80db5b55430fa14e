/*
 * Stand-in for oracle.adf.view.rich.component.rich.input.RichSelectOneListbox: a single-choice
 * list box, here the plain JSF list box so the standard renderer draws it.
 */
package oracle.adf.view.rich.component.rich.input;

import java.io.IOException;

import javax.faces.component.html.HtmlSelectOneListbox;
import javax.faces.context.FacesContext;

public class RichSelectOneListbox extends HtmlSelectOneListbox {

    /**
     * Draws it; first it takes the choice by item index when its items' values are objects.
     */
    @Override
    public void encodeBegin(FacesContext context) throws IOException {
        SelectItemIndexConverter.use(this);
        super.encodeBegin(context);
    }
}
