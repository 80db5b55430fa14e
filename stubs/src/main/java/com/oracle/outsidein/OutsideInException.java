/*
 * Stands in for com.oracle.outsidein.OutsideInException of the Outside In Technology Java API:
 * the failure of an export (unreadable or unsupported source, output that cannot be written,
 * timeout).
 */
package com.oracle.outsidein;

public class OutsideInException extends Exception {

    private static final long serialVersionUID = 1L;

    public OutsideInException(String message) {
        super(message);
    }

    public OutsideInException(String message, Throwable cause) {
        super(message, cause);
    }
}
