/*
 * How the connection to the mail server is secured. NONE is a plain socket, STARTTLS upgrades a
 * plain IMAP connection, SSL_TLS opens a secure socket (imaps, pop3s). The order follows the
 * integer codes 0, 1 and 2 that EmailSource.exportIMAPEmailMessage maps onto these values.
 */
package oracle.odc.importprocessor.email;

public enum EmailConnectionSecurity {
    NONE, SSL_TLS, STARTTLS;

    private static final long serialVersionUID = 1L;
}
