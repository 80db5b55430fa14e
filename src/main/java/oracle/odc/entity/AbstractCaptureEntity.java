/*
 * Common superclass of the captured content entities, BatchItemEntity and DocumentEntity. It holds
 * no state of its own; it makes both serializable (they travel through remote session beans) and
 * is kept out of the XML schema, so each subclass maps its own fields.
 */
package oracle.odc.entity;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlTransient;

@XmlTransient
public abstract class AbstractCaptureEntity implements Serializable {
    private static final long serialVersionUID = 1L;
}
