/*
 * Checks that the configuration's documents address ends in the documents root exactly once,
 * whether the server address given has no path, a trailing slash, the root, or the root and a
 * slash.
 */
package oracle.odc.commit.docs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DocsCommitConfigurationTest {

    @Test
    void serverAddressWithOrWithoutTheDocumentsRootAndSlashGivesTheRootOnce() {
        DocsCommitConfiguration config = new DocsCommitConfiguration();
        for (String server : new String[] { "http://h", "http://h/", "http://h/documents", "http://h/documents/" }) {
            config.setServerURL(server);
            assertEquals("http://h/documents", config.getDocsURL(), server);
        }
    }
}
