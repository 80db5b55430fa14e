/*
 * Describes one XSLT engine choice (engine name, engine release and XSLT language version) and
 * holds the fixed catalog of supported combinations: Xalan for XSLT 1.0, and Saxon-HE for 1.0
 * through 3.0. The static block builds read-only lookup tables from the two catalog instances, and
 * the static valid* checks and getActualProcessor query those tables. getActualProcessor turns a
 * partly filled instance, such as one read from XML, into a new complete one by filling gaps from
 * SystemDefault and the tables, or it throws XslTransformationException. The factory getters map
 * the engine name to JAXP factory class names.
 */
package oracle.odc.xsltransformation;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import oracle.odc.util.Version;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "xslTransformationProcessor", namespace = "http://www.oracle.com/odc/schema")
@XmlType(name = "xslTransformationProcessor", namespace = "http://www.oracle.com/odc/schema")
public class XslTransformationProcessor implements Serializable, Comparable<XslTransformationProcessor>
{
  private static final long                                         serialVersionUID = 1L;

  /**
   * Loaded when the class initializes, so a missing bundle fails class loading itself, not just
   * the later error-message paths in getActualProcessor.
   */
  private static final ResourceBundle                               XSLTRANSFORMATION_BUNDLE = ResourceBundle.getBundle("oracle.odc.xsltransformation.XslTransformationBundle");

  public static final String                                        XSLT_VERSION_1_0         = "1.0";
  public static final String                                        XSLT_VERSION_2_0         = "2.0";
  public static final String                                        XSLT_VERSION_3_0         = "3.0";

  public static final String                                        XALAN_PROCESSOR_NAME     = "Xalan";
  public static final String                                        SAXON_HE_PROCESSOR_NAME  = "Saxon-HE";

  public static final String                                        XALAN_v2_7_2             = "2.7.2";
  public static final String                                        SAXON_HE_v12_2             = "12.7";
  public static final String                                        XALAN_v2_7_2_LABEL       = "Version 2+";
  public static final String                                        SAXON_HE_v12_2_LABEL      = "Version 12+";
  public static final String                                        XMLRESOLVER              = "xmlresolver-6.0.17.jar";

  /**
   * These two instances must stay above the static block, which reads them; if they were declared
   * after it, they would still be null when the tables are built.
   */
  public static final XslTransformationProcessor                    Xalan_2_7_2              = new XslTransformationProcessor().setXsltVersion(new Version(XSLT_VERSION_1_0)).setProcessorName(XALAN_PROCESSOR_NAME )
                                                                                                                                         .setProcessorVersion(new Version(XALAN_v2_7_2, XALAN_v2_7_2_LABEL));
  public static final XslTransformationProcessor                    Saxon_HE_12_2          = new XslTransformationProcessor().setXsltVersion(new Version(XSLT_VERSION_3_0)).setProcessorName(SAXON_HE_PROCESSOR_NAME)
                                                                                                                                      .setProcessorVersion(new Version(SAXON_HE_v12_2, SAXON_HE_v12_2_LABEL));
  /**
   * The same object as Saxon_HE_12_2, not a copy, and the setters are public, so calling a setter
   * on either constant changes both and every table that holds it.
   */
  public static final XslTransformationProcessor                    SystemDefault            = Saxon_HE_12_2;

  public static final List<Version>                                 SupportedXsltVersions;
  public static final Set<String>                                   XsltVersion_1_0_ProcessorNames;
  public static final Set<String>                                   XsltVersion_2_0_ProcessorNames;
  public static final Set<String>                                   XsltVersion_3_0_ProcessorNames;
  public static final List<XslTransformationProcessor>              XsltVersion_1_0_Processors;
  public static final List<XslTransformationProcessor>              XsltVersion_2_0_Processors;
  public static final List<XslTransformationProcessor>              XsltVersion_3_0_Processors;
  public static final Map<Version, Set<String>>                     XsltVersionProcessorNameMap;
  public static final Map<Version, List<XslTransformationProcessor>> XsltVersionProcessorMap;
  public static final List<Version>                                 Xalan_Versions;
  public static final List<Version>                                 Saxon_HE_Versions;
  public static final Map<String, List<Version>>                    ProcessorVersionMap;

