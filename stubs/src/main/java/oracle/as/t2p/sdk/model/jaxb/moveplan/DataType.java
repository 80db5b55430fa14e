/*
 * Stand-in for oracle.as.t2p.sdk.model.jaxb.moveplan.DataType, the type of a move-plan property's
 * value.
 */
package oracle.as.t2p.sdk.model.jaxb.moveplan;

public enum DataType {
    STRING, INTEGER, BOOLEAN
}
