/*
 * Stand-in for oracle.adf.view.rich.component.rich.input.RichInputNumberSpinbox: a number entry
 * field, here the plain JSF text input so the standard renderer draws it.
 */
package oracle.adf.view.rich.component.rich.input;

import javax.faces.component.html.HtmlInputText;

public class RichInputNumberSpinbox extends HtmlInputText {
}
