/*
 * Stand-in for oracle.adf.view.rich.component.rich.nav.RichButton: a button, here the plain JSF
 * command button so the standard renderer draws it.
 */
package oracle.adf.view.rich.component.rich.nav;

import javax.faces.component.html.HtmlCommandButton;

public class RichButton extends HtmlCommandButton {
}
