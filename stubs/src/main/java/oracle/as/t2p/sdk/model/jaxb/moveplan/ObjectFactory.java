/*
 * Stand-in for oracle.as.t2p.sdk.model.jaxb.moveplan.ObjectFactory, which makes the move plan's
 * objects.
 */
package oracle.as.t2p.sdk.model.jaxb.moveplan;

public class ObjectFactory {

    public MovableComponent createMovableComponent() {
        return new MovableComponent();
    }

    public MoveDescriptor createMoveDescriptor() {
        return new MoveDescriptor();
    }
}
