/*
 * Detects whether the target domain runs the "capture" application, connects to that application's
 * managed server over JMX, asks a config MBean for an XML export, stores that XML in the copy
 * repository and turns its entries into move-plan config groups. doCopyConfigValidation must run
 * before doCopyConfig, because it sets isDCDomain, runtimeConnection and the JVM-wide
 * java.naming.provider.url property that the later calls rely on. The export is parsed once and
 * read by two XPath walkers: systemParameters entries are typed through the static name sets, and
 * objectProperties entries are always STRING. Failures are logged and rethrown as
 * FMWT2PCopyConfigException with the underlying message appended.
 */
package oracle.capture.t2p;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.naming.NamingException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import oracle.as.t2p.sdk.model.bean.CopyArgumentBean;
import oracle.as.t2p.sdk.model.bean.FMWT2PCopyBean;
import oracle.as.t2p.sdk.model.bean.ServerBean;
import oracle.as.t2p.sdk.model.exception.FMWT2PCopyConfigException;
import oracle.as.t2p.sdk.model.interfaces.FMWT2PCopyConfig;
import oracle.as.t2p.sdk.model.jaxb.moveplan.ConfigGroup;
import oracle.as.t2p.sdk.model.jaxb.moveplan.ConfigProperty;
import oracle.as.t2p.sdk.model.jaxb.moveplan.DataType;
import oracle.as.t2p.sdk.model.jaxb.moveplan.MovableComponent;
import oracle.as.t2p.sdk.model.jaxb.moveplan.ObjectFactory;
import oracle.as.t2p.sdk.util.T2PMovePlanUtil;
import oracle.as.t2p.sdk.util.WLSUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class DCT2PCopyConfigImpl extends FMWT2PCopyConfig {
	
	/**
	 * Set by doCopyConfigValidation; while it is false, doCopyConfig logs and returns null without
	 * contacting any server.
	 */
	private boolean isDCDomain =false;
	
	/**
	 * JMX connection to the capture managed server, opened during validation and used only by
	 * performDCCopyConfig.
	 */
	private MBeanServerConnection runtimeConnection = null;
	
	private ServerBean dcMServer = null;
	
	private MBeanServerConnection domainConn = null;
	
	/**
	 * Names of system parameters whose move-plan property is typed INTEGER; a name in neither set
	 * becomes STRING.
	 */
	private static Set<String> mbeanIntegerSet = new HashSet<String>();
	
	private static Set<String> mbeanBooleanSet = new HashSet<String>();
	
	/**
	 * Set only when neither the administration port nor the listen port was used and the
	 * connection went to the SSL port; it then switches the naming URL to t3s and the SSL port.
	 */
	boolean sslEnabled = false;
	
	static  {
		mbeanIntegerSet.add("oracle.odc.days_to_retain_batches");
		mbeanIntegerSet.add("oracle.odc.import_token_expiration");
		mbeanIntegerSet.add("oracle.odc.max_batch_search_rows");
		mbeanIntegerSet.add("oracle.odc.import_job_refresh_interval");
		mbeanIntegerSet.add("oracle.odc.emailbroadcast.smtp_port");
		mbeanIntegerSet.add("oracle.odc.poll_for_client_bundles");
		mbeanIntegerSet.add("oracle.odc.max_processing_attempts");
		mbeanIntegerSet.add("oracle.odc.max_property_updates_t2p");
		
		mbeanBooleanSet.add("oracle.odc.emailbroadcast.smtp_ssl");
		mbeanBooleanSet.add("oracle.odc.emailbroadcast.smtp_start_tls");
	}

	public void doCopyConfigValidation(FMWT2PCopyBean fmwt2pBean)
			throws FMWT2PCopyConfigException {
		try {
			DCT2PLoggerUtil.logInfoId("CLONE-71001-INFO");
			CopyArgumentBean copyBean = fmwt2pBean.getCopyArgumentBean();
			
			// When this connection comes back null, isDCDomain keeps its current value, which is
			// false on a fresh instance, and the capture-specific setup below is skipped.
			domainConn = WLSUtil.getRunTimeMBeanServerConnection(copyBean
					.getDomainHostname(), copyBean.getDomainPort(), copyBean
					.getDomainAdminUsername(), copyBean.getDomainPassword());
			
			if (domainConn != null) {
				if (WLSUtil.isApplicationPresentInDomain("capture"))
					isDCDomain = true;
				else
					isDCDomain = false;
			}
			DCT2PLoggerUtil.logInfoId("CLONE-71000-INFO", new Object[]{isDCDomain});
			
			if (isDCDomain) {
				
				dcMServer = WLSUtil.getManagedServer("capture");
				
				// A capture domain without a managed server for the application cannot be copied,
				// so validation stops here; the outer catch rewraps this exception with the
				// CLONE-73013 message.
				if (dcMServer == null) {
					DCT2PLoggerUtil.logErrorCauseActionId("CLONE-73001");
					throw new FMWT2PCopyConfigException(
							DCT2PResourceUtil.getMessage("CLONE-73001-CAUSE"));
					
				}
					
				dcMServer.print();
				
				String tmp = dcMServer.getListenAddress();
				String listenAddress =null;
			    // A missing or empty listen address defaults to localhost, and localhost is then
			    // replaced with the host WLSUtil derives from the server's default URL.
			    if (tmp == null || (tmp.length() == 0))
			      listenAddress = "localhost";
			    else 
			    	listenAddress = tmp;
			    
			    if (listenAddress.equalsIgnoreCase("localhost"))
			    	listenAddress = WLSUtil.getMSListenAddressFromDefaultUrl(domainConn, dcMServer.getServerName());
			    
			   dcMServer.setListenAddress(listenAddress); 
			    
			    // Ports are tried in order: administration port first, where a failure is only
			    // traced, then the listen port, then the SSL port. Example: admin port 0, listen
			    // port 0, SSL port 7002 connects on 7002 and sets sslEnabled.
			    if(dcMServer.getAdministrationPort() > 0) {
			    	 try {
			    		 runtimeConnection = WLSUtil
				      .getManagedServerRuntimeServerConnection(listenAddress,
				      dcMServer.getAdministrationPort(),
				      copyBean.getDomainAdminUsername(), copyBean
				      .getDomainPassword());
			    	 } catch (Exception ex) {
			    		 DCT2PLoggerUtil.logTraceMessage("Unable to connect to the the administration port.  It may not be enabled" + ex.getMessage() );
			    	 }
			    }
			    
			    if (runtimeConnection == null) {
			    	if(dcMServer.getListenPort() > 0) {
			    			// Unlike the administration-port attempt, a failure here is not caught
			    			// locally and ends validation through the outer catch.
			    			runtimeConnection = WLSUtil
					              .getManagedServerRuntimeServerConnection(listenAddress,
					              dcMServer.getListenPort(),
					              copyBean.getDomainAdminUsername(), copyBean
					              .getDomainPassword());
			    	} else {
			    		        runtimeConnection = WLSUtil.getManagedServerRuntimeServerConnection(listenAddress, dcMServer.getSslPort(), copyBean
					              .getDomainAdminUsername(), copyBean
					              .getDomainPassword());
			    				sslEnabled = true;
			    	}
			    }
			    
				int port = dcMServer.getListenPort();
				String protocol = "t3";
				
				if(sslEnabled) {
					protocol = "t3s";
					port = dcMServer.getSslPort();
				}
				
				System.setProperty("java.naming.provider.url",
						protocol + "://" + listenAddress + ":" + port );
			} else {
				DCT2PLoggerUtil.logInfoId("CLONE-71005-INFO");
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			DCT2PLoggerUtil.logErrorCauseActionId("CLONE-73013");
			DCT2PLoggerUtil.logTraceMessage(e.getMessage());
			throw new FMWT2PCopyConfigException(
					DCT2PResourceUtil.getMessage("CLONE-73013-ERR") + ":"
							+ e.getMessage());
		}
		
	}
	
	/**
	 * Builds a single "Capture" movable component whose move descriptor receives the
	 * MBean-settings group and the property-settings group parsed from the export. Returns null
	 * when the domain is not a capture domain or when the MBean returns null instead of XML.
	 */
	public List<MovableComponent> doCopyConfig(FMWT2PCopyBean fmwt2pBean)throws FMWT2PCopyConfigException {
		DCT2PLoggerUtil.logInfoId("CLONE-71002-INFO");
		try {
			if (isDCDomain) {

				ObjectFactory jaxbFactory = new ObjectFactory();
				
				MovableComponent dc = jaxbFactory.createMovableComponent();
				dc.setComponentType("Capture");
				dc.setDescription("Capture Components");
				
				dc.setMoveDescriptor( jaxbFactory.createMoveDescriptor());
				List<MovableComponent> dcList = new ArrayList<MovableComponent>();
				dcList.add(dc);

				DCT2PLoggerUtil.logInfoId("CLONE-71014-INFO");
				String dcT2PExportDataXml = performDCCopyConfig();
				
				if (dcT2PExportDataXml == null) {
					DCT2PLoggerUtil.logInfoId("CLONE-71034-INFO");
					return null;
				}
				
				// The raw export is stored before it is parsed, so malformed XML is still written
				// to the repository and then fails here with the CLONE-73011 message.
				addXmlToRepository(dcT2PExportDataXml);
				
				DocumentBuilderFactory docbuilderfactory = DocumentBuilderFactory.newInstance();
			    // Rejecting DOCTYPE declarations and turning off external general entities keeps
			    // the parse from pulling in external content.
			    docbuilderfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			    docbuilderfactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			    DocumentBuilder builder = docbuilderfactory.newDocumentBuilder();
	            
				Document xmlDoc = builder.parse(new InputSource(new StringReader(dcT2PExportDataXml)));

				ConfigGroup configGroup = null;
			
				// Get mbean settings for the movePlan
				configGroup = getMbeanSettingsForMovePlan(xmlDoc);
				// Both helpers always create their own group, so a group with no properties is
				// still added to the descriptor.
				if(configGroup != null) {
					dc.getMoveDescriptor().getConfigGroup().add(configGroup);
				}
				
				// Get property update settings for the movePlan
				configGroup = getPropertyUpdateSettingsForMovePlan(xmlDoc);
				if(configGroup != null) {
					dc.getMoveDescriptor().getConfigGroup().add(configGroup);
				}
				
				return dcList;
				
			} else {
				DCT2PLoggerUtil.logInfoId("CLONE-71005-INFO");
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			DCT2PLoggerUtil.logErrorCauseActionId("CLONE-73011");
			DCT2PLoggerUtil.logTraceMessage(e.getMessage());
			throw new FMWT2PCopyConfigException(
					DCT2PResourceUtil.getMessage("CLONE-73011-ERR") + ":"
							+ e.getMessage());
		}
	}
	
	/** Do Post Copy Config */
	public void doPostCopyConfig(FMWT2PCopyBean fmwT2PCopyBean) {
	}
	
	/**
	 * Walks every systemParameters element under the captureT2PData root, using its key child as
	 * the property name and its value child as the value, and types each property by name.
	 * Example: key oracle.odc.max_batch_search_rows with value 500 becomes a writable INTEGER
	 * property.
	 */
	private ConfigGroup getMbeanSettingsForMovePlan(Document xmlDoc) throws FMWT2PCopyConfigException {
		ConfigGroup configGroup = new ConfigGroup();
		configGroup.setType("MBean Settings");
		XPath xPath = XPathFactory.newInstance().newXPath();
		
		NodeList mbeanSettingNodes = null;
		
		try {
			DCT2PLoggerUtil.logInfoId("CLONE-71021-INFO");
			String xPathMbeanSetting = "/captureT2PData/systemParameters";
			mbeanSettingNodes = (NodeList) xPath.evaluate(xPathMbeanSetting, xmlDoc, XPathConstants.NODESET);
			
			ConfigProperty mbeanSettingProperty = null;
			
			for (int i=0; i<mbeanSettingNodes.getLength(); i++) {
				Node mbeanSettingNode = mbeanSettingNodes.item(i);
				
				Node nameNode = (Node)xPath.evaluate("key", mbeanSettingNode, XPathConstants.NODE);
				// A systemParameters element without a key child leaves nameNode null; the
				// resulting NullPointerException is not caught here and surfaces through
				// doCopyConfig's catch.
				String name = nameNode.getTextContent();
				
				Node valueNode = (Node)xPath.evaluate("value", mbeanSettingNode, XPathConstants.NODE);
				// A missing value child yields an empty string rather than null.
				String value = "" ;
				if (valueNode != null) {	
					value = valueNode.getTextContent();
				}
				
				if(mbeanIntegerSet.contains(name)) {
					mbeanSettingProperty = T2PMovePlanUtil.getWritableConfigProperty(name, value, DataType.INTEGER);
				} else if(mbeanBooleanSet.contains(name)) {
					mbeanSettingProperty = T2PMovePlanUtil.getWritableConfigProperty(name, value, DataType.BOOLEAN);
				} else {
					mbeanSettingProperty = T2PMovePlanUtil.getWritableConfigProperty(name, value, DataType.STRING);
				}
				configGroup.getConfigProperty().add(mbeanSettingProperty);
			}
			
		} catch (XPathExpressionException e) {
			e.printStackTrace();
			DCT2PLoggerUtil.logErrorCauseActionId("CLONE-73002");
			DCT2PLoggerUtil.logTraceMessage(e.getMessage());
			throw new FMWT2PCopyConfigException(
					DCT2PResourceUtil.getMessage("CLONE-73002-ERR") + ":"
							+ e.getMessage());
		}

		return configGroup;
	}
	
	/**
	 * Writes the export to a fixed file name, dct2pexportdata.xml, in java.io.tmpdir, deleting any
	 * leftover first. It hands the absolute path to addFileToRepository under the "DC" key and
	 * then deletes the file again.
	 */
	private void addXmlToRepository(String dcT2PExportDataXml) throws FMWT2PCopyConfigException {
		
		BufferedWriter bufferedWriter = null;
		FileWriter fileWriter = null;
		
		try {
			String tmpFileName = System.getProperty("java.io.tmpdir") + File.separator + "dct2pexportdata.xml";
			new File(tmpFileName).delete();
			fileWriter = new FileWriter(tmpFileName);
			bufferedWriter = new BufferedWriter(fileWriter);
			
			bufferedWriter.write(dcT2PExportDataXml);
			// Closing here flushes the buffered text to disk before the file is handed to the
			// repository; the second close in the finally block has no further effect.
			bufferedWriter.close();

			addFileToRepository(new File(tmpFileName).getAbsolutePath(), "DC");
			new File(tmpFileName).delete();

		} catch (Exception e) {
			e.printStackTrace();
			DCT2PLoggerUtil.logErrorCauseActionId("CLONE-73004");
			DCT2PLoggerUtil.logTraceMessage(e.getMessage());
			throw new FMWT2PCopyConfigException(
					DCT2PResourceUtil.getMessage("CLONE-73004-ERR") + ":"
							+ e.getMessage());

		} finally {
			try {
				if (bufferedWriter != null)
					bufferedWriter.close();
				if ( fileWriter != null)
					fileWriter.close();
			} catch (Exception e){
				e.printStackTrace();
			}
		}

	}
	
	/**
	 * Invokes the parameterless t2pCopy operation on the capture Config MBean and casts the result
	 * to String; a null result is passed through to doCopyConfig. If validation never opened
	 * runtimeConnection, the call fails and is rethrown with the CLONE-73005 message.
	 */
	private String performDCCopyConfig() throws FMWT2PCopyConfigException, NamingException {

		try {
			
			ObjectName mbean = new ObjectName("oracle.capture:Application=capture,EMTargetType=oracle_oddc,name=Config,type=config");
			Object[] params = new Object[0];
			String[] signature =new String[0];
			return (String)runtimeConnection.invoke(mbean, "t2pCopy", params, signature);

		} catch (Exception e) {
			e.printStackTrace();
			DCT2PLoggerUtil.logInfoMessage(e.getMessage());
			DCT2PLoggerUtil.logErrorCauseActionId("CLONE-73005");
			DCT2PLoggerUtil.logTraceMessage(e.getMessage());
			throw new FMWT2PCopyConfigException(
					DCT2PResourceUtil.getMessage("CLONE-73005-ERR") + ":"
							+ e.getMessage());
		}
	}
	
	/**
	 * Performs the same key/value walk as the MBean settings, but over objectProperties elements;
	 * every value is typed STRING and the group type is "Property Settings".
	 */
	private ConfigGroup getPropertyUpdateSettingsForMovePlan(Document xmlDoc) throws FMWT2PCopyConfigException {
		ConfigGroup configGroup = new ConfigGroup();
		configGroup.setType("Property Settings");
		XPath xPath = XPathFactory.newInstance().newXPath();
		
		NodeList propertySettingNodes = null;

		try {
			DCT2PLoggerUtil.logInfoId("CLONE-71022-INFO");
			String xPathPropertySetting = "/captureT2PData/objectProperties";
			propertySettingNodes = (NodeList) xPath.evaluate(xPathPropertySetting, xmlDoc, XPathConstants.NODESET);
			
			ConfigProperty propertySetting = null;
			
			for (int i=0; i<propertySettingNodes.getLength(); i++) {
				Node propertySettingNode = propertySettingNodes.item(i);
				
				Node nameNode = (Node)xPath.evaluate("key", propertySettingNode, XPathConstants.NODE);
				// As with system parameters, a missing key child causes a NullPointerException
				// that escapes this method's XPath-only catch.
				String name = nameNode.getTextContent();
				
				Node valueNode = (Node)xPath.evaluate("value", propertySettingNode, XPathConstants.NODE);
				String value = "" ;
				if (valueNode != null) {	
					value = valueNode.getTextContent();
				}
				
				propertySetting = T2PMovePlanUtil.getWritableConfigProperty(name, value, DataType.STRING);
				
				configGroup.getConfigProperty().add(propertySetting);
			}
			
		} catch (XPathExpressionException e) {
			e.printStackTrace();
			DCT2PLoggerUtil.logErrorCauseActionId("CLONE-73003");
			DCT2PLoggerUtil.logTraceMessage(e.getMessage());
			throw new FMWT2PCopyConfigException(
					DCT2PResourceUtil.getMessage("CLONE-73003-ERR") + ":"
							+ e.getMessage());
		}

		return configGroup;
	}

}
