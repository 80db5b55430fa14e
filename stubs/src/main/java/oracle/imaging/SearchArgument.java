/*
 * Stand-in for oracle.imaging.SearchArgument, the value given to one parameter of a saved search
 * when it runs.
 */
package oracle.imaging;

public class SearchArgument {

    private final String parameterName;
    private final SearchValue value;
    private Search.Operator operator = Search.Operator.EQUAL;

    /**
     * @param parameterName the name of the search parameter
     * @param value the value, or null for none; a parameter without a value does not narrow the
     *            search
     */
    public SearchArgument(String parameterName, SearchValue value) {
        this.parameterName = parameterName;
        this.value = value;
    }

    public void setOperatorValue(Search.Operator operator) {
        this.operator = operator;
    }

    String getParameterName() {
        return parameterName;
    }

    SearchValue getValue() {
        return value;
    }
}
