/*
 * Maps one row of ECCOMMITRESULTS: the outcome of committing one document through one commit
 * profile, with the number of attempts made and the last message. The profile's name is stored
 * as well, so a result still reads sensibly in XML, where the document and profile are left out.
 * The ID is a UUID string that callers assign. Results are saved and removed with their document.
 */
package oracle.odc.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * deleteCommitResultsForBatch takes the batch ID as an Integer; the other two take a document ID.
 */
@XmlRootElement(namespace = "http://www.oracle.com/odc/schema")
@XmlType(name = "documentCommitResultEntity", namespace = "http://www.oracle.com/odc/schema")
@XmlAccessorType(XmlAccessType.FIELD)
@Entity
@Table(name = "ECCOMMITRESULTS")
@NamedQueries({
    @NamedQuery(name = "DocumentCommitResultEntity.loadResultsForDocument",
                query = "SELECT c FROM DocumentCommitResultEntity c WHERE c.documentEntity.documentID = ?1"),
    @NamedQuery(name = "DocumentCommitResultEntity.deleteCommitResultsForDocument",
                query = "DELETE FROM DocumentCommitResultEntity c WHERE c.documentEntity.documentID = ?1"),
    @NamedQuery(name = "DocumentCommitResultEntity.deleteCommitResultsForBatch",
                query = "DELETE FROM DocumentCommitResultEntity c WHERE c.documentEntity IN " +
                "(SELECT d FROM DocumentEntity d WHERE d.batchEntity.id = ?1)")
})
public class DocumentCommitResultEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    @Column(name = "ECRESULTID")
    @XmlElement(name = "resultID")
    private String resultID;

    // Owned side of DocumentEntity.commitResults; left out of XML, where results sit inside their
    // document.
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "ECDOCUMENTID")
    @XmlTransient
    private DocumentEntity documentEntity;

    // Null when the result does not come from a commit profile, e.g. a failed database lookup
    // during import.
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "ECCOMMITPROFILEID")
    @XmlTransient
    private CommitProfileEntity commitProfile;

    @Column(name = "ECCOMMITPROFILENAME")
    @XmlElement(name = "commitProfileName")
    private String commitProfileName;

    // False until the document was committed through the profile.
    @Column(name = "ECRESULT")
    @XmlElement(name = "result")
    private Boolean result = false;

    @Column(name = "ECMESSAGE")
    @XmlElement(name = "message")
    private String message;

    // Starts at 0 and is raised before each commit attempt.
    @Column(name = "ECATTEMPTS")
    @XmlElement(name = "attempts")
    private Integer attempts = 0;

    public void setResultID(String resultID) {
        this.resultID = resultID;
    }

    public void setDocumentEntity(DocumentEntity documentEntity) {
        this.documentEntity = documentEntity;
    }

    public CommitProfileEntity getCommitProfile() {
        return commitProfile;
    }

    public void setCommitProfile(CommitProfileEntity commitProfile) {
        this.commitProfile = commitProfile;
    }

    public void setCommitProfileName(String commitProfileName) {
        this.commitProfileName = commitProfileName;
    }

    public Boolean getResult() {
        return result;
    }

    public void setResult(Boolean result) {
        this.result = result;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Integer getAttempts() {
        return attempts;
    }

    public void setAttempts(Integer attempts) {
        this.attempts = attempts;
    }
}
