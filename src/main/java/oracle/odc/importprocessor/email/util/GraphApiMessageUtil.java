/*
 * Saves a Microsoft Graph message to disk, either as given body text or as EML fetched through
 * Graph. Each save is timed under the same DMS noun path, metric name and resource bundle as
 * ExchangeMessageUtil. Both methods use the message and job name fixed in the constructor.
 */
package oracle.odc.importprocessor.email.util;

import com.microsoft.graph.models.Message;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import oracle.dms.instrument.Noun;
import oracle.dms.instrument.PhaseEvent;
import oracle.odc.exception.CaptureException;
import oracle.odc.importprocessor.email.ms.graph.api.Graph;

public class GraphApiMessageUtil {

  private Graph   graph;
  private Message message;
  private String  jobName;

  public GraphApiMessageUtil( Graph graph, Message message, String jobName )
  {
    this.graph = graph;
    this.message = message;
    this.jobName = jobName;
  }
  
  /**
   * Writes bodyText with FileWriter, which uses the platform default charset, unlike the UTF-16
   * bytes that ExchangeMessageUtil writes.
   */
  public void saveTextMessageBody( File messageFile, String bodyText ) throws CaptureException
  {
      // For gathering DMS metrics
      Noun metrics = Noun.create( ExchangeMessageUtil.DMS_MESSAGE_UTIL + "/" + jobName,
                                  ExchangeMessageUtil.DC_MESSAGEUTIL_METRICS );
      PhaseEvent saveTextBodyProcessingTime = PhaseEvent.create( metrics, "saveTextMessageBody",
                                                                  ExchangeMessageUtil.DMS_LITERALS.getString( "SAVE_MSG_TEXT_BODY_JOB" ) );
      saveTextBodyProcessingTime.deriveMetric( 511 );

      long saveTxtBodyProcessingTimeToken = saveTextBodyProcessingTime.start();
      // Create the writer for the text file
      FileWriter fileWriter = null;
      CaptureException captureException = null;

      try
      {   
          // writing text to file
          fileWriter = new FileWriter( messageFile );
          fileWriter.write( bodyText );
          fileWriter.flush();
      }
      catch( Exception e )
      {
          captureException = new CaptureException( "Error saving message to EML file.", e );
      }
      finally
      {
          // The timer stops in finally, so failed saves are timed too, and it stops before the
          // writer is closed.
          saveTextBodyProcessingTime.stop( saveTxtBodyProcessingTimeToken );
          
          if( fileWriter != null)
          {
                try 
                {
                    // Errors on close are ignored; only creation and write errors reach the
                    // caller.
                    fileWriter.close();
                } 
                catch (Exception e) {}
          }
      }

      if( captureException != null )
          throw captureException;
  }
  
  /**
   * Streams the message's EML from Graph.getMessageInEML, keyed by the message ID and
   * attachmentId, straight into the file and replaces any existing file. Try-with-resources closes
   * the stream. Any failure becomes a CaptureException, and the finally block stops the timer
   * before the caller sees it.
   */
  public void saveMessageBody( File messageBodyFile, String attachmentId ) throws CaptureException
  {
    // For gathering DMS metrics
    Noun metrics = Noun.create( ExchangeMessageUtil.DMS_MESSAGE_UTIL + "/" + jobName,
                                ExchangeMessageUtil.DC_MESSAGEUTIL_METRICS );
    PhaseEvent saveMsgBodyProcessingTime = PhaseEvent.create( metrics, "saveMessageBody",
                                                              ExchangeMessageUtil.DMS_LITERALS.getString( "SAVE_MSG_BODY_JOB" ) );
    saveMsgBodyProcessingTime.deriveMetric( 511 );

    long saveMsgBodyProcessingTimeToken = saveMsgBodyProcessingTime.start();
    try
    {
      try (InputStream is = graph.getMessageInEML(message.getId(), attachmentId)) {
        Files.copy(is, Paths.get(messageBodyFile.getAbsolutePath()), StandardCopyOption.REPLACE_EXISTING);
      }
    }
    catch( Exception e )
    {
      throw new CaptureException( "Error saving message body.", e );
    }
    finally
    {
      saveMsgBodyProcessingTime.stop( saveMsgBodyProcessingTimeToken );
    }
  }
  
}
