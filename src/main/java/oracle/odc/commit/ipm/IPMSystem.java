/*
 * Connects to an imaging server and commits scanned documents to it, either directly through the
 * document services or by writing delimited text records and image copies for an input agent to
 * pick up. The caller logs in first, which creates the shared servicesFactory, then picks a
 * current application, or an input definition that also picks its application, and optionally a
 * saved search. commitDocumentDirect uploads a single page and either creates a new document or,
 * when the search finds exactly one match, appends the page to it under a lock.
 * commitDocumentInput needs the input agent directory, image directory, output file name and
 * logger to have been set beforehand. logout drops the session and the chosen application and
 * input definition.
 */
package oracle.odc.commit.ipm;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;

import oracle.imaging.Application;
import oracle.imaging.ApplicationService;
import oracle.imaging.BasicUserToken;
import oracle.imaging.Document;
import oracle.imaging.DocumentContentService;
import oracle.imaging.DocumentService;
import oracle.imaging.FieldType;
import oracle.imaging.ImagingException;
import oracle.imaging.Input;
import oracle.imaging.InputService;
import oracle.imaging.NameId;
import oracle.imaging.PageChange;
import oracle.imaging.PreferenceService;
import oracle.imaging.Search;
import oracle.imaging.SearchArgument;
import oracle.imaging.SearchService;
import oracle.imaging.SearchValue;
import oracle.imaging.ServicesFactory;
import oracle.imaging.TypedValue;
import oracle.imaging.UserToken;
import oracle.imaging.WsmUserToken;
import oracle.odc.exception.CommitException;
import oracle.odc.util.DateUtil;
import oracle.odc.util.logger.BatchProcessorLogger;

/**
 * Instances carry per-session state in their fields, so one object serves one login at a time and
 * its setters must run before the commit methods that read them.
 */
public class IPMSystem implements IPMCommitErrorConstants
{
    /**
     * Key of the system preference that loadInputDirs reads to get the allowed input agent
     * directories.
     */
    private static final String INPUTAGENTDIR = "InputAgentInputDirectories";
    /**
     * Used as the only allowed directory when the preference above is absent.
     */
    private static final String DEFAULT_INPUT_DIR = "IPM/InputAgent/Input";

    /**
     * Null until login succeeds and set back to null by logout; every service lookup in this class
     * goes through it, so calling them before login fails.
     */
    private ServicesFactory servicesFactory = null;
    /**
     * Chosen by setCurrentApp, either directly or through setCurrentInputDef; its field
     * definitions drive type conversion, required-field checks and search matching.
     */
    private Application currApp;
    /**
     * Chosen by setCurrentInputDef; commitDocumentInput and generateOutputFileName read its
     * mappings and source properties, so it must be set before either runs.
     */
    private Input currInputDef;
    /**
     * Stays null when no search is configured; searchIPMDocs reads its parameter definitions, so
     * it must be set before any commit that searches.
     */
    private Search currSearch;
    /**
     * Filled only by loadInputDirs; setInputAgentDir reads the array without a null check, so
     * loadInputDirs must be called first.
     */
    private String[] inputDirs;
    /**
     * Prefix for the image path written into each output record, allowed only if it is one of
     * inputDirs.
     */
    private String inputAgentDir;
    /**
     * Target folder for copied page images and the folder where the output text file is created.
     */
    private File imageDir;
    /**
     * Set by generateOutputFileName; commitDocumentInput builds the output file from it inside
     * imageDir.
     */
    private String outputFileName;
    /**
     * Replaced by the input definition's Delimiter property and placed between the values of every
     * output record.
     */
    private String inputDelimiter = "";    
    /**
     * Must be set through setLogger before any method that logs, which is nearly all of them.
     */
    private BatchProcessorLogger logger;
    
    public Search getCurrSearch()
    {
        return currSearch;
    }

    /**
     * Selects the saved search used to find an existing document, matching it by both id and name
     * and requiring that it targets the current application. Leaves currSearch null when no search
     * is configured, and throws when a configured search cannot be found.
     */
    public void setCurrentSearch(String searchName, long searchID) throws CommitException
    {
        currSearch = null;
    
        // search is an unmandatory option
        if (searchID == 0 || searchName.equals(""))
        {
            return;
        }

        // The application check below compares against currApp, so an application has to be chosen
        // first.
        if (this.currApp == null)
        {
            throw new CommitException(4006, 
                IPMResourceManager.getFormattedString("ERR_NOCURRAPP", new Object[] {  }));
        }
    
        // Loaded searches carry only their name and expressions, which is enough to match them but
        // not to run them.
        List<Search> allSearches = loadSearches();
        Iterator<Search> itSearches = allSearches.iterator();
        while (itSearches.hasNext()) {
            
            Search s = itSearches.next();
            if (s.getId() == searchID && s.getName().equals(searchName)) 
            {
                // further verify if the search works on current IPM App fields
                List<Search.ApplicationExpression> appTrees = s.getSearchExpressions();

                // Only searches built on exactly one application expression whose id and name both
                // equal the current application qualify; any other search with the same id and
                // name is skipped and the loop goes on.
                if(appTrees.size() != 1 || 
                    appTrees.get(0).getApplicationId().getId() != this.currApp.getId() || 
                    !appTrees.get(0).getApplicationId().getName().equals(this.currApp.getName())) 
                {
                    continue;
                }

                try
                {
                    // Fetched again with its parameter section because searchIPMDocs needs the
                    // parameter definitions, which loadSearches did not request.
                    Search.SectionFlag[] flags = { Search.SectionFlag.NAME,
                        Search.SectionFlag.PARAMETERS };
                    currSearch = servicesFactory.getSearchService().getSearch(s.toNameId(), Search.SectionSet.of(flags));
                } catch (Exception ex)
                {
                    throw new CommitException(4022, 
                        IPMResourceManager.getFormattedString("ERR_GETSEARCHPARAM", new Object[] { s.getId(), s.getName() }), 
                        ex);
                }
                break;
            }
        }

        // Also reached when every same-named search targets another application, so the error
        // names the current application.
        if (currSearch == null)
        {
            throw new CommitException(4021, 
                IPMResourceManager.getFormattedString("ERR_SEARCHDOESNOTEXIST", new Object[] { searchID, searchName, this.currApp.getName() }));
        }
    }

