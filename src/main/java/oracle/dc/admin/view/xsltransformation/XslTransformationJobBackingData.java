/*
 * Keeps references to the ADF Faces components on the job editing page so that other code can read
 * and change them directly. The view's component bindings fill these fields by calling the
 * setters, and each getter returns the same instance it was given. Until its setter runs, every
 * field is null. The class holds no values or logic of its own, so a component's current state is
 * always read from the component itself. Nothing here keeps one component in line with another.
 */
package oracle.dc.admin.view.xsltransformation;

import oracle.adf.view.rich.component.rich.RichDialog;
import oracle.adf.view.rich.component.rich.data.RichTable;
import oracle.adf.view.rich.component.rich.input.RichInputFile;
import oracle.adf.view.rich.component.rich.input.RichInputText;
import oracle.adf.view.rich.component.rich.input.RichSelectBooleanCheckbox;
import oracle.adf.view.rich.component.rich.input.RichSelectBooleanRadio;
import oracle.adf.view.rich.component.rich.input.RichSelectManyListbox;
import oracle.adf.view.rich.component.rich.input.RichSelectOneChoice;
import oracle.adf.view.rich.component.rich.input.RichSelectOrderShuttle;
import oracle.adf.view.rich.component.rich.nav.RichButton;

/**
 * Data part of 'Edit Job' backing bean
 */
public class XslTransformationJobBackingData {

    /**
     * A checkbox paired with the many-listbox below. The checkbox's value is a single boolean,
     * while the listbox's value is the collection of every item the user has selected, so code
     * that reads the listbox must be ready for zero, one or many entries.
     */
    private RichSelectBooleanCheckbox processDocuments;
    private RichSelectManyListbox processDocumentsSelect;

    /**
     * Single-choice drop-downs for the document path. Each holds at most one selected item, and
     * nothing in this class relates one choice to another, so any rule that links them lives in
     * the code that reads these fields.
     */
    private RichSelectOneChoice documentTransformDestinationSelect;
    private RichSelectOneChoice documentNewDocumentProfileDestinationSelect;
    private RichSelectOneChoice documentPreserveAttachmentDestinationSelect;
    private RichSelectOneChoice documentNewAttachmentDestinationSelect;
    private RichSelectOneChoice documentCaptureFieldDestinationSelect;

    /**
     * Same checkbox-plus-listbox pair as the document fields above, kept in separate fields so
     * that both pairs can be read or reset on their own.
     */
    private RichSelectBooleanCheckbox processAttachments;
    private RichSelectManyListbox processAttachmentsSelect;

    /**
     * Attachment drop-downs that mirror the document ones. There is a new-attachment-type choice
     * where the document side has a new-document-profile choice, and there is no separate
     * new-attachment choice.
     */
    private RichSelectOneChoice attachmentTransformDestinationSelect;
    private RichSelectOneChoice attachmentNewAttachmentTypeDestinationSelect;
    private RichSelectOneChoice attachmentPreserveAttachmentDestinationSelect;
    private RichSelectOneChoice attachmentCaptureFieldDestinationSelect;
    /**
     * xsltVersion, xsltProcessor and xsltProcessorVersion are three independent single-choice
     * components. This class does not filter one list by another's selection, so a processor
     * version that does not fit the chosen processor is not caught here.
     */
    private RichSelectOneChoice xsltVersion;

    private RichSelectOneChoice xsltProcessor;

    private RichSelectOneChoice xsltProcessorVersion;

    /**
     * An upload component and a text field are kept side by side for the stylesheet, so the code
     * that uses them can take the stylesheet from either one. The choice between them is not made
     * in this class.
     */
    private RichInputFile xsltUploadComponent;
    private RichInputText xsltStylesheetText;
    /**
     * Only the table component is stored. Its rows and its selected row keys live in the table's
     * own model, so the current parameter selection must be read from getSelectedRowKeys on this
     * instance.
     */
    private RichTable xsltParameterTable;
    /**
     * The same upload-plus-text pairing as the stylesheet fields, used here for the XML input. The
     * button stored below it is kept as a component so its state can be changed from code.
     */
    private RichInputFile xmlUploadComponent;
    private RichInputText xmlTestText;
    private RichButton testingPreviewButton;
    /**
     * A second table component. As with the parameter table, its data and selection are reached
     * through the component, not through this class.
     */
    private RichTable metadataFieldMappingTable;
    /**
     * Two single-choice components with the same type. They hold separate selections, so setting
     * one never changes the other.
     */
    private RichSelectOneChoice processorJob;
    private RichSelectOneChoice errProcessorJob;
    /**
     * A text component and the dialog component stored next to it. Keeping the dialog instance
     * lets code change its content, and the text's value has to be set on the component before the
     * dialog is shown to the user.
     */
    private RichInputText previewTransformResultsText;
    private RichDialog previewTransformDialog;

