/*
 * Runs an XSL transformation, or a set of XPath index extractions, in a separate JVM and returns
 * what that child process writes to standard output. Each run validates its arguments, creates
 * this runner's temporary directory and writes the stylesheet, XML, parameters or index template
 * into it. It then builds a java command line, optionally under sudo, with a security policy and
 * locked-down JAXP properties, and starts the process. Two ProcessReader threads drain stdout and
 * stderr while waitFor bounds the wait by maxWaitTime; a process still alive is killed and
 * reported as a timeout, and a non-zero exit is reported as an error. XPath output is deserialized
 * into IndexValue objects with date, numeric and float values normalised, and close deletes the
 * directory and releases any held username, so one runner serves one run.
 */
package oracle.odc.xsltransformation;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.odc.data.IndexValue;
import oracle.odc.data.IndexValueListWrapper;
import oracle.odc.entity.BatchEntity;
import oracle.odc.entity.DocumentEntity;
import oracle.odc.entity.IndexDefinitionEntity;
import oracle.odc.util.DateUtil;
import oracle.odc.util.FormatUtilities;
import oracle.odc.util.SerializationUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Core class used to apply an XSL transformation to an XML document.
 * 
 */
public class XslTransformationRunner implements AutoCloseable {
    
    /**
     * Logger for the command lines, wait timings, exit codes and parse warnings; it is assigned in
     * the static block below.
     */
    private static final Logger LOGGER;
        
    /** The default maximum wait time in milliseconds (30 seconds). */
    public static final long DEFAULT_MAX_WAIT_TIME_IN_MILLISECONDS =  30000L;
    
    /**
     * Names of standard JAXP system properties; _addSecureJaxpProperties passes them to the child
     * JVM, the first three with empty values and the last with false.
     */
    private static final String ACCESS_EXTERNAL_DTD_PROPERTY         = "javax.xml.accessExternalDTD";
    private static final String ACCESS_EXTERNAL_STYLESHEET_PROPERTY  = "javax.xml.accessExternalStylesheet";
    private static final String ACCESS_EXTERNAL_SCHEMA_PROPERTY      = "javax.xml.accessExternalSchema";
    private static final String ENABLE_EXTENSION_FUNCTIONS_PROPERTY  = "jdk.xml.enableExtensionFunctions";
        
    static {
        LOGGER = Logger.getLogger( XslTransformationRunner.class.getName() );
    }
    
    /**
     * Loaded when the class initializes, and all log messages and most exception messages are
     * looked up here by key and filled in with MessageFormat. A missing bundle makes
     * ResourceBundle.getBundle throw MissingResourceException, so class initialization fails.
     */
    private static final ResourceBundle XSLTRANSFORMATION_BUNDLE = ResourceBundle.getBundle( "oracle.odc.xsltransformation.XslTransformationBundle" );
    
    /**
     * Milliseconds that waitFor allows a child process. It is fixed at construction and not
     * checked, so zero or negative values change how waitFor behaves.
     */
    private long maxWaitTime;
    /**
     * Per-runner working directory under java.io.tmpdir. Only the run methods create it; close
     * deletes it and sets the field to null, after which a run throws NullPointerException.
     */
    private File temporaryDirectory;
    /**
     * Account to run the child JVM as through sudo; when it is non-null, close hands it back to
     * XslTransformationUserStore.
     */
    private String username;
    
    /**
     * Creates a new instance of XslTransformationRunner with
     * a max wait time of {@link #DEFAULT_MAX_WAIT_TIME_IN_MILLISECONDS} milleseconds
     * @throws XslTransformationException if there is an issue with the initialisation of the runner
     */
    public XslTransformationRunner()
        throws XslTransformationException
    {
        this(
            DEFAULT_MAX_WAIT_TIME_IN_MILLISECONDS
        );
    }
        
    /**
     * Creates a new instance of XslTransformationRunner.
     * 
     * @param maxWaitTime  The maximum amount of time in milleseconds the process should wait for a transformation to complete.
     * 
     * @throws XslTransformationException if there is an issue with the initialisation of the runner
     */
    public XslTransformationRunner(long maxWaitTime)
        throws XslTransformationException
    {
        String tmpDirPrefix = null;
        
        tmpDirPrefix = System.getProperty( "java.io.tmpdir" );
            
        // Only the File object is made here; mkdirs creates the directory at the start of a run.
        // The name is capture_ plus eight random characters, so separate runners get separate
        // directories with high likelihood.
        this.temporaryDirectory = new File(tmpDirPrefix,_randomName());
        
        this.maxWaitTime = maxWaitTime;
    }
                
    /**
     * Read by waitFor for every wait and by the timeout messages, which report this value.
     */
    public long getMaxWaitTime() {
        return this.maxWaitTime;
    }
    
    /**
     * Used as the child's working directory and as the capture.tmp.dir value; null after close.
     */
    public File getTemporaryDirectory() {
        return this.temporaryDirectory;
    }
        
    /**
     * The user account we want to run the XML transformation and XPath index extraction process under.
     * 
     * @return  The system user account.
     */
    public String getUsername() {
        return this.username;
    }
    
    @Override
    public void close() {
        
        // The null check lets close be called more than once: the first call clears both fields,
        // so a second call does nothing.
        if( this.temporaryDirectory != null ) {
        
            if( temporaryDirectory.exists() ) {
            
                // Deletion is best effort. Any failure, including a partial delete, is swallowed
                // so that close never throws and the username below is still released.
                try {
                    // true removes the directories themselves, not only the files inside them.
                    _remove( this.temporaryDirectory.toPath(), true );
                }
                catch( Throwable t ) {
                    //Ignore any error
                }
                
            }
            
            this.temporaryDirectory = null;
        }
        
        if( this.username != null ) { 
            // Clearing the field after the release keeps a repeated close from releasing the same
            // username twice.
            XslTransformationUserStore.getInstance().releaseUser( this.username );
            this.username = null;
        }
    }
    
    /**
     * Invoke {@link Process#waitFor(long, TimeUnit)} passing in {@link #getMaxWaitTime()} as an argument.
     * The method simply continues waiting until the time limit is reached or the process has completed.
     * 
     * @param process The {@link Process} instance to wait for.
     */
    private void waitFor(Process process) {
        // A null process returns at once.
        if( process != null ) {
        
            final long waitTime = getMaxWaitTime();
            final long startTime = System.currentTimeMillis();
            
            // Starting at -1 makes the loop condition true on the first pass for any limit of zero
            // or more, so a live process gets at least one wait. With a limit of 0 that wait
            // returns at once and the next check ends the loop. A negative limit such as -5 skips
            // waiting entirely, because -1 < -5 is false.
            long elapsedTime = -1;
            while( process.isAlive() &&  elapsedTime < waitTime ) {
                try {
                    // Each pass waits up to the whole limit again, not the time left, so after an
                    // interrupt the total can exceed the limit. With a 30000 ms limit and an
                    // interrupt at 10000 ms, the second pass may run until about 40000 ms.
                    process.waitFor( waitTime, TimeUnit.MILLISECONDS );
                }
                catch( Throwable t ) {
                    //Ignore the error and attempt to wait again
                }
                // Elapsed time is measured from the first call, so the loop stops once the limit
                // is used up even if waits keep being cut short. The caller then decides what a
                // still-live process means.
                elapsedTime = System.currentTimeMillis() - startTime;
            }
        
        }
    }
    
    /**
     * Run the supplied XSL document against the supplied XML document and return the results.
     * <br>
     * Only the results produced by the XSL document are returned. No other text is returned.
     * 
     * 
     * @param batchEntity 				   The batch instance being processed.
     * @param documentEntity               The document instance being processed.
     * @param xsltJob                      The configuration for the XLST job.
     * @param xsltDocument                 The XSLT document in use.
     * @param xmlDocument                  The XML document to be processed.
     * 
     * @return     The results generated by the XSL document.
     * 
     * @throws XslTransformationException  If there is an error applying the XSL transformation.
     */
    public String runTransformation(
            BatchEntity      batchEntity,
            DocumentEntity   documentEntity,
            XslTransformationJob xsltJob, 
            Document xsltDocument,
            Document xmlDocument
        )
        throws XslTransformationException
    {
    	// The index definition and document index maps are passed on as null, so parameter values
    	// are resolved without them.
    	return runTransformation(batchEntity,documentEntity,xsltJob,null,null,xsltDocument,xmlDocument);
    }
    
