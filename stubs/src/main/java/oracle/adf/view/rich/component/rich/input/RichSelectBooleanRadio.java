/*
 * Stand-in for oracle.adf.view.rich.component.rich.input.RichSelectBooleanRadio: a radio button
 * holding a boolean value; JSF has no boolean radio, so here the plain JSF check box, which holds
 * the same boolean value, so the standard renderer draws it.
 */
package oracle.adf.view.rich.component.rich.input;

import javax.faces.component.html.HtmlSelectBooleanCheckbox;

public class RichSelectBooleanRadio extends HtmlSelectBooleanCheckbox {
}
