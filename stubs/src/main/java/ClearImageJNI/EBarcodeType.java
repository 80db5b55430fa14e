/*
 * Stand-in for ClearImageJNI.EBarcodeType of the ClearImage barcode library, a native Windows
 * library that is not available here. The symbology of a barcode found.
 */
package ClearImageJNI;

public enum EBarcodeType {
    cibAddon2,
    cibAddon5,
    cibAirline2of5,
    cibCodabar,
    cibCode128,
    cibCode32,
    cibCode39,
    cibCode93,
    cibDatalogic2of5,
    cibEan13,
    cibEan8,
    cibIndustrial2of5,
    cibInterleaved2of5,
    cibMatrix2of5,
    cibPatch,
    cibPostnet,
    cibUcc128,
    cibUpca,
    cibUpce
}
