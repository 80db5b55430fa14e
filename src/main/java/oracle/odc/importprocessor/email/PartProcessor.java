/*
 * Walks the part tree of a multipart mail body. process hands each multipart, the given one and
 * every nested one, to processMultipart first and then visits its body parts in order: a part
 * whose MIME type is multipart/* is walked the same way, any other part goes to processPart.
 * Attached messages (message/rfc822) are leaf parts; the walk does not enter them. The body parts
 * are counted after processMultipart returns, so a subclass may remove parts there and they are
 * not visited. Subclasses keep their results in their own fields.
 */
package oracle.odc.importprocessor.email;

import java.io.IOException;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;

public abstract class PartProcessor {

    /**
     * Walks the multipart and everything nested in it.
     */
    public void process(Multipart multipart) throws MessagingException, IOException {
        processMultipart(multipart);

        int count = multipart.getCount();
        for (int i = 0; i < count; i++) {
            BodyPart part = multipart.getBodyPart(i);
            // Only multipart parts are read here; the content of other parts is left to
            // processPart, which may need to read it its own way.
            if (part.isMimeType("multipart/*")) {
                Object content = part.getContent();
                if (content instanceof Multipart) {
                    process((Multipart) content);
                    continue;
                }
            }
            processPart(part);
        }
    }

    /**
     * Called for each multipart before its body parts are visited.
     */
    protected abstract void processMultipart(Multipart multipart) throws MessagingException, IOException;

    /**
     * Called for each part that is not itself a multipart.
     */
    protected abstract void processPart(Part part) throws MessagingException, IOException;
}
