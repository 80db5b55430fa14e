/*
 * Holds the resource bundle keys used by the recognition server admin pages. Each constant's value
 * equals its own name, so it can be passed straight to the bundle from AdminUtil.getRecBundle, as
 * RecognitionManager and RuleTableRow do. The keys fall into three groups: message and title keys
 * for validation and import feedback, labels used when building rule text, and display names for
 * barcode symbologies. Changing a value breaks the lookup unless the bundle key changes with it.
 */
package oracle.dc.admin.view.recognitionserver;

public class JobLiterals {

    // Messages
    public static final String MSG_SCRIPTIMPORTFAILED = "MSG_SCRIPTIMPORTFAILED";
    public static final String MSG_SCRIPTIMPORTFINISHED = "MSG_SCRIPTIMPORTFINISHED";

    public static final String MSG_SCRIPT_DUPLICATE = "MSG_SCRIPT_DUPLICATE";
    public static final String MSG_SCRIPT_FAILED = "MSG_SCRIPT_FAILED";
    public static final String MSG_SCRIPT_INCOMPLETE = "MSG_SCRIPT_INCOMPLETE";
    public static final String MSG_REGEXPEMPTY = "MSG_REGEXPEMPTY";
    public static final String MSG_PROVIDESAMPLEBARCODE = "MSG_PROVIDESAMPLEBARCODE";
    public static final String MSG_REGEXPNOMATCH = "MSG_REGEXPNOMATCH";
    public static final String MSG_REGEXPMATCH = "MSG_REGEXPMATCH";

    public static final String TITLE_INVALIDBARCODENAME = "TITLE_INVALIDBARCODENAME";
    public static final String MSG_DUPBARCODENAME = "MSG_DUPBARCODENAME";

    public static final String MSG_NORULES = "MSG_NORULES";
    public static final String MSG_RULES = "MSG_RULES";

    public static final String MSG_INVALIDCOVERPAGE = "MSG_INVALIDCOVERPAGE";

    public static final String MSG_DEFINERULES = "MSG_DEFINERULES";
    public static final String MSG_RULENOTCOMPLETE = "MSG_RULENOTCOMPLETE";
    public static final String MSG_UNIQUECOVERNAME = "MSG_UNIQUECOVERNAME";
    public static final String MSG_INVALIDRULE = "MSG_INVALIDRULE";
    public static final String MSG_UNIQUERULENAME = "MSG_UNIQUERULENAME";
    public static final String MSG_INCOMPLETEFIELD = "MSG_INCOMPLETEFIELD";
    public static final String MSG_MISSINGDEFAULT = "MSG_MISSINGDEFAULT";
    public static final String MSG_MISSINGBARCODE = "MSG_MISSINGBARCODE";

    public static final String MSG_MISSING_PROCESSORJOB = "MSG_MISSING_PROCESSORJOB";
    public static final String MSG_MISSING_ERRPROCESSORJOB = "MSG_MISSING_ERRPROCESSORJOB";
    public static final String TITLE_JOBNAMEEXIST = "TITLE_JOBNAMEEXIST";
    public static final String MSG_JOBNAMEEXIST = "MSG_JOBNAMEEXIST";
    public static final String TITLE_INCOMPLETESETTING = "TITLE_INCOMPLETESETTING";
    public static final String MSG_MISSINGDOCPAGECOUNT = "MSG_MISSINGDOCPAGECOUNT";
    public static final String MSG_MISSINGSEPARATORBARCODE = "MSG_MISSINGSEPARATORBARCODE";
    public static final String MSG_MISSINGSEPARATOR = "MSG_MISSINGSEPARATOR";
    public static final String MSG_MISSINGDOCTYPE = "MSG_MISSINGDOCTYPE";
    public static final String MSG_INVALIDATTACHMENTTYPE = "MSG_INVALIDATTACHMENTTYPE";

    public static final String MSG_NOSYMBOLOGIE = "MSG_NOSYMBOLOGIE";

    // Labels
    public static final String LBL_NEWJOB = "LBL_NEWJOB";
    public static final String LBL_AND = "LBL_AND";
    public static final String LBL_OR = "LBL_OR";
    public static final String LBL_PATCHCODE = "LBL_PATCHCODE";
    public static final String LBL_BLANKPAGE = "LBL_BLANKPAGE";

    // Bar code names
    public static final String BAR_CODABAR = "BAR_CODABAR";
    public static final String BAR_CODE128 = "BAR_CODE128";
    public static final String BAR_CODE39 = "BAR_CODE39";
    public static final String BAR_CODE93 = "BAR_CODE93";
    public static final String BAR_EAN13 = "BAR_EAN13";
    public static final String BAR_EAN8 = "BAR_EAN8";
    public static final String BAR_INTERLEAVED25 = "BAR_INTERLEAVED25";
    public static final String BAR_UCCEAN128 = "BAR_UCCEAN128";
    public static final String BAR_UPCA = "BAR_UPCA";
    public static final String BAR_UPCE = "BAR_UPCE";

    /**
     * These nine names label codes 10 to 18, the other 1D list, in this order.
     */
    public static final String BAR_AIRLINE25 = "BAR_AIRLINE25";
    public static final String BAR_CODE32 = "BAR_CODE32";
    public static final String BAR_DATALOGIC25 = "BAR_DATALOGIC25";
    public static final String BAR_INDUSTRIAL25 = "BAR_INDUSTRIAL25";
    public static final String BAR_ISBNADDON2 = "BAR_ISBNADDON2";
    public static final String BAR_ISBNADDON5 = "BAR_ISBNADDON5";
    public static final String BAR_MATRIX25 = "BAR_MATRIX25";
    public static final String BAR_POSTNET = "BAR_POSTNET";
    public static final String BAR_PATCH = "BAR_PATCH";

    /**
     * These three names label codes 19 to 21 and appear in both the 2D list and the universal 2D
     * list.
     */
    public static final String BAR_DATAMATRIX = "BAR_DATAMATRIX";
    public static final String BAR_PDF417 = "BAR_PDF417";
    public static final String BAR_QRCODE = "BAR_QRCODE";

}
