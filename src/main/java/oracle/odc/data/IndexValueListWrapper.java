/*
 * Wraps a list of IndexValue objects as the JAXB root element indexValueList, so the list marshals
 * to or from XML on its own.
 */
package oracle.odc.data;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "indexValueList", namespace = "http://www.oracle.com/odc/schema")
@XmlType(name = "indexValueList", namespace = "http://www.oracle.com/odc/schema")
public class IndexValueListWrapper {

	/**
	 * Creates a new instance of IndexValueListWrapper.
	 */
	public IndexValueListWrapper() {
	}

	/**
	 * Each entry becomes one repeated index element directly under the root, with no wrapper
	 * element, and a null list writes none.
	 */
	@XmlElement(name = "index")
	private List<IndexValue> indexValueList;

	public void setIndexValueList(List<IndexValue> indexValueList) {
        this.indexValueList = indexValueList;
    }
    
    /**
     * Marked transient so JAXB binds only the annotated field and does not also map this getter.
     */
    @XmlTransient
    public List<IndexValue> getIndexValueList() {
        return indexValueList;
    }

}
