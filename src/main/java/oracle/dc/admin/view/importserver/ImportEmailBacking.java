/*
 * Backing bean holding the page's ADF Faces component bindings for the email import screens. These
 * are the document-order, message-filter and account tables, the folder and address inputs for
 * moved messages, and the accounts toolbar. The framework fills each field through its setter when
 * the page binds it, and the getters hand the same component back. The two value-change listeners
 * add the success or failure inputs as partial targets, so those inputs re-render in the same
 * partial request when the matching move option changes.
 */
package oracle.dc.admin.view.importserver;

import javax.faces.event.ValueChangeEvent;

import oracle.adf.view.rich.component.rich.data.RichTable;
import oracle.adf.view.rich.component.rich.input.RichInputText;
import oracle.adf.view.rich.component.rich.layout.RichToolbar;
import oracle.adf.view.rich.context.AdfFacesContext;

public class ImportEmailBacking {
    /**
     * Component references come only from the page binding through the setters; nothing in this
     * class creates them.
     */
    private RichTable docOrderTable;
    private RichTable messageFilterTable;

    private RichTable emailAccountsTable;

    //Move Success/Failed
    private RichInputText successFolderName;
    private RichInputText failedFolderName;
    private RichInputText successEmailAddress;
    private RichInputText failedEmailAddress;
    private RichTable oAuthEmailAccountsTable;
    private RichToolbar accountsToolbar;

    /**
     * Under JavaBeans naming these accessors expose a property named oAuthEmailAccountsTable,
     * keeping the lowercase o after get and set.
     */
    public RichTable getoAuthEmailAccountsTable() {
        return oAuthEmailAccountsTable;
    }

    public void setoAuthEmailAccountsTable(RichTable oAuthEmailAccountsTable) {
        this.oAuthEmailAccountsTable = oAuthEmailAccountsTable;
    }

    public void setDocOrderTable(RichTable docOrderTable) {
        this.docOrderTable = docOrderTable;
    }

    public RichTable getDocOrderTable() {
        return docOrderTable;
    }

    public void setMessageFilterTable(RichTable messageFilterTable) {
        this.messageFilterTable = messageFilterTable;
    }

    public RichTable getMessageFilterTable() {
        return messageFilterTable;
    }

    public void setEmailAccountsTable(RichTable emailAccountsTable) {
        this.emailAccountsTable = emailAccountsTable;
    }

    public RichTable getEmailAccountsTable() {
        return emailAccountsTable;
    }


    /**
     * The event's old and new values are not read. The listener only marks the success folder and
     * address inputs for re-rendering, so it relies on both bindings having been set.
     */
    public void postSuccessMoveMsgChanged(ValueChangeEvent valueChangeEvent) {
        AdfFacesContext.getCurrentInstance().addPartialTarget(successFolderName);
        AdfFacesContext.getCurrentInstance().addPartialTarget(successEmailAddress);
    }

    public void setSuccessFolderName(RichInputText successFolderName) {
        this.successFolderName = successFolderName;
    }

    public RichInputText getSuccessFolderName() {
        return successFolderName;
    }

    /**
     * Mirror of the success listener, for the failed-message folder and address inputs.
     */
    public void postFailMoveMsgChanged(ValueChangeEvent valueChangeEvent) {
        AdfFacesContext.getCurrentInstance().addPartialTarget(failedFolderName);
        AdfFacesContext.getCurrentInstance().addPartialTarget(failedEmailAddress);
    }

    public void setFailedFolderName(RichInputText failedFolderName) {
        this.failedFolderName = failedFolderName;
    }

    public RichInputText getFailedFolderName() {
        return failedFolderName;
    }

    public void setSuccessEmailAddress(RichInputText successEmailAddress) {
        this.successEmailAddress = successEmailAddress;
    }

    public RichInputText getSuccessEmailAddress() {
        return successEmailAddress;
    }

    public void setFailedEmailAddress(RichInputText failedEmailAddress) {
        this.failedEmailAddress = failedEmailAddress;
    }

    public RichInputText getFailedEmailAddress() {
        return failedEmailAddress;
    }

    public void setAccountsToolbar(RichToolbar accountsToolbar) {
        this.accountsToolbar = accountsToolbar;
    }

    public RichToolbar getAccountsToolbar() {
        return accountsToolbar;
    }
}