    /**
     * Fetches every viewable application and keeps the first whose name and id both match; a name
     * that matches with a different id counts as not found. currApp is cleared first, so a failed
     * call leaves no application chosen.
     */
    public void setCurrentApp(String appName, long appID) throws CommitException
    {
        this.currApp = null;

        List<Application> allApps = loadApplications();
        Iterator<Application> itApps = allApps.iterator();
        while (itApps.hasNext()) {
            Application  app = itApps.next();
            if (app.getName().equals(appName) && app.getId() == appID) {
                this.currApp = app;
                break;
            }
        }

        if (this.currApp == null)
        {
            throw new CommitException(4006, 
                IPMResourceManager.getFormattedString("ERR_APPDOESNOTEXIST", new Object[] { appName } ));
        }
    }

    public Application getCurrApp()
    {
        return this.currApp;
    }
    
    /**
     * Looks the name up in the current application's field definitions; only when no application
     * is chosen does it fall back to the application field names in the current input definition's
     * mappings. Since setCurrentInputDef also picks an application, the fallback applies only when
     * that never happened or logout cleared currApp first.
     */
    public boolean isFieldExist(String fieldName)
    {
        boolean found = false;
        if (this.currApp != null)
        {
            Iterator<Application.FieldDefinition> it = this.currApp.getFieldDefinitions().iterator();
            while (it.hasNext())
            {
                Application.FieldDefinition field = it.next();
                if (fieldName.equals(field.getName()))
                {
                    found = true;
                    break;
                }
            }
            return found;
        }
        else if (this.currInputDef != null)
        {
            // Mappings are read by position here, from 0 to size minus 1, unlike
            // commitDocumentInput, which reads them by column number as a string.
            int fieldCount = this.currInputDef.getMappings().size();            
            for (int i=0; i<fieldCount; i++)
            {
                Input.FieldMap fMap = this.currInputDef.getMappings().getMapping(i);
                if (fMap.getApplicationField().getName().equals(fieldName))
                {
                    found = true;
                    break;
                }
            }
            return found;
        }
        else
            return false;
    }

    /**
     * Picks the input definition whose name and id both match, reads its delimiter and then makes
     * the application it maps to the current application. A missing definition throws before any
     * of that, leaving currInputDef null.
     */
    public void setCurrentInputDef(String inputName, long inputID) throws CommitException
    {
        this.currInputDef = null;

        List<Input> allInputDefs = loadInputDefinitions();
        Iterator<Input> itInputDefs = allInputDefs.iterator();
        while (itInputDefs.hasNext()) {
            Input  input = itInputDefs.next();
            if (input.getName().equals(inputName) && input.getId() == inputID) {
                this.currInputDef = input;
                break;
            }
        }

        if (this.currInputDef == null)
        {
            throw new CommitException(4016, 
                IPMResourceManager.getFormattedString("ERR_INPUTDOESNOTEXIST", new Object[] { inputName } ));
        }
        
        // May become null when the definition has no Delimiter property, in which case the string
        // concatenations in commitDocumentInput and writeOutputText insert the text "null".
        this.inputDelimiter = this.currInputDef.getSourceProperties().getProperty("Delimiter");
        
        // Keeps currApp consistent with the input definition, so field definitions used for type
        // checks come from the mapped application.
        setCurrentApp(this.currInputDef.getMappings().getApplication().getName(), this.currInputDef.getMappings().getApplication().getId());
    }

    public Input getCurrInputDef()
    {
        return this.currInputDef;
    }

    /**
     * Accepts the directory only if it equals, exactly and case-sensitively, one of the entries
     * from loadInputDirs; otherwise the previous value stays and an error is thrown.
     */
    public void setInputAgentDir(String inputAgentDir) throws CommitException
    {
        boolean found = false;

        // A null argument throws NullPointerException here rather than the invalid-directory
        // error.
        for (int i = 0; i < this.inputDirs.length; i++)
        {
            if ((inputAgentDir).equals(this.inputDirs[i]))
            {
                found = true;
                break;
            }
        }

        if (found)
        {
            this.inputAgentDir = inputAgentDir;
        }
        else
        {
            throw new CommitException(5003, 
                IPMResourceManager.getFormattedString("ERR_INVALIDINPUTDIR", new Object[] { inputAgentDir } ));
        }
    }

    public String getInputAgentDir()
    {
        return this.inputAgentDir;
    }

    /**
     * Counts the columns one output record spans: the number of field mappings plus one for each
     * of file path, language and character set that has a column. Each mapping's input section is
     * logged on the way. Example: 5 mappings with a file-path column and no language or
     * character-set column give 6.
     */
    private int getMappingSize(String inputFilePath, 
        String inputLanguage, 
        String inputCharSet)
    {
        int mappingSize = this.currInputDef.getMappings().size();
        for (int i=0; i<mappingSize; i++)
        {
            String key = this.currInputDef.getMappings().getMapping(i).getInputSection();
            logger.info("Column Mapping " + i + ": " + key);
        }
                
        // handle the special case for File Path, Doc Language and Doc File Character Set
        if (inputFilePath != null)
        {
            // The file path occupies its own column, so it widens the record even though it is not
            // a field mapping.
            mappingSize += 1;
        }

        if (inputLanguage != null)
        {
            mappingSize += 1;
        }

        if (inputCharSet != null)
        {
            mappingSize += 1;
        }

        return mappingSize;
    }

    public void setImageDir(File imageDir)
    {
        this.imageDir = imageDir;
    }

    /**
     * Reports the platform's default character-set name by opening a FileWriter on "out" in the
     * working directory and asking for its encoding; that creates or empties a file with that
     * name.
     */
    private String getDefaultCharSet() throws CommitException
    {
        try
        {
            FileWriter filewrt = new FileWriter("out");
            String defaultCharSet = filewrt.getEncoding();
            filewrt.close();
            return defaultCharSet;    
        }
        catch (Exception ex)
        {
            throw new CommitException(5006, IPMResourceManager.getString("ERR_GETDEFAULTCHARSET"), ex );
        }
    }

    public String getOutputFileName()
    {
        return this.outputFileName;
    }
    
    public String getInputDelimiter()
    {
        return this.inputDelimiter;
    }

    /**
     * Throws on the first required field of the current application whose name is not a key in the
     * map; a key present with an empty value still passes.
     */
    public void checkRequiredFields(HashMap<String, DocField> ipmDocFields) throws CommitException
    {
        // check if the required fields are there
        Iterator<Application.FieldDefinition> itFieldDef = this.currApp.getFieldDefinitions().iterator();
        while (itFieldDef.hasNext())
        {
            Application.FieldDefinition fieldDef = itFieldDef.next();
            if (fieldDef.isRequired())
            {
                if (!ipmDocFields.containsKey(fieldDef.getName()))
                    throw new CommitException(2004, 
                        IPMResourceManager.getFormattedString("ERR_REQUIREDFIELDMISSING", new Object[] { fieldDef.getName() } ));
            }
        }
    }

