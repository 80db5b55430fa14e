/*
 * Stand-in for oracle.imaging.NameId, the name and numeric id that identify an application, input
 * definition, search or field of the imaging server.
 */
package oracle.imaging;

import java.io.Serializable;
import java.util.Objects;

public class NameId implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final long id;

    public NameId(String name, long id) {
        this.name = name;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public long getId() {
        return id;
    }

    /**
     * Equal when both name and id are equal, so a NameId chosen in a list matches the list item.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof NameId)) {
            return false;
        }
        NameId other = (NameId) obj;
        return id == other.id && Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, id);
    }

    @Override
    public String toString() {
        return name;
    }
}
