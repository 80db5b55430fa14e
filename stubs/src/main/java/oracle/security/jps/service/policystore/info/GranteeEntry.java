/*
 * Stand-in for oracle.security.jps.service.policystore.info.GranteeEntry, the principals a grant is
 * given to. Two grantees are equal when they hold the same principal entries, in any order.
 */
package oracle.security.jps.service.policystore.info;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class GranteeEntry {

    private final List<PrincipalEntry> principalEntries;

    public GranteeEntry(List<PrincipalEntry> principalEntries) {
        this.principalEntries = Collections.unmodifiableList(new ArrayList<PrincipalEntry>(principalEntries));
    }

    public List<PrincipalEntry> getPrincipalEntries() {
        return principalEntries;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof GranteeEntry
                && new HashSet<PrincipalEntry>(principalEntries).equals(
                        new HashSet<PrincipalEntry>(((GranteeEntry) other).principalEntries));
    }

    @Override
    public int hashCode() {
        return new HashSet<PrincipalEntry>(principalEntries).hashCode();
    }
}
