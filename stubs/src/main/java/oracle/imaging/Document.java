/*
 * Stand-in for oracle.imaging.Document, a document stored on the imaging server, known by its id
 * and name.
 */
package oracle.imaging;

public class Document {

    /**
     * Parts of a document a call works on.
     */
    public enum SectionFlag {
        PROPERTIES
    }

    public static class SectionSet {

        private SectionSet() {
        }

        public static SectionSet of(SectionFlag... flags) {
            return new SectionSet();
        }
    }

    /**
     * The value of one application field for a new document.
     */
    public static class FieldValue {

        private final long id;
        private final Object value;

        /**
         * @param id the field id
         * @param name the field name
         * @param value a value of the field's type (see FieldType), or null
         */
        public FieldValue(long id, String name, Object value) {
            this.id = id;
            this.value = value;
        }

        long getId() {
            return id;
        }

        Object getValue() {
            return value;
        }
    }

    private final String id;
    private final String name;

    Document(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
