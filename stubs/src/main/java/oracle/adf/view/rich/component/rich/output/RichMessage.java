/*
 * Stand-in for oracle.adf.view.rich.component.rich.output.RichMessage: the message shown for one
 * component, here the plain JSF message so the standard renderer draws it.
 */
package oracle.adf.view.rich.component.rich.output;

import javax.faces.component.html.HtmlMessage;

public class RichMessage extends HtmlMessage {
}
