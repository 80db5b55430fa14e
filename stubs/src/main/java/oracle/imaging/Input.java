/*
 * Stand-in for oracle.imaging.Input, an input definition: how the imaging server's input agent
 * reads delimited text files into documents of one application. Its mappings tie the columns of a
 * record (numbered from 1) to application fields, one column may hold the image file path, and its
 * source properties give the file name mask and other settings such as the Delimiter. The folder
 * stand-in reads input definitions from its definitions file (see ServicesFactory).
 */
package oracle.imaging;

import java.util.List;
import java.util.Properties;

public class Input {

    public enum Ability {
        VIEW
    }

    /**
     * Parts of an input definition a lookup asks for; the folder stand-in always fills all of
     * them.
     */
    public enum SectionFlag {
        NAME,
        MAPPINGS,
        SOURCE_PROPERTIES
    }

    public static class SectionSet {

        private SectionSet() {
        }

        public static SectionSet of(SectionFlag... flags) {
            return new SectionSet();
        }
    }

    /**
     * One column of a record mapped to an application field.
     */
    public static class FieldMap {

        private final String inputSection;
        private final NameId applicationField;
        private final String dateFormat;

        FieldMap(String inputSection, NameId applicationField, String dateFormat) {
            this.inputSection = inputSection;
            this.applicationField = applicationField;
            this.dateFormat = dateFormat;
        }

        /**
         * @return the column number as text, e.g. "3"
         */
        public String getInputSection() {
            return inputSection;
        }

        public NameId getApplicationField() {
            return applicationField;
        }

        /**
         * @return the SimpleDateFormat pattern dates are written with in this column, or null
         */
        public String getDateFormat() {
            return dateFormat;
        }
    }

    /**
     * The application the records go to and the field mappings, in column order.
     */
    public static class Mappings {

        private final NameId application;
        private final List<FieldMap> fieldMaps;
        private final String fileInputSection;

        Mappings(NameId application, List<FieldMap> fieldMaps, String fileInputSection) {
            this.application = application;
            this.fieldMaps = fieldMaps;
            this.fileInputSection = fileInputSection;
        }

        public NameId getApplication() {
            return application;
        }

        public int size() {
            return fieldMaps.size();
        }

        /**
         * @param index position among the mappings, from 0
         */
        public FieldMap getMapping(int index) {
            return fieldMaps.get(index);
        }

        /**
         * @param inputSection a column number as text, e.g. "3"
         * @throws ImagingException when no field is mapped to that column
         */
        public FieldMap getMapping(String inputSection) throws ImagingException {
            for (FieldMap fieldMap : fieldMaps) {
                if (fieldMap.getInputSection().equals(inputSection)) {
                    return fieldMap;
                }
            }
            throw new ImagingException("No field is mapped to column " + inputSection);
        }

        /**
         * @return the column number, as text, of the image file path, or null when there is none
         */
        public String getFileInputSection() {
            return fileInputSection;
        }
    }

    /**
     * Settings of the input source.
     */
    public static class SourceProperties {

        private final String dataSource;
        private final Properties properties;

        SourceProperties(String dataSource, Properties properties) {
            this.dataSource = dataSource;
            this.properties = properties;
        }

        /**
         * @return the named setting, e.g. "Delimiter", or null
         */
        public String getProperty(String name) {
            return properties.getProperty(name);
        }

        /**
         * @return the mask of the input file names, e.g. "Invoice*.txt"
         */
        public String getDataSource() {
            return dataSource;
        }
    }

    private final long id;
    private final String name;
    private final Mappings mappings;
    private final SourceProperties sourceProperties;

    Input(long id, String name, Mappings mappings, SourceProperties sourceProperties) {
        this.id = id;
        this.name = name;
        this.mappings = mappings;
        this.sourceProperties = sourceProperties;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Mappings getMappings() {
        return mappings;
    }

    public SourceProperties getSourceProperties() {
        return sourceProperties;
    }

    public NameId toNameId() {
        return new NameId(name, id);
    }
}
