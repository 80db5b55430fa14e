package oracle.odc.importprocessor.email;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;

public class MessageStoreFactory {

  /**
   * Create a mail store using JavaMail's Session.getStore.
   * 
   * @param protocol the protocol corresponding to the store: value may be POP3 or IMAP
   * @param security the connection security of the store
   * @param allowFallback flag indicating whether a plain socket should be used if the secure socket factory connection
   *                      fails
   * @param operationTimeout the operation timeout to set for the store
   * @param connectionTimeout the connection timeout to set for the store
   * @param debug flag indicating whether the store should be opened in debug mode
   * @param bufferSize the amount of data to read in one shot
   * @return the Store object
   * @throws NoSuchProviderException might be thrown if the protocol is an invalid value
   */
  public static Store createStore(EmailProtocol protocol, EmailConnectionSecurity security, boolean allowFallback,
    int operationTimeout, int connectionTimeout, boolean debug, int bufferSize) throws NoSuchProviderException {

    final String PROTOCOL_PLACEHOLDER = "%PROTOCOL%";
    
    Properties props = new Properties();
    String protocolName = null;
    boolean secure = false;

    if (protocol == EmailProtocol.POP3) {
      if (security == EmailConnectionSecurity.NONE) {
        protocolName = "pop3";
      } else if (security == EmailConnectionSecurity.STARTTLS) {
        protocolName = "pop3";
        props.setProperty("mail.pop3.starttls.enable", "true");
      } else {
        protocolName = "pop3s";
        secure = true;
      }
    } else {
      if (security == EmailConnectionSecurity.NONE) {
        protocolName = "imap";
      } else if (security == EmailConnectionSecurity.STARTTLS) {
        protocolName = "imap";
        props.setProperty("mail.imap.starttls.enable", "true");
      } else {
        secure = true;
        protocolName = "imaps";
      }
    }

    props.setProperty("mail.store.protocol", protocolName);

    String propertyName = "mail.%PROTOCOL%.socketFactory.class".replaceAll(PROTOCOL_PLACEHOLDER, protocolName);
    props.setProperty(propertyName, secure ? "javax.net.ssl.SSLSocketFactory" : "javax.net.SocketFactory");

    propertyName = "mail.%PROTOCOL%.socketFactory.fallback".replaceAll(PROTOCOL_PLACEHOLDER, protocolName);
    props.setProperty(propertyName, allowFallback ? "true" : "false");

    propertyName = "mail.%PROTOCOL%.connectiontimeout".replaceAll(PROTOCOL_PLACEHOLDER, protocolName);
    props.setProperty(propertyName, String.valueOf(connectionTimeout));

    propertyName = "mail.%PROTOCOL%.timeout".replaceAll(PROTOCOL_PLACEHOLDER, protocolName);
    props.setProperty(propertyName, String.valueOf(operationTimeout));
    
    propertyName = "mail.%PROTOCOL%.fetchsize".replaceAll(PROTOCOL_PLACEHOLDER, protocolName);
    props.setProperty(propertyName, String.valueOf(bufferSize));

    String strVal = System.getProperties().getProperty("oracle.odc.importprocessor.email.disable_plain_auth");
    Boolean disableAuthPlain = Boolean.parseBoolean(strVal);
        
    propertyName = "mail.%PROTOCOL%.auth.plain.disable".replaceAll(PROTOCOL_PLACEHOLDER, protocolName);
    props.setProperty(propertyName, disableAuthPlain ? "true" : "false");

    getJavaMailProps(props);
    
    // Don't fail if the filenames are not decoded properly
    props.setProperty("mail.mime.decodeparameters", "true");
    props.setProperty("mail.mime.decodefilename", "true");
    props.setProperty("mail.mime.decodetext.strict", "false");

    Session session = Session.getInstance(props);
    if (debug) {
      session.setDebug(true);
      session.setDebugOut(System.out);
    }

    Store store = session.getStore(protocolName);

    return store;
  }
  
  /**
   * Get JavaMail properties defined in java system property oracle.odc.importprocessor.email.javamail.properties
   */
  public static void getJavaMailProps(Properties props) {
    
    String javamailProps = System.getProperty("oracle.odc.importprocessor.email.javamail.properties");
    
    if (javamailProps != null) {
      String[] properties = javamailProps.split(",");
      List<String> javamailPropsList = new ArrayList<String>(Arrays.asList(properties));
      for(String javamailProp : javamailPropsList) {
        String[] keyValuePair = javamailProp.split("=");
        if(keyValuePair[0].startsWith("mail")) {
          String propertyName = keyValuePair[0].trim();
          String value = keyValuePair.length > 1 ? keyValuePair[1].trim() : "";
          if(!value.isEmpty()) {
            props.setProperty(propertyName, value);
          }
        }
      }
    }
  }
}
