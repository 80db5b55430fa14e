/*
 * One rule of a separator definition: a patch code ("I" to "V" or "T"), the names of barcodes
 * that must have been read, and whether a blank page counts. The rule's operator
 * (RecognitionJob.OPERATOR_AND or OPERATOR_OR) combines these parts. A plain serializable bean,
 * held in SeparatorDefinition's rules list.
 */
package oracle.odc.recognition;

import java.io.Serializable;
import java.util.List;

/**
 * A rule of a separator page definition.
 */
public class SeparatorRuleDefinition implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;

    private Integer operator;

    private String patchCode;

    /**
     * Names of barcode definitions of the job; null or empty when the rule uses none.
     */
    private List<String> barcodes;

    private boolean useBlankPageAsSeparator;

    public SeparatorRuleDefinition() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getOperator() {
        return operator;
    }

    public void setOperator(Integer operator) {
        this.operator = operator;
    }

    public String getPatchCode() {
        return patchCode;
    }

    public void setPatchCode(String patchCode) {
        this.patchCode = patchCode;
    }

    public List<String> getBarcodes() {
        return barcodes;
    }

    public void setBarcodes(List<String> barcodes) {
        this.barcodes = barcodes;
    }

    public boolean isUseBlankPageAsSeparator() {
        return useBlankPageAsSeparator;
    }

    public void setUseBlankPageAsSeparator(boolean useBlankPageAsSeparator) {
        this.useBlankPageAsSeparator = useBlankPageAsSeparator;
    }
}
