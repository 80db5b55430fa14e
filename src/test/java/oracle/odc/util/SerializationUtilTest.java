/*
 * Checks SerializationUtil's two formats. Java serialization goes to and from byte arrays. JAXB
 * XML covers an @XmlRootElement class, and XML that carries a DOCTYPE is refused with
 * DataBindingException.
 */
package oracle.odc.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.DataBindingException;
import javax.xml.bind.annotation.XmlRootElement;

import org.junit.jupiter.api.Test;

class SerializationUtilTest {

    /**
     * Field initializers of a Serializable class do not run on deserialization, so "lock-1" and
     * true in the copy must have come from the stream.
     */
    static class State implements Serializable {
        private static final long serialVersionUID = 1L;
        String batchLockID = "lock-1";
        boolean batchReleased = true;
    }

    /**
     * JAXB needs the no-argument constructor of this public static class. The root element name
     * "note" is what the serialized text is checked for.
     */
    @XmlRootElement(name = "note")
    public static class Note {
        public String text;
        public List<String> tags = new ArrayList<String>();
    }

    @Test
    void javaSerializationRoundTrip() throws Exception {
        State copy = SerializationUtil.deserializeFromByteArray(State.class,
                SerializationUtil.serializeToByteArray(new State()));
        assertEquals("lock-1", copy.batchLockID);
        assertTrue(copy.batchReleased);
    }

    @Test
    void xmlRoundTripAndRefusalOfDoctypes() {
        Note note = new Note();
        note.text = "hello";
        note.tags.addAll(Arrays.asList("a", "b"));
        byte[] xml = SerializationUtil.serialize(note);
        // The bytes are decoded as UTF-8 before the element is looked for.
        assertTrue(new String(xml, StandardCharsets.UTF_8).contains("<note>"));

        Note copy = SerializationUtil.deserialize(Note.class, xml);
        assertEquals("hello", copy.text);
        assertEquals(Arrays.asList("a", "b"), copy.tags);

        // The inline DTD declares the entity e that the text element refers to. The read must
        // throw rather than expand it.
        String withDtd = "<?xml version=\"1.0\"?><!DOCTYPE note [<!ENTITY e \"x\">]><note><text>&e;</text></note>";
        // readObject takes an InputStream, whereas deserialize above takes the byte array.
        assertThrows(DataBindingException.class, () -> SerializationUtil.readObject(Note.class,
                new ByteArrayInputStream(withDtd.getBytes(StandardCharsets.UTF_8))));
    }
}
