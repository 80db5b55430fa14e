/*
 * The outcome of one schema check: whether it passed, and the names of the objects that made it
 * fail. TEST_PASSED, the shared result of a check that found nothing, has no list at all (null),
 * which the column checks rely on to tell it from a failure.
 */
package oracle.odc.internal.upgrade;

import java.util.List;

public final class SchemaValidationResult {

    public static final SchemaValidationResult TEST_PASSED = new SchemaValidationResult(true, null);

    private final boolean mTestPassed;

    private final List<String> mMismatchedObjects;

    /**
     * @param testPassed whether the check passed
     * @param mismatchedObjects the objects found missing, unexpected or of the wrong type; kept,
     *            not copied
     */
    public SchemaValidationResult(boolean testPassed, List<String> mismatchedObjects) {
        mTestPassed = testPassed;
        mMismatchedObjects = mismatchedObjects;
    }

    public boolean isTestPassed() {
        return mTestPassed;
    }

    public List<String> getMismatchedObjects() {
        return mMismatchedObjects;
    }
}
