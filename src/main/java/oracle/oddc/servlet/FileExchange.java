/*
 * A servlet that moves files through an ExchangeHandler named in the query string, limited to a
 * fixed list of class names. processRequest parses the raw query string, checks the operation, and
 * returns at once for a ping. For uploads and downloads it creates a new handler and wraps the
 * request or response stream in a checksum stream that feeds a shared CRC32. It then reports the
 * CRC back to the client. DMS events count each transfer, time it and count its failures, with a
 * separate metric path for each handler.
 */
package oracle.oddc.servlet;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.CRC32;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dms.instrument.Event;
import oracle.dms.instrument.Noun;
import oracle.dms.instrument.PhaseEvent;
import oracle.oddc.checksum.ChecksumInputStream;
import oracle.oddc.checksum.ChecksumOutputStream;
import oracle.oddc.handler.ExchangeHandler;

public class FileExchange extends HttpServlet {
	private static final long serialVersionUID = 1L;

	/**
	 * Class name for logging purposes.
	 */
	private static final String className = FileExchange.class.getName();

	private static final Logger logger = Logger.getLogger(className);

	/**
	 * Default for every response; downloads replace it with image/tiff before opening the output
	 * stream.
	 */
	private static final String CONTENT_TYPE = "text/html; charset=UTF-8";

	// Parameters
	private static final String OPERATION = "exop";

	private static final String HANDLER = "handler";

	private static final String CRC = "crc";

	// Operations
	private static final String OP_UPLOAD = "u";

	private static final String OP_DOWNLOAD = "d";

	private static final String OP_PING = "p";

