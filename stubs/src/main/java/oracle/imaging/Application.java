/*
 * Stand-in for oracle.imaging.Application, an imaging application: a named kind of document with
 * its field definitions. The folder stand-in reads applications from its definitions file (see
 * ServicesFactory).
 */
package oracle.imaging;

import java.util.List;

public class Application {

    /**
     * What the listing user may do with the applications listed.
     */
    public enum Ability {
        VIEW
    }

    /**
     * Parts of an application a lookup asks for; the folder stand-in always fills all of them.
     */
    public enum SectionFlag {
        NAME,
        FIELDDEFINITIONS
    }

    public static class SectionSet {

        private SectionSet() {
        }

        public static SectionSet of(SectionFlag... flags) {
            return new SectionSet();
        }
    }

    /**
     * One field of the application.
     */
    public static class FieldDefinition {

        private final long id;
        private final String name;
        private final FieldType type;
        private final boolean required;
        private final Object defaultValue;
        private final int scale;

        FieldDefinition(long id, String name, FieldType type, boolean required, Object defaultValue, int scale) {
            this.id = id;
            this.name = name;
            this.type = type;
            this.required = required;
            this.defaultValue = defaultValue;
            this.scale = scale;
        }

        public long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public FieldType getType() {
            return type;
        }

        /**
         * True when a document of the application cannot be created without a value for it.
         */
        public boolean isRequired() {
            return required;
        }

        /**
         * @return the value of the field's type used when a document gives none, or null
         */
        public Object getDefaultValue() {
            return defaultValue;
        }

        /**
         * @return the number of digits after the decimal point of a DECIMAL field
         */
        public int getScale() {
            return scale;
        }
    }

    private final long id;
    private final String name;
    private final List<FieldDefinition> fieldDefinitions;

    Application(long id, String name, List<FieldDefinition> fieldDefinitions) {
        this.id = id;
        this.name = name;
        this.fieldDefinitions = fieldDefinitions;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the fields in the order of their ids
     */
    public List<FieldDefinition> getFieldDefinitions() {
        return fieldDefinitions;
    }

    public NameId toNameId() {
        return new NameId(name, id);
    }
}
