/*
 * Managed bean for the console's list of capture workspaces. Its class name is also the name of
 * the logger AdminUtil.getLogger gives to every console bean. The names given to Create and Copy
 * are checked here: not the name of a workspace that exists (workspaceExistsByName).
 */
package oracle.dc.admin.view.workspace;

import java.io.Serializable;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.validator.ValidatorException;

import oracle.adf.model.binding.DCBindingContainer;
import oracle.binding.OperationBinding;
import oracle.dc.admin.view.AdminUtil;

public class WorkspacesManager implements Serializable {

    private static final long serialVersionUID = 1L;

    public WorkspacesManager() {
    }

    /**
     * Refuses the name of a workspace that exists (an empty name is refused by the input itself).
     */
    public void validateWorkspaceName(FacesContext facesContext, UIComponent component, Object value) {
        DCBindingContainer bindings = (DCBindingContainer)AdminUtil.resolveExpression("#{bindings}");
        OperationBinding exists = bindings.getOperationBinding("workspaceExistsByName");
        exists.getParamsMap().put("workspaceName", value.toString().trim());
        if (Boolean.TRUE.equals(exists.execute())) {
            String message = new AdminUtil().getMsgBundle().getString("MSG_DUP_WORKSPACE");
            throw new ValidatorException(new FacesMessage(FacesMessage.SEVERITY_ERROR, message, null));
        }
    }
}
