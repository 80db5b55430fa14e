/*
 * Backs four number spinboxes on a profile image settings page: blank page skip, maximum pages,
 * JPEG quality and maximum source file length. Each spinbox is bound to a field through its
 * setter. Its value change listener checks whether the submitted value was cleared to null. If so,
 * it writes a fallback (85 for JPEG quality, 0 for the others) back into the component and
 * re-renders only that spinbox. The listeners use the bound fields, so the binding must be set
 * before a change event arrives.
 */
package oracle.dc.admin.view.profile;

import javax.faces.event.ValueChangeEvent;

import oracle.adf.view.rich.component.rich.input.RichInputNumberSpinbox;
import oracle.adf.view.rich.context.AdfFacesContext;

public class ProfileImageBacking {
    
    /**
     * Blank Page Skip
     */
    private RichInputNumberSpinbox blankPageInput;

    public void setBlankPageInput(RichInputNumberSpinbox blankPageInput) {
        this.blankPageInput = blankPageInput;
    }

    public RichInputNumberSpinbox getBlankPageInput() {
        return blankPageInput;
    }
    
    /**
     * A cleared field arrives as null; any other new value, including 0, is left exactly as the
     * user entered it.
     */
    public void blankPageValueChanged(ValueChangeEvent valueChangeEvent) {
        if(valueChangeEvent.getNewValue() == null ){
            blankPageInput.setValue(0);
            // Registering the partial target makes the client show the value just written; without
            // it the field would stay visibly empty although the component now holds 0.
            AdfFacesContext.getCurrentInstance().addPartialTarget(blankPageInput);
        }
    }
    
    /**
     * Max pages to be processed
     */
    private RichInputNumberSpinbox maxPagesInput;

    public void setMaxPagesInput(RichInputNumberSpinbox maxPagesInput) {
        this.maxPagesInput = maxPagesInput;
    }

    public RichInputNumberSpinbox getMaxPagesInput() {
        return maxPagesInput;
    }
    
    public void maxPagesValueChanged(ValueChangeEvent valueChangeEvent) {
        if(valueChangeEvent.getNewValue() == null ){
            maxPagesInput.setValue(0);
            AdfFacesContext.getCurrentInstance().addPartialTarget(maxPagesInput);
        }
    }
    
    /**
     * JPEG Compression
     */
    private RichInputNumberSpinbox jpegQualityInput;

    public void setJpegQualityInput(RichInputNumberSpinbox jpegQualityInput) {
        this.jpegQualityInput = jpegQualityInput;
    }

    public RichInputNumberSpinbox getJpegQualityInput() {
        return jpegQualityInput;
    }
    
    public void jpegQualityValueChanged(ValueChangeEvent valueChangeEvent) {
        if(valueChangeEvent.getNewValue() == null ){
            jpegQualityInput.setValue(85);
            AdfFacesContext.getCurrentInstance().addPartialTarget(jpegQualityInput);
        }
    }
    
    /**
     * Max Source File Length
     */
    private RichInputNumberSpinbox maxSourceFileLengthInput;

    public void setMaxSourceFileLengthInput(RichInputNumberSpinbox maxSourceFileLengthInput) {
        this.maxSourceFileLengthInput = maxSourceFileLengthInput;
    }

    public RichInputNumberSpinbox getMaxSourceFileLengthInput() {
        return maxSourceFileLengthInput;
    }
    
    public void maxSourceFileLengthValueChanged(ValueChangeEvent valueChangeEvent) {
        if(valueChangeEvent.getNewValue() == null ){
            maxSourceFileLengthInput.setValue(0);
            AdfFacesContext.getCurrentInstance().addPartialTarget(maxSourceFileLengthInput);
        }
    }
}
