/*
 * Saves an Exchange Web Services EmailMessage to disk, either as its body text or as its full MIME
 * content, and strips inline-image references from the body text. Each operation is timed with a
 * DMS PhaseEvent under a noun whose path ends in the job name. Only the three-argument constructor
 * therefore gives per-job metrics; with the two-argument one, the path ends in "null". The
 * resource bundle and path constants are public and are also used by GraphApiMessageUtil.
 */
package oracle.odc.importprocessor.email.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.exception.service.local.ServiceLocalException;
import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.core.service.schema.ItemSchema;
import microsoft.exchange.webservices.data.property.complex.Attachment;
import microsoft.exchange.webservices.data.property.complex.MimeContent;

import oracle.dms.instrument.Noun;
import oracle.dms.instrument.PhaseEvent;
import oracle.odc.exception.CaptureException;

public class ExchangeMessageUtil
{
    private EmailMessage message;
    private Logger       logger;
    private String       jobName;

    /**
     * Loaded once when the class initializes; if the bundle is missing, getBundle throws and the
     * class fails to initialize.
     */
    public static final ResourceBundle DMS_LITERALS           = ResourceBundle
                                                                      .getBundle( "oracle.odc.resources.dms.DMSLiterals" );
    public static final String         DMS_MESSAGE_UTIL       = "/DC/importprocessor/EmailSource/Util/ExchangeMessageUtil";
    public static final String         DC_MESSAGEUTIL_METRICS = "DC_ExchangeMessageUtil";
    
    public ExchangeMessageUtil( EmailMessage message, Logger logger )
    {
        this.message = message;
        this.logger = logger;
    }

    /**
     * This constructor takes the job name used for DMS metrics.
     * 
     * @param message
     * @param logger
     * @param jobName
     */
    public ExchangeMessageUtil( EmailMessage message, Logger logger, String jobName )
    {
        this.message = message;
        this.logger = logger;
        this.jobName = jobName;
    }

    /**
     * Writes the text from extractMessageBody as UTF-16 bytes, which Java encodes big-endian with
     * a leading byte order mark.
     */
    public void saveTextMessageBody( File messageFile ) throws CaptureException
    {
        // For gathering DMS metrics
        Noun metrics = Noun.create( ExchangeMessageUtil.DMS_MESSAGE_UTIL + "/" + jobName,
                                    ExchangeMessageUtil.DC_MESSAGEUTIL_METRICS );
        PhaseEvent saveTxtBodyProcessingTime = PhaseEvent.create( metrics, "saveTextMessageBody",
                                                                  DMS_LITERALS.getString( "SAVE_MSG_TEXT_BODY_JOB" ) );
        saveTxtBodyProcessingTime.deriveMetric( 511 );

        long saveTxtBodyProcessingTimeToken = saveTxtBodyProcessingTime.start();
        // Create the OutputStream for writing
        FileOutputStream fos = null;
        CaptureException captureException = null;

        try
        {
            String textBody = extractMessageBody( message );

            fos = new FileOutputStream( messageFile );
            byte[] textBytes = textBody.getBytes( "UTF-16" );
            fos.write( textBytes );
        }
        catch( Exception e )
        {
            // Only the first failure is kept: a close error is reported only when the write
            // succeeded.
            captureException = new CaptureException( "Error saving message to EML file.", e );
        }
        finally
        {
            if( fos != null )
            {
                try
                {
                    fos.close();
                }
                catch( IOException e )
                {
                    if( captureException == null )
                        captureException = new CaptureException( "Error closing EML file", e );
                }
            }

            // The exception is thrown before the timer is stopped, so only successful saves post a
            // timing.
            if( captureException != null )
                throw captureException;

            // Post metric information on successful execution
            saveTxtBodyProcessingTime.stop( saveTxtBodyProcessingTimeToken );
        }
    }

    /**
     * Fetches the message's full MIME content from the server with load and writes its bytes
     * unchanged to the file. The reload with first-class properties happens only after a
     * successful write, and the message object is left with whichever property set was loaded
     * last.
     */
    public void saveMessageBody( File messageBodyFile ) throws CaptureException
    {
        // For gathering DMS metrics
        Noun metrics = Noun.create( ExchangeMessageUtil.DMS_MESSAGE_UTIL + "/" + jobName,
                                    ExchangeMessageUtil.DC_MESSAGEUTIL_METRICS );
        PhaseEvent saveMsgBodyProcessingTime = PhaseEvent.create( metrics, "saveMessageBody",
                                                                  DMS_LITERALS.getString( "SAVE_MSG_BODY_JOB" ) );
        saveMsgBodyProcessingTime.deriveMetric( 511 );

        long saveMsgBodyProcessingTimeToken = saveMsgBodyProcessingTime.start();
        try
        {
            message.load( new PropertySet( ItemSchema.MimeContent ) );
            MimeContent mc = message.getMimeContent();
            FileOutputStream fos = new FileOutputStream( messageBodyFile );
            try
            {
                fos.write( mc.getContent(), 0, mc.getContent().length );

                // Restore message to first class properties.
                message.load( PropertySet.FirstClassProperties );
            }
            finally
            {
                if( fos != null )
                    fos.close();
                // The timer stops here even when the write fails, but not when load or opening the
                // file throws first.
                saveMsgBodyProcessingTime.stop( saveMsgBodyProcessingTimeToken );
            }
        }
        catch( Exception e )
        {
            // Any failure, including closing the file, is wrapped in one CaptureException.
            throw new CaptureException( "Error saving message body.", e );
        }
    }

    /**
     * Returns the message body with the "[cid:...]" references of inline attachments removed.
     *  
     * @param msg
     * @return the message body
     * @throws ServiceLocalException
     */
    public static String extractMessageBody( EmailMessage msg ) throws ServiceLocalException
    {
        // The method is static, so its timing noun has no job name and its path ends in "/". Each
        // inline attachment's content ID is searched for as the literal text "[cid:ID]", and only
        // its first occurrence is cut out. Example: the body "See [cid:img1] now" with inline ID
        // img1 gives "See  now".
        String body = null;

        Noun metrics = Noun.create( DMS_MESSAGE_UTIL + "/", ExchangeMessageUtil.DC_MESSAGEUTIL_METRICS );
        PhaseEvent extractProcessingTime = PhaseEvent.create( metrics, "extractMessageBody",
                                                              DMS_LITERALS.getString( "EXTRACT_MESSGAE_BODY" ) );
        extractProcessingTime.deriveMetric( 511 );

        long extractProcessingTimeToken = extractProcessingTime.start();
        try
        {

            List<String> inlineAtt  = new ArrayList<String>();

            // Only attachments flagged as inline contribute IDs; the others leave the body
            // untouched.
            for( Attachment att : msg.getAttachments() )
            {
                if( att.getIsInline() )
                    inlineAtt.add( att.getContentId() );
            }
            body = msg.getBody().toString();
            int index = -1;

            for( String str : inlineAtt )
            {
                StringBuffer buf = new StringBuffer();
                buf.append( "[cid:" ).append( str ).append( "]" );
                index = body.indexOf( buf.toString() );
                if( index != -1 )
                    body = body.substring( 0, index ) + body.substring( index + buf.toString().length() );
            }
        }
        finally
        {
            // Stopped in finally, so failed extractions are timed too, unlike failed saves in
            // saveTextMessageBody.
            extractProcessingTime.stop( extractProcessingTimeToken );
        }

        return body;
    }
}
