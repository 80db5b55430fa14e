/*
 * Stand-in for oracle.adf.view.rich.component.rich.input.RichSelectOneListbox: a single-choice
 * list box, here the plain JSF list box so the standard renderer draws it.
 */
package oracle.adf.view.rich.component.rich.input;

import javax.faces.component.html.HtmlSelectOneListbox;

public class RichSelectOneListbox extends HtmlSelectOneListbox {
}
