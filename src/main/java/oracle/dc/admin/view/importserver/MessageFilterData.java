/*
 * One row of the email import message filter table: whether filtering on a message part (from
 * address, subject or message body) is on, the localized name of that part, and the text searched
 * for. The page edits the flag and the text, and ImportJobManager writes them back to the email
 * source configuration on submit.
 */
package oracle.dc.admin.view.importserver;

import java.io.Serializable;

public class MessageFilterData implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean filter;
    private String displayName;
    private String searchText;

    public MessageFilterData(boolean filter, String displayName, String searchText) {
        this.filter = filter;
        this.displayName = displayName;
        this.searchText = searchText;
    }

    public void setFilter(boolean filter) {
        this.filter = filter;
    }

    public boolean getFilter() {
        return filter;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    public String getSearchText() {
        return searchText;
    }
}
