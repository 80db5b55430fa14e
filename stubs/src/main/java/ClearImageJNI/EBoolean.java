/*
 * Stand-in for ClearImageJNI.EBoolean of the ClearImage barcode library, a native Windows library
 * that is not available here. The library's boolean values.
 */
package ClearImageJNI;

public enum EBoolean {
    ciFalse,
    ciTrue
}
