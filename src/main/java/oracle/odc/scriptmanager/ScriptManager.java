/*
 * Declares the operations for storing and finding script definitions held as ScriptEntity records.
 * They cover creation, update and deletion; loading by identifier, by name within a product type,
 * by product type and version, or for a product type as a whole; and listing scriptable
 * components. Every operation reports failure through CaptureException, so callers handle one
 * checked exception type.
 */
package oracle.odc.scriptmanager;

import java.util.List;

import oracle.odc.entity.ScriptEntity;
import oracle.odc.exception.CaptureException;

/**
 * Capture routines to manage Script Definitions.
 */
public interface ScriptManager { 

    /**
     * To create Script.
     *
     * @param script The 'script' to create.
     *
     * @return The created 'script'.
     *
     * @throws CaptureException When a problem occurs.
     */
    public ScriptEntity createCaptureScript(ScriptEntity script) throws CaptureException;
    /**
     * Loads the scripts corresponding to the given productType and Version
     * 
     * @param productType
     * @param version
     * @return the matching scripts
     * @throws CaptureException 
     */
     
     public List<ScriptEntity> loadScriptsForProduct(String productType, String Version) throws CaptureException;
    /**
     * Retrieves the script for the given identifier.
     *
     * @param scriptId The identifier for the script to be selected.
     *
     * @return The selected script.
     *
     * @throws CaptureException When a problem occurs.
     */
    public ScriptEntity loadScriptByID(String scriptId) throws CaptureException;

    /**
     * Retrieves a readable Capture script.
     *
     * @param scriptId The script identifier.
     *
     * @return The selected script.
     *
     * @throws CaptureException When a problem occurs.
     */
    public ScriptEntity loadReadableScriptByID(String scriptId) throws CaptureException;


    /**
     * Takes the whole entity to change and returns nothing, so callers learn of failure only
     * through the exception.
     */
    public void updateCaptureScript(ScriptEntity script) throws CaptureException;

    /**
     * Receives the entity rather than an identifier; failure surfaces as CaptureException.
     */
    public void deleteCaptureScript(ScriptEntity script) throws CaptureException;

     /**
      * Takes only a product type, whereas loadScriptsForProduct also takes a version.
      */
     public List<ScriptEntity> loadAllScripts(String productType) throws CaptureException;

      /**
     * Retrieves the list of scriptable components.
     *
     * @return A list of scriptable components.
     *
     * @throws CaptureException When a problem occurs.
     */
    public List<ScriptableComponent> loadScriptableComponents() throws CaptureException;

    /**
     * Searches for a script by name, restricted to the specified product type.
     *
     * @param productType The product type to search within.
     * @param scriptName The script name to search for.
     *
     * @return The matching script.
     *
     * @throws CaptureException When a problem occurs.
     */
    public ScriptEntity findScriptByName(String productType, String scriptName) throws CaptureException;
}
