/*
 * A named value, used for the barcodes that pass a barcode definition's validation: the name is
 * the definition's barcode name and the value the barcode text read, or null when none passed.
 * Scripts may change both.
 */
package oracle.odc.recognitionprocessor;

public class ProcessorItem {
    private String name;
    private String value;

    public ProcessorItem(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
