/*
 * Part of the mail stand-ins: what the Exchange and Graph stand-ins share, a mailbox's folders and
 * messages.
 */
package stubs.mail;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

public abstract class FolderMailServer extends LoopbackServer {

    /** A mail folder. */
    public static class Folder {
        public final String id;
        public final String name;
        public final String parentID;

        Folder(String id, String name, String parentID) {
            this.id = id;
            this.name = name;
            this.parentID = parentID;
        }
    }

    /** A message: its MIME bytes, its folder, whether it was read and when it arrived there (Graph's delta). */
    public static class Mail {
        public final String id;
        public final MimeMail mime;
        public String folderID;
        public boolean read;
        long arrival;
        final Date received = new Date();

        Mail(String id, MimeMail mime) {
            this.id = id;
            this.mime = mime;
        }
    }

    protected FolderMailServer(int port) throws IOException {
        super(port);
    }

    /** The folder of that name (case ignored) under the parent, or null. */
    static Folder child(Map<String, Folder> folders, String parentID, String name) {
        for (Folder folder : folders.values()) {
            if (folder.parentID.equals(parentID) && folder.name.equalsIgnoreCase(name)) {
                return folder;
            }
        }
        return null;
    }
}
