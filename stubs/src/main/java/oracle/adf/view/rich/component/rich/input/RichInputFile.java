/*
 * Stand-in for oracle.adf.view.rich.component.rich.input.RichInputFile: a file upload field, here
 * the plain JSF file input so the standard renderer draws it.
 */
package oracle.adf.view.rich.component.rich.input;

import javax.faces.component.html.HtmlInputFile;

public class RichInputFile extends HtmlInputFile {
}
