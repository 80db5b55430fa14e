/*
 * Turns objects into bytes and back in two forms. serializeToByteArray and deserializeFromByteArray
 * use Java serialization; the read goes through RestrictedObjectInputStream limited to the
 * expected class. serialize, deserialize and readObject use JAXB XML for classes bound with JAXB
 * annotations; XML is parsed without DTDs or external entities, and a JAXB failure is thrown as
 * DataBindingException.
 */
package oracle.odc.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;

import javax.xml.bind.DataBindingException;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class SerializationUtil {

    private SerializationUtil() {
    }

    /**
     * Java-serializes the object and everything it reaches.
     */
    public static byte[] serializeToByteArray(Object object) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try (ObjectOutputStream oos = new ObjectOutputStream(data)) {
            oos.writeObject(object);
        }
        return data.toByteArray();
    }

    /**
     * Reads back what serializeToByteArray wrote. Only the given class and the platform classes
     * RestrictedObjectInputStream admits may occur in the data.
     */
    public static <T> T deserializeFromByteArray(Class<T> clazz, byte[] data) throws IOException, ClassNotFoundException {
        try (RestrictedObjectInputStream ois = new RestrictedObjectInputStream(new ByteArrayInputStream(data), clazz)) {
            return clazz.cast(ois.readObject());
        }
    }

    /**
     * Marshals a JAXB-bound object to XML bytes in UTF-8.
     */
    public static byte[] serialize(Object object) {
        try {
            Marshaller marshaller = JAXBContext.newInstance(object.getClass()).createMarshaller();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            marshaller.marshal(object, out);
            return out.toByteArray();
        } catch (JAXBException e) {
            throw new DataBindingException(e);
        }
    }

    /**
     * Unmarshals XML bytes as written by serialize.
     */
    public static <T> T deserialize(Class<T> clazz, byte[] data) {
        return readObject(clazz, new ByteArrayInputStream(data));
    }

    /**
     * Unmarshals an XML document from the stream, which is left open.
     */
    public static <T> T readObject(Class<T> clazz, InputStream input) {
        try {
            Unmarshaller unmarshaller = JAXBContext.newInstance(clazz).createUnmarshaller();
            XMLInputFactory xif = XMLInputFactory.newFactory();
            xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            XMLStreamReader reader = xif.createXMLStreamReader(input);
            try {
                return unmarshaller.unmarshal(reader, clazz).getValue();
            } finally {
                reader.close();
            }
        } catch (JAXBException e) {
            throw new DataBindingException(e);
        } catch (XMLStreamException e) {
            throw new DataBindingException(e);
        }
    }
}
