/*
 * Stand-in for oracle.adf.view.rich.component.rich.nav.RichCommandNavigationItem: a navigation
 * item (a tab or a train stop), here the plain JSF command link so the standard renderer draws it.
 */
package oracle.adf.view.rich.component.rich.nav;

import javax.faces.component.html.HtmlCommandLink;

public class RichCommandNavigationItem extends HtmlCommandLink {
}
