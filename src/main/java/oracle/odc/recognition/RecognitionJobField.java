/*
 * Says how a recognition job fills one index field of its documents: from a named barcode, the
 * batch name, a default value, the indexing date or the scan date, or not at all. The
 * AUTOPOPULATE_ codes are the values the autoPopulate field carries; populateValue holds the
 * barcode name for AUTOPOPULATE_BARCODE and the value for AUTOPOPULATE_DEFAULT. A plain
 * serializable bean, held in RecognitionJob's jobFields list.
 */
package oracle.odc.recognition;

import java.io.Serializable;

/**
 * An index field setting of a recognition job.
 */
public class RecognitionJobField implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Codes for autoPopulate; a new field starts at AUTOPOPULATE_NONE.
     */
    public static final Integer AUTOPOPULATE_NONE = 0;
    public static final Integer AUTOPOPULATE_BARCODE = 1;
    public static final Integer AUTOPOPULATE_BATCHNAME = 2;
    public static final Integer AUTOPOPULATE_DEFAULT = 3;
    public static final Integer AUTOPOPULATE_INDEXDATE = 4;
    public static final Integer AUTOPOPULATE_SCANDATE = 5;

    /**
     * ID of the workspace index definition this setting fills.
     */
    private String indexDefID;

    private Integer autoPopulate = AUTOPOPULATE_NONE;

    private String populateValue;

    public RecognitionJobField() {
    }

    public String getIndexDefID() {
        return indexDefID;
    }

    public void setIndexDefID(String indexDefID) {
        this.indexDefID = indexDefID;
    }

    public Integer getAutoPopulate() {
        return autoPopulate;
    }

    public void setAutoPopulate(Integer autoPopulate) {
        this.autoPopulate = autoPopulate;
    }

    public String getPopulateValue() {
        return populateValue;
    }

    public void setPopulateValue(String populateValue) {
        this.populateValue = populateValue;
    }
}