    /**
     * Turns each parameter of the current search into an argument, taking its value from the
     * matching document field converted to the application field's type, or else from the field's
     * default, and runs the saved search. The result goes to getDocument, which picks the single
     * matching document or returns null.
     */
    private Document searchIPMDocs(HashMap<String, DocField> docFields) throws CommitException
    {
        logger.info(IPMResourceManager.getString("LOG_SEARCHDOC"));

        List<Search.ParameterDefinition> defs = currSearch.getParameterDefinitions();
        ArrayList<SearchArgument> arguements = new ArrayList<SearchArgument>();
        Iterator<Search.ParameterDefinition> itDefs = defs.iterator();
        while (itDefs.hasNext())
        {
            Search.ParameterDefinition def = itDefs.next();
            logger.info(IPMResourceManager.getFormattedString("LOG_SEARCHPARAMETER", new Object[] { def.getName() } ));

            // Parameter names are assumed to be application field names; a parameter with no such
            // field throws from getAppFieldDef.
            Application.FieldDefinition fDef = getAppFieldDef(def.getName());

            DocField docField = docFields.get(def.getName());
            String fieldValue = "";
            SearchValue sv = null;
            // Converts the text by application field type: dates and date-times parse as UTC
            // strings, decimals as Double and numbers as Long, and all other types go through as
            // text. A parse failure, such as "12a" for a NUMBER, becomes the invalid-search-value
            // error.
            if (docField != null)
            {
                fieldValue = docField.getFieldValue();
                logger.info(IPMResourceManager.getFormattedString("LOG_SEARCHVALUE", new Object[] { fieldValue } ));
                
                try
                {
                    if (fDef.getType() == FieldType.DATE)
                    {
                        Date dateValue = DateUtil.dateFromUTCString(fieldValue);
                        sv = new SearchValue(SearchValue.Type.DATE, dateValue);
                    }
                    else if (fDef.getType() == FieldType.DATETIME)
                    {
                        Date dateValue = DateUtil.dateFromUTCString(fieldValue);
                        Timestamp timeValue = new Timestamp(dateValue.getTime());
                        sv = new SearchValue(SearchValue.Type.DATETIME, timeValue);
                    }
                    else if (fDef.getType() == FieldType.DECIMAL)
                    {
                        Double doubleValue = new Double(fieldValue);
                        sv = new SearchValue(SearchValue.Type.DECIMAL, doubleValue);
                    }
                    else if (fDef.getType() == FieldType.NUMBER)
                    {
                        Long longValue = new Long(fieldValue);
                        sv = new SearchValue(SearchValue.Type.NUMBER, longValue);
                    }
                    else
                    {
                        sv = new SearchValue(SearchValue.Type.TEXT, fieldValue);
                    }
                }
                catch (Exception ex)
                {
                    throw new CommitException(4024, 
                        IPMResourceManager.getFormattedString("ERR_INVALIDSEARCHVALUE", new Object[] { def.getName(), fieldValue} ), ex );
                }
            }
            else
            {
                // use default value to search for the IPM doc
                Object defaultValue = fDef.getDefaultValue();
                // Without a document value, the field's default is used as is; a NUMBER field with
                // no default searches for 0, and any other type keeps sv as null.
                if (defaultValue != null)
                {
                    sv = new SearchValue(new TypedValue(fDef.getType(), defaultValue));
                    logger.info(IPMResourceManager.getFormattedString("LOG_SEARCHVALUE", new Object[] { defaultValue } ));
                }
                else if (fDef.getType() == FieldType.NUMBER)
                {
                    // If there is not value and no default value then use 0
                    Long longValue = new Long(0);
                    sv = new SearchValue(SearchValue.Type.NUMBER, longValue);
                    logger.info(IPMResourceManager.getFormattedString("LOG_SEARCHVALUE", new Object[] { "0" } ));
                }
            }
                                                            
            // sv can be null here, so the argument may carry no value.
            SearchArgument arg = new SearchArgument(def.getName(), sv);
            // Each argument uses the operator the saved search defines for that parameter.
            arg.setOperatorValue(def.getDefaultOperator());
                
            boolean result = arguements.add(arg);
            if (!result)
                throw new CommitException(4025, 
                    IPMResourceManager.getFormattedString("ERR_ADDSEARCHARG", new Object[] { def.getName(), fieldValue} ) );        
        }
    
        Search.ResultSet rs = null;
        try
        {
            // Runs the stored search by its name and id with the built arguments; any service
            // failure is wrapped as a search failure.
            rs = servicesFactory.getSearchService().executeSavedSearch(currSearch.toNameId(), arguements);
        } 
        catch (Exception ex)
        {
            throw new CommitException(4018, IPMResourceManager.getString("ERR_SEARCHFAILED"), ex);
        }
        
        return getDocument(rs, docFields);
    }

    /**
     * Filters search results down to one document. Every non-NUMBER application field that is
     * absent or empty in docFields must also be empty in a result row for that row to match.
     * Returns null when the search returned nothing or no row matched, and throws when more than
     * one row matches.
     */
    private Document getDocument(Search.ResultSet rs, HashMap<String, DocField> docFields) throws CommitException
    {
        List<String> nullFields = new ArrayList<String>();
        Iterator<Application.FieldDefinition> it = currApp.getFieldDefinitions().iterator();
        while (it.hasNext())
        {
            Application.FieldDefinition def = it.next();
            DocField docField = docFields.get(def.getName());
            // NUMBER fields are never treated as empty, since searchIPMDocs searches an unset
            // number as 0 rather than as blank.
            if (def.getType() != FieldType.NUMBER)
            {
                if (docField == null)
                    nullFields.add(def.getName());
                else
                {
                    if (docField.getFieldValue().isEmpty())
                        nullFields.add(def.getName());
                }
            }
        }

        List<String> names = rs.getColumns();
        List<Search.Result> results = rs.getResults();
        Iterator<Search.Result> itResult = results.iterator();
        // No rows is not an error; commitDocumentDirect then creates a new document.
        if (!itResult.hasNext())
        {
            logger.info(IPMResourceManager.getString("LOG_NODOCFOUND"));
            return null;
        }
            
        Document docFound = null;
        while (itResult.hasNext())
        {
            boolean found = true;
            Search.Result result = itResult.next();
            
            logger.info(IPMResourceManager.getString("LOG_SEARCHRESULT"));
            List<TypedValue> values = result.getColumnValues();
            // Column values are paired with column names by position, so values.get(i) belongs to
            // names.get(i). Example: nullFields holds "Memo" and a row has "x" in the Memo column,
            // so the row is rejected.
            for (int i=0; i<values.size(); i++)
            {
                String name = names.get(i);
                if (isNullField(nullFields, name))
                {
                    // a field without a value must also be empty in the 
                    // search result, otherwise the result does not match.
                    if (!values.get(i).getStringValue().isEmpty())
                    {
                        logger.info(IPMResourceManager.getFormattedString("LOG_VALUENOTNULL", new Object[] { name, values.get(i).getStringValue()} ));
                        found = false;
                        break;
                    }
                }
            }

            if (found)
            {
                // only one matching document is allowed
                if (docFound == null)
                {
                    docFound = result.getDocument();
                    logger.info(IPMResourceManager.getFormattedString("LOG_DOCFOUND", new Object[] { docFound.getName(), docFound.getId()} ));
                }
                else
                {
                    // Thrown as soon as a second matching row appears, so the caller never
                    // receives an ambiguous match.
                    throw new CommitException(4026, IPMResourceManager.getString("ERR_MORETHANONEDOC"));                
                }
            }
        }
        
        return docFound;        
    }

