/*
 * Stand-in for oracle.as.t2p.sdk.model.jaxb.moveplan.MovableComponent, a component of the move
 * plan: its type, description and move descriptor.
 */
package oracle.as.t2p.sdk.model.jaxb.moveplan;

public class MovableComponent {

    private String componentType;
    private String description;
    private MoveDescriptor moveDescriptor;

    public String getComponentType() {
        return componentType;
    }

    public void setComponentType(String componentType) {
        this.componentType = componentType;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public MoveDescriptor getMoveDescriptor() {
        return moveDescriptor;
    }

    public void setMoveDescriptor(MoveDescriptor moveDescriptor) {
        this.moveDescriptor = moveDescriptor;
    }
}
