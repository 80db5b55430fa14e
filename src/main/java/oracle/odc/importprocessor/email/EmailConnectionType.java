/*
 * Lists the connection kinds an email source can use; IMAP is the configuration default.
 */
package oracle.odc.importprocessor.email;

public enum EmailConnectionType {
    IMAP, EWS, GOOGLE , MS_GRAPH;

    private static final long serialVersionUID = 1L;
}
