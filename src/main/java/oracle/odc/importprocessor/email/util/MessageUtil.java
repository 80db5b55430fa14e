/*
 * Wraps one mail message and extracts or saves pieces of it: the plain-text body, the HTML body,
 * the whole message in EML form, a copy with chosen attachments removed, and a received date taken
 * from the first Received header. Body extraction and part removal run through PartProcessor
 * subclasses. process walks a Multipart and calls back processMultipart and processPart, and each
 * subclass keeps its result in its own field, so a fresh instance is created for every call. Each
 * operation is timed by a PhaseEvent that is started before the work and stopped in a finally
 * block. Static base64 helpers round out the class.
 */
package oracle.odc.importprocessor.email.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MailDateFormat;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

import oracle.dms.instrument.Noun;
import oracle.dms.instrument.PhaseEvent;
import oracle.odc.exception.CaptureException;
import oracle.odc.importprocessor.email.PartProcessor;

/**
 * 
 * Utility class for Message operations
 * 
 */
public class MessageUtil {

	/**
	 * The message every instance method reads; the constructors store it as given, with no null
	 * check.
	 */
	private Message message;
	private Logger logger;
	/**
	 * Appended to the metrics path; the two-argument constructor leaves it null, and the path then
	 * ends in "/null".
	 */
	private String jobName;
	
	/**
	 * Loaded when the class is initialised, so a missing bundle makes the class unusable; each
	 * lookup key below must exist or getString throws before its timer starts.
	 */
	private static final ResourceBundle DMS_LITERALS = ResourceBundle.getBundle("oracle.odc.resources.dms.DMSLiterals");  
	private static final String DMS_MESSAGE_UTIL = "/DC/importprocessor/EmailSource/Util/MessageUtil";
	private static final String DC_MESSAGEUTIL_METRICS = "DC_MessageUtil";


	public MessageUtil(Message message, Logger logger) {
		this.message = message;
		this.logger = logger;
	}

	public MessageUtil(Message message, Logger logger,String jobName) {
		this.message = message;
		this.logger = logger;
		this.jobName = jobName;
	}

	/**
	 * Returns the text body of the email.
	 * 
	 * @return Text content of MIME type text/plain
	 * @throws CaptureException
	 */

	public String getTextMessageBody() throws CaptureException {

		// DMS
        final Noun metrics = Noun.create(DMS_MESSAGE_UTIL + "/" + jobName, DC_MESSAGEUTIL_METRICS); 
        final PhaseEvent txtBodyProcessingTime = PhaseEvent.create(metrics, "getTextMessageBody", DMS_LITERALS.getString("TEXT_MSG_BODY_PROCESSING_JOB"));
        txtBodyProcessingTime.deriveMetric(511);
        final long txtBodyProcessingTimeToken = txtBodyProcessingTime.start(); 	

		String bodyText = null;

		try {
			// Three cases: a Multipart is searched for its first text/plain part, a String body is
			// returned as is, and any other content type yields an empty string instead of an
			// error.
			Object content = message.getContent();

			if (content instanceof Multipart) {
				bodyText = new TextBodyProcessor().getTextBody((Multipart) content);
			} else if (content instanceof String) {
				bodyText = (String) message.getContent();
			} else {
				
				bodyText = "";
				logger.info("Unreadable message body content: " + message.getContent().getClass().getName());
			}
			

		} catch (Exception e) {
			// Any exception, checked or not, is wrapped in CaptureException, and the finally block
			// still stops the timer.
			throw new CaptureException("Error extracting text/plain body from message.", e);
		} finally {
			// DMS
			txtBodyProcessingTime.stop(txtBodyProcessingTimeToken);
		}

		return bodyText;
	}

	/**
	 * Stores the text body of the email.
	 * 
	 * @param messageFile EML File
	 * @throws CaptureException 
	 */

