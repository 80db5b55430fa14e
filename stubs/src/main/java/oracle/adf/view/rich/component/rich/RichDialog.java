/*
 * Stand-in for oracle.adf.view.rich.component.rich.RichDialog: the content of a dialog with a
 * title, here the plain JSF panel group (so the standard renderer draws it) whose title is kept in
 * its attributes under "title".
 */
package oracle.adf.view.rich.component.rich;

import javax.faces.component.html.HtmlPanelGroup;

public class RichDialog extends HtmlPanelGroup {

    public void setTitle(String title) {
        if (title == null) {
            getAttributes().remove("title");
        } else {
            getAttributes().put("title", title);
        }
    }
}