    /**
     * Components of the parameter editing dialog. A single-value text field sits beside an order
     * shuttle, and the shuttle's value is an ordered list of the chosen items, together with a
     * text field for a delimiter.
     */
    private RichDialog editParameterDialog;
    private RichInputText editParameterSimpleValue;
    private RichSelectOrderShuttle editParameterCompoundValue;
    private RichInputText editParameterCompoundValueDelimiter;
    /**
     * Two separate radio components, each with its own boolean value. They exclude each other only
     * if the page puts them in one group, which this class neither sets nor checks.
     */
    private RichSelectBooleanRadio editParameterSimpleRadioButton;
    private RichSelectBooleanRadio editParameterCompoundRadioButton;

    /**
     * Does no setup of its own, so each getter returns null until the matching setter has run.
     */
    public XslTransformationJobBackingData() {
        super();
    }

    /**
     * Returns the bound component itself, not its value. Callers use getValue on it for the
     * current state and must check for null if the page has not bound it yet.
     */
    public RichSelectBooleanCheckbox getProcessDocuments() {
        return processDocuments;
    }

    public void setProcessDocuments(RichSelectBooleanCheckbox value) {
        this.processDocuments = value;
    }

    public RichSelectManyListbox getProcessDocumentsSelect() {
        return processDocumentsSelect;
    }

    public void setProcessDocumentsSelect(RichSelectManyListbox value) {
        this.processDocumentsSelect = value;
    }

    public RichSelectOneChoice getDocumentTransformDestinationSelect() {
        return documentTransformDestinationSelect;
    }

    public void setDocumentTransformDestinationSelect(RichSelectOneChoice value) {
        this.documentTransformDestinationSelect = value;
    }

    public RichSelectOneChoice getDocumentNewDocumentProfileDestinationSelect() {
        return documentNewDocumentProfileDestinationSelect;
    }

    public void setDocumentNewDocumentProfileDestinationSelect(RichSelectOneChoice value) {
        this.documentNewDocumentProfileDestinationSelect = value;
    }

    public RichSelectOneChoice getDocumentPreserveAttachmentDestinationSelect() {
        return documentPreserveAttachmentDestinationSelect;
    }

    public void setDocumentPreserveAttachmentDestinationSelect(RichSelectOneChoice value) {
        this.documentPreserveAttachmentDestinationSelect = value;
    }

    public RichSelectOneChoice getDocumentNewAttachmentDestinationSelect() {
        return documentNewAttachmentDestinationSelect;
    }

    public void setDocumentNewAttachmentDestinationSelect(RichSelectOneChoice value) {
        this.documentNewAttachmentDestinationSelect = value;
    }

    public RichSelectOneChoice getDocumentCaptureFieldDestinationSelect() {
        return documentCaptureFieldDestinationSelect;
    }

    public void setDocumentCaptureFieldDestinationSelect(RichSelectOneChoice value) {
        this.documentCaptureFieldDestinationSelect = value;
    }

    public RichSelectBooleanCheckbox getProcessAttachments() {
        return processAttachments;
    }

    public void setProcessAttachments(RichSelectBooleanCheckbox value) {
        this.processAttachments = value;
    }

    public RichSelectManyListbox getProcessAttachmentsSelect() {
        return processAttachmentsSelect;
    }

    public void setProcessAttachmentsSelect(RichSelectManyListbox value) {
        this.processAttachmentsSelect = value;
    }

    public RichSelectOneChoice getAttachmentTransformDestinationSelect() {
        return attachmentTransformDestinationSelect;
    }

    public void setAttachmentTransformDestinationSelect(RichSelectOneChoice value) {
        this.attachmentTransformDestinationSelect = value;
    }

    public RichSelectOneChoice getAttachmentNewAttachmentTypeDestinationSelect() {
        return attachmentNewAttachmentTypeDestinationSelect;
    }

    public void setAttachmentNewAttachmentTypeDestinationSelect(RichSelectOneChoice value) {
        this.attachmentNewAttachmentTypeDestinationSelect = value;
    }

    public RichSelectOneChoice getAttachmentPreserveAttachmentDestinationSelect() {
        return attachmentPreserveAttachmentDestinationSelect;
    }

    public void setAttachmentPreserveAttachmentDestinationSelect(RichSelectOneChoice value) {
        this.attachmentPreserveAttachmentDestinationSelect = value;
    }

    public RichSelectOneChoice getAttachmentCaptureFieldDestinationSelect() {
        return attachmentCaptureFieldDestinationSelect;
    }

    public void setAttachmentCaptureFieldDestinationSelect(RichSelectOneChoice value) {
        this.attachmentCaptureFieldDestinationSelect = value;
    }

