/*
 * The mail protocols an email source can read with JavaMail; IMAP is the configuration default.
 * MessageStoreFactory picks the JavaMail store (pop3/pop3s or imap/imaps) from the protocol and the
 * connection security.
 */
package oracle.odc.importprocessor.email;

public enum EmailProtocol {
    IMAP, POP3;

    private static final long serialVersionUID = 1L;
}
