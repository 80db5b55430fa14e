/*
 * Stand-in for oracle.imaging.Search, a saved search of the imaging server: it looks in one
 * application for documents whose fields equal the values given to its parameters. The folder
 * stand-in reads searches from its definitions file (see ServicesFactory); each parameter is named
 * after the application field it compares.
 */
package oracle.imaging;

import java.util.List;

public class Search {

    public enum Ability {
        VIEW
    }

    /**
     * Parts of a search a lookup asks for; the folder stand-in always fills all of them.
     */
    public enum SectionFlag {
        NAME,
        PARAMETERS,
        EXPRESSIONS
    }

    public static class SectionSet {

        private SectionSet() {
        }

        public static SectionSet of(SectionFlag... flags) {
            return new SectionSet();
        }
    }

    /**
     * How a parameter compares a field with its value.
     */
    public enum Operator {
        EQUAL
    }

    /**
     * The part of a search that works on one application.
     */
    public static class ApplicationExpression {

        private final NameId applicationId;

        ApplicationExpression(NameId applicationId) {
            this.applicationId = applicationId;
        }

        public NameId getApplicationId() {
            return applicationId;
        }
    }

    /**
     * A parameter of the search, named after the application field it compares.
     */
    public static class ParameterDefinition {

        private final String name;

        ParameterDefinition(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public Operator getDefaultOperator() {
            return Operator.EQUAL;
        }
    }

    /**
     * One document found: its values in the order of the result set's columns.
     */
    public static class Result {

        private final List<TypedValue> columnValues;
        private final Document document;

        Result(List<TypedValue> columnValues, Document document) {
            this.columnValues = columnValues;
            this.document = document;
        }

        public List<TypedValue> getColumnValues() {
            return columnValues;
        }

        public Document getDocument() {
            return document;
        }
    }

    /**
     * The documents a search found; the columns are the application's field names.
     */
    public static class ResultSet {

        private final List<String> columns;
        private final List<Result> results;

        ResultSet(List<String> columns, List<Result> results) {
            this.columns = columns;
            this.results = results;
        }

        public List<String> getColumns() {
            return columns;
        }

        public List<Result> getResults() {
            return results;
        }
    }

    private final long id;
    private final String name;
    private final List<ApplicationExpression> searchExpressions;
    private final List<ParameterDefinition> parameterDefinitions;

    Search(long id, String name, List<ApplicationExpression> searchExpressions,
            List<ParameterDefinition> parameterDefinitions) {
        this.id = id;
        this.name = name;
        this.searchExpressions = searchExpressions;
        this.parameterDefinitions = parameterDefinitions;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<ApplicationExpression> getSearchExpressions() {
        return searchExpressions;
    }

    public List<ParameterDefinition> getParameterDefinitions() {
        return parameterDefinitions;
    }

    public NameId toNameId() {
        return new NameId(name, id);
    }
}
