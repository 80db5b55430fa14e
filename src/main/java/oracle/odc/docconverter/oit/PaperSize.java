/*
 * Named paper sizes an export may request; OILinkCaller maps each one to inches, while DEFAULT
 * keeps the original size with no limits.
 */
package oracle.odc.docconverter.oit;

public enum PaperSize {

	/** Representation of A1 size. */
	A1,

	/** Representation of A2 size. */
	A2,

	/** Representation of A3 size. */
	A3,

	/** Representation of A4 size. */
	A4,

	/** Representation of LETTER size. */
	LETTER,

	/** Representation of LEGAL size. */
	LEGAL,

	/** Representation of LEDGER size. */
	LEDGER,

	/** Representation of Original size. */
	DEFAULT
	

}
