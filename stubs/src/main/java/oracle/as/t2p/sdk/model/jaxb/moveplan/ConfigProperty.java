/*
 * Stand-in for oracle.as.t2p.sdk.model.jaxb.moveplan.ConfigProperty, one property of a move plan:
 * its name, value and value type.
 */
package oracle.as.t2p.sdk.model.jaxb.moveplan;

public class ConfigProperty {

    private String name;
    private String value;
    private DataType dataType;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public DataType getDataType() {
        return dataType;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }
}