	/**
	 * Only these fully qualified class names can ever reach class loading; any other handler value
	 * is rejected first.
	 */
	private static final Set<String> ALLOWED_HANDLERS = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
			"oracle.oddc.handlerimpl.BatchItemExchangeHandler",
			"oracle.oddc.handlerimpl.BundleExchangeHandler",
			"oracle.oddc.handlerimpl.ScriptExchangeHandler")));

	/**
	 * Loaded once with the JVM default locale, so these messages do not follow a client's locale.
	 */
	private static final ResourceBundle resources = ResourceBundle
			.getBundle("oracle.oddc.resource.oddc-waBundle");

	// DMS
	private static final String DMS_KEY_BASE = "/DC/KeyMetrics";

	/**
	 * The handler class name is appended to the upload and download bases, so each handler gets
	 * its own DMS noun.
	 */
	private static final String DMSBASE = "/DC/FileExchangeServlet";

	private static final String DOWNLOADBASE = DMSBASE + "/download/";

	private static final String UPLOADBASE = DMSBASE + "/upload/";

	private static final String DC_KEY_METRICS = "DC_KeyMetrics";

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);

	}

	// Process the HTTP Get request
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		processRequest(request, response);
	}

	// Process the HTTP Post request
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		processRequest(request, response);
	}

	// Process the HTTP request
	private void processRequest(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		response.setContentType(CONTENT_TYPE);

		String message;

		// Taking the raw query string, not the request parameters, leaves the request body
		// untouched for the upload handler to read.
		Map<String, String> params = parseQueryString(request.getQueryString());
		String handler = params.get(HANDLER);
		String operation = params.get(OPERATION);
		String crcParm = params.get(CRC);

		// A parameter that is present but empty, such as "exop=", gets past this check and is then
		// rejected by the operation check below.
		if (handler == null || operation == null) {
			message = resources.getString("CAPTURE-11001");
			throw new ServletException(message);
		}

		if (!(operation.equals(OP_UPLOAD) || operation.equals(OP_DOWNLOAD) || operation
				.equals(OP_PING))) {
			message = resources.getString("CAPTURE-11002");
			// "?1" is the placeholder in the bundle text, filled with the handler name.
			message = message.replace("?1", handler);
			throw new ServletException(message);
		}

		// the ping operation simply returns the appropriate response code
		// from above.
		if (operation.equals(OP_PING)) {
			// A ping ends with no body and the default status, which shows that the servlet and
			// its parameters were accepted.
			return;
		}

		// A new handler instance is made for each request, so handlers keep no state between
		// requests.
		ExchangeHandler exHandler = createExchangeHandler(handler);
		// The checksum streams below add every byte the handler reads or writes to this CRC32, and
		// its value is read only after the handler returns.
		CRC32 crc = new CRC32();

		if (operation.equals(OP_UPLOAD))
		{

			//setup general keyMetric event
			Noun metrics = Noun.create(DMS_KEY_BASE, DC_KEY_METRICS);
			Event keyItemsUploadedMetric = Event.create(metrics,
					"totalItemsUploaded", "Total items uploaded");
			keyItemsUploadedMetric.deriveMetric(511);

			Noun uploadBase = Noun.create(UPLOADBASE + handler,
					"DC_FileExchange");
			PhaseEvent itemUploadPhase = PhaseEvent.create(uploadBase, "upload",
					"Total Time Uploading Items");
			itemUploadPhase.deriveMetric(511);
			Event exceptions = Event.create(uploadBase, "uploadExcptns",
					"Total Upload Exceptions");
			// Stays 0 if start() never runs, and the finally block still passes it to stop().
			long uploadToken = 0;
			try {

				logger.info("Starting upload");

				uploadToken = itemUploadPhase.start();

				// Counted at the start of each upload attempt, so failed uploads are included in
				// the total.
				keyItemsUploadedMetric.occurred();
				ChecksumInputStream csis = new ChecksumInputStream(crc,
						request.getInputStream());

				exHandler.processUploadRequest(params, csis);

				// Stream the crc value back as a response.
				response.getWriter()
						.println("SUCCESS|" + Long.toString(crc.getValue()) + "|");

				request.getInputStream().close();

			} catch (ServletException e) {
				exceptions.occurred();

				message = resources.getString("CAPTURE-11003");
				message = message.replace("?1", handler);
				logger.log(Level.SEVERE, message, e);
				throw e;
			} finally {

				itemUploadPhase.stop(uploadToken);
				logger.info("Upload complete in "
						+ itemUploadPhase.getValue());

			}
		} else if (operation.equals(OP_DOWNLOAD)) {

			Noun downloadBase = Noun.create(DOWNLOADBASE + handler,
					"DC_FileExchange");
			PhaseEvent itemDownloadPhase = PhaseEvent.create(downloadBase,
					"download", "Total Time Downloading Items");
			itemDownloadPhase.deriveMetric(511);
			Event exceptions = Event.create(downloadBase, "downloadExcptns",
					"Total Download Exceptions");

			long downloadToken = 0;

			try {

				downloadToken = itemDownloadPhase.start();

				response.setContentType("image/tiff");
				OutputStream os = response.getOutputStream();
				ChecksumOutputStream csos = new ChecksumOutputStream(crc, os);

				exHandler.processDownloadRequest(params, csos);

				// The trailer goes to the raw stream, not the checksum stream, so it is not
				// included in the CRC it reports. It is added only when the request carries a crc
				// value other than "0", such as crc=1, and it follows the file bytes in the same
				// body.
				if ((crcParm != null) && !crcParm.equals("0")) {
					String resp = "SUCCESS|"
							+ Long.toString(crc.getValue())
							+ "|\n";
					os.write(resp.getBytes());
				}

				response.getOutputStream().close();
			} catch (ServletException e) {
				exceptions.occurred();

				message = resources.getString("CAPTURE-11003");
				message = message.replace("?1", handler);
				logger.log(Level.SEVERE, message, e);
				throw e;
			} finally {

				itemDownloadPhase.stop(downloadToken);

			}
		}
	}

	private ExchangeHandler createExchangeHandler(String handler)
			throws ServletException {
		String message;

		// An unlisted name is refused before any class is loaded.
		if (!ALLOWED_HANDLERS.contains(handler)) {
			message = resources.getString("CAPTURE-11001");
			message = message.replace("?1", handler);
			logger.warning("Rejected unsupported FileExchange handler: "
					+ handler);
			throw new ServletException(message);
		}

		try {
			// Passing false defers the class's static initialization until newInstance below.
			Class<?> handlerClass = Class.forName(handler, false,
					FileExchange.class.getClassLoader());
			// Checked before instantiation, so a listed class that is not an ExchangeHandler is
			// never constructed.
			if (!ExchangeHandler.class.isAssignableFrom(handlerClass)) {
				message = resources.getString("CAPTURE-11001");
				message = message.replace("?1", handler);
				logger.severe("Configured FileExchange handler does not implement ExchangeHandler: "
						+ handler);
				throw new ServletException(message);
			}

			// Requires a public no-argument constructor; if it is missing, the exceptions below
			// are reported with the same message.
			return (ExchangeHandler) handlerClass.newInstance();
		} catch (ClassNotFoundException e) {
			message = resources.getString("CAPTURE-11001");
			message = message.replace("?1", handler);
			logger.log(Level.SEVERE, message, e);
			throw new ServletException(message);
		} catch (InstantiationException e) {
			message = resources.getString("CAPTURE-11001");
			message = message.replace("?1", handler);
			logger.log(Level.SEVERE, message, e);
			throw new ServletException(message);
		} catch (IllegalAccessException e) {
			message = resources.getString("CAPTURE-11001");
			message = message.replace("?1", handler);
			logger.log(Level.SEVERE, message, e);
			throw new ServletException(message);
		}
	}

	/**
	 * Splits on "&" and then "="; values are not URL-decoded, and a later duplicate name replaces
	 * an earlier one. For example "a=b=c&x" gives a → "b" and x → "", and a null or blank string
	 * gives an empty map.
	 */
	private Map<String, String> parseQueryString(String queryString) {
		Map<String, String> params = new HashMap<String, String>();

		if (queryString != null && queryString.trim().length() > 0) {
			String[] pairs = queryString.split("\\&");
			for (int ndx = 0; ndx < pairs.length; ndx++) {
				String[] pair = pairs[ndx].split("=");
				String paramName = pair[0];

				String paramValue = "";
				if (pair.length > 1) {
					paramValue = pair[1];
				}

				params.put(paramName, paramValue);
			}
		}
		return params;
	}
}
