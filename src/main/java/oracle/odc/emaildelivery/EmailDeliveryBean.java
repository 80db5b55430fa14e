/*
 * Sends one plain-text email for each JMS map message taken from the delivery queue. For every
 * message it reads the SMTP user and password from a new ODCSystemMBeanImpl. It reads host, port,
 * sender, SSL, STARTTLS and debug flags from the injected SystemManagerSession. From these it
 * builds a JavaMail Session, then fills a MimeMessage from the subject, text and newline-separated
 * recipients in the map. Any failure is logged and not rethrown from onMessage.
 */
package oracle.odc.emaildelivery;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.ActivationConfigProperty;
import javax.ejb.EJB;
import javax.ejb.MessageDriven;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import oracle.odc.importprocessor.email.MessageStoreFactory;
import oracle.odc.mbeans.ODCSystemMBeanImpl;
import oracle.odc.systemmanager.SystemManagerSession;
import oracle.odc.util.logger.LoggerUtil;

@MessageDriven(mappedName = "jms/capture-emaildelivery-queue", activationConfig =
    { @ActivationConfigProperty(propertyName = "destinationType", propertyValue = "javax.jms.Queue") })
@TransactionManagement(TransactionManagementType.BEAN)
public class EmailDeliveryBean implements MessageListener {

  private static final Logger LOGGER = LoggerUtil.CORE_LOGGER;
  // Map keys a producer must use; recipients travel as one string with addresses separated by
  // MESSAGE_RECIPIENT_SEPARATOR.
  public final static String MESSAGE_SUBJECT = "subject";
  public final static String MESSAGE_TEXT = "messageText";
  public final static String MESSAGE_RECIPIENTS = "recipients";
  public final static String MESSAGE_RECIPIENT_SEPARATOR = "\n";

  // Taken from the logger so severe messages can be looked up by key.
  private static final ResourceBundle RESOURCES = LOGGER.getResourceBundle();

  @EJB
  private SystemManagerSession sms;

  public EmailDeliveryBean() {
    super();    
  }

  // Null and empty both give the default; a missing port setting becomes "0", so parseInt gets a
  // number instead of null.
  private String getNonNullValue(String value, String defaultString) {
    return ((value == null || value.isEmpty()) ? defaultString : value);
  }
  
  private String getNonNullValue(String value) {
    return ((value == null || value.isEmpty()) ? "" : value);
  }
  
  // Messages of any other JMS type are dropped without logging.
  public void onMessage(Message message) {
    if (!(message instanceof MapMessage)) {
      return;
    }

    MapMessage mapMsg = (MapMessage) message;
    String subject;
    String messageText;
    List<String> recipients;
    // Created per message, so SMTP credentials are read fresh on every delivery.
    ODCSystemMBeanImpl systemMBean = new ODCSystemMBeanImpl();
    
    try {
      String userID = getNonNullValue(systemMBean.getSMTPUserID());
      // Left as is and possibly null; it is only used when a user ID is present.
      String password = systemMBean.getSMTPPassword(); 
      String fromUserID = getNonNullValue(sms.getSetting("oracle.odc.emailbroadcast.smtp_message_from"));         
      // Boolean.valueOf gives false for null or any text other than "true" in any case, so unset
      // flags mean off.
      Boolean isSSL = Boolean.valueOf(sms.getSetting("oracle.odc.emailbroadcast.smtp_ssl"));
      Boolean isStartTLS = Boolean.valueOf(sms.getSetting("oracle.odc.emailbroadcast.smtp_start_tls"));
      String host = getNonNullValue(sms.getSetting("oracle.odc.emailbroadcast.smtp_host"));
      // A non-numeric port setting throws NumberFormatException, which the generic catch below
      // logs.
      int port = Integer.parseInt(getNonNullValue(sms.getSetting("oracle.odc.emailbroadcast.smtp_port"), "0"));
      Boolean isDebug =  Boolean.valueOf(sms.getSetting("oracle.odc.importprocessor.email.javamail_debug"));

      // No port configured: pick the default for the connection type
      if (0 == port) {
        // SSL is checked first, so with both SSL and STARTTLS on and no port the result is 465.
        if(isSSL) {
          port = 465;
        } else if (isStartTLS) {
          port = 587;
        } else {
          port = 25;
        }
      }

      // Without a host or sender nothing can be sent, so the message is logged as severe and
      // discarded.
      if (host.trim().isEmpty() || fromUserID.isEmpty()) {
        LOGGER.log(Level.SEVERE, RESOURCES.getString("CAPTURE-10145"));
        return;
      }
      
      Properties props = new Properties();
      props.put("mail.smtp.host", host);
      props.put("mail.smtp.port", port);
      props.put("mail.smtp.ssl.enable", isSSL);
      props.put("mail.smtp.starttls.enable", isStartTLS);
      // Authentication is requested only when a user ID exists, matching the choice of
      // Authenticator below.
      props.put("mail.smtp.auth", !userID.isEmpty());
      props.put("mail.smtp.socketFactory.class", (isSSL ? "javax.net.ssl.SSLSocketFactory" : "javax.net.SocketFactory"));

      // Runs before Session.getInstance so anything it places in props reaches the session.
      MessageStoreFactory.getJavaMailProps(props);

      Session session;
      if (userID.isEmpty()) {
        session = Session.getInstance(props);
      } else {
         
        // The anonymous Authenticator captures userID and password, which is why both locals are
        // never reassigned.
        session = Session.getInstance(props, new Authenticator() {
          
          public PasswordAuthentication getPasswordAuthentication() {
            return new PasswordAuthentication(userID, password);
          }
          
        });
      }
      
      // Prints the connection settings, not the password, and routes the JavaMail protocol trace
      // to standard output.
      if (isDebug) {
        System.out.println("host = " + host);
        System.out.println("port = " + port);
        System.out.println("userID = " + userID);
        System.out.println("fromUserID = " + fromUserID);
        System.out.println("strUseSSL = " + isSSL);
        System.out.println("strStartTLS = " + isStartTLS);
        System.out.println("props = " + props);
        session.setDebug(true); 
        session.setDebugOut(System.out);
      }
      subject = getNonNullValue(mapMsg.getString(MESSAGE_SUBJECT));
      messageText = getNonNullValue(mapMsg.getString(MESSAGE_TEXT));

      // A missing recipients entry becomes "", which splits into one empty element; "a@x\n\nb@x"
      // gives three elements, of which two are used below.
      recipients = Arrays.asList(getNonNullValue(mapMsg.getString(MESSAGE_RECIPIENTS)).split(MESSAGE_RECIPIENT_SEPARATOR));

      MimeMessage mailMessage = new MimeMessage(session);
      mailMessage.setFrom(new InternetAddress(fromUserID));
      mailMessage.setSubject(subject);
      mailMessage.setText(messageText);
      for (String recipient : recipients) {
        // Blank entries from doubled separators or a trailing newline are skipped.
        if (!recipient.trim().isEmpty()) {
          mailMessage.addRecipient(javax.mail.Message.RecipientType.TO, new InternetAddress(recipient));
        }
      }

      Transport.send(mailMessage);
      if (isDebug) {
        System.out.println("Email notification sent to =>" + recipients + " successfully.");
      }
    } catch (JMSException e) {

      // JMS read failures get the same log key as every other failure.
      LOGGER.log(Level.SEVERE, "CAPTURE-10132", e);
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, "CAPTURE-10132", e);
    }
  }

}