  private String                                                    processorName;
  private Version                                                   processorVersion;
  private Version                                                   xsltVersion;

  /**
   * Each table is built in a scratch collection and then wrapped unmodifiable, so callers of the
   * public fields and getters cannot add or remove entries.
   */
  static
  {
    List<Version> tmpList = new ArrayList<Version>();
    tmpList.add(new Version(XSLT_VERSION_1_0));
    tmpList.add(new Version(XSLT_VERSION_2_0));
    tmpList.add(new Version(XSLT_VERSION_3_0));
    // The get(0), get(1) and get(2) keys used below assume this sort leaves the list in 1.0, 2.0,
    // 3.0 order; map lookups also depend on Version equality matching by value, not by instance.
    Collections.sort(tmpList);
    SupportedXsltVersions = Collections.unmodifiableList(tmpList);

    Set<String> tmpSet1 = new HashSet<String>();
    tmpSet1.add(Xalan_2_7_2.getProcessorName());
    tmpSet1.add(Saxon_HE_12_2.getProcessorName());
    XsltVersion_1_0_ProcessorNames = Collections.unmodifiableSet(tmpSet1);

    Set<String> tmpSet2 = new HashSet<String>();
    tmpSet2.add(Saxon_HE_12_2.getProcessorName());
    XsltVersion_2_0_ProcessorNames = Collections.unmodifiableSet(tmpSet2);

    Set<String> tmpSet3 = new HashSet<String>();
    tmpSet3.add(Saxon_HE_12_2.getProcessorName());
    XsltVersion_3_0_ProcessorNames = Collections.unmodifiableSet(tmpSet3);

    Map<Version, Set<String>> tmpMap1 = new HashMap<Version, Set<String>>();
    tmpMap1.put(tmpList.get(0), XsltVersion_1_0_ProcessorNames);
    tmpMap1.put(tmpList.get(1), XsltVersion_2_0_ProcessorNames);
    tmpMap1.put(tmpList.get(2), XsltVersion_3_0_ProcessorNames);
    XsltVersionProcessorNameMap = Collections.unmodifiableMap(tmpMap1);

    List<XslTransformationProcessor> tmpList2 = new ArrayList<XslTransformationProcessor>();
    tmpList2.add(Xalan_2_7_2);
    tmpList2.add(Saxon_HE_12_2);
    // The sort uses compareTo, which orders entries by processor name and then by processor
    // version.
    Collections.sort(tmpList2);
    XsltVersion_1_0_Processors = Collections.unmodifiableList(tmpList2);

    List<XslTransformationProcessor> tmpList3 = new ArrayList<XslTransformationProcessor>();
    tmpList3.add(Saxon_HE_12_2);
    Collections.sort(tmpList3);
    XsltVersion_2_0_Processors = Collections.unmodifiableList(tmpList3);

    List<XslTransformationProcessor> tmpList4 = new ArrayList<XslTransformationProcessor>();
    tmpList4.add(Saxon_HE_12_2);
    Collections.sort(tmpList4);
    XsltVersion_3_0_Processors = Collections.unmodifiableList(tmpList4);

    Map<Version, List<XslTransformationProcessor>> tmpMap2 = new HashMap<Version, List<XslTransformationProcessor>>();
    tmpMap2.put(tmpList.get(0), XsltVersion_1_0_Processors);
    tmpMap2.put(tmpList.get(1), XsltVersion_2_0_Processors);
    tmpMap2.put(tmpList.get(2), XsltVersion_3_0_Processors);
    XsltVersionProcessorMap = Collections.unmodifiableMap(tmpMap2);

    // Each release list is sorted ascending, because getActualProcessor takes the last element as
    // the newest release when none is given.
    List<Version> tmpList5 = new ArrayList<Version>();
    tmpList5.add(Xalan_2_7_2.getProcessorVersion());
    Collections.sort(tmpList5);
    Xalan_Versions = Collections.unmodifiableList(tmpList5);

    List<Version> tmpList6 = new ArrayList<Version>();
    tmpList6.add(Saxon_HE_12_2.getProcessorVersion());
    Collections.sort(tmpList6);
    Saxon_HE_Versions = Collections.unmodifiableList(tmpList6);

    // Keys are the exact processor-name strings, so lookups here are case-sensitive, unlike the
    // equalsIgnoreCase test in the factory getters.
    Map<String, List<Version>> tmpMap3 = new HashMap<String, List<Version>>();
    tmpMap3.put(Xalan_2_7_2.getProcessorName(), Xalan_Versions);
    tmpMap3.put(Saxon_HE_12_2.getProcessorName(), Saxon_HE_Versions);
    ProcessorVersionMap = Collections.unmodifiableMap(tmpMap3);
  }

