/*
 * Stand-in for oracle.as.t2p.sdk.model.jaxb.moveplan.MoveDescriptor, what a movable component
 * carries into the move plan: its configuration groups.
 */
package oracle.as.t2p.sdk.model.jaxb.moveplan;

import java.util.ArrayList;
import java.util.List;

public class MoveDescriptor {

    private final List<ConfigGroup> configGroup = new ArrayList<ConfigGroup>();

    /**
     * The descriptor's groups, a live list.
     */
    public List<ConfigGroup> getConfigGroup() {
        return configGroup;
    }
}
