/*
 * Turns a barcode validation mask into a regular expression that a whole barcode must match. In a
 * mask '#' stands for one digit, '@' for one letter, '?' for any one character and '*' for any run
 * of characters, possibly empty; every other character stands for itself. For example "INV-####"
 * accepts "INV-0042", and "@@*" accepts any barcode starting with two letters.
 */
package oracle.odc.recognitionprocessor;

import java.util.regex.Pattern;

public class MaskConverter {

    public static String convert2RegularExpression(String mask) {
        StringBuilder regExp = new StringBuilder();
        StringBuilder literal = new StringBuilder();
        for (int i = 0; i < mask.length(); i++) {
            char c = mask.charAt(i);
            String part;
            if (c == '#')
                part = "\\d";
            else if (c == '@')
                part = "\\p{L}";
            else if (c == '?')
                part = ".";
            else if (c == '*')
                part = ".*";
            else {
                literal.append(c);
                continue;
            }
            // Runs of plain characters are quoted so that regular expression characters in the
            // mask match themselves.
            if (literal.length() > 0) {
                regExp.append(Pattern.quote(literal.toString()));
                literal.setLength(0);
            }
            regExp.append(part);
        }
        if (literal.length() > 0)
            regExp.append(Pattern.quote(literal.toString()));
        return regExp.toString();
    }
}