    /**
     * Run the supplied XSL document against the supplied XML document and return the results.
     * <br>
     * Only the results produced by the XSL document are returned. No other text is returned.
     * 
     * @param batchEntity 				   The batch instance being processed.
     * @param documentEntity               The document instance being processed.
     * @param xsltJob                      The configuration for the XLST job.
     * @param indexDefinitions             The index definitions associated with the batch.
     * @param documentIndexes              The index values associated with the document.
     * @param xsltDocument                 The XSLT document in use.
     * @param xmlDocument                  The XML document to be processed.
     * 
     * @return     The results generated by the XSL document.
     * 
     * @throws XslTransformationException  If there is an error applying the XSL transformation.
     */
    public String runTransformation(
            BatchEntity      batchEntity,
            DocumentEntity   documentEntity,
            XslTransformationJob xsltJob, 
            Map<String,IndexDefinitionEntity> indexDefinitions,
            Map<String,IndexValue> documentIndexes,
            Document xsltDocument,
            Document xmlDocument
        )
        throws XslTransformationException
    {

        File xsltFile = null;   //The XSL stylesheet document to invoke as an XSL transformation over the input XML document
        File xmlFile = null;    //The input XML document to transform
        File paramsFile = null; //The file listing the name of parameters and associated values available in the XSL Stylesheet
        
        // Validation runs before anything touches the file system, so a null job or document
        // throws NullPointerException unwrapped rather than an XslTransformationException.
        _validateTransformArguments( xsltJob, xsltDocument, xmlDocument );
        
        //Create a temporary directory to store the XSL Stylesheet, input XML file, etc
        if( !temporaryDirectory.mkdirs() ) {
            // mkdirs also returns false when the directory already exists, so a second run on the
            // same runner ends here. After close the field is null, and the mkdirs call throws
            // NullPointerException instead.
            final String message = MessageFormat.format(
                XSLTRANSFORMATION_BUNDLE.getString( "UNABLE_TO_CREATE_TMP_DIR" ),
                String.valueOf( temporaryDirectory )
            );
            throw new XslTransformationException( message );
        }
        
        // The job's processor choice may be null, in which case SystemDefault is used. In either
        // case getActualProcessor supplies the processor whose factory class names and jars go
        // into the command.
        XslTransformationProcessor processor = xsltJob.getXslTransformationProcessor();
        if( processor == null ) {
            processor = XslTransformationProcessor.SystemDefault;
        }
        
        // Declared outside the try so the finally block can close the pipes and kill a process
        // left running by an exception.
        BufferedReader stdout = null;
        BufferedReader stderr = null;
        Process process = null;
        // isTimeout and errorMessage carry the outcome past the finally block, and the matching
        // exceptions are thrown only after clean-up. At most one of them is set, because they come
        // from opposite branches.
        boolean isTimeout = false;
        String errorMessage = null;
        // Stays null only on the timeout and error paths, which both throw, so a normal return is
        // never null, though it may be an empty string.
        String results = null;
        
        try {
        
            // The stylesheet and the input share the runner's directory under separate random
            // names, and they are passed to the child as canonical paths.
            xsltFile = new File( getTemporaryDirectory(), _randomName( ".xsl" ) );                    
            xmlFile  = new File( getTemporaryDirectory(), _randomName( ".xml" ) );
                        
            //Save the XSL Stylesheet and input XML file to the temporary directory
            _saveTo( xsltFile, xsltDocument );
            // Both DOMs are written out as text files because the child JVM receives only file
            // paths.
            _saveTo( xmlFile, xmlDocument );
            
            final List<XslTransformationParameter> params = xsltJob.getXsltParameters();
             // The parameters file is optional: with no parameters paramsFile stays null and the
             // command leaves off its last argument.
             if( params != null && params.size() > 0 ) {
                paramsFile  = new File( getTemporaryDirectory(), _randomName( ".properties" ) );
                
                // Writes one quoted name=value line for each parameter whose value resolves to
                // non-blank text.
                _saveTo(
                    batchEntity,
                    documentEntity,
                    xsltJob,
                    paramsFile,
                    params,
                    indexDefinitions,
                    documentIndexes
                );
            }
                        
            final XslTransformationProcessor actualProcessor = processor.getActualProcessor();
            
            // Every path in the command is canonicalised. getCanonicalPath may throw IOException,
            // which the catch below wraps.
            final ProcessBuilder procBuilder = _getTransformationProcessBuilder(
                this.getUsername(),
                actualProcessor,
                this.getTemporaryDirectory(),
                xsltFile,
                xmlFile,
                paramsFile
            );
            // Relative paths used by the child resolve inside the temporary directory, which close
            // deletes.
            procBuilder.directory( this.getTemporaryDirectory() );
            
            //Start executing the XML transformation process
            process = procBuilder.start();
            // The child's output is decoded as UTF-8, the engine's default output encoding; its error
            // text, which it prints in its own default charset, with the platform default charset.
            stdout = new BufferedReader( new InputStreamReader( process.getInputStream(), StandardCharsets.UTF_8 ) );
            stderr = new BufferedReader( new InputStreamReader( process.getErrorStream() ) );
            
            // Both streams are drained on their own threads while this thread waits. A child that
            // filled an undrained pipe buffer would block and could end only by timeout.
            ProcessReader stdoutReader = new ProcessReader( stdout );
            ProcessReader stderrReader = new ProcessReader( stderr );
            
            stdoutReader.start();
            stderrReader.start();
            
            LOGGER.log( Level.FINE, XSLTRANSFORMATION_BUNDLE.getString( "WAITING_FOR_XML_TRANSFORMATION_PROCESS_TO_COMPLETE" ) );
            
            // start and end only feed the FINE log entry; waitFor enforces the limit itself.
            final LocalDateTime start = LocalDateTime.now();
            
            //Wait for up to the max wait time we have set in this runner,
            //unless the XML transformation process completes before then
            waitFor( process );
            
            final LocalDateTime end = LocalDateTime.now();
            LOGGER.log(
                Level.FINE,
                MessageFormat.format(
                    XSLTRANSFORMATION_BUNDLE.getString( "FINISHED_WAITING_FOR_XML_TRANSFORMATION_PROCESS_TO_COMPLETE" ),
                    start,
                    end,
                    Duration.between( start, end )
                )
            );
            
            // terminate is called before contents. It clears the reader's running flag and waits
            // briefly for the thread to finish, so the buffer holds what was read once the stream
            // ended.
            stdoutReader.terminate();
            stderrReader.terminate();
            
            //Check if the process is still running
            if( process.isAlive() ) {
            
                //If transformation process was still executing after the wait time,
                //then we can assume it has failed, so try and destroy it anyway
                //and just to make sure it won't keep executing after this.
                LOGGER.log( Level.FINE, XSLTRANSFORMATION_BUNDLE.getString( "XML_TRANSFORMATION_PROCESS_STILL_ALIVE" ) );
                
                // The timeout is recorded here but thrown only after the finally block has closed
                // the pipes.
                isTimeout = true;
                // destroyForcibly is followed by another bounded wait so the process can exit
                // before the pipes are closed. Results and error output are discarded on this
                // path.
                process.destroyForcibly();
                waitFor( process );
            
            } else {
            
                // exitValue can be called here because isAlive was false; on a live process it
                // throws IllegalThreadStateException.
                final int exitValue = process.exitValue();
                
                LOGGER.log(
                    Level.FINE,
                    MessageFormat.format(
                        XSLTRANSFORMATION_BUNDLE.getString( "XML_TRANSFORMATION_PROCESS_COMPLETED" ),
                        exitValue
                    )
                );
                
                // On exit code 0 only stdout is used and stderr is dropped. On any other code the
                // stderr text, even an empty string, becomes errorMessage and triggers the
                // exception below.
                if( exitValue == 0 ) {
                
                    //Transformation was successful, therefore the results should be written to STDOUT
                    //while any error would be written to STDERR
                    results = stdoutReader.contents();
                } else {
                
                   //Since the transformation failed, then it will have written an error message to STDERR
                   errorMessage = stderrReader.contents();
                }
            }
            
            // Clearing the reference tells the finally block that the process was already handled,
            // so it is destroyed there only when an exception escaped after start.
            process = null;
        
        } catch( Throwable t ) {
            // Every Throwable is wrapped, including an XslTransformationException raised while
            // writing the parameters file. That exception then arrives nested inside a new one
            // carrying the UNABLE_TO_RUN_TRANSFORMATION message.
            final String message = MessageFormat.format(
                XSLTRANSFORMATION_BUNDLE.getString( "UNABLE_TO_RUN_TRANSFORMATION" ),
                t.getMessage()
            );
            throw new XslTransformationException( message, t );
        
        } finally {
        
            // Each close failure is swallowed so that neither pipe blocks the other from closing
            // or blocks the process clean-up.
            if( stderr != null ) {
                try {
                    stderr.close();
                } catch( Throwable t ) {
                    //Ignore the error
                }
            }
            if( stdout != null ) {
                try {
                    stdout.close();
                } catch( Throwable t ) {
                    //Ignore the error
                }
            }
            if( process != null && process.isAlive() ) {
                try {
                    process.destroyForcibly();
                    waitFor( process );
                } catch( Throwable t ) {
                    //Ignore the error
                }
            }
        }
        
        //If there was an error message, then lets wrap that up in an XslTransformationException and throw it
        if( errorMessage != null ) {
            // The child's stderr text fills the placeholder of the same key the catch block uses,
            // so both kinds of failure produce messages of one shape.
            final String message = MessageFormat.format(
                        XSLTRANSFORMATION_BUNDLE.getString( "UNABLE_TO_RUN_TRANSFORMATION" ),
                        errorMessage
                    );
            throw new XslTransformationException( message );
        }
        
        //If there was an timeout issue, then lets wrap that up into an XslTransformationTimeoutException
        if( isTimeout ) {
            // The message reports the configured limit in milliseconds, not the measured time, and
            // the distinct exception type separates a timeout from other failures.
            final String message = MessageFormat.format(
                        XSLTRANSFORMATION_BUNDLE.getString( "TRANSFORMATION_TIMEOUT" ),
                        getMaxWaitTime()
                    );
            throw new XslTransformationTimeoutException( message );
        }
        
        return results;
    }
    