	public void saveTextMessageBody(File messageFile) throws CaptureException {

		// The body is read before the file is opened, so an extraction failure leaves the target
		// file untouched.
		String textBody = getTextMessageBody();

		FileOutputStream fos = null;
		CaptureException captureException = null;
		// DMS
        final Noun metrics = Noun.create(DMS_MESSAGE_UTIL + "/" + jobName, DC_MESSAGEUTIL_METRICS); 
        final PhaseEvent saveTxtBodyProcessingTime = PhaseEvent.create(metrics, "saveTextMessageBody", DMS_LITERALS.getString("SAVE_MSG_TEXT_BODY_JOB"));
        saveTxtBodyProcessingTime.deriveMetric(511);
        final long saveTxtBodyProcessingTimeToken = saveTxtBodyProcessingTime.start(); 			
		try {

			fos = new FileOutputStream(messageFile);
			// Java's UTF-16 encoder writes a byte-order mark followed by big-endian units; for
			// example, "Hi" becomes 2 + 2×2 = 6 bytes.
			byte[] textBytes = textBody.getBytes("UTF-16");
			fos.write(textBytes);
			
		} catch (Exception e) {
			// The error is held rather than thrown so that the stream is closed and the timer
			// stopped first; it is thrown at the end of the finally block.
			captureException = new CaptureException("Error saving message to EML file.", e);			
		} finally {

			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					// A close failure is reported only when the write itself succeeded, so the
					// first error is the one the caller sees.
					if (captureException == null) {
						captureException = new CaptureException("Error closing EML file", e);
					}
				}
			}
			// DMS
			saveTxtBodyProcessingTime.stop(saveTxtBodyProcessingTimeToken);
			