    /**
     * Linear scan of the names collected in getDocument; returns true on the first exact,
     * case-sensitive match.
     */
    private boolean isNullField(List<String> nullFields, String name) 
    {
        Iterator<String> it = nullFields.iterator();
        while (it.hasNext())
        {
            String nullFieldName = it.next();
            if (nullFieldName.equals(name))
            {
                return true;
            }
        }
        
        return false;
    }

    /**
     * Returns the current application's field definition with this exact name, or throws; callers
     * rely on never getting null back.
     */
    private Application.FieldDefinition getAppFieldDef(String fieldName) throws CommitException
    {
        Iterator<Application.FieldDefinition> it = this.currApp.getFieldDefinitions().iterator();
        while (it.hasNext())
        {
            Application.FieldDefinition def = it.next();
            if (def.getName().equals(fieldName))
            {
                return def;
            }
        }
        
        throw new CommitException(4023, 
            IPMResourceManager.getFormattedString("ERR_SEARCHFIELDDEFNOTEXIST", new Object[] { fieldName} ) );    
    }
    
    /**
     * Uploads the single page, builds field values for every application field from docFields
     * converted to its type, and creates the document in the current application. Fields with no
     * or empty value take the field's default when one exists and are otherwise left out of the
     * list. The service is fetched before the upload so a lookup failure stops before any content
     * is sent.
     */
    private void commit2NewDoc(
        HashMap<String, DocField> docFields,
        List<String> docPages 
        ) throws CommitException
    {
        DocumentService docService = null;
        logger.info(IPMResourceManager.getString("LOG_GETIPMSERVICE"));
        try
        {
            docService = servicesFactory.getDocumentService();
        } catch (Exception ex)
        {
            throw new CommitException(4007, IPMResourceManager.getString("ERR_FAILEDTOGETIPMSERVICE"), ex );
        }
    
        // The upload happens before field conversion, so a bad field value is reported only after
        // the page content has already been uploaded.
        String docHandler = getDocHandler(docPages);
    
        // instantiate field value with field values available
        logger.info(IPMResourceManager.getString("LOG_PREPAREDOCFIELDS"));
        List<Document.FieldValue> fieldValues = new ArrayList<Document.FieldValue>();
        Iterator<Application.FieldDefinition> itFieldDef = this.currApp.getFieldDefinitions().iterator();
        while (itFieldDef.hasNext())
        {
            Application.FieldDefinition fieldDef = itFieldDef.next();
            DocField docField = docFields.get(fieldDef.getName());
    
            String docFieldValue = null;
            Object fieldValue = null;
            
            if (docField != null)
            {
                docFieldValue = docField.getFieldValue();
            }

            // An empty string is treated the same as a missing field, so it never reaches the type
            // parsers.
            if (docFieldValue != null && !docFieldValue.equals(""))
            {
                try
                {
                    if (fieldDef.getType() == FieldType.DATE)
                    {
                        //java.util.Date value
                        fieldValue = DateUtil.dateFromUTCString(docFieldValue);
                        logger.info("date field converted to: " + fieldValue.toString());
                    }
                    else if (fieldDef.getType() == FieldType.DATETIME)
                    {
                        //java.sql.Timestamp value
                        fieldValue = new Timestamp(DateUtil.dateFromUTCString(docFieldValue).getTime());
                        logger.info("datetime field converted to: " + fieldValue.toString());
                    }
                    else if (fieldDef.getType() == FieldType.DECIMAL)
                    {
                        //java.math.BigDecimal value
                        BigDecimal bd = new BigDecimal(docFieldValue);
                        // setScale without a rounding mode throws when digits would be lost:
                        // "12.3" with scale 2 becomes 12.30, while "12.345" fails and is reported
                        // as an invalid field value.
                        bd = bd.setScale(fieldDef.getScale());
                        fieldValue = bd;
                    }
                    else if (fieldDef.getType() == FieldType.NUMBER)
                    {
                        //java.lang.Long value
                        fieldValue = new Long(docFieldValue);
                    }
                    else if (fieldDef.getType() == FieldType.TEXT)
                    {
                        //java.lang.String value
                        fieldValue = docFieldValue;
                    }
                    else
                    {
                        throw new CommitException(4010, 
                            IPMResourceManager.getFormattedString("ERR_UNKNOWNFIELDTYPE", new Object[] { fieldDef.getName(), fieldDef.getType() } ));

                    }
                }
                catch (CommitException ex)
                {
                    // Rethrown unchanged so the unknown-type error keeps its own code instead of
                    // being wrapped by the generic handler below.
                    throw ex;
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    throw new CommitException(4011, 
                        IPMResourceManager.getFormattedString("ERR_INVALIDFIELDVALUE", new Object[] { fieldDef.getName(), docFieldValue }));
                }
                
                // Each value carries both the field id and the name from the application
                // definition.
                fieldValues.add(new Document.FieldValue(fieldDef.getId(), fieldDef.getName(), fieldValue));
            }
            else
            {
                // use default value
                if (fieldDef.getDefaultValue() != null)
                    fieldValues.add(new Document.FieldValue(fieldDef.getId(), fieldDef.getName(), fieldDef.getDefaultValue()));
                
                // else use null value
            }
        }
    
        logger.info(IPMResourceManager.getString("LOG_CREATENEWDOC"));
        try 
        {
            // The upload token from getDocHandler links the uploaded content to the new document
            // in the current application.
            docService.createDocument(docHandler, this.currApp.toNameId(), fieldValues, true);
        } catch (Exception ex)
        {
            throw new CommitException(4012, IPMResourceManager.getString("ERR_FAILEDTOCREATEDOC"), ex);
        }
    }

