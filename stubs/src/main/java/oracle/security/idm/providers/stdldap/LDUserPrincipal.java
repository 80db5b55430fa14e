/*
 * Stand-in for oracle.security.idm.providers.stdldap.LDUserPrincipal, the user principal of an LDAP
 * identity store. The code only compares principal class names with its name; no LDAP store is
 * served, so no such principal is made.
 */
package oracle.security.idm.providers.stdldap;

public class LDUserPrincipal {
}
