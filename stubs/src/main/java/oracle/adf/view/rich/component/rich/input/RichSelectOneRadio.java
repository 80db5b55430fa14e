/*
 * Stand-in for oracle.adf.view.rich.component.rich.input.RichSelectOneRadio: a radio button group,
 * here the plain JSF radio group so the standard renderer draws it.
 */
package oracle.adf.view.rich.component.rich.input;

import javax.faces.component.html.HtmlSelectOneRadio;

public class RichSelectOneRadio extends HtmlSelectOneRadio {
}
