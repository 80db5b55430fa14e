/*
 * Converts Version to and from its dotted string for JAXB. Null or blank text unmarshals to null;
 * other text goes through Version's parser, which may throw.
 */
package oracle.odc.util;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class VersionXmlAdapter extends XmlAdapter<String, Version> {
	public VersionXmlAdapter() {}

	@Override
	public String marshal(Version ver) throws Exception {
		return ver != null ? ver.toString() : null;
	}

	@Override
	public Version unmarshal(String str) throws Exception {
		Version ver = null;
		if(str != null && (str = str.trim()).length() > 0) {
			ver = new Version(str);
		}
		return ver;
	}
}
