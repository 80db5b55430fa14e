/*
 * Signals a transformation that ran out of time; it extends XslTransformationException, so
 * handlers for that type also catch it, and each constructor only passes its arguments on.
 */
package oracle.odc.xsltransformation;

public class XslTransformationTimeoutException extends XslTransformationException
{
  private static final long serialVersionUID = 1L;

  public XslTransformationTimeoutException()
  {
    super();
  }

  public XslTransformationTimeoutException(String message)
  {
    super(message);
  }

  public XslTransformationTimeoutException(String message, Throwable cause)
  {
    super(message, cause);
  }

  public XslTransformationTimeoutException(Throwable cause)
  {
    super(cause);
  }
}
