/*
 * Stand-in for oracle.security.idm.IdentityStore, the user and role repository of the identity
 * management API. The code only names the type; users and groups are read through
 * oracle.igf.ids.IdentityDirectory.
 */
package oracle.security.idm;

public interface IdentityStore {
}
