/*
 * Marks the Capture message bundles (ODCMessages, ODCAuditMessages and their locale variants) as
 * one family. The keys themselves are the message ids written as literals in the code and in each
 * bundle's table (such as "CAPTURE-10016" or the audit action "1001"); no code reads a constant
 * from here, so the interface declares none.
 */
package oracle.odc.resources.messages;

public interface ODCMessageKeys {
}
