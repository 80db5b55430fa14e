/*
 * Decides whether a page is a separator from its valid barcodes, patch code and blank flag. A
 * definition holds rules that are combined by the definition's operator: AND needs every rule, and
 * any other value needs one. Each rule uses its own operator across its patch code, barcode names
 * and blank-page setting. The list overload tries definitions in order and reports the 1-based
 * position of the first that matches.
 */
package oracle.odc.recognitionprocessor;

import java.util.List;

import oracle.odc.recognition.RecognitionJob;
import oracle.odc.recognition.SeparatorDefinition;
import oracle.odc.recognition.SeparatorRuleDefinition;

/**
 * SeparatorPageValidator provides methods related to identifying the separator page of a RecognitionJob.
 * 
 */
public class SeparatorPageValidator {
	/**
	 * Returns true if the specified validBarcodes, patch code or blank page match the rules in the SeparatorDefinition, returns false otherwise
	 */
	public static boolean isPageSeparator(SeparatorDefinition def, List<ProcessorItem> validBarcodes, Integer patch, boolean isPageBlank) {
		// A definition without rules never matches.
		if (def.getRules() == null || def.getRules().isEmpty()) return false;
		// A page with no barcodes, a null or zero patch and no blank flag has nothing a rule could
		// match, so it returns early.
		if ((validBarcodes == null || validBarcodes.isEmpty()) && (patch == null || patch == 0) && !isPageBlank) return false;
		
		int patchIntValue = 0;
		// A null patch becomes 0, which equals none of the patch values tested in isRuleMatch.
		if (patch != null) patchIntValue = patch.intValue();
		
		if (def.getOperator().intValue() == RecognitionJob.OPERATOR_AND.intValue()) {
			return allRulesMatch(def, validBarcodes, patchIntValue, isPageBlank);
		} else {
			return oneRuleMatch(def, validBarcodes, patchIntValue, isPageBlank);
		}
	}
	/**
	 * Returns the index (indexed from 1) of the first SeparatorDefinition that matches the page, or 0 if none does.
	 */
	public static int isPageSeparator (List<SeparatorDefinition> defs, List<ProcessorItem> validBarcodes, Integer patch, boolean isPageBlank) {
		// Returns 0 for no match, which the 1-based index leaves free; if the second definition is
		// the first to match, the result is 2.
		if ((validBarcodes == null || validBarcodes.isEmpty()) && (patch == null || patch == 0) && !isPageBlank) return 0;
		for (int i=0; i<defs.size(); i++) {
			SeparatorDefinition def = defs.get(i);
			if (isPageSeparator(def, validBarcodes, patch, isPageBlank))
				return i+1;
		}
		return 0;
	}
	
	private static boolean allRulesMatch(SeparatorDefinition def, List<ProcessorItem> validBarcodes, int patch, boolean isPageBlank) {
		// Stops at the first failing rule. The result is true only if every rule matched; the
		// caller rules out an empty rule list.
		boolean match = true;
		for (SeparatorRuleDefinition rule : def.getRules()) {
			match = isRuleMatch(rule, validBarcodes, patch, isPageBlank);
			if (!match) return false;
		}
		return match;
	}
	
	private static boolean oneRuleMatch(SeparatorDefinition def, List<ProcessorItem> validBarcodes, int patch, boolean isPageBlank) {
		// Stops at the first matching rule, and false means no rule matched.
		boolean match = false;
        for (SeparatorRuleDefinition rule : def.getRules()) {
			match = isRuleMatch(rule, validBarcodes, patch, isPageBlank);
			if (match) return true;
		}
		return match;
	}
	
	/**
	 * For an AND rule with patch code "II" and barcode "A", patch 2 with a read "A" gives true,
	 * while patch 3 returns false at once. An OR rule matches on the patch code, on any listed
	 * barcode, or on a blank page when the rule allows it. An AND rule with neither a patch code
	 * nor barcodes returns false, and for AND rules the blank flag is never checked.
	 */
	private static boolean isRuleMatch(SeparatorRuleDefinition rule, List<ProcessorItem> validBarcodes, int patch, boolean isPageBlank) {
			boolean match = false;
			String patchDef = rule.getPatchCode();
			if (patchDef != null) {
				if (patchDef.equals("I") && patch == 1)
					match = true;
				else if (patchDef.equals("II") && patch == 2)
					match = true;
				else if (patchDef.equals("III") && patch == 3)
					match = true;
				else if (patchDef.equals("IV") && patch == 4)
					match = true;
				else if (patchDef.equals("V") && patch == 5)
					match = true;
				else if (patchDef.equals("T") && patch == 6)
					match = true;
				// Under AND, a defined patch code that does not match fails the whole rule before
				// any barcodes are examined.
				if (rule.getOperator().intValue() == RecognitionJob.OPERATOR_AND.intValue() && !match)
					return false;
			}
			// OR rule: a matching patch code is enough
			if (rule.getOperator().intValue() == RecognitionJob.OPERATOR_OR.intValue() && match)
				return true;
			//go through all barcodes in rule
			if (rule.getBarcodes() != null && rule.getBarcodes().size() > 0) {
				// Under AND, the first missing barcode fails the rule; under OR, the first present
				// barcode passes it.
				for (int i=0; i<rule.getBarcodes().size(); i++) {
					String barcode = rule.getBarcodes().get(i);
					match = barcodeFound (barcode, validBarcodes);
					if (match) {
						if (rule.getOperator().intValue() == RecognitionJob.OPERATOR_OR.intValue())
							return true;
                    } else {
						if (rule.getOperator().intValue() == RecognitionJob.OPERATOR_AND.intValue())
							return false;
					}
				}
			}
			// A blank page only counts for OR rules that enable it, and only after the patch code
			// and barcodes have failed.
			if (isPageBlank && (rule.getOperator().intValue() == RecognitionJob.OPERATOR_OR.intValue()) && (rule.isUseBlankPageAsSeparator()))
				return true;
			// Holds the last barcode result, or the patch result when the rule lists no barcodes.
			return match;
	}
	
	/**
	 * A rule barcode counts as found only when a read barcode has the same name and a non-empty
	 * value. The match is made by name, not by value, and a null list or name never matches.
	 */
	private static boolean barcodeFound (String barcode, List<ProcessorItem> barcodesRead) {
		if (barcodesRead == null || barcode == null)
			return false;
		
		String name, value;
		for (int i=0; i<barcodesRead.size(); i++) {
			name = barcodesRead.get(i).getName();
			value = barcodesRead.get(i).getValue();
			if (barcode.equals(name) && value != null && !value.isEmpty()) {
				return true;
			}
		}
		
		return false;
		
	}
}
