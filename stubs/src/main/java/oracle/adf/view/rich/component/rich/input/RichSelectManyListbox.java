/*
 * Stand-in for oracle.adf.view.rich.component.rich.input.RichSelectManyListbox: a multiple-choice
 * list box, here the plain JSF list box so the standard renderer draws it.
 */
package oracle.adf.view.rich.component.rich.input;

import javax.faces.component.html.HtmlSelectManyListbox;

public class RichSelectManyListbox extends HtmlSelectManyListbox {
}
