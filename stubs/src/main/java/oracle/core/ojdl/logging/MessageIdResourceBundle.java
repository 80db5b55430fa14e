/*
 * Stand-in for oracle.core.ojdl.logging.MessageIdResourceBundle, a resource bundle that can also
 * name the message id that belongs to a key.
 */
package oracle.core.ojdl.logging;

public interface MessageIdResourceBundle {

    /**
     * Returns the message id for the key, or null when the key has none.
     */
    String getMessageId(String key);
}
