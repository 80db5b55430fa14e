/*
 * Turns one separator rule into a table row holding the rule's name and a one-line summary. The
 * summary is computed once in the constructor, so later changes to the rule do not show. It joins
 * the patch code, each barcode and the blank page condition with the localized AND or OR label.
 */
package oracle.dc.admin.view.recognitionserver;

import java.io.Serializable;
import java.util.Iterator;

import oracle.dc.admin.view.AdminUtil;
import oracle.odc.recognition.RecognitionJob;
import oracle.odc.recognition.SeparatorRuleDefinition;

public class RuleTableRow implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String detail;
    private SeparatorRuleDefinition rule;
    private AdminUtil adminUtil = new AdminUtil();

    public RuleTableRow(SeparatorRuleDefinition rule) {
        this.name = rule.getName();
        this.rule = rule;
        this.detail = generateRuleDetail();
    }

    /**
     * Any operator other than OPERATOR_AND reads as OR. Empty parts are skipped, and the operator
     * goes only between parts. So an AND rule with patch code II, barcodes A and B, and blank page
     * gives the patch code label, then II, AND A, AND B, AND the blank page label. With no parts
     * at all, the result is null.
     */
    private String generateRuleDetail() {
        String detail = null;
        String operator = null;
        if (rule.getOperator().intValue() == RecognitionJob.OPERATOR_AND.intValue()) {
            operator =
                " " + adminUtil.getRecBundle().getString(JobLiterals.LBL_AND) + " ";
        } else {
            operator = " " + adminUtil.getRecBundle().getString(JobLiterals.LBL_OR) + " ";
        }

        if (rule.getPatchCode() != null && !rule.getPatchCode().isEmpty()) {
            detail = adminUtil.getRecBundle().getString(JobLiterals.LBL_PATCHCODE) + " " 
                          + rule.getPatchCode();
        }
        if (rule.getBarcodes() != null) {
            for (Iterator<String> it = rule.getBarcodes().iterator(); it.hasNext(); ) {
                String barcode = it.next();
                if (detail != null) {
                    detail = detail + operator + barcode;
                } else {
                    detail = barcode;
                }
            }
        }
        if (rule.isUseBlankPageAsSeparator()) {
            if (detail != null) {
                detail =
                        detail + operator + adminUtil.getRecBundle().getString(JobLiterals.LBL_BLANKPAGE);
            } else {
                detail =
                        adminUtil.getRecBundle().getString(JobLiterals.LBL_BLANKPAGE);
            }
        }

        return detail;
    }

    public String getName() {
        return name;
    }

    public String getDetail() {
        return detail;
    }
}
