/*
 * Stand-in for oracle.adf.view.rich.component.rich.input.RichSelectOneChoice: a drop-down list,
 * here the plain JSF menu (so the standard renderer draws it) whose label for "no choice" is kept
 * in its state under "unselectedLabel" (the attributes map refuses to remove a property's value).
 */
package oracle.adf.view.rich.component.rich.input;

import java.io.IOException;

import javax.faces.component.html.HtmlSelectOneMenu;
import javax.faces.context.FacesContext;

public class RichSelectOneChoice extends HtmlSelectOneMenu {

    /**
     * Sets the label of the empty choice; null removes it.
     */
    public void setUnselectedLabel(String unselectedLabel) {
        getStateHelper().put("unselectedLabel", unselectedLabel);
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
