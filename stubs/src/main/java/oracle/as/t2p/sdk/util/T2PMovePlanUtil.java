/*
 * Stand-in for oracle.as.t2p.sdk.util.T2PMovePlanUtil, helpers that build move-plan objects.
 */
package oracle.as.t2p.sdk.util;

import oracle.as.t2p.sdk.model.jaxb.moveplan.ConfigProperty;
import oracle.as.t2p.sdk.model.jaxb.moveplan.DataType;

public final class T2PMovePlanUtil {

    private T2PMovePlanUtil() {
    }

    /**
     * A property the move plan's user may change: every property here is one.
     */
    public static ConfigProperty getWritableConfigProperty(String name, String value, DataType dataType) {
        ConfigProperty property = new ConfigProperty();
        property.setName(name);
        property.setValue(value);
        property.setDataType(dataType);
        return property;
    }
}
