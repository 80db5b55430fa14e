/*
 * Reads a list file line by line and splits each line into fields on a literal separator string.
 * open must be called before any parse or skip method, and close releases the reader.
 * parseNextLine passes each line through the script function newListFileLine, which may rewrite
 * the line or cancel it to move on to the next one; parseNextLineNoScripting and skipLine read
 * without the script. The parse methods return null at end of file and an empty array for a blank
 * line.
 */
package oracle.odc.importprocessor.listfile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.script.ScriptException;

import oracle.odc.exception.CaptureException;
import oracle.odc.importprocessor.ImportProcessorContext;
import oracle.odc.scriptmanager.CaptureScriptEngines;
import oracle.odc.util.CharsetStreamReader;

public class ListFileParser {

	private BufferedReader reader;
	private String charset;
	private File listFile;
	private String separator;
	private String separatorRegEx;


	public ListFileParser(String separator) {
		setSeparator(separator);
	}


	public void open(File listFile, String charset) throws FileNotFoundException, IOException {
		this.listFile = listFile;
		this.charset = charset;

		FileInputStream fis = null;
		try {
			fis = new FileInputStream(listFile);
			CharsetStreamReader csReader = new CharsetStreamReader(fis, charset);
			// The stored charset is replaced by the encoding that CharsetStreamReader reports, so
			// getCharset may differ from the value passed in.
			this.charset = csReader.getEncoding();
			reader = new BufferedReader(csReader);
		} catch (IOException ex) {
			// close the file input stream if there was an exception
			if (fis != null) {
				fis.close();
			}
			throw ex;
		}
	}

	public void close() throws IOException {
		if (reader != null) {
			reader.close();
		}
	}

	public String getCharset() throws FileNotFoundException, IOException {
		return charset;
	}

	public String[] parseNextLine(ImportProcessorContext ctx, ListFileSourceContext listFileContext) throws FileNotFoundException, IOException, CaptureException {
		String[] parsed = null;

		String line = reader.readLine();
		while (line != null){

			// hand the line to the script, which may change its text
			listFileContext.setListFileLine(line);
			try {

				// invoke new listFileLine event
				ctx.setCancel(false);
				ctx.getLogger().info("invoking newListFileLine event");
				// If newListFileLine is not defined, the NoSuchMethodException is only logged,
				// which leaves the line unchanged and the cancel flag false.
				CaptureScriptEngines.invokeFunction(ctx.getScriptEngine(), "newListFileLine", ctx, listFileContext);

				// get new line, may have changed.
				line = listFileContext.getListFileLine();
			} catch (ScriptException e) {
				throw new CaptureException(e);
			} catch (NoSuchMethodException e) {
				// no big deal if the function is missing
				ctx.getLogger().finest(e.getMessage());
			}

			// event canceled?
			if (ctx.getCancel()) {
				ctx.getLogger().info("newListFileLine event canceled by script.");
				// if canceled, advance to next line
				line = reader.readLine();
				// try again
				continue;
			}

			// valid line
			parsed = parseLine(line);
			break;
		}

		return parsed;
	}


	public String[] parseNextLineNoScripting() throws IOException {
		String[] parsed = null;

		String line = reader.readLine();
		if (line != null) {
			parsed = parseLine(line);
		}

		return parsed;
	}

	private String[] parseLine(String line) {
		String[] parsed = null;
		if (!line.trim().isEmpty()) {
			// The -1 limit keeps trailing empty fields, so "a|b||" with separator "|" gives
			// ["a","b","",""] rather than ["a","b"].
			parsed = line.split(separatorRegEx, -1);
		} else {
			// A blank or whitespace-only line yields a zero-length array, which is distinct from
			// the null that marks end of file.
			parsed = new String[0];
		}

		return parsed;
	}

	/**
	 * Returns the raw line without parsing or scripting, or null at end of file.
	 */
	public String skipLine() throws IOException {
		String line = reader.readLine();

		return line;
	}


	public void setSeparator(String separator) {
		this.separator = separator;
		separatorRegEx = "";

		// convert the separator to a regex
		int len = separator.length();
		for (int i = 0; i < len; i++) {
			// Each character is backslash-escaped so that regex characters match literally; for
			// example "|" becomes \| and "||" becomes \|\|.
			separatorRegEx += "\\" + separator.charAt(i);
		}
	}

	public String getSeparator() {
		return separator;
	}

}
