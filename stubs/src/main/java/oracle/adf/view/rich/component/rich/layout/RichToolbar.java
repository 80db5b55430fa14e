/*
 * Stand-in for oracle.adf.view.rich.component.rich.layout.RichToolbar: a tool bar, here the plain
 * JSF panel group so the standard renderer draws it.
 */
package oracle.adf.view.rich.component.rich.layout;

import javax.faces.component.html.HtmlPanelGroup;

public class RichToolbar extends HtmlPanelGroup {
}
