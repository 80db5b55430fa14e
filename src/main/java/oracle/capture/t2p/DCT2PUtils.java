/*
 * Stateless static helpers shared by the copy code. They parse XML from a string or a file into a
 * DOM with DOCTYPE declarations disallowed, serialize a DOM back to indented text without an XML
 * declaration, read a whole file into a String, and rewrite a file with a regular-expression
 * replacement.
 */
package oracle.capture.t2p;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class DCT2PUtils {

	public static Document xmlToDom(String xml) throws Exception {

		DocumentBuilderFactory docbuilderfactory = DocumentBuilderFactory.newInstance();
	    docbuilderfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    docbuilderfactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	    DocumentBuilder builder = docbuilderfactory.newDocumentBuilder();
		Document document = builder.parse(new InputSource(new StringReader(xml)));
		
		return document;
		
	}
	
	public static Document xmlToDom(File xmlFile) throws Exception {

		DocumentBuilderFactory docbuilderfactory = DocumentBuilderFactory.newInstance();
		docbuilderfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		docbuilderfactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	    DocumentBuilder builder = docbuilderfactory.newDocumentBuilder();
		Document document = builder.parse(xmlFile);
		
		return document;
		
	}
	
	public static String domToXml(Document document) throws Exception {
		String returnValue = null;
		
		// Only the document element is serialized, so comments or processing instructions outside
		// the root element are not written out.
		DOMSource source = new DOMSource(document.getDocumentElement());
		TransformerFactory tFactory = TransformerFactory.newInstance();
		Transformer transformer = tFactory.newTransformer();

		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		transformer.setOutputProperty(OutputKeys.METHOD, "xml");
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		
		StringWriter output = new StringWriter();
		StreamResult result = new StreamResult(output);
		
		transformer.transform(source, result);
		returnValue = output.toString();
		
	return returnValue;
	
	}
	
	public static String fileToString (File file) throws Exception {
		
		// The buffer is sized from the file length cast to int, and the bytes are decoded with the
		// platform default charset.
		byte[] buffer = new byte[(int) file.length()];
		BufferedInputStream f=null;
		
		try {
			f = new BufferedInputStream(new FileInputStream(file));
			f.read(buffer);
		} finally {
			try {
				if (f != null) f.close();
			} catch (IOException ignored){

			}
		}
		
		return new String(buffer);
		
	}
	
	
	/**
	 * Reads the whole file line by line and rejoins the lines with \r\n, so every line ending
	 * becomes CRLF and a trailing CRLF is added. find is a regular expression and replace follows
	 * replaceAll's $-group syntax, so find "a.c" also matches "abc". IOExceptions are printed, not
	 * thrown.
	 */
	public static void textReplace(String find, String replace, String fileName){
        BufferedReader reader=null;
        FileReader fr =null;
        FileWriter writer=null;
        
        	try {
                File file = new File(fileName);
                fr = new FileReader(file);
				reader = new BufferedReader(fr);
                
                // read and replace 'old' text by 'new' text
                String line = "";
                String oldtext = "";
				while((line = reader.readLine()) != null) {
				    oldtext += line + "\r\n";
				}
				String newtext =  oldtext.replaceAll(find, replace);
                // write changes
                writer = new FileWriter(fileName);
                writer.write(newtext);
				
            } catch(IOException ioe) {
                ioe.printStackTrace();
            }
        	finally
        	{
        		try {
        			if(reader!=null)
        				reader.close();
        			if(fr!=null)
        				fr.close();
        		}catch(Exception e){}
        		finally{
        			// The writer is closed in a nested finally, so its close is still attempted
        			// when closing the reader throws.
        			try {
        				if(writer!=null)
        					writer.close();
        			}catch(Exception e){}
        		}
        		
        	}
	}
}