    /**
     * Locks the found document, uploads the page and appends it as a new page, and always tries to
     * unlock in the finally block, including when the upload or append fails. A lock failure
     * throws before anything is uploaded, so no unlock is attempted then.
     */
    private void commit2ExistingDoc(List<String> docPages, Document doc)
        throws CommitException
    {
        DocumentService docService = null;
        logger.info(IPMResourceManager.getString("LOG_GETIPMSERVICE"));
        try
        {
            docService = servicesFactory.getDocumentService();
        } catch (Exception ex)
        {
            throw new CommitException(4007, IPMResourceManager.getString("ERR_FAILEDTOGETIPMSERVICE"), ex );
        }

        try 
        {
            // The lock request names only the properties section.
            Document.SectionFlag[] flags = { Document.SectionFlag.PROPERTIES };
            logger.info(IPMResourceManager.getFormattedString("LOG_LOCKDOCUMENT", new Object[] { doc.getId() } ));
            docService.lockDocument(doc.getId(), Document.SectionSet.of(flags));
        } catch (Exception ex)
        {
            throw new CommitException(4027, 
                IPMResourceManager.getFormattedString("ERR_LOCKDOCUMENT", new Object[] { doc.getId() } ), ex);
        }
        
        try 
        {
            // Uploaded after the lock is taken, so a failed lock does not leave uploaded content
            // behind.
            String docHandler = getDocHandler(docPages);

            logger.info(IPMResourceManager.getString("LOG_CREATEPAGECHANGE"));
            // One AppendPage change, carrying the upload token, adds the uploaded content after
            // the document's existing pages.
            PageChange pc = new PageChange(PageChange.ChangeType.AppendPage);
            pc.setUploadToken(docHandler);
            List<PageChange> pcs = new ArrayList<PageChange>();
            pcs.add(pc);

            logger.info(IPMResourceManager.getString("LOG_MODIFYPAGEORDER"));
            docService.modifyPageOrder(doc.getId(), pcs);
            
        } catch (CommitException ex)
        {
            throw ex;
        } catch (Exception ex)
        {
            throw new CommitException(3003, IPMResourceManager.getString("ERR_FAILEDTOAPPEND"), ex);
        } finally 
        {
            // Runs on success and failure alike; if unlocking throws, that error replaces any
            // error already raised in the try block.
            try 
            {
                logger.info(IPMResourceManager.getFormattedString("LOG_UNLOCKDOCUMENT", new Object[] { doc.getId() } ));
                docService.unlockDocument(doc.getId());
            } catch (Exception ex)
            {
                throw new CommitException(4028, IPMResourceManager.getString("ERR_UNLOCKDOCUMENT"), ex);
            }
        }
    }

    /**
     * Uploads the first page file to the document content service and returns the token the
     * service hands back, which later calls use to attach the content to a document. Only index 0
     * is read, so callers have to make sure there is at least one page.
     */
    private String getDocHandler(List<String> docPages) throws CommitException
    {
        DocumentContentService docContent = null;
        String docHandler = null;
        
        logger.info(IPMResourceManager.getString("LOG_GETDOCCONTENTSERVICE"));
        try
        {
            docContent = servicesFactory.getDocumentContentService();
        } catch (Exception ex)
        {
            throw new CommitException(4007, IPMResourceManager.getString("ERR_FAILEDTOGETDOCCONTENTSERVICE"), ex );
        }
        
        logger.info(IPMResourceManager.getString("LOG_GETDATAHANDLE"));
        try
        {
            // An empty list throws IndexOutOfBoundsException here, which is caught and reported as
            // a failed upload.
            String docPage = docPages.get(0);
            FileDataSource inputFile = new FileDataSource(docPage);
            DataHandler inputDataHandler = new DataHandler(inputFile);
            File docFile = new File(docPage);
            // The file's own name, without its folder, is sent as the upload name.
            docHandler = docContent.uploadDocument(inputDataHandler, docFile.getName());
        } catch (Exception ex)
        {
            throw new CommitException(4009, IPMResourceManager.getString("ERR_FAILEDCREATEDOCHANDLE"), ex);
        }        
        
        return docHandler;
    }

    /**
     * Commits one document straight to the server. With search on, an existing match gets the page
     * appended and otherwise a new document is created; with search off a new document is always
     * created. Search requires setCurrentSearch to have set currSearch.
     */
    public void commitDocumentDirect(
        HashMap<String, DocField> docFields,
        List<String> docPages,
        boolean search
        ) throws CommitException
    {
        // Exactly one page is accepted, which also guarantees getDocHandler finds an element at
        // index 0.
        if (docPages.size() != 1)
            throw new CommitException(4008, IPMResourceManager.getString("ERR_MULTIPLEPAGESNOTSUPPORT"));
    
        if (search)
        {
            // A null result means no row or no matching row, and more than one match has already
            // thrown inside getDocument.
            Document doc = searchIPMDocs(docFields);

            if (doc == null)
            {
                // if doc is not found, create a new one
                commit2NewDoc(docFields, docPages);
            }
            else
            {
                // append pages to an existing doc
                commit2ExistingDoc(docPages, doc);
            }
        }
        else
        {
            commit2NewDoc(docFields, docPages);
        }
    }

