/*
 * One release process of a capture profile: a named post-processing step, given by a batch
 * processor and one of its jobs, that a batch can be released to. At most one release process of
 * a profile is its default. Carried inside Profile, so it is bound to XML by field in the same
 * namespace and is Java-serializable with it.
 */
package oracle.oddc.data;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "releaseProcess", namespace = "http://www.oracle.com/odc/schema")
@XmlAccessorType(XmlAccessType.FIELD)
public class ReleaseProcess implements Serializable {
    static final long serialVersionUID = 1L;

    @XmlElement(name = "name")
    private String name;

    @XmlElement(name = "description")
    private String description;

    /**
     * Class name of the batch processor the batch is released to.
     */
    @XmlElement(name = "processorID")
    private String processorID;

    /**
     * ID of the processor's job; null when the processor has no jobs.
     */
    @XmlElement(name = "jobID")
    private String jobID;

    @XmlElement(name = "defaultRelease")
    private boolean defaultRelease;

    public ReleaseProcess() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getProcessorID() {
        return processorID;
    }

    public void setProcessorID(String processorID) {
        this.processorID = processorID;
    }

    public String getJobID() {
        return jobID;
    }

    public void setJobID(String jobID) {
        this.jobID = jobID;
    }

    public boolean isDefaultRelease() {
        return defaultRelease;
    }

    public void setDefaultRelease(boolean defaultRelease) {
        this.defaultRelease = defaultRelease;
    }
}
