/*
 * Keeps a recognition job's barcode symbology choices and patch code mappings in the form the
 * admin page binds to. The constructor builds five labelled option lists from fixed integer codes
 * 0 to 21. initialize then sorts a job's saved codes into matching selection lists, the page edits
 * those through the setters, and getSymbologies flattens them back into one list for a decoder
 * mode. Separately, setMappings turns a six-slot array into PBMapping rows exposed as a table
 * model, and getMappings reads the edited rows back into a new array.
 */
package oracle.dc.admin.view.recognitionserver;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.model.SelectItem;

import oracle.adf.model.binding.DCBindingContainer;
import oracle.dc.admin.view.AdminUtil;
import oracle.odc.batchprocessor.DCBatchProcessor;
import oracle.odc.recognition.BarcodeDefinition;
import oracle.odc.recognition.DocumentDefinition;
import oracle.odc.recognition.RecognitionJob;
import oracle.odc.recognition.RecognitionJobField;

import org.apache.myfaces.trinidad.model.CollectionModel;
import org.apache.myfaces.trinidad.model.SortableModel;

public class RecognitionManager implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Current selections per group, filled by initialize and replaced through the setters; a
     * setter given null leaves a null list, which appendSymbologies tolerates.
     */
    private List<Integer> autoDetect1D;
    private List<Integer> other1D;
    private List<Integer> twoD;

    private List<SelectItem> autoDetect1DItems;
    private List<SelectItem> other1DItems;
    private List<SelectItem> twoDItems;

    private List<Integer> univ1D;
    private List<Integer> univ2D;

    private List<SelectItem> univ1DItems;
    private List<SelectItem> univ2DItems;
    
    private String[] mappings;
    private List<PBMapping> mappingList;

    private AdminUtil adminUtil = new AdminUtil();

    public RecognitionManager() {
        initSymbologyList();
    }

    /**
     * The code ranges here must match those tested in initialize: 0 to 9 for auto-detect 1D, 10 to
     * 18 for other 1D and 19 to 21 for 2D. The universal lists reuse codes 1, 2 and 19 to 21
     * instead of adding new ones, so a code means the same symbology in either list.
     */
    private void initSymbologyList() {
        // Auto-detect linear barcodes
        autoDetect1DItems = new ArrayList<SelectItem>();
        autoDetect1DItems.add(new SelectItem(new Integer(0), 
                                             adminUtil.getRecBundle().getString(JobLiterals.BAR_CODABAR)));
        autoDetect1DItems.add(new SelectItem(new Integer(1), 
                                             adminUtil.getRecBundle().getString(JobLiterals.BAR_CODE128)));
        autoDetect1DItems.add(new SelectItem(new Integer(2), 
                                             adminUtil.getRecBundle().getString(JobLiterals.BAR_CODE39)));
        autoDetect1DItems.add(new SelectItem(new Integer(3), 
                                             adminUtil.getRecBundle().getString(JobLiterals.BAR_CODE93)));
        autoDetect1DItems.add(new SelectItem(new Integer(4), 
                                             adminUtil.getRecBundle().getString(JobLiterals.BAR_EAN13)));
        autoDetect1DItems.add(new SelectItem(new Integer(5), 
                                             adminUtil.getRecBundle().getString(JobLiterals.BAR_EAN8)));
        autoDetect1DItems.add(new SelectItem(new Integer(6), 
                                             adminUtil.getRecBundle().getString(JobLiterals.BAR_INTERLEAVED25)));
        autoDetect1DItems.add(new SelectItem(new Integer(7), 
                                             adminUtil.getRecBundle().getString(JobLiterals.BAR_UCCEAN128)));
        autoDetect1DItems.add(new SelectItem(new Integer(8), 
                                             adminUtil.getRecBundle().getString(JobLiterals.BAR_UPCA)));
        autoDetect1DItems.add(new SelectItem(new Integer(9), 
                                             adminUtil.getRecBundle().getString(JobLiterals.BAR_UPCE)));

        // Other 1D barcodes
        other1DItems = new ArrayList<SelectItem>();
        other1DItems.add(new SelectItem(new Integer(10), 
                                        adminUtil.getRecBundle().getString(JobLiterals.BAR_AIRLINE25)));
        other1DItems.add(new SelectItem(new Integer(11), 
                                        adminUtil.getRecBundle().getString(JobLiterals.BAR_CODE32)));
        other1DItems.add(new SelectItem(new Integer(12), 
                                        adminUtil.getRecBundle().getString(JobLiterals.BAR_DATALOGIC25)));
        other1DItems.add(new SelectItem(new Integer(13), 
                                        adminUtil.getRecBundle().getString(JobLiterals.BAR_INDUSTRIAL25)));
        other1DItems.add(new SelectItem(new Integer(14), 
                                        adminUtil.getRecBundle().getString(JobLiterals.BAR_ISBNADDON2)));
        other1DItems.add(new SelectItem(new Integer(15), 
                                        adminUtil.getRecBundle().getString(JobLiterals.BAR_ISBNADDON5)));
        other1DItems.add(new SelectItem(new Integer(16), 
                                        adminUtil.getRecBundle().getString(JobLiterals.BAR_MATRIX25)));
        other1DItems.add(new SelectItem(new Integer(17), 
                                        adminUtil.getRecBundle().getString(JobLiterals.BAR_POSTNET)));
        other1DItems.add(new SelectItem(new Integer(18), 
                                        adminUtil.getRecBundle().getString(JobLiterals.BAR_PATCH)));

        // 2D barcodes
        twoDItems = new ArrayList<SelectItem>();
        twoDItems.add(new SelectItem(new Integer(19), 
                                     adminUtil.getRecBundle().getString(JobLiterals.BAR_DATAMATRIX)));
        twoDItems.add(new SelectItem(new Integer(20), 
                                     adminUtil.getRecBundle().getString(JobLiterals.BAR_PDF417)));
        twoDItems.add(new SelectItem(new Integer(21), 
                                     adminUtil.getRecBundle().getString(JobLiterals.BAR_QRCODE)));

        // Universal 1D barcodes
        univ1DItems = new ArrayList<SelectItem>();
        univ1DItems.add(new SelectItem(new Integer(1), 
                                       adminUtil.getRecBundle().getString(JobLiterals.BAR_CODE128)));
        univ1DItems.add(new SelectItem(new Integer(2), 
                                       adminUtil.getRecBundle().getString(JobLiterals.BAR_CODE39)));

        // Universal 2D barcodes
        univ2DItems = new ArrayList<SelectItem>();
        univ2DItems.add(new SelectItem(new Integer(19), 
                                       adminUtil.getRecBundle().getString(JobLiterals.BAR_DATAMATRIX)));
        univ2DItems.add(new SelectItem(new Integer(20), 
                                       adminUtil.getRecBundle().getString(JobLiterals.BAR_PDF417)));
        univ2DItems.add(new SelectItem(new Integer(21), 
                                       adminUtil.getRecBundle().getString(JobLiterals.BAR_QRCODE)));
    }

    /**
     * Recreates all five selection lists first, so an earlier job's choices never carry over; null
     * or empty input leaves them empty, not null. Codes outside 0 to 21 are dropped, duplicates
     * are kept, and input order is preserved within each list. For example, input [2, 15, 20, 30]
     * gives autoDetect1D [2], other1D [15], twoD [20], univ1D [2] and univ2D [20].
     */
    public void initialize(List<Integer> symbologies) {
        autoDetect1D = new ArrayList<>();
        other1D = new ArrayList<>();
        twoD = new ArrayList<>();
        univ1D = new ArrayList<>();
        univ2D = new ArrayList<>();
        
        if(symbologies == null || symbologies.isEmpty()) {
            return;
        }
        
        for(Iterator<Integer> it = symbologies.iterator(); it.hasNext();){
            // Unboxing into an int means a null element in the list throws a NullPointerException.
            int symbology = it.next();
            if(symbology >= 0 && symbology <= 9) {
                autoDetect1D.add(new Integer(symbology));
            } else if(symbology >= 10 && symbology <= 18) {
                other1D.add(new Integer(symbology));
            } else if(symbology >= 19 && symbology <= 21) {
                twoD.add(new Integer(symbology));
            }
            // Code 128 and Code 39 are universal 1D, DataMatrix, PDF417 and QR code universal 2D
            if(symbology == 1 || symbology == 2) {
                univ1D.add(new Integer(symbology));
            } else if(symbology == 19 || symbology == 20 || symbology == 21) {
                univ2D.add(new Integer(symbology));        
            }
        }
    }

    /**
     * Copies orig into dest in order; a null orig adds nothing.
     */
    private void appendSymbologies(List<Integer> dest, List<Integer> orig) {
        if (orig != null) {
            for (Iterator<Integer> it = orig.iterator(); it.hasNext();) {
                Integer s = it.next();
                dest.add(s);
            }
        }
    }

    /**
     * Builds a new list on each call, so changing it does not touch the selections. Decoder 1
     * gives the auto-detect, other 1D and 2D selections joined in that order, and any decoder
     * other than 0 or 1 gives an empty list. With the example from initialize, decoder 1 gives [2,
     * 15, 20] and decoder 0 gives [2, 20].
     */
    public List<Integer> getSymbologies(int decoder) {
        List<Integer> symbList = new ArrayList<Integer>();
        // 1 selects the auto-detect lists, 0 the universal lists
        if (decoder == 1) {
            appendSymbologies(symbList, autoDetect1D);
            appendSymbologies(symbList, other1D);
            appendSymbologies(symbList, twoD);
        } else {
            if (decoder == 0) {
                appendSymbologies(symbList, univ1D);
                appendSymbologies(symbList, univ2D);
            }
        }

        return symbList;
    }

    public void setAutoDetect1D(List<Integer> autoDetect1D) {
        this.autoDetect1D = autoDetect1D;
    }

    public List<Integer> getAutoDetect1D() {
        return autoDetect1D;
    }

    public void setOther1D(List<Integer> other1D) {
        this.other1D = other1D;
    }

    public List<Integer> getOther1D() {
        return other1D;
    }

    public void setTwoD(List<Integer> twoD) {
        this.twoD = twoD;
    }

    public List<Integer> getTwoD() {
        return twoD;
    }

    public void setAutoDetect1DItems(List<SelectItem> autoDetect1DItems) {
        this.autoDetect1DItems = autoDetect1DItems;
    }

    public List<SelectItem> getAutoDetect1DItems() {
        return autoDetect1DItems;
    }

    public void setOther1DItems(List<SelectItem> other1DItems) {
        this.other1DItems = other1DItems;
    }

    public List<SelectItem> getOther1DItems() {
        return other1DItems;
    }

    public void setTwoDItems(List<SelectItem> twoDItems) {
        this.twoDItems = twoDItems;
    }

    public List<SelectItem> getTwoDItems() {
        return twoDItems;
    }

    public void setUniv1D(List<Integer> univ1D) {
        this.univ1D = univ1D;
    }

    public List<Integer> getUniv1D() {
        return univ1D;
    }

    public void setUniv2D(List<Integer> univ2D) {
        this.univ2D = univ2D;
    }

    public List<Integer> getUniv2D() {
        return univ2D;
    }

    public void setUniv1DItems(List<SelectItem> univ1DItems) {
        this.univ1DItems = univ1DItems;
    }

    public List<SelectItem> getUniv1DItems() {
        return univ1DItems;
    }

    public void setUniv2DItems(List<SelectItem> univ2DItems) {
        this.univ2DItems = univ2DItems;
    }

    public List<SelectItem> getUniv2DItems() {
        return univ2DItems;
    }

    /**
     * The field keeps the array as given, but the rows are built from a six-slot array. A null or
     * wrong-length argument is replaced by six nulls, so all six rows exist with no barcode. Slots
     * map in order to patch codes I, II, III, IV, VI and T. Each call replaces mappingList,
     * dropping rows held by any earlier table model.
     */
    public void setMappings(String[] mappings) {
        this.mappings = mappings;
        if(mappings == null || mappings.length != 6) {
            mappings = new String[6];
        }
        mappingList = new ArrayList<PBMapping>();
        mappingList.add(new PBMapping("I", mappings[0]));
        mappingList.add(new PBMapping("II", mappings[1]));
        mappingList.add(new PBMapping("III", mappings[2]));
        mappingList.add(new PBMapping("IV", mappings[3]));
        mappingList.add(new PBMapping("VI", mappings[4]));
        mappingList.add(new PBMapping("T", mappings[5]));
    }

    /**
     * Reads the barcodes from the rows, not from the mappings field, so edits made in the mapping
     * table appear here. setMappings must have run first, otherwise mappingList is null. Always
     * returns a new six-element array.
     */
    public String[] getMappings() {
        String[] newMapping = new String[6];
        for(int i=0; i<6; i++) {
            newMapping[i] = mappingList.get(i).getBarCode();
        }
        return newMapping;
    }

    /**
     * The allowed minimums are set every time, then values below them are raised. A height under
     * 0.20 becomes 0.50, not 0.20. The width check runs afterwards against the possibly raised
     * height: minHeight 0.10 with maxWidth 0.30 ends as 0.50 and 2.00, while a maxWidth of 0.60
     * would be kept.
     */
    public void updateRecognitionDefaultValues(RecognitionJob currJob) {
        // Set default min value

        currJob.setMinCharsAllowed(1);
        currJob.setMinHeightAllowed(0.20);

        if (currJob.getMinChars() < 1) {
            currJob.setMinChars(1);
        }
        if (currJob.getMinHeight() < 0.20) {
            currJob.setMinHeight(0.50);
        }
        if (currJob.getMaxWidth() < currJob.getMinHeight()) {
            currJob.setMaxWidth(2.00);
        }
    }

    /**
     * Save of the job's page: the settings the recognition processor needs are checked first, each one missing shown
     * as an error message (the MSG_ texts of JobLiterals) and the job then not stored; else the page's updateJob
     * binding stores it. Runs after the page's action listeners, so the symbologies and mappings are the job's.
     */
    public String jobSubmitted(RecognitionJob job) {
        Set<String> errors = new LinkedHashSet<String>();
        Set<String> names = new HashSet<String>();
        for (BarcodeDefinition barcode : job.getBarcodes()) {
            if (blank(barcode.getBarcodeName())) {
                errors.add(JobLiterals.TITLE_INVALIDBARCODENAME);
            } else if (!names.add(barcode.getBarcodeName())) {
                errors.add(JobLiterals.MSG_DUPBARCODENAME);
            }
        }
        if (!job.isDoNotPerformBarCodeScan() && getSymbologies(job.getDecoder()).isEmpty()) {
            errors.add(JobLiterals.MSG_NOSYMBOLOGIE);
        }
        Integer organization = job.getBatchOrganization();
        if (RecognitionJob.ORGANIZE_SINGLEPAGE.equals(organization)
            && (job.getDocumentPageCount() == null || job.getDocumentPageCount() < 1)) {
            errors.add(JobLiterals.MSG_MISSINGDOCPAGECOUNT);
        } else if (RecognitionJob.ORGANIZE_MULTIPAGE_BARCODE.equals(organization) && job.getMultiPageDocBarcode() == null) {
            errors.add(JobLiterals.MSG_MISSINGSEPARATORBARCODE);
        } else if ((RecognitionJob.ORGANIZE_MULTIPAGE_SEP.equals(organization)
                    || RecognitionJob.ORGANIZE_MULTIPAGE_OTHER.equals(organization)) && job.getCoverPages().isEmpty()) {
            errors.add(JobLiterals.MSG_MISSINGSEPARATOR);
        }
        if ((RecognitionJob.DOCTYPE_BARCODE.equals(job.getDynamicDocType()) && job.getDocTypeBarCode() == null)
            || (RecognitionJob.DBLOOKUP_BARCODE.equals(job.getDblookupUsing()) && job.getDblookupBarcodeField() == null)) {
            errors.add(JobLiterals.MSG_MISSINGBARCODE);
        }
        for (DocumentDefinition mapping : job.getDocTypeMappings()) {
            if (blank(mapping.getDocTypeID()) || (mapping.getMappingType() == DocumentDefinition.BARCODE_VALUE && blank(mapping.getValue()))
                || (mapping.getMappingType() == DocumentDefinition.BARCODE_PICKLIST && blank(mapping.getPickListID()))) {
                errors.add(JobLiterals.MSG_MISSINGDOCTYPE);
            }
        }
        for (RecognitionJobField field : job.getJobFields()) {
            if (blank(field.getIndexDefID())
                || (RecognitionJobField.AUTOPOPULATE_BARCODE.equals(field.getAutoPopulate()) && !names.contains(field.getPopulateValue()))) {
                errors.add(JobLiterals.MSG_INCOMPLETEFIELD);
            } else if (RecognitionJobField.AUTOPOPULATE_DEFAULT.equals(field.getAutoPopulate())
                       && blank(field.getPopulateValue())) {
                errors.add(JobLiterals.MSG_MISSINGDEFAULT);
            }
        }
        if (blank(job.getProcessorJobID()) && getProcessorJobClass(job.getProcessorID()) != null) {
            errors.add(JobLiterals.MSG_MISSING_PROCESSORJOB);
        }
        if (blank(job.getFailureProcessorJobID()) && getProcessorJobClass(job.getFailureProcessorID()) != null) {
            errors.add(JobLiterals.MSG_MISSING_ERRPROCESSORJOB);
        }
        FacesContext fc = FacesContext.getCurrentInstance();
        for (String error : errors) {
            fc.addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR, adminUtil.getRecBundle().getString(error), null));
        }
        if (errors.isEmpty()) {
            bindings().getOperationBinding("updateJob").execute();
        }
        return null;
    }

    /**
     * The class name of the jobs of the batch processor of that class name (the processor jobs a job hands its
     * batches on to), or null for a processor without jobs or none.
     */
    public String getProcessorJobClass(String processorID) {
        if (blank(processorID)) {
            return null;
        }
        for (Object processor : (List<?>)bindings().getOperationBinding("loadBatchProcessors").execute()) {
            Class<?> jobClass = ((DCBatchProcessor)processor).getProcessorJobClass();
            if (processor.getClass().getName().equals(processorID) && jobClass != null) {
                return jobClass.getCanonicalName();
            }
        }
        return null;
    }

    private static boolean blank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static DCBindingContainer bindings() {
        FacesContext fc = FacesContext.getCurrentInstance();
        return fc.getApplication().evaluateExpressionGet(fc, "#{bindings}", DCBindingContainer.class);
    }

    /**
     * Creates a new model on each call over mappingList itself, so barcode edits made through the
     * table's rows change the same objects that getMappings reads.
     */
    public CollectionModel getMappingModel() {
        return new SortableModel(this.mappingList);
    }

    /**
     * One mapping table row: a patch code label and the barcode assigned to it, which may be null.
     * As an inner class, each instance holds a reference to its RecognitionManager.
     */
    public class PBMapping {
        private String patchCode;
        private String barCode;

        public PBMapping(String patchCode, String barCode) {
            this.patchCode = patchCode;
            this.barCode = barCode;
        }

        public void setPatchCode(String patchCode) {
            this.patchCode = patchCode;
        }

        public String getPatchCode() {
            return patchCode;
        }

        public void setBarCode(String barCode) {
            this.barCode = barCode;
        }

        public String getBarCode() {
            return barCode;
        }
    }
}