    /**
     * Builds one delimited record from the input definition's column mappings and appends it to
     * the output text file once per page, after copying each page image into imageDir. Values
     * before the file-path column go into output1 and those after it into output2, so
     * writeOutputText can place the image path in its column. Needs currInputDef, inputAgentDir,
     * imageDir and outputFileName to be set first.
     */
    public void commitDocumentInput(
        HashMap<String, DocField> docFields,
        List<String> docPages,
        String encoding
        ) throws CommitException
    {
        String output1 = null;
        String output2 = null;
        boolean bOutput1 = true;
    
        // handle the case when the Input Definition does not have entries for File Path, Doc Language and Doc File Character Set
        String inputFilePath = this.currInputDef.getMappings().getFileInputSection();
        // Never assigned afterwards, so the language and character-set branches below are not
        // taken and getMappingSize adds only the file-path column.
        String inputLanguage =  null;
        String inputCharSet = null;
    
        logger.info(IPMResourceManager.getFormattedString("LOG_SYSTEMMAPPING", new Object[] { inputFilePath, inputLanguage, inputCharSet }));        
        
        // The loop visits one column per counted mapping, numbered from 1.
        int mappingSize = getMappingSize(inputFilePath, inputLanguage, inputCharSet);
    
        logger.info(IPMResourceManager.getFormattedString("LOG_MAPPINGSIZE", new Object[] { mappingSize }));
        // Example: mappings for columns 1 to 3 and 5 to 6 with the file path in column 4 give a
        // size of 6; columns 1 to 3 end up in output1, column 4 is skipped and columns 5 to 6 end
        // up in output2.
        for (int i=1; i<=mappingSize; i++)
        { 
            String fieldValue;
            // Columns are looked up by their number as a string; a column that has no mapping
            // raises ImagingException and is handled in the first catch.
            try
            {
                // Document page image and application field index start with 1
                Input.FieldMap fMap = this.currInputDef.getMappings().getMapping(new Integer(i).toString());
                String fieldName = fMap.getApplicationField().getName();
                String dateFormat = fMap.getDateFormat();

                logger.info(IPMResourceManager.getFormattedString("LOG_COLUMNFIELD", new Object[] { i, fieldName }));                
                DocField field = docFields.get(fieldName);
                
                if (field != null)
                {
                    fieldValue = field.getFieldValue();
                    // Values that parse as UTC dates are reformatted with the mapping's date
                    // format; other values come back unchanged.
                    fieldValue = getFormattedDate(fieldValue, dateFormat);
                    Application.FieldDefinition fieldDef = getAppFieldDef(fieldName);
                    // Decimal values are re-rendered with the default locale's number format, for
                    // example "1234.5" becomes "1,234.5" in an English locale, so a non-numeric
                    // value throws and falls to the generic catch, producing an empty column.
                    if (fieldDef.getType() == FieldType.DECIMAL)
                    {
                        Double doubleValue = new Double(fieldValue);
                        NumberFormat nf = NumberFormat.getNumberInstance();
                        fieldValue = nf.format(doubleValue);
                    }
                } else {
                    fieldValue = "";
                }
            } catch (ImagingException ex)
            {
                // number is equal or larger than the number of application fields
                // if number is either Doc Page Image, Doc FileName Path, Doc Language, Doc File Character Set
            
                logger.info(IPMResourceManager.getFormattedString("LOG_NOTMAPPEDTOFIELD", new Object[] { i }));
                // The file-path column is not written here; writeOutputText inserts the copied
                // image path there instead.
                if (inputFilePath != null && inputFilePath.equals(new Integer(i).toString()))
                {                    
                    String fieldValue1 = "";
                    // The switch is permanent: every later column, mapped or not, goes to output2.
                    bOutput1 = false;
                    continue;
                }
    
                if (inputLanguage != null && inputLanguage.equals(new Integer(i).toString()))
                {
                    fieldValue = Locale.getDefault().toString();
                } 
                else if (inputCharSet != null && inputCharSet.equals(new Integer(i).toString()))
                {
                    fieldValue = getDefaultCharSet();
                }
                else
                {
                    logger.log(Level.SEVERE, IPMResourceManager.getFormattedString("ERR_GETMAPPEDFIELDVALUE", new Object[] { i } ), ex );
                    fieldValue = "";
                }
            } catch (CommitException ex)
            {
                throw ex;
            } catch (Exception ex)
            {
                logger.log(Level.SEVERE, IPMResourceManager.getFormattedString("ERR_GETMAPPEDFIELDVALUE", new Object[] { i } ), ex );
                fieldValue = "";
            } 
    
            // The first value starts each part without a leading delimiter and later values are
            // joined with inputDelimiter.
            if (bOutput1)
            {
                if (output1 == null)
                    output1 = fieldValue;
                else
                    output1 = output1 + inputDelimiter + fieldValue;
            } 
            else
            {
                if (output2 == null)
                    output2 = fieldValue;
                else
                    output2 = output2 + inputDelimiter + fieldValue;
            }
        }
    
        // write multiple pages 
        File outputTextFile = new File(this.imageDir.getAbsolutePath(), this.outputFileName);
        // Every page gets its own copy and its own record line with the same field values,
        // differing only in the image path.
        Iterator<String> itPage = docPages.iterator();
        while (itPage.hasNext())
        {
            // The record stores inputAgentDir joined with the image folder name and file name from
            // copyFile, not the page's original location.
            String originalFile = itPage.next();
    
            // copy the image data file into the image directory
            String destFile = this.inputAgentDir + "/" + copyFile(originalFile);
            // generate the output text file.
            writeOutputText(output1, 
                output2,
                destFile, 
                this.inputDelimiter, 
                outputTextFile, 
                encoding);
        }        
    }

    /**
     * Builds the output file name from the input definition's data-source mask: the first "*" in
     * the name part becomes the batch id followed by today's date as yyMMdd, remaining "*" are
     * dropped and each "?" becomes "1". The extension part gets the same "*" and "?" treatment; an
     * extension of just "*", or no dot at all, gives "txt". The result is stored in outputFileName
     * and returned.
     */
    public String generateOutputFileName(String batchID) throws CommitException
    {
        String fileMask = "";
        String fileExtension = "txt";
        String fileName = null;

        try
        {
            fileMask = this.currInputDef.getSourceProperties().getDataSource();
        } catch (Exception ex)
        {
            throw new CommitException(5008, IPMResourceManager.getString("ERR_OBTAININPUTFILEMASK"), ex );
        }        

        // The split uses the last dot, so a mask like "a.b.txt" yields name "a.b" and extension
        // "txt".
        int nPos = fileMask.lastIndexOf(".");
        String nameMask = null;
        String extensionMask = null;
        if (nPos >= 0)
        {
            nameMask = fileMask.substring(0, nPos);
            extensionMask = fileMask.substring(nPos + 1);
        }
        else
        {
            nameMask = fileMask;
        }
        
        // Example: extension "t?t" becomes "t1t"; extension "**" becomes empty, so the name is
        // used without any dot.
        if (extensionMask != null && !extensionMask.equals("*"))
        {
            fileExtension = extensionMask.replaceAll("\\*", "");
            fileExtension = fileExtension.replaceAll("\\?", "1");
        }
    
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");
        String dateValue = sdf.format(new Date());
        // Example: mask "Inv*.txt" with batch "42" gives "Inv42" followed by the yyMMdd date and
        // ".txt"; mask "data?" gives "data1.txt".
        fileName = nameMask.replaceFirst("\\*", batchID + dateValue);
        fileName = fileName.replaceAll("\\*", "");
        fileName = fileName.replaceAll("\\?", "1");
        // An extension that ends up empty after the replacements leaves the name without a
        // trailing dot.
        if (fileExtension != null && !fileExtension.isEmpty())
            this.outputFileName = fileName + "." + fileExtension;
        else
            this.outputFileName = fileName;
        
        return this.outputFileName;
    }
    
