/*
 * Describes one kind of separator (cover) page of a recognition job. Its rules are combined with
 * the definition's operator (RecognitionJob.OPERATOR_AND needs every rule, OPERATOR_OR one). A
 * matched separator may set the document type or attachment type of what follows, and
 * deleteUponCommit says whether the separator page itself is dropped. A plain serializable bean,
 * held in RecognitionJob's coverPages list, whose order gives the separator levels.
 */
package oracle.odc.recognition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A separator page definition of a recognition job.
 */
public class SeparatorDefinition implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;

    private String docTypeID;

    private String attachmentTypeID;

    private Integer operator = RecognitionJob.OPERATOR_OR;

    private Boolean deleteUponCommit = Boolean.FALSE;

    /**
     * Starts as an empty list, so rules can be added to what getRules returns.
     */
    private List<SeparatorRuleDefinition> rules;

    public SeparatorDefinition() {
        this.rules = new ArrayList<SeparatorRuleDefinition>();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDocTypeID() {
        return docTypeID;
    }

    public void setDocTypeID(String docTypeID) {
        this.docTypeID = docTypeID;
    }

    public String getAttachmentTypeID() {
        return attachmentTypeID;
    }

    public void setAttachmentTypeID(String attachmentTypeID) {
        this.attachmentTypeID = attachmentTypeID;
    }

    public Integer getOperator() {
        return operator;
    }

    public void setOperator(Integer operator) {
        this.operator = operator;
    }

    public Boolean getDeleteUponCommit() {
        return deleteUponCommit;
    }

    public void setDeleteUponCommit(Boolean deleteUponCommit) {
        this.deleteUponCommit = deleteUponCommit;
    }

    /**
     * Returns the live list.
     */
    public List<SeparatorRuleDefinition> getRules() {
        return rules;
    }

    public void setRules(List<SeparatorRuleDefinition> rules) {
        this.rules = rules;
    }
}
