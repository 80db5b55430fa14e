/*
 * Stand-in for oracle.core.ojdl.logging.MessageIdKeyResourceBundle, the marker a resource bundle
 * implements to say that its keys are the message ids themselves (such as CAPTURE-10001).
 */
package oracle.core.ojdl.logging;

public interface MessageIdKeyResourceBundle {
}
