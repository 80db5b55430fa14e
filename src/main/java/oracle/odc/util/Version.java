/*
 * Holds a version as up to three optional integer components (major, minor, micro) plus a
 * free-text label, and parses strings such as "v1.2.3" into one. Parsing, ordering, equality,
 * hashing and toString use only the three numbers, never the label. The rendered string is cached,
 * and every setter clears the cache. JAXB reads and writes the class as a plain string through
 * VersionXmlAdapter.
 */
package oracle.odc.util;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name="version", namespace="http://www.oracle.com/odc/schema")
@XmlType(
		name="version", 
		namespace="http://www.oracle.com/odc/schema")
@XmlJavaTypeAdapter(VersionXmlAdapter.class)
public class Version implements Comparable<Version>, Serializable {
	private static final long serialVersionUID = 1L;

	public Version() {}
	
	public Version(Integer major) {
		this(major, null, null, null);
	}
	
	public Version(Integer major, String label) {
		this(major, null, null, label);
	}
	
	public Version(Integer major, Integer minor) {
		this(major, minor, null, null);
	}
	
	public Version(Integer major, Integer minor, String label) {
		this(major, minor, null, label);
	}
		
	public Version(Integer major, Integer minor, Integer micro) {
		this(major, minor, micro, null);
	}
	
	public Version(Integer major, Integer minor, Integer micro, String label) {
		this.major = major;
		this.minor = minor;
		this.micro = micro;
		this.label = label;
	}
	
	public Version(String ver) {
		this(ver, null);
	}
	
	/**
	 * The label comes only from the second argument because parse never sets one. Any parse
	 * exception propagates out of the constructor.
	 */
	public Version(String ver, String label) {
		Version v = parse(ver);
		
		this.major = v.major;
		this.minor = v.minor;
		this.micro = v.micro;
		this.label = label;
	}
	
	public Integer getMajor() {
		return this.major;
	}
	
	/**
	 * Each setter clears the cached string and returns this, so calls chain: new
	 * Version(1).setMinor(2) renders "1.2".
	 */
	public Version setMajor(Integer major) {
		this.major = major;
		this.versionString = null;
		return this;
	}
	
	public Integer getMinor() {
		return this.minor;
	}
	
	public Version setMinor(Integer minor) {
		this.minor = minor;
		this.versionString = null;
		return this;
	}
	
	public Integer getMicro() {
		return this.micro;
	}
	
	public Version setMicro(Integer micro) {
		this.micro = micro;
		this.versionString = null;
		return this;
	}
	
	public String getLabel() {
		return this.label;
	}
	
	public Version setLabel(String label) {
		this.label = label;
		this.versionString = null;
		return this;
	}
	
	@Override
	public int compareTo(Version ver) {
        // A null argument sorts first. After that each component decides in turn, and a missing
        // component sorts before any present one. So 2 > 1.9 on major, and 1.2 < 1.2.0 because a
        // null micro loses to 0. The label is ignored.
        if (ver == null)
            return 1;
        if (this.major != null) {
            if(ver.major == null) return 1;
            else if(major > ver.major) return 1;
            else if(major < ver.major) return -1;
        }
        else if ( ver.major != null ) {
            return -1 ;
        }
        if (this.minor != null) {
        	if(ver.minor == null) return 1;
            else if(minor > ver.minor) return 1;
            else if(minor < ver.minor) return -1;
        }
        else if ( ver.minor != null ) {
            return -1 ;
        }
        if (this.micro != null) {
        	if(ver.micro == null) return 1;
            else if(micro > ver.micro) return 1;
            else if(micro < ver.micro) return -1;
        }
        else if ( ver.micro != null ) {
            return -1 ;
        }
        return 0;
	}
	
    @Override
    public boolean equals(Object obj) {
        // Routes to the Version overload. A call whose argument is statically typed Version
        // reaches that overload directly.
        if( obj!=null && obj instanceof Version) {
            return equals((Version) obj);
        } else {
            return false;
        }
    }

    public boolean equals(Version ver) {
        if ( ver == null )
            return false ;
        // A null component matches only null, so 1.2 and 1.2.0 are unequal, which agrees with
        // compareTo.
        return (major != null ? major.equals (ver.major) : ver.major == null)
            && (minor != null ? minor.equals (ver.minor) : ver.minor == null)
            && (micro != null ? micro.equals (ver.micro) : ver.micro == null)
        ;
    }

    @Override
    public int hashCode() {
        // Null components count as 0, so 1.2 and 1.2.0 share a hash while staying unequal. For
        // 1.2.3 the hash is ((37*17+1)*17+2)*17+3 = 182107.
        int result = 37 ;
        result = result * 17 + (major != null ? major : 0);
        result = result * 17 + (minor != null ? minor : 0);
        result = result * 17 + (micro != null ? micro : 0);
        return result ;
    }
	
	@Override
	public String toString() {
		// The string is built on the first call and reused until a setter resets it; being
		// transient, it is rebuilt after deserialization. Missing parts are skipped, so major 1
		// and micro 3 with no minor render "1.3".
		if(this.versionString == null) {
			StringBuilder sb = new StringBuilder();
			if (this.major != null)
				sb.append(this.major);
			if (this.minor != null)
				sb.append('.').append(this.minor);
			if (this.micro != null)
				sb.append('.').append(this.micro);
			this.versionString = sb.toString();
		}
		return this.versionString;
	}
	
    public static Version parse(String version) {
    	if (version == null) {
    		throw new NullPointerException("The 'version' argument cannot be null.");
    	}
    	
    	version = version.trim();
    	if (version.length() == 0) {
    		throw new IllegalArgumentException("The 'version' argument cannot be a zero length string.");
    	}
    	
    	// strip off the leading 'V' or 'v'
    	Integer major = null;
    	Integer minor = null;
    	Integer micro = null;
    	char last = version.charAt(0);
    	int si = (last == 'V' || last == 'v') ? 1 : 0;
    	int ei = -1;
    	
    	// parse major
    	if((ei = version.indexOf('.', si)) > 0 && (si + 1) <= version.length()) {
    		major = Integer.valueOf(version.substring(si, ei));
    		si = ei + 1;
    		
    		// parse minor
    		if((ei = version.indexOf('.', si)) != -1 && (ei + 1) <= version.length()) {
        		minor = Integer.valueOf(version.substring(si, ei));
        		si = ei + 1;
        		
        		// parse micro
        		if(si <= version.length()) {
        			micro = Integer.valueOf(version.substring(si));
        		}
    		} else {
    			minor = Integer.parseInt(version.substring(si));
    		}
    	} else {
    		// Without a dot the whole remainder is major. Only this branch rewraps a bad number as
    		// IllegalArgumentException with the input in its message. In the dotted branches a
    		// NumberFormatException, itself an IllegalArgumentException, escapes unchanged.
    		try {
    			major = Integer.valueOf(version.substring(si));
    		} catch(NumberFormatException e) {
    			throw new IllegalArgumentException(
    					"The supplied version string {" + 
    					version + 
    					"} does not appear to be valid."); 
    		}
    	}
    	
    	return new Version(major, minor, micro);
    }
	
	private transient String versionString;
	private String label;
	private Integer major;
	private Integer minor;
	private Integer micro;
}