    /**
     * Applies the XPath expressions contained with the XSLT Job to the supplied XML documents and returns the results.
     * 
     * @param batchEntity 				   The batch instance being processed.
     * @param documentEntity               The document instance being processed.
     * @param xsltJob                      The configuration for the XLST job.
     * @param indexDefinitions             The list of indexes to be mapped and populated.
     * @param document                     The document containing index values.
     * @param xmlDocument                  The XML document to process.
     * 
     * @return                             The list of updated index values, can be empty but never null.
     * 
     * @throws XslTransformationException  If there is an error extracting the XPath index values.
     */
    public List<IndexValue> mapXPathExpressions(
            BatchEntity      batchEntity,
            DocumentEntity   documentEntity,
            XslTransformationJob xsltJob,
            Map<String,IndexDefinitionEntity> indexDefinitions,
            DocumentEntity   document,
            Document         xmlDocument
        )
        throws XslTransformationException
    {
    
        // Unlike runTransformation, this requires non-empty index definitions and at least one
        // XPath mapping. Violations throw NullPointerException or IllegalArgumentException before
        // any directory is created.
        _validateXPathArguments( xsltJob, indexDefinitions, document, xmlDocument );
        
        //Create a temporary directory to store the indexes file, input XML file, etc
        if( !temporaryDirectory.mkdirs() ) {
            // Same one-run rule as runTransformation: an existing directory makes mkdirs return
            // false.
            final String message = MessageFormat.format(
                XSLTRANSFORMATION_BUNDLE.getString( "UNABLE_TO_CREATE_TMP_DIR" ),
                String.valueOf( temporaryDirectory )
            );
            throw new XslTransformationException( message );
        }
        
        XslTransformationProcessor processor = xsltJob.getXslTransformationProcessor();
        if( processor == null ) {
            processor = XslTransformationProcessor.SystemDefault;
        }
        
        BufferedReader stdout = null;
        BufferedReader stderr = null;
        Process process = null;
        boolean isTimeout = false;
        String errorMessage = null;
        String results  = null;
        // Receives the parsed index values only on a zero exit code.
        List<IndexValue> iValues = null;
        
        try {
        
            // Works on copies, so the DocumentEntity's own IndexValue objects are not modified.
            // Every definition missing from the document gets a blank entry, so the child sees a
            // slot for it.
            final List<IndexValue> indexes     = _copyIndexes( document, indexDefinitions );
            // The template is the serialized form of the wrapped index list, parsed back into a
            // DOM so that XPath elements can be inserted.
            final Document         indexesXml  = _toXml( indexes );
        
            // Each index element whose fieldID has a mapping gains an _xpath child holding the
            // expression. A duplicate captureFieldId among the mappings makes Collectors.toMap
            // throw IllegalStateException, which is wrapped below as an XPath error.
            _addXPathMappings( indexesXml, xsltJob.getXPathFieldMappings() );
        
            // Both files end in .xml; their random eight-character stems keep them apart within
            // the directory.
            File indexesFile = new File( getTemporaryDirectory(), _randomName( ".xml" ) );
            File xmlFile  = new File( getTemporaryDirectory(), _randomName( ".xml" ) );
                        
            //Save the indexes file and input XML file to the temporary directory
            _saveTo( indexesFile, indexesXml );
            _saveTo( xmlFile, xmlDocument );
            
            final XslTransformationProcessor actualProcessor = processor.getActualProcessor();
            
            // Same command shape as the transformation command, but with the XPath engine class
            // and only two file arguments: the filled template and the input XML.
            final ProcessBuilder procBuilder = _getXPathProcessBuilder(
                this.getUsername(),
                actualProcessor,
                this.getTemporaryDirectory(),
                indexesFile,
                xmlFile
            );
            procBuilder.directory( this.getTemporaryDirectory() );
            
            //Start executing the XPath evaluation process
            process = procBuilder.start();
            stdout = new BufferedReader( new InputStreamReader( process.getInputStream(), StandardCharsets.UTF_8 ) );
            stderr = new BufferedReader( new InputStreamReader( process.getErrorStream() ) );
            
            ProcessReader stdoutReader = new ProcessReader( stdout );
            ProcessReader stderrReader = new ProcessReader( stderr );
            
            stdoutReader.start();
            stderrReader.start();
            
            LOGGER.log( Level.FINE, XSLTRANSFORMATION_BUNDLE.getString( "WAITING_FOR_XPATH_EVALUATION_PROCESS_TO_COMPLETE" ) );
            
            final LocalDateTime start = LocalDateTime.now();
            
            //Wait for up to the max wait time we have set in this runner,
            //unless the XPath evaluation process completes before then
            waitFor( process );
            
            final LocalDateTime end = LocalDateTime.now();
            LOGGER.log(
                Level.FINE,
                MessageFormat.format(
                    XSLTRANSFORMATION_BUNDLE.getString( "FINISHED_WAITING_FOR_XPATH_EVALUATION_PROCESS_TO_COMPLETE" ),
                    start,
                    end,
                    Duration.between( start, end )
                )
            );
            
            stdoutReader.terminate();
            stderrReader.terminate();
            
            //Check if the process is still running
            if( process.isAlive() ) {
            
                //If the XPath evaluation process was still executing after the wait time,
                //then we can assume it has failed, so try and destroy it anyway
                //and just to make sure it won't keep executing after this.
                LOGGER.log( Level.FINE, XSLTRANSFORMATION_BUNDLE.getString( "XPATH_EVALUATION_PROCESS_STILL_ALIVE" ) );
                
                isTimeout = true;
                process.destroyForcibly();
                waitFor( process );
            
            } else {
            
                final int exitValue = process.exitValue();
                LOGGER.log(
                    Level.FINE,
                    MessageFormat.format(
                        XSLTRANSFORMATION_BUNDLE.getString( "XPATH_EVALUATION_PROCESS_COMPLETED" ),
                        exitValue
                    )
                );
                
                if( exitValue == 0 ) {
                
                    //XPath Evaluation was successful, therefore the results should be written to STDOUT
                    //while any error would be written to STDERR
                    results = stdoutReader.contents();
                    // The child's stdout is deserialized as an IndexValueListWrapper and its
                    // values are normalised. This step can throw XslTransformationException when
                    // the job fails on parsing errors.
                    iValues = _readIndexes( xsltJob, indexDefinitions, results );
                } else {

                    //Since the XPath evaluation failed, then it will have written an error message to STDERR
                    errorMessage = stderrReader.contents();
                }
            }
            
            process = null;
        
        } catch( XslTransformationException ex ) {
            // Parsing failures from _readIndexes are rethrown unchanged, so their own message
            // survives instead of being nested under UNABLE_TO_EVALUATE_XPATH.
            throw ex;
            
        } catch( Throwable t ) {
            // Any other failure, such as an IOException from start or a duplicate mapping key, is
            // wrapped with its message in the placeholder.
            final String message = MessageFormat.format(
                XSLTRANSFORMATION_BUNDLE.getString( "UNABLE_TO_EVALUATE_XPATH" ),
                t.getMessage()
            );
            throw new XslTransformationException( message, t );
        
        } finally {
        
            if( stderr != null ) {
                try {
                    stderr.close();
                } catch( Throwable t ) {
                    //Ignore the error
                }
            }
            if( stdout != null ) {
                try {
                    stdout.close();
                } catch( Throwable t ) {
                    //Ignore the error
                }
            }
            if( process != null && process.isAlive() ) {
                try {
                    process.destroyForcibly();
                    waitFor( process );
                } catch( Throwable t ) {
                    //Ignore the error
                }
            }
        }
        
        //If there was an error message, then lets wrap that up in an XslTransformationException and throw it
        if( errorMessage != null ) {
            final String message = MessageFormat.format(
                        XSLTRANSFORMATION_BUNDLE.getString( "UNABLE_TO_EVALUATE_XPATH" ),
                        errorMessage
                    );
            throw new XslTransformationException( message );
        }
        
        //If there was an timeout issue, then lets wrap that up into an XslTransformationTimeoutException
        if( isTimeout ) {
            final String message = MessageFormat.format(
                        XSLTRANSFORMATION_BUNDLE.getString( "XPATH_TIMEOUT" ),
                        getMaxWaitTime()
                    );
            throw new XslTransformationTimeoutException( message );
        }
        
        // Every path that does not throw has passed through _readIndexes, so the fallback only
        // guards the declared never-null result.
        return iValues == null ? Collections.<IndexValue>emptyList() : iValues;
    }
    
    
    /**
     * Builds the command line for the transformation child JVM: an optional sudo prefix, the java
     * executable, a classpath of the engine jar plus processor jars, a security manager with the
     * java.policy file, JAXP options, and then the engine class and its arguments. Nothing is
     * started here; the caller sets the working directory and starts the process.
     */
    private static ProcessBuilder _getTransformationProcessBuilder(String username, XslTransformationProcessor processor, File captureTmpDir, File xsltFile, File xmlFile, File paramsFile)
        throws IOException
    {
        // Reads the oracle.odc.xslt_path system property. If it is unset, new File(null) throws
        // NullPointerException, which the run methods wrap.
        final File captureDir = _getCaptureTransformationDirectory();
        final File policyFile = new File( captureDir, _getCaptureJavaPolicyFilename() );
        
        final StringBuilder classpath = new StringBuilder();
        // The engine jar always comes first and is always followed by a separator, so the trim
        // below always has a separator to remove.
        classpath.append( new File( captureDir, _getCaptureEngineJarFilename() ).getCanonicalPath() ).append( File.pathSeparator );
        
        final File thirdPartyJarDir = _getCaptureTransformationDirectory();
        for( String jarFilename : _getJarFilenames( processor )) {
        
            // Each jar becomes a canonical path followed by File.pathSeparator. On Unix, with one
            // processor jar the builder ends as /dir/oracle.oddc.xslt-engine.jar:/dir/x.jar:
            // before the trim drops the last colon.
            classpath.append( new File( thirdPartyJarDir, jarFilename ).getCanonicalPath() ).append( File.pathSeparator );
        }
        
        //Remove the trailing File.pathSeparator character
        classpath.setLength( classpath.length() - File.pathSeparator.length() );
        
        final List<String> commands = new ArrayList<>();
        
        // The sudo prefix is used only for a non-blank username on systems whose os.name does not
        // start with WINDOWS, and the trimmed name is what gets passed. -n makes sudo fail rather
        // than prompt for a password, -k ignores cached credentials, and -u selects the target
        // account.
        if( username != null && (username=username.trim()).length() > 0 && !System.getProperty( "os.name" ).toUpperCase().startsWith( "WINDOWS" ) ) {
            commands.add( "sudo" );
            commands.add( "-n" );
            commands.add( "-k" );
            commands.add( "-u" );
            commands.add( username );
            LOGGER.log( Level.CONFIG, MessageFormat.format( XSLTRANSFORMATION_BUNDLE.getString( "XML_TRANSFORMATION_EXECUTE_AS" ), username ) );
        }
        
        // Order matters: the -D options must come before the main class name, because anything
        // after it becomes a program argument rather than a JVM system property.
        commands.add( _getJavaCommand() );
        commands.add( "-cp" );
        commands.add( classpath.toString() );
        // -Djava.security.manager installs the default security manager in the child, and the next
        // option points it at java.policy in the capture directory.
        commands.add( "-Djava.security.manager" );
        commands.add( "-Djava.security.policy=" + policyFile.getCanonicalPath() );
        // These select the TransformerFactory and XPathFactory implementations of the chosen
        // processor through the standard JAXP lookup system properties.
        commands.add( "-Djavax.xml.transform.TransformerFactory=" + processor.getTransformerFactoryClassname() );
        commands.add( "-Djavax.xml.xpath.XPathFactory=" + processor.getXPathFactoryClassname() );
        _addSecureJaxpProperties( commands );
        commands.add( "-Dxml.catalog.cacheUnderHome=false" );
        // capture.tmp.dir and capture.dir pass the working and installation directories to the
        // engine as system properties.
        commands.add( "-Dcapture.tmp.dir=" + captureTmpDir.getCanonicalPath() );
        commands.add( "-Dcapture.dir=" + captureDir.getCanonicalPath() );
        // Program arguments start here: the stylesheet path, the input path, the literal STDOUT,
        // and the parameters file only when one was written.
        commands.add( _getTransformationEngineClassname() );
        commands.add( xsltFile.getCanonicalPath() );
        commands.add( xmlFile.getCanonicalPath() );
        commands.add( "STDOUT" );
        
        if( paramsFile != null ) {
            commands.add( paramsFile.getCanonicalPath() );
        }
        
        // The full command is joined into one string with single spaces, without quoting, and only
        // when FINE logging is on.
        if( LOGGER.isLoggable( Level.FINE ) ) {
            final StringBuilder commandLine = new StringBuilder();
            for( String argument : commands ) {
                commandLine.append( argument ).append( " " );
            }
            final String message = MessageFormat.format(
                XSLTRANSFORMATION_BUNDLE.getString( "XSL_TRANSFORMATION_COMMAND" ),
                commandLine.toString()
            );
            LOGGER.log( Level.FINE, message );
        }
        
        ProcessBuilder processBuilder = new ProcessBuilder( commands );
        
        return processBuilder;
    }
    