    /**
     * Lists every search the user can view and fetches each with only its name and expression
     * sections, which is what setCurrentSearch needs to match by id, name and application. A
     * failure on any single search aborts the whole load.
     */
    public List<Search> loadSearches() throws CommitException 
    {
        List<Search> allSearches = new ArrayList<Search>();
        SearchService searchService = null;
        List<NameId> ids = null;
        try {
            searchService = servicesFactory.getSearchService();
            ids = searchService.listSearches(Search.Ability.VIEW);
        } catch (Exception ex) {
            throw new CommitException(4019, 
                IPMResourceManager.getFormattedString("ERR_FAILEDTOGETIPMSEARCHES", new Object[] {  }), 
                ex );
        }
                
        // Unlike applications and input definitions, a null list yields an empty result here
        // instead of an error.
        if (ids != null) {
            
            Iterator<NameId> it = ids.iterator();
            while (it.hasNext()) {
                NameId item = it.next();
                Search.SectionFlag[] flags = { Search.SectionFlag.NAME, Search.SectionFlag.EXPRESSIONS };
                try {
                    Search s = searchService.getSearch(item, Search.SectionSet.of(flags));
                    logger.info("Search definition: " + s.getName());
                    allSearches.add(s);
                } catch (Exception ex) {
                    throw new CommitException(4020, 
                        IPMResourceManager.getFormattedString("ERR_FAILEDTOGETIPMSEARCH", new Object[] { item.getName() } ), 
                        ex);
                }
            }
        } 

        return allSearches;
    }
    
    /**
     * Lists every viewable application and fetches each with its name and field definitions, the
     * sections later used for type checks and required fields. Any Throwable from the listing, not
     * only Exception, is wrapped as the load error.
     */
    public List<Application> loadApplications() throws CommitException {
        List<Application> allApps = new ArrayList<Application>();
        ApplicationService appService = null;
        List<NameId> ids = null;
        try {
            appService = servicesFactory.getApplicationService();
            ids = appService.listApplications(Application.Ability.VIEW);
        } catch (java.lang.Exception ex) {
            ex.printStackTrace();
            throw new CommitException(4003, IPMResourceManager.getString("ERR_FAILEDTOGETIPMAPPS"),  ex);
        } catch (Throwable t) {
            throw new CommitException(4003, IPMResourceManager.getString("ERR_FAILEDTOGETIPMAPPS"),  t);
        }
                
        // A null listing is an error here, since a commit cannot proceed without an application.
        if (ids == null)
        {
            throw new CommitException(4004, IPMResourceManager.getString("ERR_NOIPMAPPFOUND"));
        }

        // One failing application aborts the whole load rather than being skipped.
        Iterator<NameId> it = ids.iterator();
        while (it.hasNext()) {
            NameId item = it.next();
            Application.SectionFlag[] flags = { Application.SectionFlag.NAME, Application.SectionFlag.FIELDDEFINITIONS };
            try {
                Application app = appService.getApplication(item, Application.SectionSet.of(flags));
                logger.info("Application: " + app.getName());
                allApps.add(app);
            } 
            catch (Exception ex) 
            {
                throw new CommitException(4005, IPMResourceManager.getFormattedString("ERR_FAILEDTOGETIPMAPP", new Object[] { item.getName() } ), ex);
            }
        }

        return allApps;
    }

    /**
     * Lists every viewable input definition and fetches each with its name, mappings and source
     * properties, the sections read by setCurrentInputDef, commitDocumentInput and
     * generateOutputFileName. A null listing or any single failure throws.
     */
    public List<Input> loadInputDefinitions() throws CommitException {
        List<Input> allInputs = new ArrayList<Input>();
        InputService inputService = null;
        List<NameId> ids = null;
        try {
            inputService = servicesFactory.getInputService();
            ids = inputService.listInputs(Input.Ability.VIEW);
        } catch (Exception ex) {
            throw new CommitException(4014, IPMResourceManager.getString("ERR_FAILEDTOGETIPMINPUTS"),  ex);
        }
                
        if (ids == null)
        {
            throw new CommitException(4004, IPMResourceManager.getString("ERR_NOIPMINPUTDEFFOUND"));
        }

        Iterator<NameId> it = ids.iterator();
        while (it.hasNext()) {
            NameId item = it.next();
            Input.SectionFlag[] flags = { Input.SectionFlag.NAME, Input.SectionFlag.MAPPINGS, Input.SectionFlag.SOURCE_PROPERTIES };
            try {
                Input input = inputService.getInput(item, Input.SectionSet.of(flags));
                logger.info("Input Definition: " + input.getName());
                allInputs.add(input);
            } 
            catch (Exception ex) 
            {
                throw new CommitException(4015, IPMResourceManager.getFormattedString("ERR_FAILEDTOGETIPMINPUT", new Object[] { item.getName() } ), ex);
            }
        }

        return allInputs;
      }

    /**
     * Reads the semicolon-separated preference of allowed input agent directories, stores it in
     * inputDirs for setInputAgentDir and returns it. Example: "A;B" gives {"A", "B"}; an absent
     * preference gives the single default directory.
     */
    public String[] loadInputDirs() throws CommitException
       {
           try
           {
               PreferenceService ps = this.servicesFactory.getPreferenceService();
               String dirs = ps.getSystemPreference(INPUTAGENTDIR);
        
               if (dirs != null)
               {
                   // Entries are not trimmed, so "A; B" yields " B" with a leading space, which
                   // must then be matched exactly.
                   this.inputDirs = dirs.split(";");
               } 
               else
               {
                   String[] defaultInputDirs = { DEFAULT_INPUT_DIR };
                   this.inputDirs = defaultInputDirs;
               }
        
                 return this.inputDirs;
             } catch (Exception ex)
             {
                 throw new CommitException(4017, IPMResourceManager.getString("ERR_RETRIEVEINPUTAGENTDIRS"),  ex);
             }

    }

