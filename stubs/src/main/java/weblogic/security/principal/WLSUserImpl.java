/*
 * Stand-in for weblogic.security.principal.WLSUserImpl, the class of the user principals in a
 * caller's Subject; the policy code names it as a string to type user grantees. Two are equal when
 * their names are.
 */
package weblogic.security.principal;

import java.io.Serializable;

import weblogic.security.spi.WLSUser;

public class WLSUserImpl implements WLSUser, Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    public WLSUserImpl(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof WLSUserImpl && name.equals(((WLSUserImpl) other).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