    /**
     * Builds the XPath evaluation command with the same prefix, classpath, policy and JAXP options
     * as the transformation command; only the main class and the trailing arguments differ.
     */
    private static ProcessBuilder _getXPathProcessBuilder(String username, XslTransformationProcessor processor, File captureTmpDir, File indexesFile, File xmlFile)
        throws IOException
    {
        final File captureDir = _getCaptureTransformationDirectory();
        final File policyFile = new File( captureDir, _getCaptureJavaPolicyFilename() );
        
        final StringBuilder classpath = new StringBuilder();
        classpath.append( new File( captureDir, _getCaptureEngineJarFilename() ).getCanonicalPath() ).append( File.pathSeparator );

        final File thirdPartyJarDir = _getCaptureTransformationDirectory();
        for( String jarFilename : _getJarFilenames( processor )) {
        
            classpath.append( new File( thirdPartyJarDir, jarFilename ).getCanonicalPath() ).append( File.pathSeparator );
        }
        
        //Remove the trailing File.pathSeparator character
        classpath.setLength( classpath.length() - File.pathSeparator.length() );
        
        final List<String> commands = new ArrayList<>();
        
        // Same sudo rule as the transformation command, logged under the XPath message key.
        if( username != null && (username=username.trim()).length() > 0 && !System.getProperty( "os.name" ).toUpperCase().startsWith( "WINDOWS" ) ) {
            commands.add( "sudo" );
            commands.add( "-n" );
            commands.add( "-k" );
            commands.add( "-u" );
            commands.add( username );
            LOGGER.log( Level.CONFIG, MessageFormat.format( XSLTRANSFORMATION_BUNDLE.getString( "XPATH_EVALUATION_EXECUTE_AS" ), username ) );
        }
        commands.add( _getJavaCommand() );
        commands.add( "-cp" );
        commands.add( classpath.toString() );
        commands.add( "-Djava.security.manager" );
        commands.add( "-Djava.security.policy=" + policyFile.getCanonicalPath() );
        commands.add( "-Djavax.xml.transform.TransformerFactory=" + processor.getTransformerFactoryClassname() );
        commands.add( "-Djavax.xml.xpath.XPathFactory=" + processor.getXPathFactoryClassname() );
        _addSecureJaxpProperties( commands );
        commands.add( "-Dxml.catalog.cacheUnderHome=false" );
        commands.add( "-Dcapture.tmp.dir=" + captureTmpDir.getCanonicalPath() );
        commands.add( "-Dcapture.dir=" + captureDir.getCanonicalPath() );
        // The engine receives two file paths and no output argument; mapXPathExpressions parses
        // its stdout.
        commands.add( _getXPathEngineClassname() );
        commands.add( indexesFile.getCanonicalPath() );
        commands.add( xmlFile.getCanonicalPath() );
        
        if( LOGGER.isLoggable( Level.FINE ) ) {
            final StringBuilder commandLine = new StringBuilder();
            for( String argument : commands ) {
                commandLine.append( argument ).append( " " );
            }
            final String message = MessageFormat.format(
                XSLTRANSFORMATION_BUNDLE.getString( "XPATH_EVALUATION_COMMAND" ),
                commandLine.toString()
            );
            LOGGER.log( Level.FINE, message );
        }
        
        ProcessBuilder processBuilder = new ProcessBuilder( commands );
        
        return processBuilder;
    }
    
