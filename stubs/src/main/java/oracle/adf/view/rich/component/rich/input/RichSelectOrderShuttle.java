/*
 * Stand-in for oracle.adf.view.rich.component.rich.input.RichSelectOrderShuttle: an ordered choice
 * of many items moved between two lists, here the plain JSF multiple-choice list box, which holds
 * the same list of chosen values, so the standard renderer draws it.
 */
package oracle.adf.view.rich.component.rich.input;

import java.io.IOException;

import javax.faces.component.html.HtmlSelectManyListbox;
import javax.faces.context.FacesContext;

public class RichSelectOrderShuttle extends HtmlSelectManyListbox {

    /**
     * Draws it; first it takes the choice by item index when its items' values are objects.
     */
    @Override
    public void encodeBegin(FacesContext context) throws IOException {
        SelectItemIndexConverter.use(this);
        super.encodeBegin(context);
    }
}
