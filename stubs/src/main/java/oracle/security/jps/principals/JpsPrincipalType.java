/*
 * Stand-in for oracle.security.jps.principals.JpsPrincipalType, the kinds of principal a policy
 * names by type rather than by class.
 */
package oracle.security.jps.principals;

public enum JpsPrincipalType {
    JPS_USER,
    JPS_ENTERPRISE_ROLE
}