    /**
     * Appends the JAXP lock-down options to the child's command.
     */
    private static void _addSecureJaxpProperties(List<String> commands) {
        /*
            These properties block access to external DTDs, stylesheets and schemas
            and disable extension functions. An empty value means no access is allowed.
        */
        commands.add( "-D" + ACCESS_EXTERNAL_DTD_PROPERTY + "=" );
        commands.add( "-D" + ACCESS_EXTERNAL_STYLESHEET_PROPERTY + "=" );
        commands.add( "-D" + ACCESS_EXTERNAL_SCHEMA_PROPERTY + "=" );
        // Extension functions take the literal false rather than an empty value.
        commands.add( "-D" + ENABLE_EXTENSION_FUNCTIONS_PROPERTY + "=false" );
    }
    
    /**
     * Builds the list sent to the XPath engine: copies of the document's index values plus a blank
     * entry for each definition the document lacks. Document values whose field is not among the
     * definitions are kept as well.
     */
    private static List<IndexValue> _copyIndexes(
            DocumentEntity document,
            Map<String, IndexDefinitionEntity> indexDefinitions
        ) 
    {
        Map<String,IndexValue> docIndexes = _copyIndexes( document );
        IndexValue idxValue = null;
        
        for( Map.Entry<String,IndexDefinitionEntity> entry : indexDefinitions.entrySet() ) {
        
            // The definitions map key is looked up among docIndexes, which are keyed by field ID,
            // so existing values are matched only when the keys equal field IDs.
            idxValue = docIndexes.get( entry.getKey() );
            
            if( idxValue == null ) {
                // The blank entry takes its field ID from the definition and empty strings for
                // both values, matching how copies normalise nulls. For example, document values
                // for A and definitions A and B give a copy of A and a blank B.
                idxValue = new IndexValue();
                idxValue.setFieldID( entry.getValue().getIndexFieldID() );
                idxValue.setFieldValue( "" );
                idxValue.setDisplayValue( "" );
                docIndexes.put( entry.getKey(), idxValue );
            }
        }
        
        // The order follows HashMap iteration, not the document's order or the definitions' order.
        return new ArrayList<IndexValue>( docIndexes.values() );
    }
    
    /**
     * Copies each non-null IndexValue into a new instance keyed by field ID; a null or empty index
     * list gives an empty map.
     */
    private static Map<String,IndexValue> _copyIndexes(DocumentEntity document) 
    {
        final List<IndexValue> indexes = document.getIndexes();
        // Sizing to the list length, or 16 when there is no list, affects only capacity; an empty
        // list gives capacity 0, which HashMap accepts.
        final HashMap<String,IndexValue> idxMap = new HashMap<String,IndexValue>( indexes == null ? 16 : indexes.size() );
        
        if( indexes != null ) {
        
            IndexValue copyIdxValue = null;
        
            for( IndexValue idxValue : indexes ) {
                
                if( idxValue != null ) {
                    // New objects are made so that later changes, such as the blank-value
                    // normalisation below, do not touch the entity's list.
                    copyIdxValue = new IndexValue( idxValue.getFieldID(), idxValue.getFieldValue(), idxValue.getDisplayValue() );
                    
                    if( copyIdxValue.getFieldValue() == null ) {
                        copyIdxValue.setFieldValue( "" );
                    }
                    if( copyIdxValue.getDisplayValue() == null ) {
                        copyIdxValue.setDisplayValue( "" );
                    }
                    // A later value with the same field ID replaces the earlier one, so only the
                    // last duplicate reaches the engine.
                    idxMap.put( idxValue.getFieldID(), copyIdxValue );
                }
            }
        }
        return idxMap;
    }
    
    /**
     * Convers the supplied list of {@link IndexValue} instances into an XML
     * document than can be used to extract indexes from an XML instance.
     * 
     * @param indexes The indexes to be added to the XML document.
     * 
     * @return  A {@link Document} containing the supplied indexes as a list.
     */
    private static Document _toXml(List<IndexValue> indexes) 
        throws IOException, ParserConfigurationException, SAXException
    {
        // Uses the same serializer whose format _readIndexes deserializes from the engine's
        // output, so the template and the results share one XML shape.
        final IndexValueListWrapper wrapper = new IndexValueListWrapper();
        wrapper.setIndexValueList( indexes );
        
        final byte[] indexesXMLSrc = SerializationUtil.serialize( wrapper );
        try( InputStream input = new ByteArrayInputStream( indexesXMLSrc ) ) {
            // The byte stream is closed after parsing; a parse failure propagates as SAXException
            // or IOException.
            return XslTransformationJob.parseXml( input );
        }
    }
    
