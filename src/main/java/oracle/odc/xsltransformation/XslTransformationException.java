/*
 * Carries failures of the XSL transformation code as a CaptureException, such as a field value
 * that cannot be formatted for a parameter.
 */
package oracle.odc.xsltransformation;

import oracle.odc.exception.CaptureException;

/**
 * Checked exception thrown by the Xsl Transformation services. This exception
 * is not retriable.
 */
public class XslTransformationException extends CaptureException {

	private static final long serialVersionUID = 1L;

	/**
	 * The default construction. By default, the property "retry" is set to
	 * "false".
	 * 
	 * @see oracle.odc.exception.CaptureException#setRetry(boolean)
	 */
	public XslTransformationException() {
		super();
		// setRetry runs after the superclass constructor, so it overrides whatever retry value
		// that constructor may have set.
		setRetry(false);
	}

	/**
	 * Creates an "XslTransformationException" using the specified detail
	 * message. By default, the property "retry" is set to "false".
	 * 
	 * @param message
	 *                the detail message
	 * @see oracle.odc.exception.CaptureException#setRetry(boolean)
	 */
	public XslTransformationException(String message) {
		super(message);
		// Same order as the no-argument constructor: retry is cleared only after the message is
		// stored.
		setRetry(false);
	}

	/**
	 * Creates an "XslTransformationException" using the specified detail
	 * message, and a Throwable cause. By default, the property "retry" is set to
	 * "false".
	 * 
	 * @param message
	 *                the detail message
	 * @param cause
	 *                the underlying Throwable that caused the failure
	 * @see oracle.odc.exception.CaptureException#setRetry(boolean)
	 */
	public XslTransformationException(String message, Throwable cause) {
		super(message, cause);
		// The cause is kept for chaining, e.g. the parse error wrapped by
		// CompoundXslTransformationParameterValue.
		setRetry(false);
	}

	/**
	 * Creates an "XslTransformationException" using a Throwable as a cause.
	 * By default, the property "retry" is set to "false".
	 * 
	 * @param cause
	 *                the underlying Throwable that caused the failure
	 * @see oracle.odc.exception.CaptureException#setRetry(boolean)
	 */
	public XslTransformationException(Throwable cause) {
		super(cause);
		setRetry(false);
	}

}