    public RichSelectOneChoice getXsltVersion() {
        return xsltVersion;
    }

    public void setXsltVersion(RichSelectOneChoice value) {
        this.xsltVersion = value;
    }

    public RichSelectOneChoice getXsltProcessor() {
        return xsltProcessor;
    }

    public void setXsltProcessor(RichSelectOneChoice value) {
        this.xsltProcessor = value;
    }

    public RichSelectOneChoice getXsltProcessorVersion() {
        return xsltProcessorVersion;
    }

    public void setXsltProcessorVersion(RichSelectOneChoice value) {
        this.xsltProcessorVersion = value;
    }

    public RichInputFile getXsltUploadComponent() {
        return xsltUploadComponent;
    }

    public void setXsltUploadComponent(RichInputFile value) {
        this.xsltUploadComponent = value;
    }

    public RichInputText getXsltStylesheetText() {
        return xsltStylesheetText;
    }

    public void setXsltStylesheetText(RichInputText value) {
        this.xsltStylesheetText = value;
    }

    public RichTable getXsltParameterTable() {
        return xsltParameterTable;
    }

    public void setXsltParameterTable(RichTable value) {
        this.xsltParameterTable = value;
    }

    public RichInputFile getXmlUploadComponent() {
        return xmlUploadComponent;
    }

    public void setXmlUploadComponent(RichInputFile value) {
        this.xmlUploadComponent = value;
    }

    public RichInputText getXmlTestText() {
        return xmlTestText;
    }

    public void setXmlTestText(RichInputText value) {
        this.xmlTestText = value;
    }

    public RichButton getTestingPreviewButton() {
        return testingPreviewButton;
    }

    public void setTestingPreviewButton(RichButton value) {
        this.testingPreviewButton = value;
    }

    public RichTable getMetadataFieldMappingTable() {
        return metadataFieldMappingTable;
    }

    public void setMetadataFieldMappingTable(RichTable value) {
        this.metadataFieldMappingTable = value;
    }

    public void setProcessorJob(RichSelectOneChoice processorJob) {
        this.processorJob = processorJob;
    }

    public RichSelectOneChoice getProcessorJob() {
        return processorJob;
    }

    /**
     * @param errProcessorJob the errProcessorJob to set
     */
    public void setErrProcessorJob(RichSelectOneChoice errProcessorJob) {
        this.errProcessorJob = errProcessorJob;
    }

    /**
     * @return the errProcessorJob
     */
    public RichSelectOneChoice getErrProcessorJob() {
        return errProcessorJob;
    }

    public RichInputText getPreviewTransformResultsText() {
        return previewTransformResultsText;
    }

    public void setPreviewTransformResultsText(RichInputText value) {
        this.previewTransformResultsText = value;
    }

    public RichDialog getPreviewTransformDialog() {
        return previewTransformDialog;
    }

    public void setPreviewTransformDialog(RichDialog value) {
        this.previewTransformDialog = value;
    }

    public RichDialog getEditParameterDialog() {
        return editParameterDialog;
    }

    public void setEditParameterDialog(RichDialog editParameterDialog) {
        this.editParameterDialog = editParameterDialog;
    }

    public RichInputText getEditParameterSimpleValue() {
        return editParameterSimpleValue;
    }

    public void setEditParameterSimpleValue(RichInputText editParameterSimpleValue) {
        this.editParameterSimpleValue = editParameterSimpleValue;
    }

    public RichSelectOrderShuttle getEditParameterCompoundValue() {
        return editParameterCompoundValue;
    }

    public void setEditParameterCompoundValue(RichSelectOrderShuttle editParameterCompoundValue) {
        this.editParameterCompoundValue = editParameterCompoundValue;
    }

    public RichInputText getEditParameterCompoundValueDelimiter() {
        return editParameterCompoundValueDelimiter;
    }

    public void setEditParameterCompoundValueDelimiter(RichInputText editParameterCompoundValueDelimiter) {
        this.editParameterCompoundValueDelimiter = editParameterCompoundValueDelimiter;
    }

    public RichSelectBooleanRadio getEditParameterSimpleRadioButton() {
        return editParameterSimpleRadioButton;
    }

    public void setEditParameterSimpleRadioButton(RichSelectBooleanRadio editParameterSimpleRadioButton) {
        this.editParameterSimpleRadioButton = editParameterSimpleRadioButton;
    }

    public RichSelectBooleanRadio getEditParameterCompoundRadioButton() {
        return editParameterCompoundRadioButton;
    }

    public void setEditParameterCompoundRadioButton(
        RichSelectBooleanRadio editParameterCompoundRadioButton) {
        this.editParameterCompoundRadioButton = editParameterCompoundRadioButton;
    }
}