    /**
     * Relies on the serialized shape: the root's children are elements named index, each holding a
     * fieldID element.
     */
    private static void _addXPathMappings(Document indexesXml, List<XPathFieldMapping> mappings) {
        
        // Keyed by captureFieldId; duplicate keys make toMap throw IllegalStateException.
        final Map<String, XPathFieldMapping> mappingsMap = mappings.stream().collect(
                Collectors.toMap(
                        XPathFieldMapping::getCaptureFieldId,
                        mapping -> mapping
                )
            );
    
        Node indexNode = null;
        Node fieldIdNode = null;
        NodeList indexChildren = null;
        
        Element xpathElement = null;
        String fieldId = null;
        XPathFieldMapping fieldMapping = null;
        
        final NodeList children = indexesXml.getDocumentElement().getChildNodes();
        if( children != null && children.getLength() > 0 ) {
        
            for (int i=0; i < children.getLength(); i++) {
                
                indexNode = children.item( i );
            
                // The node type check skips text and whitespace nodes between elements.
                if( indexNode.getNodeType() == Node.ELEMENT_NODE && "index".equals( indexNode.getNodeName() ) ) {

                    indexChildren = indexNode.getChildNodes();
                    
                    if( indexChildren != null && indexChildren.getLength() > 0 ) {
                    
                        for (int j=0; j < indexChildren.getLength(); j++) {
                            
                            fieldIdNode = indexChildren.item( j );
                            
                            if( fieldIdNode.getNodeType() == Node.ELEMENT_NODE && "fieldID".equals( fieldIdNode.getNodeName() ) ) {
                            
                                // The whole text content of fieldID is the key, without trimming,
                                // so it must match the captureFieldId exactly.
                                fieldId = fieldIdNode.getTextContent();
                                fieldMapping = mappingsMap.get( fieldId );
                                
                                // For example, an index whose fieldID is F1, with a mapping from
                                // F1 to /a/b, gains a last child <_xpath>/a/b</_xpath>; an index
                                // with no mapping is left as it is.
                                if( fieldMapping != null ) {
                                    xpathElement = indexesXml.createElement( "_xpath" );
                                    xpathElement.setTextContent( fieldMapping.getXpathExpression() );
                                    indexNode.appendChild( xpathElement );
                                }
                                
                                //We found the fieldID child node and applied the mapping.
                                //No need to process this index value anymore.
                                break;
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Reads and parses the index values extracted from the XPath expressions 
     * defined by {@link XslTransformationJob#getXPathFieldMappings()}.
     * Date, Integer and Float index values are normalised into a fixed format.
     * 
     * 
     * @param xsltJob            The XSLT job being run.
     * @param indexDefinitions   The index definitions to map the field values from. The entries are mapped from IndexDefinitionEntity.fieldID() -> IndexDefinitionEntity.
     * @param results            The result returned from the XML capture engine in XML format
     * 
     * @return  The parsed list of {@link IndexValue} instances.
     */
    private static List<IndexValue> _readIndexes(
            XslTransformationJob xsltJob,
            Map<String, IndexDefinitionEntity> indexDefinitions,
            String results
        )
        throws XslTransformationException
    {
        // The engine's stdout is encoded to UTF-8 bytes, although the String itself was decoded
        // from the pipe with the platform charset.
        final byte[] indexesBytes = results.getBytes( StandardCharsets.UTF_8 );
        
        List<IndexValue> iValues = null;
        
        if( indexesBytes != null ) {
            // Deserialization yields fresh IndexValue objects, which are normalised in place
            // below.
            final IndexValueListWrapper wrapper = SerializationUtil.deserialize( IndexValueListWrapper.class, indexesBytes );
            iValues = wrapper.getIndexValueList();
            
            // Rebuilt here from the job rather than passed in. The same duplicate-key rule
            // applies, and the IllegalStateException reaches the catch in mapXPathExpressions,
            // where it is wrapped.
            final Map<String, XPathFieldMapping> mappingsMap = xsltJob.getXPathFieldMappings().stream().collect(
                    Collectors.toMap(
                            XPathFieldMapping::getCaptureFieldId,
                            mapping -> mapping
                    )
                );
            
            String parsedValue = null;
            IndexDefinitionEntity idxDef = null;
            
            for( IndexValue idxValue : iValues ) {
                
                parsedValue = null;
                
                if( idxValue != null ) {
                    
                    // The definition is found by field ID. A value with no definition gets a null
                    // mapping and a null definition, so _readIndex returns null and the value
                    // stays exactly as the engine produced it.
                    idxDef = indexDefinitions.get( idxValue.getFieldID() );
                    parsedValue = _readIndex( xsltJob, idxDef == null ? null : mappingsMap.get(idxDef.getIndexFieldID()), idxDef, idxValue );
                    
                    // A null result leaves the engine's text unchanged, including blank values
                    // and, when the job does not fail on parsing errors, unparseable ones.
                    if( parsedValue != null ) {
                        idxValue.setFieldValue( parsedValue );
                    }
                }
            }
        }
        if( iValues == null ) {
            iValues = new ArrayList<>();
        }
        
        return iValues;
    }
    
    /**
     * Returns the normalised text for one value, or null to keep the original. Alpha-numeric
     * values come back trimmed; date, numeric and float values go first through the configured
     * pattern and then through fixed fallback parsers; any other data type yields null.
     */
    private static String _readIndex(
            XslTransformationJob xsltJob,
            XPathFieldMapping mapping,
            IndexDefinitionEntity idxDef,
            IndexValue idxValue
    ) 
        throws XslTransformationException
    {
        String parsedValue = null;
        String fieldValue = null;
        
        // A missing definition, a null value or a value that is blank after trimming all return
        // null without logging. The trimmed text is what every parser below receives.
        if( idxValue != null && idxDef != null && (fieldValue=idxValue.getFieldValue()) != null && (fieldValue=fieldValue.trim()).length() > 0 ) {
            
            //Normalise the date, integer and float values based on the defined format patterns.
            if( IndexDefinitionEntity.FT_ALPHA_NUMERIC.equals( idxDef.getDataType() ) ) {
            
                parsedValue = fieldValue;
            
            } else if( IndexDefinitionEntity.FT_DATE.equals( idxDef.getDataType() ) ) {
            
                parsedValue = _readDateIndex( xsltJob, mapping, fieldValue );
            
            } else if( IndexDefinitionEntity.FT_NUMERIC.equals( idxDef.getDataType() ) ) {
                
                parsedValue = _readNumberIndex( xsltJob, mapping, fieldValue );
            
            } else if( IndexDefinitionEntity.FT_FLOAT.equals( idxDef.getDataType() ) ) {
            
                parsedValue = _readFloatIndex( xsltJob, mapping, fieldValue );
            }
            
            // Reached when no pattern was configured, when the pattern failed and the job does not
            // fail on parsing errors, or when the type has no parser.
            if( parsedValue == null ) {
            
                //Fall back to the default parsers for date and number strings
                try {
                    if( IndexDefinitionEntity.FT_DATE.equals( idxDef.getDataType() ) ) {
                        // For dates, the result of DateUtil.parseDateTime is converted with
                        // Date.from and written by DateUtil.toUTCString, the same output form the
                        // pattern path uses.
                        parsedValue = DateUtil.toUTCString( Date.from( DateUtil.parseDateTime( fieldValue ) ) );
                    } else if( IndexDefinitionEntity.FT_NUMERIC.equals( idxDef.getDataType() ) ) {
                        // Long.parseLong accepts only a plain integer with an optional sign: 42
                        // becomes 42, while 42.0 or 1,000 throw and go to the catch.
                        parsedValue = String.valueOf( Long.parseLong( fieldValue ) );
                    } else if( IndexDefinitionEntity.FT_FLOAT.equals( idxDef.getDataType() ) ) {
                        // Double.parseDouble writes back Java's canonical form, so 3 becomes 3.0
                        // and 1e3 becomes 1000.0.
                        parsedValue = String.valueOf( Double.parseDouble( fieldValue ) );
                    }
                }
                catch( Throwable t ) {
                    // The failure is always logged as a warning with the data type name. With
                    // isFailOnParsingErrors it is thrown; otherwise null keeps the original text.
                    final String message = MessageFormat.format(
                        XSLTRANSFORMATION_BUNDLE.getString( "FAILED_TO_PARSE_VALUE" ),
                        fieldValue,
                        _getDataTypeString( idxDef.getDataType() )
                    );
                    LOGGER.log( Level.WARNING, message, t );
                    if( xsltJob.isFailOnParsingErrors() ) {
                        throw new XslTransformationException( message, t );
                    }
                    parsedValue = null;
                }
            }
        }
        
        return parsedValue;
    }
    
    /**
     * Parses a date with the mapping's pattern or, when that is blank, the job's default. It
     * returns the UTC string, or null when neither pattern is set or parsing fails without
     * failOnParsingErrors.
     */
    private static String _readDateIndex(XslTransformationJob xsltJob, XPathFieldMapping mapping, String fieldValue)
        throws XslTransformationException
    {
        // The mapping is null when the value's definition has no XPath mapping, so only the job
        // default can apply.
        String dateFormatString = mapping == null ? null : mapping.getParsingFormat();
        if( dateFormatString == null || (dateFormatString=dateFormatString.trim()).length() == 0 ) {
            dateFormatString = xsltJob.getDefaultDateFormat();
        }
        
        if( dateFormatString != null && (dateFormatString=dateFormatString.trim()).length() > 0 ) {
            try {
                final DateFormat dateFormat = FormatUtilities.createDateFormat( xsltJob.getDefaultLocale(), dateFormatString );
                // DateFormat.parse reads from the start of the text and may not use all of it, so
                // input with extra text after a complete date can still succeed.
                final Date dateValue = dateFormat.parse( fieldValue );
                //Return the date in the UTC timezone
                return DateUtil.toUTCString( dateValue );
            }
            catch( Throwable t ) {
                final String message = MessageFormat.format(
                    XSLTRANSFORMATION_BUNDLE.getString( "FAILED_TO_PARSE_DATE_TIME" ),
                    fieldValue,
                    dateFormatString
                );
                // When a failed pattern parse is not thrown, the caller retries the value with
                // DateUtil.parseDateTime.
                LOGGER.log( Level.WARNING, message, t );
                if( xsltJob.isFailOnParsingErrors() ) {
                    throw new XslTransformationException( message, t );
                }
            }
        }
        
        return null;
    }
    
    /**
     * Same pattern selection as for dates, using the job's default number format.
     */
    private static String _readNumberIndex(XslTransformationJob xsltJob, XPathFieldMapping mapping, String fieldValue) 
        throws XslTransformationException
    {
        String numberFormatString = mapping == null ? null : mapping.getParsingFormat();
        if( numberFormatString == null || (numberFormatString=numberFormatString.trim()).length() == 0 ) {
            numberFormatString = xsltJob.getDefaultNumberFormat();
        }
        
        if( numberFormatString != null && (numberFormatString=numberFormatString.trim()).length() > 0 ) {
            try {
                final NumberFormat numberFormat = FormatUtilities.createNumberFormat( xsltJob.getDefaultLocale(), numberFormatString );
                // NumberFormat.parse, like DateFormat.parse, may stop before the end of the text.
                final Number numberValue = numberFormat.parse( fieldValue );
                // longValue truncates toward zero, so a parsed 12.7 is stored as 12 and -3.9 as
                // -3.
                return String.valueOf( numberValue.longValue() );
            }
            catch( Throwable t ) {
                final String message = MessageFormat.format(
                    XSLTRANSFORMATION_BUNDLE.getString( "FAILED_TO_PARSE_NUMBER" ),
                    fieldValue,
                    numberFormatString
                );
                LOGGER.log( Level.WARNING, message, t );
                if( xsltJob.isFailOnParsingErrors() ) {
                    throw new XslTransformationException( message, t );
                }
            }
        }
        
        return null;
    }
    
    /**
     * Float counterpart, with the same pattern selection and the job's default float format.
     */
    private static String _readFloatIndex(XslTransformationJob xsltJob, XPathFieldMapping mapping, String fieldValue)
        throws XslTransformationException
    {
        String floatFormatString = mapping == null ? null : mapping.getParsingFormat();
        if( floatFormatString == null || (floatFormatString=floatFormatString.trim()).length() == 0 ) {
            floatFormatString = xsltJob.getDefaultFloatFormat();
        }
        
        if( floatFormatString != null && (floatFormatString=floatFormatString.trim()).length() > 0 ) {
            try {
                final NumberFormat numberFormat = FormatUtilities.createNumberFormat( xsltJob.getDefaultLocale(), floatFormatString );
                final Number numberValue = numberFormat.parse( fieldValue );
                // doubleValue always yields decimal text, so a parsed Long 7 is stored as 7.0.
                return String.valueOf( numberValue.doubleValue() );
            }
            catch( Throwable t ) {
                final String message = MessageFormat.format(
                    XSLTRANSFORMATION_BUNDLE.getString( "FAILED_TO_PARSE_FLOAT" ),
                    fieldValue,
                    floatFormatString
                );
                LOGGER.log( Level.WARNING, message, t );
                if( xsltJob.isFailOnParsingErrors() ) {
                    throw new XslTransformationException( message, t );
                }
            }
        }
        
        return null;
    }
    
    /**
     * Names the type in parse-failure messages; alpha-numeric and any other or null type give
     * Unknown.
     */
    private static String _getDataTypeString(Integer dataType) {
        if( IndexDefinitionEntity.FT_NUMERIC.equals( dataType ) ) {
            return "Numeric";
        } else  if( IndexDefinitionEntity.FT_DATE.equals( dataType ) ) {
            return "Date";
        } else if( IndexDefinitionEntity.FT_FLOAT.equals( dataType ) ) {
            return "Float";
        } else {
            return "Unknown";
        }
    }
    
    /**
     * The directory where the capture transformation JAR files are deployed.
     * @return {@link File} instance representing the directory where the XML
     * transformation JAR files and java.policy file are deployed.
     */
    private static File _getCaptureTransformationDirectory() {
        // The command builders use this as both the installation directory and the jar directory.
        return new File( System.getProperty( "oracle.odc.xslt_path" ) );
    }
    
    /**
     * Gets the directory where the third party jar files are deployed.
     * 
     * @return  The directory where the third party jar files are deployed.
     */
    private static File _getThirdPartyJarDirectory() {
        return new File( System.getProperty( "capture_third_party_jar" ) );
    }
    
    /**
     * The Java Command to invoke. If the JAVA_HOME environment variable is not
     * set, then the Java Command is just "java". Otherwise, the Java Command
     * is the file "JAVA_HOME/bin/java".
     * 
     * @return  The Java Command to invoke when launching new Java Processes.
     */
    private static String _getJavaCommand() {
        try {
            // A blank JAVA_HOME counts as unset. A getCanonicalPath failure also falls back to
            // plain java, which the operating system looks up on the PATH.
            String javaHome = System.getenv( "JAVA_HOME" );
            
            if( javaHome != null && (javaHome=javaHome.trim()).length() > 0 ) {
                // The path is canonicalised but not checked for existence, so a wrong JAVA_HOME
                // shows up as an IOException from ProcessBuilder.start.
                return new File( new File( javaHome, "bin" ), "java" ).getCanonicalPath();
            }
        }
        catch( Throwable t ) {
            //Unable to resolve the Java command from JAVA_HOME
        }
        
        //If java home is not set, then just try and use the default java command
        return "java";
    }
    
    /**
     * The name of the Java policy file (java.policy).
     * @return  The name of the java policy file
     */
    private static String _getCaptureJavaPolicyFilename() {
        return "java.policy";
    }
    
    /**
     * The Java class to invoke that runs the XSL transformation.
     * (oracle.odc.xsltransformation.XslTransformationEngine).
     * 
     * @return  The Java class name to invoke.
     */
    private static String _getTransformationEngineClassname() {
        return "oracle.odc.xsltransformation.XslTransformationEngine";
    }
    
    /**
     * The Java class to invoke that evaluates XPath expressions against an XML document.
     * 
     * @return  The Java class name to invoke.
     */
    private static String _getXPathEngineClassname() {
        return "oracle.odc.xsltransformation.XslTransformationXPathEngine";
    }
    
    /**
     * The XML Transform Engine Jar file (oracle.oddc.xslt-engine.jar).
     * @return  The name of the JAR file implementing the JAXP interfaces and classes.
     */
    private static String _getCaptureEngineJarFilename() {
        return "oracle.oddc.xslt-engine.jar";
    }
    
    /**
     * The JAR files to be added to the classpath so that the
     * XSLT stylesheet can apply additional features from saxon and other
     * XML processors.
     * 
     * @return  A list of JAR filenames to add to the classpath.
     */
    private static List<String> _getJarFilenames(XslTransformationProcessor processor) {
        //Saxon Jar files are named from the processor name and version: <name>-<version>.jar
        
        final List<String> jarFilenames = new ArrayList<>( 2 );
        
        // Only processors whose name starts with Saxon-HE add a jar, named name-version.jar; for
        // example, name Saxon-HE with version 12.2 gives Saxon-HE-12.2.jar. Other processors add
        // nothing beyond the engine jar.
        if( processor.getProcessorName().startsWith( "Saxon-HE" ) ) {
            jarFilenames.add(
                    processor.getProcessorName() +
                    "-" +
                    processor.getProcessorVersion() +
                    ".jar"
                );
        }
        
        //Saxon-HE 12.2 additionally needs the xmlresolver jar file
        if( XslTransformationProcessor.Saxon_HE_12_2.getProcessorName().equals( processor.getProcessorName() ) &&
            XslTransformationProcessor.Saxon_HE_12_2.getProcessorVersion().equals( processor.getProcessorVersion() ) )
        {
            // Added only when both the name and the version equal those of Saxon_HE_12_2.
            jarFilenames.add( "xmlresolver-6.0.17.jar" );
        }
         
        // At most two names, matching the initial capacity.
        return jarFilenames;
    }
    
    /**
     * Null checks only; the contents of the documents are not inspected.
     */
    private static void _validateTransformArguments(XslTransformationJob xsltJob, Document xsltDocument, Document xmlDocument) {
        if( xsltJob == null ) {
            throw new NullPointerException( "The XslTransformationJob argument cannot be null" );
        }
        if( xsltDocument == null ) {
            throw new NullPointerException( "The XSLT document argument cannot be null" );
        }
        if( xmlDocument == null ) {
            throw new NullPointerException( "The XML document argument cannot be null" );
        }
    }
    
    private static void _validateXPathArguments(XslTransformationJob xsltJob, Map<String, IndexDefinitionEntity> indexDefinitions, DocumentEntity document, Document xmlDocument) {
        if( xsltJob == null ) {
            throw new NullPointerException( "The XslTransformationJob argument cannot be null" );
        }
        if( indexDefinitions == null ) {
            throw new NullPointerException( "The IndexDefinitionEntity list argument cannot be null" );
        }
        if( indexDefinitions.size() == 0 ) {
            throw new IllegalArgumentException( "The IndexDefinitionEntity list argument cannot be empty" );
        }
        if( document == null ) {
            throw new NullPointerException( "The Document entity argument cannot be null" );
        }
        if( xmlDocument == null ) {
            throw new NullPointerException( "The XML document argument cannot be null" );
        }
        
        final List<XPathFieldMapping> mappings = xsltJob.getXPathFieldMappings();
        if( mappings == null || mappings.size() == 0 ) {
            throw new IllegalArgumentException( "The XslTransformationJob argument does not define any XPath mappings" );
        }
    }
    
    /**
     * Serialises a DOM to a file with an identity Transformer, since newTransformer with no
     * stylesheet copies its input. It writes through a UTF-8 writer, and the
     * writer is closed even when transform fails.
     */
    private static void _saveTo(File file, Document document)
        throws IOException, TransformerException
    {
        try (Writer writer = Files.newBufferedWriter( file.toPath(), StandardCharsets.UTF_8 )) {
            final Transformer transformer = TransformerFactory.newInstance().newTransformer();
            Source input = new DOMSource(document);
            Result output = new StreamResult(writer);
            transformer.transform(input, output);
        }
    }
    
    /**
     * Writes the parameters file as lines of "name"="value" with trimmed text. Parameters that are
     * null, have no value object, have a blank name or resolve to null or blank text are left out.
     * For example, name title with resolved value "  Inv 1 " becomes the line "title"="Inv 1".
     */
    private static void _saveTo(
            BatchEntity      batchEntity,
            DocumentEntity   documentEntity,
            XslTransformationJob xsltJob,
            File file,
            List<XslTransformationParameter> params,
            Map<String,IndexDefinitionEntity> indexDefinitions,
            Map<String,IndexValue> documentIndexes
        )
        throws IOException, TransformerException, XslTransformationException
    {
        try (Writer writer = Files.newBufferedWriter( file.toPath(), StandardCharsets.UTF_8 ) ) {
            
            String pNameStr = null;
            String pValueStr = null;
            XslTransformationParameterValue pValue = null;
        
            for( XslTransformationParameter param : params ) {
                if( param != null && (pValue=param.getParameterValue()) != null && 
                    (pNameStr=param.getParameterName()) != null && (pNameStr=pNameStr.trim()).length() > 0 ) {
                    
                    // The value object resolves the actual text from the batch, document, job and
                    // index maps; an XslTransformationException from it stops writing and
                    // propagates.
                    pValueStr = pValue.getParameterValue( 
                            batchEntity, 
                            documentEntity,
                            pNameStr, 
                            xsltJob, 
                            indexDefinitions, 
                            documentIndexes
                    );
                    if( pValueStr != null && (pValueStr=pValueStr.trim()).length() > 0 ) {
                        writer.append( "\"" ).append( pNameStr ).append( "\"" );
                        writer.append( "=" );
                        writer.append( "\"" ).append( pValueStr ).append( "\"" );
                        // System.lineSeparator makes the line ending follow the host platform.
                        writer.write( System.lineSeparator() );
                    }
                }
            }
            writer.flush();
        }
    }
    
    /**
     * Directory names are capture_ followed by eight random characters.
     */
    private static String _randomName() {
        return "capture_" + _randomName( null );
    }
    
    private static String _randomName(String extension) {
        // The first eight characters of a UUID's string form are the hex digits of its first
        // group, giving 32 bits of randomness per name; toLowerCase keeps the case fixed.
        final String name = UUID.randomUUID().toString().substring(0,8).toLowerCase();
        
        // A null or blank extension gives the bare stem; otherwise the trimmed extension is
        // appended in lower case, so .XSL becomes .xsl.
        if( extension == null || (extension=extension.trim()).length() == 0 ) {
            return name;
        } else {
            return name + extension.toLowerCase();
        }
    }
    
    /**
     * Removes the specified file or directory.
     * 
     * @param path The path pointing to the file or directory to be deleted.
     * @param delDir Whether to delete a directory or a file.
     * @return <code>true</code> if the file/directory was removed successfully, otherwise <code>false</code>.
     * @throws IOException if unable to remove the resource. 
     */
    private static boolean _remove(Path path, boolean delDir) throws IOException {
        
        // Returns false for a null or missing path. For a directory it removes the children depth
        // first and stops at the first child that cannot be removed. With delDir false only files
        // are deleted, every directory is left in place, and the result can still be true.
        if( path != null && Files.exists( path ) ) {
            if( Files.isDirectory( path ) ) {

                //First recursively delete all the child files and folders
                boolean value = true;

                // The listing is collected into a list before deleting, so the loop does not walk
                // a directory stream while its entries disappear.
                final List<Path> children;
                try( Stream<Path> entries = Files.list( path ) ) {
                    children = entries.collect( Collectors.toList() );
                }
                for( Path p : children ) {
                    if( !_remove( p, delDir ) ) {
                        value = false;
                        break;
                    }
                }
                
                //If all the child paths were deleted, then delete the directory itself
                if( value && delDir ) {
                    // deleteIfExists throws DirectoryNotEmptyException if an entry appeared in the
                    // directory after the listing.
                    value = Files.deleteIfExists( path );
                }

                return value;

            } else {
                return Files.deleteIfExists( path );
            }
        }
        
        return false;
    }
    
    /**
     * Background thread that copies everything a Reader yields into an in-memory buffer until
     * stopped. The caller starts it, calls terminate, and then reads contents.
     */
    private static class ProcessReader extends Thread {
    
        /**
         * volatile so that the false written by terminate on the caller's thread is seen by the
         * reading loop.
         */
        private volatile boolean running;
        private Reader reader;
        private StringBuilder buffer;
        /**
         * Counted down once when run ends, normally or through an exception, so that terminate can
         * wait for completion.
         */
        private CountDownLatch done;
        
        private ProcessReader(Reader reader) {
            this.reader = reader;
            this.buffer = new StringBuilder();
            this.running = true;
            this.done = new CountDownLatch( 1 );
        }
        
        private boolean isRunning() {
            return this.running;
        }
        
        private void terminate() {
            this.running = false;
            // interrupt is sent in case the thread is blocked; whether a read responds to it
            // depends on the underlying stream.
            interrupt();
            // Waits at most three 100 ms slices, about 300 ms, and then returns even if the thread
            // is still running. When the latch reaches zero, the buffer's contents also become
            // visible to the caller.
            for( int count = 0; isAlive() && count < 3; count++ ) {
                try {
                    if( done.await(100L, TimeUnit.MILLISECONDS) ) {
                        return;
                    }
                }
                catch( Throwable ignore ) {
                }
            }
        }
        
        /**
         * Returns a snapshot of the text read so far; empty when nothing was read.
         */
        private String contents() {
            return this.buffer.toString();
        }
        
        @Override
        public void run() {
            try {
                final int bufferSize = 8192;
                int length = 0;
                final char[] buff = new char[bufferSize];
                
                while( isRunning() ) {
                    // The inner loop copies chunks of up to 8192 characters until read returns -1
                    // at end of stream, or 0. The outer loop then repeats the read while running
                    // is true, which ends after terminate.
                    while( (length=reader.read(buff, 0, buff.length)) > 0 ) {
                        buffer.append( buff, 0, length );
                    }
                }
            } catch( Throwable t ) {
                //Exit cleanly
                t.printStackTrace();
            }
            // Reached on every exit path, since the catch takes any Throwable, so the latch always
            // opens.
            done.countDown();
        }
    }
}