			if(captureException != null){
				throw captureException;
			}

		}
	}

	/**
	 * Stores the email as an EML file.
	 * 
	 * @param messageFile EML file
	 * @throws CaptureException 
	 */

	public void saveMessage(File messageFile) throws CaptureException {

		FileOutputStream fos = null;
		CaptureException captureException = null;
		// DMS
        final Noun metrics = Noun.create(DMS_MESSAGE_UTIL + "/" + jobName, DC_MESSAGEUTIL_METRICS); 
        final PhaseEvent saveMessageProcessingTime = PhaseEvent.create(metrics, "saveMessage", DMS_LITERALS.getString("SAVE_MSG_PROCESSING_JOB"));
        saveMessageProcessingTime.deriveMetric(511);
        final long saveMessageProcessingTimeToken = saveMessageProcessingTime.start(); 			
		try {

			fos = new FileOutputStream(messageFile);
			// writeTo emits the headers and the encoded content in RFC 822 form, which is the EML
			// file layout.
			message.writeTo(fos);
			
		} catch (Exception e) {
			captureException = new CaptureException("Error saving message to EML file.", e);
		} finally {

			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					if (captureException == null) {
						captureException = new CaptureException("Error closing EML file", e);
					}
				}
			}
			// DMS
			saveMessageProcessingTime.stop(saveMessageProcessingTimeToken);
			
			if(captureException != null){
				throw captureException;
			}
		}

	}
	
	/**
	 * Stores the message body of the email.
	 * 
	 * @param messageBodyFile Target file
	 * @param externalAttachmentParts List of attachments that should not be part of the exported message body.
	 * @throws CaptureException 
	 */

	public void saveMessageBody(File messageBodyFile, List<Part> externalAttachmentParts) throws CaptureException {

		Message saveMessage = null;
		
		// DMS
        final Noun metrics = Noun.create(DMS_MESSAGE_UTIL + "/" + jobName, DC_MESSAGEUTIL_METRICS); 
        final PhaseEvent saveMessageBodyProcessingTime = PhaseEvent.create(metrics, "saveMessageBody", DMS_LITERALS.getString("SAVE_MSG_BODY_JOB"));
        saveMessageBodyProcessingTime.deriveMetric(511);
        final long saveMessageBodyProcessingTimeToken = saveMessageBodyProcessingTime.start(); 	
        
		try {

			// DMS
			final PhaseEvent saveMessageBodyCloneProcessingTime = PhaseEvent.create(metrics, "saveMessageBodyClone", DMS_LITERALS.getString("SAVE_MSG_CLONE"));
			saveMessageBodyCloneProcessingTime.deriveMetric(511);
			final long saveMessageBodyCloneProcessingTimeToken = saveMessageBodyCloneProcessingTime.start(); 
			// This event times only the getContent call; the copy of the message is made further
			// down.
			Object content = null;
			 
			try {
				content = message.getContent();
			}
			 finally {				
				// DMS
				saveMessageBodyCloneProcessingTime.stop(saveMessageBodyCloneProcessingTimeToken);
			}

			if (content instanceof Multipart) {
				// DMS
				final PhaseEvent saveMessageBodyPartRemovalProcessingTime = PhaseEvent.create(metrics, "saveMessageBodyPartRemoval", DMS_LITERALS.getString("EMAIL_PART_REMOVAL_JOB"));
				saveMessageBodyPartRemovalProcessingTime.deriveMetric(511);
				final long saveMessageBodyPartRemovalProcessingTimeToken = saveMessageBodyPartRemovalProcessingTime.start(); 	
				try{
					// The MimeMessage copy constructor gives an independent message, so parts can
					// be removed without altering the wrapped one. The cast requires a MimeMessage
					// whenever the content is multipart; otherwise the ClassCastException surfaces
					// as a CaptureException.
					saveMessage = new MimeMessage((MimeMessage) message);
					new PartRemovalProcessor().removeParts((Multipart) saveMessage.getContent(), externalAttachmentParts);
				} finally {
					// DMS
					saveMessageBodyPartRemovalProcessingTime.stop(saveMessageBodyPartRemovalProcessingTimeToken);					
				}
			} else {
				// Content that is not multipart has no attachment parts to strip, so the wrapped
				// message is written unchanged.
				saveMessage = message;
			}

			// DMS
			final PhaseEvent saveMessageBodyWriteProcessingTime = PhaseEvent.create(metrics, "saveMessageBodyWrite", DMS_LITERALS.getString("WRITE_MSG_BODY_FILE"));
			saveMessageBodyWriteProcessingTime.deriveMetric(511);
			final long saveMessageBodyWriteProcessingTimeToken = saveMessageBodyWriteProcessingTime.start(); 	
			// The file is opened only after part removal has succeeded; the inner finally closes
			// it and stops the write timer even when writing fails.
			FileOutputStream fos = new FileOutputStream(messageBodyFile);
			try {
			    if(saveMessage instanceof MimeMessage){ 
                    // saveChanges updates headers such as Content-Type to match the edited
                    // multipart before writing; for single-part content it is skipped, so the
                    // existing headers are kept.
                    if (content instanceof Multipart) {
                        ((MimeMessage) saveMessage).saveChanges();
                    }   
                    ((MimeMessage) saveMessage).writeTo(fos);				    
			        
			    } else {
			        // A Message that is not a MimeMessage is written through its DataHandler,
			        // which outputs the content only, without headers.
			        saveMessage.getDataHandler().writeTo(fos);
			    }				
			} finally {
				if (fos != null) {
					fos.close();
				}
				
				// DMS
				saveMessageBodyWriteProcessingTime.stop(saveMessageBodyWriteProcessingTimeToken);
			}			

		} catch (Exception e) {
			throw new CaptureException("Error saving message body.", e);
		} finally {				
			// DMS
			saveMessageBodyProcessingTime.stop(saveMessageBodyProcessingTimeToken);
		}
	}


	/**
	 * Extracts the HTML body from a multipart mail message.
	 * 
	 * @param mp Multipart mail message
	 * @return HTML text of the text/html parts (empty if there are none), null if mp is null
	 * @throws MessagingException
	 * @throws IOException
	 */

	public static String getHtmlMessageBody(Multipart mp) throws MessagingException, IOException {
		// The method is static, so no jobName is available and the metrics path ends at the
		// trailing slash.
		final Noun metrics = Noun.create(DMS_MESSAGE_UTIL + "/", DC_MESSAGEUTIL_METRICS); 
		final PhaseEvent getHtmlMessageBodyProcessingTime = PhaseEvent.create(metrics, "getHtmlMessageBody", DMS_LITERALS.getString("GET_HTML_MESSGAE_BODY"));
		getHtmlMessageBodyProcessingTime.deriveMetric(511);
		final long getHtmlMessageBodyProcessingTimeToken = getHtmlMessageBodyProcessingTime.start(); 
		String htmlText = null;
		        
		try{

			// A null multipart returns null, while a multipart with no text/html part returns an
			// empty string.
			if (mp != null) {
				htmlText = new HtmlBodyProcessor().getBody(mp);
			}
			
		}finally{
			getHtmlMessageBodyProcessingTime.stop(getHtmlMessageBodyProcessingTimeToken);
		}
		
		return htmlText;
	}
	/**
	 * Extracts the Received Date of the message
	 * 
	 * @returns Date
	 * @throws MessagingException 
	 */
	
	public Date getReceivedDate() throws MessagingException{		
		
		// The sent date is the fallback when the Received header is absent, has no semicolon, or
		// carries a date MailDateFormat cannot parse.
		Date receivedDate = message.getSentDate();		 	
		String [] receivedHeaders = message.getHeader("Received");
		if (receivedHeaders != null) {
			List<String> headers = Arrays.asList(receivedHeaders);
			// Only the first Received header is used; relays prepend trace headers, so this is the
			// one added last.
			String text = headers.get(0);			
			try{
				int i = text.lastIndexOf(";");
				if(i == -1){
					return receivedDate;
				}
				// In a Received header the text after the last semicolon is the date, so that tail
				// alone is handed to MailDateFormat.
				String dateStr = text.substring(i+1);				
				receivedDate = new MailDateFormat().parse(dateStr);
				
			}catch(ParseException e){
				return receivedDate;
			}
		} 
		
		return receivedDate;
	 }

	
	/**
	 * Keeps the content of the first text/plain part the walk reaches; later text/plain parts are
	 * ignored because bodyText is already set.
	 */
	private class TextBodyProcessor extends PartProcessor {

		private String bodyText = null;

		/**
		 * Extracts the body text from the first part with MIME type text/plain.
		 * 
		 * @param mp Multipart mail message
		 * @return Body text of the text/plain part; blank if there is none
		 * @throws MessagingException
		 * @throws IOException
		 */
		public String getTextBody(Multipart mp) throws MessagingException, IOException {
			process(mp);

			return bodyText == null ? "" : bodyText;
		}

		/**
		 * Does nothing at the multipart level; only processPart collects text.
		 */
		protected void processMultipart(Multipart multipart) throws MessagingException, IOException {
			
		}

		protected void processPart(Part part) throws MessagingException, IOException {

			if (bodyText == null && part.isMimeType("text/plain")) {
				try {
					// For a text part getContent returns a String decoded with the part's charset,
					// and an unknown charset raises UnsupportedEncodingException.
					bodyText = (String) part.getContent();
				} catch (UnsupportedEncodingException uex) { 
					// Unsupported charset: read the raw stream line by line instead
					try {
					    
						// Reads the transfer-decoded stream with the platform default charset.
						// readLine drops line terminators, so the lines are joined with no
						// separator; for example, "a\r\nb" becomes "ab".
						InputStream inputStream = part.getInputStream();
						InputStreamReader isReader = new InputStreamReader(inputStream);
						try (BufferedReader reader = new BufferedReader(isReader)) {
						StringBuffer sb = new StringBuffer();
						String str;
						while ((str = reader.readLine()) != null) {
							sb.append(str);
						}
						bodyText = sb.toString();						
						}
					} catch (Exception e) {
						throw e;
					}
				}
			}
		}
	}

	private class PartRemovalProcessor extends PartProcessor {		
	   
		/**
		 * Set by removeParts before the walk starts; entries are compared with body parts by
		 * filename only.
		 */
		List<Part> partsToRemove;
		
		void removeParts(Multipart rootPart, List<Part> parts) throws MessagingException, IOException{
			partsToRemove = parts;
			process(rootPart);
		}
		
        protected void processMultipart(Multipart multipart) throws MessagingException {
            int bodyPartCount = multipart.getCount();            
            // Walks from the last index down so that removing a part doesn't shift the indices
            // still to visit. For example, with 3 parts and index 1 removed, index 0 is unchanged.
            for (int partIdx = bodyPartCount-1 ; partIdx >= 0 ; partIdx--) {
                if(isPartToRemove(multipart.getBodyPart(partIdx))){
                	multipart.removeBodyPart(partIdx);
                }
            }           
        }
        
        /**
         * A part is removed when it has a filename equal (case-sensitive) to the non-null filename
         * of any listed part. Parts without a filename are always kept, and all parts sharing a
         * listed name are removed.
         */
        private boolean isPartToRemove(BodyPart bodyPart) throws MessagingException{
       
        	boolean remove = false;
        	final String bodyPartFilename = bodyPart.getFileName();            
            if(bodyPartFilename!=null){
                int partCount = partsToRemove.size();
                for(int partIdx = 0; partIdx < partCount; partIdx++){
                    if(partsToRemove.get(partIdx).getFileName() != null && partsToRemove.get(partIdx).getFileName().equals(bodyPartFilename)){
                    	remove = true;
                    	break;
                    }
                }
            }
            
            return remove;
        }

		@Override
		protected void processPart(Part part) {			
			// Do nothing since implementing processMultipart			
		}
	}

	/**
	 * Appends the content of every text/html part in walk order, unlike TextBodyProcessor, which
	 * keeps only the first match. It starts as "", so a multipart with no HTML part gives an empty
	 * string. The class is static so the static getHtmlMessageBody can create it.
	 */
	private static class HtmlBodyProcessor extends PartProcessor {
		private String htmlBody = "";

		/**
		 * Collects the HTML body from a multipart mail message.
		 * 
		 * @param mp Multipart object
		 * @return htmlBody
		 * @throws MessagingException
		 * @throws IOException
		 */
		public String getBody(Multipart mp) throws MessagingException, IOException {
			process(mp);
			return htmlBody;
		}

		/**
		 * Skip the multipart and process the underlying parts
		 */
		protected void processMultipart(Multipart multipart) throws MessagingException, IOException {
			// Going a level lower
		}

		/**
		 * Invoked for a single part level.
		 */
		protected void processPart(Part part) throws MessagingException, IOException {
			Object content;

			// check if the content is HTML:
			if (part.isMimeType("text/html")) {
				// append the text to the htmlBody variable
				content = part.getContent();
				if (content != null) {
					htmlBody += (String) content;
				}
				
			}
		}
	}
	
	/**
	 * The input's bytes use the platform default charset. The buffer is sized to the encoded
	 * length, which is at least the decoded length because every 4 characters decode to at most 3
	 * bytes. The result is trimmed to the n bytes returned by one read, and the decoded text is
	 * printed to standard output.
	 */
	public static byte[] decode( String encodedStr ) throws MessagingException, IOException {
		ByteArrayInputStream bais = new ByteArrayInputStream( encodedStr.getBytes() );
		InputStream base64InputStream = MimeUtility.decode(bais, "base64");

		byte[] tmp = new byte[encodedStr.getBytes().length];
		int n = base64InputStream.read( tmp );
		byte[] res = new byte[ n ];
		System.arraycopy( tmp, 0, res, 0, n );
		System.out.println("decoded String " + new String(res) );
		return res;
	}

	/**
	 * close must come before toString because it flushes the last partial group with '=' padding;
	 * for example, 5 bytes give ceil(5/3)×4 = 8 characters. The MIME encoder also breaks long
	 * output into lines.
	 */
	public static String encode(byte[] data ) throws MessagingException, IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		OutputStream base64OutputStream = MimeUtility.encode( baos, "base64" );
		base64OutputStream.write( data );
		base64OutputStream.close();
		System.out.println("encoded String " + baos.toString() );
		return  baos.toString();
	}
}
