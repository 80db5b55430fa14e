/*
 * How the metadata of merged source documents is applied to the destination document when
 * documents are merged or rolled up: overwriting the destination's values, filling only its empty
 * values, or not at all. Enums serialize by name, so a stored job keeps its choice.
 */
package oracle.odc.batchmanager;

public enum MetadataMergeOption {
    /** Source values replace the destination's values. */
    applySourceValuesOverwrite,
    /** Source values fill only the destination's empty values. */
    applySourceValuesDoNOTOverwrite,
    /** Source values are dropped. */
    discardSourceValues
}
