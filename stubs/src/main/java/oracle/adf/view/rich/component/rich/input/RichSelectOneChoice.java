/*
 * Stand-in for oracle.adf.view.rich.component.rich.input.RichSelectOneChoice: a drop-down list,
 * here the plain JSF menu (so the standard renderer draws it) whose label for "no choice" is kept
 * in its attributes under "unselectedLabel".
 */
package oracle.adf.view.rich.component.rich.input;

import javax.faces.component.html.HtmlSelectOneMenu;

public class RichSelectOneChoice extends HtmlSelectOneMenu {

    /**
     * Sets the label of the empty choice; null removes it.
     */
    public void setUnselectedLabel(String unselectedLabel) {
        if (unselectedLabel == null) {
            getAttributes().remove("unselectedLabel");
        } else {
            getAttributes().put("unselectedLabel", unselectedLabel);
        }
    }
}
