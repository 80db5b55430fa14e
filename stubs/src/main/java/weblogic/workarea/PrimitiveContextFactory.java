/*
 * Stand-in for weblogic.workarea.PrimitiveContextFactory, which wraps a plain value as a
 * WorkContext for the work-area context map.
 */
package weblogic.workarea;

public class PrimitiveContextFactory {

    private PrimitiveContextFactory() {
    }

    /**
     * Wraps the string; toString() of the result gives it back.
     */
    public static WorkContext create(String value) {
        return new StringContext(value);
    }

    private static final class StringContext implements WorkContext {

        private final String value;

        StringContext(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }
}
