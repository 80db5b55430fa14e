/*
 * Local EJB business interface of the document conversion manager. No in-process caller uses an
 * operation of it yet.
 */
package oracle.odc.docconverter;

import javax.ejb.Local;

@Local
public interface DocumentConversionManagerSession {

}
