/*
 * The base (English) descriptions of the auditable actions, keyed by the numeric action id as
 * text. An audit record with no description of its own takes the text for its action id from
 * here. 1001-1016 are batch, item and document actions; 2001-2003 belong to batch commit,
 * 3001-3002 to recognition processing and 4001-4002 to document conversion.
 */
package oracle.odc.resources.audit;

import java.util.ListResourceBundle;

import oracle.core.ojdl.logging.MessageIdKeyResourceBundle;
import oracle.odc.resources.messages.ODCMessageKeys;

public class ODCAuditMessages extends ListResourceBundle implements ODCMessageKeys, MessageIdKeyResourceBundle {

    final static Object[][] contents = {
        { "1001", "Create Batch" },
        { "1002", "Read Batch" },
        { "1003", "Update Batch" },
        { "1004", "Delete Batch" },
        { "1005", "Batch Released" },
        { "1006", "Batch Unlocked" },
        { "1007", "Create Batch Item" },
        { "1008", "Read Batch Item" },
        { "1009", "Update Batch Item" },
        { "1010", "Delete Batch Item" },
        { "1011", "Create Document" },
        { "1012", "Read Document" },
        { "1013", "Update Document" },
        { "1014", "Delete Document" },
        { "1015", "Item Linked to Document" },
        { "1016", "Item Unlinked from Document" },
        { "2001", "Start of Batch Processing" },
        { "2002", "End of Batch Processing" },
        { "2003", "Document Committed" },
        { "3001", "Start of Batch Processing" },
        { "3002", "End of Batch Processing" },
        { "4001", "Start of Batch Processing" },
        { "4002", "End of Batch Processing" } };

    @Override
    protected Object[][] getContents() {
        return contents;
    }
}
