/*
 * Stand-in for oracle.adf.view.rich.component.rich.input.RichSelectBooleanCheckbox: a check box,
 * here the plain JSF check box so the standard renderer draws it.
 */
package oracle.adf.view.rich.component.rich.input;

import javax.faces.component.html.HtmlSelectBooleanCheckbox;

public class RichSelectBooleanCheckbox extends HtmlSelectBooleanCheckbox {
}
