/*
 * Parameter bag for one job run: callers put inputs into one string-keyed map and read results
 * from another, using the key constants declared here. Both maps are created with the object and
 * returned directly, so the getters give live access rather than copies.
 */
package oracle.odc.docconverter;

import java.util.HashMap;
import java.util.Map;

/**
 * This class holds all the job level parameters that help
 * to execute the logic.
 */
public class Job {

	/**
	 * The map of input parameters to the job. These parameters
	 * drive the logic of the job
	 */
    private Map<String, Object> inputParams = new HashMap<String, Object>();
    
    /**
     * The output of the job available in this map of parameters
     */
    private Map<String, Object> outputParams = new HashMap<String, Object>();

    /**
     * Key names shared by the code that fills and reads the maps; the maps accept any string, so a
     * misspelled key simply finds nothing.
     */
    public static final String ITEM_ID              = "itemID";
    public static final String BATCH_MANAGER_SESSION= "bms";
    public static final String LOGGER               = "logger";
    public static final String TIMEOUT              = "timeout";
    public static final String OUTPUT_IMAGE_FORMAT  = "outputimageformat";
    public static final String TEMP_DIR             = "temp.dir";
    public static final String PARAMS               = "params";
    public static final String OUTPUT_FILE_NAME     = "outputfilename";
            
    public static final String BATCH_ID = "batchid"; 	// identifies the batch to process
    
    public static final String DOCUMENT = "document";	// the document to process
    	    
    /**
     * The inputParams in the job  
     * @return The map of input parameters
     */
    public Map<String, Object> getInputParams() {
        return inputParams;
    }
    
    /**
     * The outputParams in the job
     * 
     * @return The map of output parameters
     */
    public Map<String, Object> getOutputParams() {
        return outputParams;
    }
    
    public static final String OUTPUT_FILE_URL      = "outputFileUrl";

    /**
     * Unlike the other keys these two are not final, so reassigning one changes the key seen by
     * every user of the class.
     */
    public static String INPUT_FILE = "inputFile";
    public static String OUTPUT_FILE = "outputFile";

}
