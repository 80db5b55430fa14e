/*
 * Names four transformation destinations, looked up by name.
 */
package oracle.odc.xsltransformation;

public enum XslTransformationDestination {
	ReplaceOriginal, PreserveOriginal, Attachment, CaptureField;
	
	/**
	 * Matches case-insensitively, so "capturefield" gives CaptureField; an unknown name throws an
	 * unchecked exception.
	 */
	public static XslTransformationDestination get(String name) {
		String lowerName = name.toLowerCase();
		for (XslTransformationDestination xsltDest : values()) {
			if (xsltDest.name().toLowerCase().equals(lowerName))
				return xsltDest;
		}
		throw new RuntimeException("Unknown XslTransformationDestination of '"
				+ name + "'");
	}
}
