/*
 * Stand-in for oracle.adf.view.rich.component.rich.input.RichSelectOrderShuttle: an ordered choice
 * of many items moved between two lists, here the plain JSF multiple-choice list box, which holds
 * the same list of chosen values, so the standard renderer draws it.
 */
package oracle.adf.view.rich.component.rich.input;

import javax.faces.component.html.HtmlSelectManyListbox;

public class RichSelectOrderShuttle extends HtmlSelectManyListbox {
}