    /**
     * Validates the URL and then opens a session with a token built from the user id and password;
     * policy 1 selects a WSM token with a client policy and any other value a basic token. Any
     * Throwable, including a rejected URL, becomes the login error and leaves servicesFactory
     * unchanged.
     */
    public void login(String userID, char[] password, String url, Locale locale, int policy) throws CommitException {
        try
        {
            // Checked before any token is built, so a rejected URL never reaches the server.
            IPMCommitConfiguration.validateUrl(url);
    
            // The password is turned into a String here because both token constructors take text.
            if(policy == 1){
    
                WsmUserToken wsmUserToken = 
                    new WsmUserToken(userID, new String(password));
                
                wsmUserToken.setClientPolicy("policy:oracle/wss_username_token_client_policy");
                servicesFactory = ServicesFactory.login(wsmUserToken, locale, url);
            }else{
                UserToken userToken = new BasicUserToken(userID, new String(password));
                
                servicesFactory = ServicesFactory.login(userToken, locale, url);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            throw new CommitException(4002, IPMResourceManager.getString("ERR_FAILEDTOLOGIN"),  t);
        }
    }

    /**
     * Ends the session if one exists and then clears the factory, application and input
     * definition. Calling it without a login is allowed and only clears state.
     */
    public void logout() throws CommitException {
        try
        {
            if (servicesFactory != null)
            {
                servicesFactory.logout();
            }
        } catch (Exception ex)
        {
            throw new CommitException(4001, IPMResourceManager.getString("ERR_FAILEDTOLOGOUT"),  ex);
        } 
        // Reached only when logout succeeded or there was no session; a failed logout throws first
        // and keeps the session state.
        servicesFactory = null;
        currApp = null;
        currInputDef = null;
    }

    /**
     * Copies the file byte for byte into imageDir under its own name, overwriting any file already
     * there, and returns the image folder's name joined to the file name. Example: imageDir
     * "/data/img42" and original "/scan/p1.tif" give "img42/p1.tif".
     */
    private String copyFile(String original) throws CommitException
    {
        String destFileName  = "";
        try
        {
            File origFile = new File(original);
            String fileName = origFile.getName();
            File destFile = new File(this.imageDir, fileName);
            destFileName = destFile.getAbsolutePath();
            
            logger.info(IPMResourceManager.getFormattedString("LOG_COPYDOCFILE", new Object[] { origFile.getAbsolutePath(), destFileName } ));
            
            InputStream in = new FileInputStream(origFile);
            try
            {
            //For Overwrite the file.
            OutputStream out = new FileOutputStream(destFile);
            try
            {
            // Copies in 1024-byte chunks until read returns -1 at end of file.
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0){
                out.write(buf, 0, len);
            }
            }
            finally
            {
                out.close();
            }
            }
            finally
            {
                in.close();
            }
    
            // Only the image folder's last name is returned, so callers prefix it with
            // inputAgentDir to form the path written to the record.
            return this.imageDir.getName() + "/" + fileName;
        
        } catch (Exception ex)
        {
            throw new CommitException(5004, 
                IPMResourceManager.getFormattedString("ERR_COPYIMAGEFILE", new Object[] { original, destFileName} ), ex);
        }        
    }
        
    /**
     * Reformats a value that parses as a UTC date string, using the mapping's date pattern when
     * one is given and otherwise the default locale's short date-time style. Values that do not
     * parse come back unchanged, and a pattern SimpleDateFormat rejects raises the
     * invalid-date-format error.
     */
    private String getFormattedDate(String fieldValue, String dateFormat) throws CommitException
    {
        Date test = null;
        try
        {
            // Any parse failure is the signal that the value is plain text, not an error.
            test = DateUtil.dateFromUTCString(fieldValue);
        } 
        catch (Exception ex)
        {
            // if not date, normal output
            return fieldValue;
        }
        DateFormat outputFormat = null;
        // An empty pattern counts as no pattern and falls back to the short style.
        if (dateFormat != null && !dateFormat.equals(""))
        {
            try
            {
                outputFormat = new SimpleDateFormat(dateFormat);
            } 
            catch (Exception ex)
            {
                throw new CommitException(2003, 
                    IPMResourceManager.getFormattedString("ERR_INVALIDDATEFORMAT", new Object[] { dateFormat} ), ex);
            }
        } 
        else
        {
            outputFormat = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT);
        }
    
        //output date according to defined date format in input definition
        if (test != null)
        {
            return outputFormat.format(test);                    
        } 
        else
        {
            return "";
        }
    }
    
    /**
     * Appends one CRLF-terminated record to the output file: output1, the image path, then
     * output2, joined by the delimiter, with either part omitted when null. The file is opened in
     * append mode, so repeated calls for several pages or documents accumulate lines.
     */
    private void writeOutputText(String output1, 
                                 String output2, 
                                 String filePath, 
                                 String delimiter, 
                                 File output,
                                 String encoding) 
    throws CommitException
    {
        // process the page list
        String outputPage = "";
        // Example: output1 "A|B", path "in/img42/p1.tif" and output2 "E" with delimiter "|" give
        // "A|B|in/img42/p1.tif|E".
        if (output1 != null)
        {
            outputPage = output1 + delimiter + filePath;
        }
        else
        {
            outputPage = filePath;
        }
        
        if (output2 != null)
        {
            outputPage = outputPage + delimiter + output2;
        }

        logger.info(outputPage);
    
        try 
        { 
            Writer fileWriter = null;
            
            // A null or blank encoding writes in the platform default encoding; an unknown
            // encoding name fails and becomes the write error.
            if (encoding == null || encoding.trim().isEmpty())
            {
                fileWriter = new BufferedWriter(
                    new OutputStreamWriter(
                    new FileOutputStream(output, true)));
            }
            else
            {
                fileWriter = new BufferedWriter(
                    new OutputStreamWriter(
                    new FileOutputStream(output, true), encoding));
            }
            
            // Each record ends with CRLF regardless of platform, and the writer is closed after
            // every record.
            try
            {
                fileWriter.append(outputPage).append("\r\n");
                fileWriter.flush();
            }
            finally
            {
                fileWriter.close();
            }
        } catch (Exception ex)
        {
            throw new CommitException(5005, IPMResourceManager.getString("ERR_WRITETOOUTPUTFILE"), ex);
        }        
    }

    /**
     * Must be called before the methods that log, since the logger field is otherwise null.
     */
    public void setLogger(BatchProcessorLogger logger)
    {
        this.logger = logger;
    }
}
