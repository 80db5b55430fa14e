/*
 * Stand-in for oracle.as.t2p.sdk.model.jaxb.moveplan.ConfigGroup, a named group of move-plan
 * properties.
 */
package oracle.as.t2p.sdk.model.jaxb.moveplan;

import java.util.ArrayList;
import java.util.List;

public class ConfigGroup {

    private String type;
    private final List<ConfigProperty> configProperty = new ArrayList<ConfigProperty>();

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * The group's properties, a live list.
     */
    public List<ConfigProperty> getConfigProperty() {
        return configProperty;
    }
}
