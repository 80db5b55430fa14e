/*
 * Stand-in for oracle.adf.view.rich.component.rich.input.RichInputText: a text entry field, here
 * the plain JSF text input so the standard renderer draws it.
 */
package oracle.adf.view.rich.component.rich.input;

import javax.faces.component.html.HtmlInputText;

public class RichInputText extends HtmlInputText {
}
