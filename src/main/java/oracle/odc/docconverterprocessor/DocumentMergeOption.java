/*
 * Whether and how the document converter merges the documents of a batch: not at all, into the
 * first document, into the last document, or all documents rolled up into one. The order follows
 * the job's stored merge type codes 0 to 3.
 */
package oracle.odc.docconverterprocessor;

public enum DocumentMergeOption {
    doNotMerge,
    mergeFirstDocument,
    mergeLastDocument,
    mergeAllDocuments
}