  public XslTransformationProcessor()
  {
    super();
  }

  public String getProcessorName()
  {
    return processorName;
  }

  /**
   * The setters return this so that calls can be chained, as the catalog constants and
   * getActualProcessor do.
   */
  public XslTransformationProcessor setProcessorName(String processorName)
  {
    this.processorName = processorName;
    return this;
  }

  public Version getProcessorVersion()
  {
    return processorVersion;
  }

  public XslTransformationProcessor setProcessorVersion(Version processorVersion)
  {
    this.processorVersion = processorVersion;
    return this;
  }

  public Version getXsltVersion()
  {
    return xsltVersion;
  }

  public XslTransformationProcessor setXsltVersion(Version xsltVersion)
  {
    this.xsltVersion = xsltVersion;
    return this;
  }

  /**
   * Any name other than Xalan (ignoring case), including null or an unknown name, yields the Saxon
   * factory class.
   */
  @XmlTransient
  public String getTransformerFactoryClassname()
  {
    if (XALAN_PROCESSOR_NAME.equalsIgnoreCase(getProcessorName()))
      return "com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl";
    else
      return "net.sf.saxon.TransformerFactoryImpl";
  }

  /**
   * Follows the same rule as getTransformerFactoryClassname: only a Xalan name picks the
   * JDK-internal XPath factory.
   */
  @XmlTransient
  public String getXPathFactoryClassname()
  {
    if (XALAN_PROCESSOR_NAME.equalsIgnoreCase(getProcessorName()))
      return "com.sun.org.apache.xpath.internal.jaxp.XPathFactoryImpl";
    else
      return "net.sf.saxon.xpath.XPathFactoryImpl";
  }

  /**
   * Never modifies this instance. For example, with all fields null it resolves XSLT 3.0 from
   * SystemDefault, then Saxon-HE, then the last entry of Saxon_HE_Versions; with XSLT 1.0, Xalan
   * and no release it returns Xalan 2.7.2.
   */
  @XmlTransient
  public XslTransformationProcessor getActualProcessor() throws XslTransformationException
  {
    Version xVersion = getXsltVersion();
    String pName = getProcessorName();
    Version pVersion = getProcessorVersion();

    if (xVersion == null)
      xVersion = XslTransformationProcessor.SystemDefault.getXsltVersion();

    // A null result or an empty set means the XSLT version is unknown, and control falls through
    // to the NO_XSLT_VERSION error.
    Set<String> pNames = XsltVersionProcessorNameMap.get(xVersion);
    if (pNames != null && pNames.size() > 0)
    {
      // The assignment inside the test trims any non-null name, so the trimmed name is the one
      // looked up and stored in the result.
      if (pName == null || (pName = pName.trim()).length() == 0)
        pName = XslTransformationProcessor.SystemDefault.getProcessorName();

      List<Version> pVersions = ProcessorVersionMap.get(pName);
      if (pVersions != null && pVersions.size() > 0 && pNames.contains(pName))
      {
        // default to the newest available release of the processor
        if (pVersion == null)
          pVersion = pVersions.get(pVersions.size() - 1);

        // The check tests membership, so a release given by the caller must match an entry in the
        // catalog list exactly.
        if (pVersions.contains(pVersion))
          return new XslTransformationProcessor().setXsltVersion(xVersion)
                                                 .setProcessorName(pName)
                                                 .setProcessorVersion(pVersion);
        else
        {
          // The message arguments are numbered in this order: {0} processor name, {1} XSLT
          // version, {2} processor version.
          String message = MessageFormat.format(XSLTRANSFORMATION_BUNDLE.getString("NO_XSLT_RELEASE_VERSION"),
                                                pName, xVersion, pVersion);
          throw new XslTransformationException(message);
        }
      }
      else
      {
        // Reached when the name, after defaulting, has no entry in ProcessorVersionMap or is not
        // registered for the XSLT version.
        String message = MessageFormat.format(XSLTRANSFORMATION_BUNDLE.getString("NO_XSLT_VERSION_SUPPORT"),
                                              pName, xVersion);
        throw new XslTransformationException(message);
      }
    }
    else
    {
      String message = MessageFormat.format(XSLTRANSFORMATION_BUNDLE.getString("NO_XSLT_VERSION"), xVersion);
      throw new XslTransformationException(message);
    }
  }

