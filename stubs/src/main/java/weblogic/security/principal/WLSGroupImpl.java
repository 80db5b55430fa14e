/*
 * Stand-in for weblogic.security.principal.WLSGroupImpl, the class of the group principals in a
 * caller's Subject; the policy code names it as a string to type group grantees. Two are equal when
 * their names are.
 */
package weblogic.security.principal;

import java.io.Serializable;

import weblogic.security.spi.WLSGroup;

public class WLSGroupImpl implements WLSGroup, Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    public WLSGroupImpl(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof WLSGroupImpl && name.equals(((WLSGroupImpl) other).name);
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
