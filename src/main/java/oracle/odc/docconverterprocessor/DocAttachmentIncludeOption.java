/*
 * Which attachments of merged source documents are carried over to the destination document:
 * none, all, or only those compatible with the destination document. The order follows the
 * job's stored attachment merge type codes 0 to 2.
 */
package oracle.odc.docconverterprocessor;

public enum DocAttachmentIncludeOption {
    doNotInclude,
    includeAll,
    includeOnlyMatches
}