  /**
   * A null argument sorts before this instance, and a null name or null version sorts first. When
   * both names are non-null but differ, the names are compared.
   */
  @Override
  public int compareTo(XslTransformationProcessor other)
  {
    if (other == null)
      return 1;

    if (getProcessorName() != null)
    {
      if (other.getProcessorName() == null)
        return 1;
      if (getProcessorName().compareTo(other.getProcessorName()) == 0)
      {
        if (getProcessorVersion() != null)
          return getProcessorVersion().compareTo(other.getProcessorVersion());
        else
        {
          if (other.getProcessorVersion() != null)
            return -1;
          else
            return 0;
        }
      }
    }
    else
    {
      if (other.getProcessorName() != null)
        return -1;
      else
        return 0;
    }

    return getProcessorName().compareTo(other.getProcessorName());
  }

  /**
   * Returns true only when procName is in the name set registered for that XSLT version; the match
   * is exact and case-sensitive.
   */
  public static boolean validProcessorInformation(String xsltVerStr, String procName)
  {
    Version xsltVer = new Version(xsltVerStr);

    Set<String> procs = XsltVersionProcessorNameMap.get(xsltVer);
    return (procs != null ? procs.contains(procName) : false);
  }

  /**
   * Checks the XSLT version against SupportedXsltVersions and the release against that processor's
   * own release list; the two checks are made separately.
   */
  public static boolean validProcessorInformation(String xsltVerStr, String procName, String procVerStr)
  {
    Version xsltVer = new Version(xsltVerStr);
    Version procVer = new Version(procVerStr);

    if (SupportedXsltVersions.contains(xsltVer))
    {
      List<Version> vers = ProcessorVersionMap.get(procName);
      return (vers != null ? vers.contains(procVer) : false);
    }
    else
      return false;
  }

  public static boolean validXsltVersion(String verStr)
  {
    Version ver = new Version(verStr);
    return SupportedXsltVersions.contains(ver);
  }

  public static boolean validXsltProcessorName(String procName)
  {
    return ProcessorVersionMap.keySet().contains(procName);
  }

  /**
   * A Version is built only when the processor name is known; an unknown name returns false before
   * verStr is parsed.
   */
  public static boolean validXsltProcessorVersion(String procName, String verStr)
  {
    List<Version> procVers = ProcessorVersionMap.get(procName);
    if (procVers != null)
    {
      Version ver = new Version(verStr);
      return procVers.contains(ver);
    }
    else
      return false;
  }

  public static List<Version> getSupportedXsltVersions()
  {
    return SupportedXsltVersions;
  }

  /**
   * Returns the shared unmodifiable list, or null when the version is null or has no entry.
   */
  public static List<XslTransformationProcessor> getCompatibleProcessors(Version xsltVersion)
  {
    return (xsltVersion == null ? null : XsltVersionProcessorMap.get(xsltVersion));
  }

  /**
   * Returns null for a null name or an unknown name, and otherwise the shared ascending list.
   */
  public static List<Version> getAvailableVersions(String processorName)
  {
    return (processorName == null ? null : ProcessorVersionMap.get(processorName));
  }
}
