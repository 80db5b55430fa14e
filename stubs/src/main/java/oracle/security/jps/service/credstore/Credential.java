/*
 * Stand-in for oracle.security.jps.service.credstore.Credential, a credential held in the
 * credential store. Credentials travel through remote EJB interfaces, so they are serializable.
 */
package oracle.security.jps.service.credstore;

import java.io.Serializable;

public interface Credential extends Serializable {
}
