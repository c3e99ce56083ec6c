package com.elnetec.uniface.urd;

import com.elnetec.uniface.utils.IDGenerator;
import com.elnetec.uniface.utils.MIMEParser;
import com.elnetec.uniface.utils.MultiPart;
import com.elnetec.uniface.utils.ResourceTracker;
import com.elnetec.uniface.utils.StringConverter;
import com.elnetec.uniface.utils.UnifaceList;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Abstract Uniface HTTP-Rendering-Daemon HttpServlet class. <br>
 * AnUSPServlet implements the doGet, doPost, doPut and doDelete methods of the
 * Java HttpServlet class. Through the methods it implements, it is possible to
 * send requests to the application server ASV within an HTML page.
 */
public abstract class AnUSPServlet extends AServlet {

	private static final long serialVersionUID = 1667160059411677264L;

	/** Tracks file upload and download handles */
	static ResourceTracker resourceTracker = new ResourceTracker();

	/**
	 * The default maximum size of posted file upload items in kB.
	 */
	private static final int DEFAULT_FILEUPLOAD_SIZE = 64; // 64 kB

	/**
	 * The default maximum number of posted file upload items.
	 */
	private static final int DEFAULT_MAX_UPLOADS = 10;

	/**
	 * The default time in minutes for checking on timed out file upload and
	 * download handles.
	 */
	private static final int DEFAULT_RESOURCE_TIMEOUT = 5;

	/** The string that specifies UTF-8 encoding. */
	protected static final String UTF8_ENCODING = "UTF-8";

	/** Marker used to locate where the error message must be inserted. */
	private static final String ERROR_MARKER = "$urderror$";

	/** Newline characters for the error template. */
	private static final String NEW_LINE = System.getProperty("line.separator");

	/** Default template in case error file cannot be found. */
	private static final String HARD_CODED_ERROR_TEMPLATE =
			"<?xml version=\"1.0\"?>" + NEW_LINE
					+ "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">"
					+ NEW_LINE
					+ "<html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"en\" lang=\"en\">"
					+ NEW_LINE
					+ "<head>" + NEW_LINE
					+ "<title>URD Error Page</title>" + NEW_LINE
					+ "</head>" + NEW_LINE
					+ "<body>" + NEW_LINE
					+ "<h1>Attention</h1>"+ NEW_LINE
					+ "<p>An error occurred which prevented the execution of your request.</p>" + NEW_LINE
					+ "<p>(Problem-specific error page not found)</p>" + NEW_LINE
					+ "<p>Error details :</p>" + NEW_LINE
					+ "<hr />" + NEW_LINE
					+ ERROR_MARKER + NEW_LINE
					+ "<hr />" + NEW_LINE
					+ "<p>Please contact your system administrator.</p>" + NEW_LINE
					+ "</body>" + NEW_LINE
					+ "</html>";

	/**
	 * Location of error page directory.
	 * The actual error page directories must be subdirectories of errorDir
	 * and must be named error_en (default language), error_de, error_nl, etc.
	 */
	private File errorDir = null;

	/**
	 * Returns the errorDir
	 * @return the errorDir
	 */
	public File getErrorDir() {
		return errorDir;
	}

	/**
	 * The directory used for storing temporary resources, such as uploaded
	 * files.
	 */
	private File resourceDir = null;

	/**
	 * Indicates if and when session cookies can be used. 
	 * Can be "true", "false" or "dynamic" (depending on request).
	 */
	private String allowSessionCookie = "true";

	/**
	 * Returns if and when session cookies can be used.
	 * @return the value of allowSessionCookie.
	 */
	public String getAllowSessionCookie() {
		return allowSessionCookie;
	}

	/**
	 * Sets if and when session cookies are allowed.
	 */
	private void setAllowSessionCookie(String value) {
		// value must not be null here, since the comparison is made on it directly.
		if ( value.equalsIgnoreCase("false") ) {
			allowSessionCookie = "false";
		} else if ( value.equalsIgnoreCase("true") ) {
			allowSessionCookie = "true";
		} else {
			allowSessionCookie = "dynamic";
		}
	}

	/**
	 * Timeout for file upload and download resources (in minutes)
	 */
	private int resourceTimeout = DEFAULT_RESOURCE_TIMEOUT;

	/**
	 * Returns the timeout for file upload and download resources (in minutes).
	 * @return the value of resource timeout in minutes
	 */
	public int getResourceTimeout() {
		return resourceTimeout;
	}

	/**
	 * Sets the timeout for file upload and download resources (in minutes).
	 */
	private void setResourceTimeout(int value) {
		resourceTimeout = value;
	}

	/**
	 * The maximum allowed size (in kilobytes) of posted file upload items.
	 */
	private int maxUploadSize = DEFAULT_FILEUPLOAD_SIZE;

	/**
	 * Returns the maximum allowed size of posted file upload items (in kB).
	 * @return the maximum size of posted file upload items (in kB)
	 */
	public int getMaxUploadSize() {
		return maxUploadSize;
	}

	/**
	 * Sets the maximum allowed size of posted file upload items.
	 * @param value the maximum size of posted file upload items (in kB).
	 */
	private void setMaxUploadSize(int value) {
		maxUploadSize = value;
	}

	/**
	 * The maximum allowed number of posted file upload items.
	 */
	private int maxUploads = DEFAULT_MAX_UPLOADS;

	/**
	 * Returns the maximum allowed number of posted file upload items.
	 * @return the maximum number of posted file upload items
	 */
	public int getMaxUploads() {
		return maxUploads;
	}

	/**
	 * Sets the maximum allowed number of posted file upload items.
	 * @param value the maximum number of posted file upload items
	 */
	private void setMaxUploads(int value) {
		maxUploads = value;
	}

	/**
	 * The encoding value to be used if no other encoding could be determined
	 * from the request header.
	 */
	private String encoding = UTF8_ENCODING;

	/**
	 * Determines if the forwarded USP request URI requires a "run" prefix 
	 * between the servlet path and the USP name.
	 */
	private boolean useRunPrefix = true;

	/** The "run" prefix to be put before the USP name if useRunPrefix is true. */
	private static final String runUspPrefix = "/run/";

	/**
	 * Application context path (used for redirects).
	 */
	private String webAppContextPath = null;

	/**
	 * Initialization of AnUSPServlet, initializes the servlet attributes
	 * @throws ServletException
	 */
	public void init() throws ServletException {
		super.init();

		// add reference to ResourceTracker;
		// one ResourceTracker is allocated per class loader; 
		// the number of references is counted
		resourceTracker.addRef();
	}

	public void destroy() {
		// Each init adds one reference to the shared tracker, and this releases it again before
		// the container tears the servlet down.
		resourceTracker.release();
		super.destroy();
	}

	/**
	 * Handles a GET request, with debug output before and after.
	 * @param request the HTTP request received from the client
	 * @param response the HTTP response to the client
	 * @throws ServletException
	 */
	public void doGet(HttpServletRequest request,
			HttpServletResponse response)
			throws ServletException {
		if ((URDDebug.debug & URDDebug.DBG_REQUEST) != 0) {
			System.out.println("DBG_REQUEST: begin handling GET request");
		}
		try {
			handleRequest(request, response);
		} finally {
			if ((URDDebug.debug & URDDebug.DBG_REQUEST) != 0) {
				System.out.println("DBG_REQUEST: end handling GET request");
			}
		}
	}

	/**
	 * Handles a POST request, with debug output before and after.
	 * @param request the HTTP request received from the client
	 * @param response the HTTP response to the client
	 * @throws ServletException
	 */
	public void doPost(HttpServletRequest request,
			HttpServletResponse response)
			throws ServletException {
		if ((URDDebug.debug & URDDebug.DBG_REQUEST) != 0) {
			System.out.println("DBG_REQUEST: begin handling POST request");
		}
		try {
			handleRequest(request, response);
		} finally {
			if ((URDDebug.debug & URDDebug.DBG_REQUEST) != 0) {
				System.out.println("DBG_REQUEST: end handling POST request");
			}
		}
	}

	/**
	 * Handles a PUT request, with debug output before and after.
	 * @param request the HTTP request received from the client
	 * @param response the HTTP response to the client
	 * @throws ServletException
	 */
	public void doPut(HttpServletRequest request,
			HttpServletResponse response)
			throws ServletException {
		if ((URDDebug.debug & URDDebug.DBG_REQUEST) != 0) {
			System.out.println("DBG_REQUEST: begin handling PUT request");
		}
		try {
			handleRequest(request, response);
		} finally {
			if ((URDDebug.debug & URDDebug.DBG_REQUEST) != 0) {
				System.out.println("DBG_REQUEST: end handling PUT request");
			}
		}
	}

	/**
	 * Handles a DELETE request, with debug output before and after.
	 * @param request the HTTP request received from the client
	 * @param response the HTTP response to the client
	 * @throws ServletException
	 */
	public void doDelete(HttpServletRequest request,
			HttpServletResponse response)
			throws ServletException {
		if ((URDDebug.debug & URDDebug.DBG_REQUEST) != 0) {
			System.out.println("DBG_REQUEST: begin handling DELETE request");
		}
		try {
			handleRequest(request, response);
		} finally {
			if ((URDDebug.debug & URDDebug.DBG_REQUEST) != 0) {
				System.out.println("DBG_REQUEST: end handling DELETE request");
			}
		}
	}

	/**
	 * Initialize settings from web.xml init parameters.
	 * For optional settings, the current value is used as default.
	 * @throws ServletException
	 */
	protected void initSettings() throws ServletException {
		super.initSettings();

		// get the settings with defaults

		setResourceTimeout(getIntegerParameter("RESOURCETIMEOUT", getResourceTimeout(), 1, Integer.MAX_VALUE));
		// Upload size and count accept any value from zero upward; the timeout read just before
		// must be at least one minute. Each setting falls back to its current value.
		setMaxUploadSize(getIntegerParameter("MAXFILEUPLOADSIZE", getMaxUploadSize(), 0, Integer.MAX_VALUE));
		setMaxUploads(getIntegerParameter("MAXFILEUPLOADS", getMaxUploads(), 0, Integer.MAX_VALUE));
		// Anything other than "true" or "false" (case ignored) is stored as "dynamic".
		setAllowSessionCookie(getStringParameter("SESSIONCOOKIE", getAllowSessionCookie()));

		encoding = getStringParameter("DEFAULTENCODING", encoding);

		// get the optional parameters

		String value = getStringParameter("USERUNPREFIX", "true");
		// Only a case-insensitive "true" keeps the prefix; any other value turns it off.
		useRunPrefix = "true".equalsIgnoreCase(value);

		if (useRunPrefix) {
			// WEBAPPURL is only read while the prefix is in use. Otherwise the context path always
			// comes from the first request.
			webAppContextPath = getStringParameter("WEBAPPURL", null);
		}

		// get the optional file-path parameters

		String dirName = getStringParameter("ERRORDIR", null);
		if (dirName != null && dirName.length() != 0) {
			errorDir = new File(dirName);
		}

		dirName = getStringParameter("RESOURCEDIR", null);
		if (dirName != null && dirName.length() != 0) {
			resourceDir = new File(dirName);
		}

		// defaults for optional settings (in the servlet container)

		if (resourceDir == null) {
			// Without RESOURCEDIR, the container's per-application temporary directory is used.
			// checkSettings rejects the case where neither is available.
			resourceDir = (File) getServletContext().getAttribute("javax.servlet.context.tempdir");
		}
	}

	/**
	 * Shows the initialization settings.
	 * For optional settings, the effective values are shown.
	 */
	protected void listSettings() {
		super.listSettings();

		if ((URDDebug.debug & URDDebug.DBG_INIT) != 0) {
			String name;

			System.out.println("DBG_INIT: Specific settings:");

			System.out.println("DBG_INIT: Mandatory settings:");

			System.out.println("DBG_INIT: Settings with defaults:");
			System.out.println("DBG_INIT: [RESOURCETIMEOUT] resource timeout      = " + resourceTimeout + " min");
			System.out.println("DBG_INIT: [MAXFILEUPLOADSIZE] maximum upload size = " + maxUploadSize + " kB");
			System.out.println("DBG_INIT: [MAXFILEUPLOADS] maximum number uploads = " + maxUploads);
			System.out.println("DBG_INIT: [SESSIONCOOKIE] Session Cookie enabled  = " + allowSessionCookie);
			System.out.println("DBG_INIT: [DEFAULTENCODING] Default encoding      = " + encoding);
			System.out.println("DBG_INIT: [USERUNPREFIX] use run prefix           = " + useRunPrefix);

			System.out.println("DBG_INIT: Optional settings (don't set in a self contained webapp):");
			if (useRunPrefix) {
				System.out.println("DBG_INIT: [WEBAPPURL] web application URL         = " + webAppContextPath);
			}
			name = null;
			if (errorDir != null) {
				name = errorDir.toString();
			}
			System.out.println("DBG_INIT: [ERRORDIR] parent of error directories  = " + name);
			if (resourceDir != null) {
				name = resourceDir.toString();
			}
			System.out.println("DBG_INIT: [RESOURCEDIR] resource directory        = " + name);

			System.out.println();
		}
	}

	/**
	 * Checks the initialization settings.
	 * Checks if all mandatory settings have user-specified values and if 
	 * all settings are valid.
	 */
	protected void checkSettings() throws ServletException {
		super.checkSettings();

		// Checks run in a fixed order, and only the first problem found is reported: encoding,
		// then the resource directory's presence, existence, write access, read access and type.
		if (encoding == null || encoding.length() == 0) {
			throw createInitException("No default encoding set.");
		} else if (resourceDir == null) {
			throw createInitException("No resource directory set.");
		} else if (resourceDir != null) {
			String errorString = null;
			if (!resourceDir.exists()) {
				errorString = "does not exist";
			} else if (!resourceDir.canWrite()) {
				errorString = "is not writable";
			} else if (!resourceDir.canRead()) {
				errorString = "is not readable";
			} else if (!resourceDir.isDirectory()) {
				errorString = "is not a directory";
			}
			if (errorString != null) {
				errorString = "Given resource directory " + errorString + ".";
				throw createInitException(errorString);
			}
		}

		// ERRORDIR is optional, but when it is given it must name an existing directory.
		if (errorDir != null && (!errorDir.isDirectory() || !errorDir.exists())) {
			throw createInitException("Given error directory does not exist.");
		}
	}

	/**
	 * Checks the path info of the request, determines the application
	 * context path if needed, redirects requests whose path does not match
	 * the "run" prefix setting and forwards all other requests.
	 * @see #forwardRequest
	 * @param request the HTTP request received from the client
	 * @param response the HTTP response to the client
	 * @throws ServletException
	 */
	private void handleRequest(HttpServletRequest request,
			HttpServletResponse response)
			throws ServletException {

		// get the USP name and parameters

		String pathInfo = request.getPathInfo();
		// An empty path info is handled like a missing one and answered with 400.
		if (pathInfo != null && pathInfo.length() == 0) {
			pathInfo = null;
		}
		if ((URDDebug.debug & URDDebug.DBG_REQUEST) != 0) {
			System.out.println("DBG_REQUEST: path info = " + pathInfo);
		}

		if (pathInfo == null) {
			sendError(response, HttpServletResponse.SC_BAD_REQUEST, request.getRequestURI());
			return;
		}

		// get the application context path if needed and not already gotten

		if (webAppContextPath == null) {

			// The context path is looked up once, on the first request, unless WEBAPPURL already
			// supplied it. All later redirects reuse it.
			try {
				webAppContextPath = request.getContextPath();
				if (webAppContextPath == null) {
					webAppContextPath = "";
				}
			} catch (NoSuchMethodError er) {
				// older servlet API without getContextPath, context path is ""
				webAppContextPath = "";
			}
			if ((URDDebug.debug & URDDebug.DBG_REQUEST) != 0) {
				System.out.println("DBG_REQUEST: context path = " + webAppContextPath);
			}
		}

		// handle run prefix

		if (useRunPrefix && !pathInfo.startsWith(runUspPrefix)) {
			// The redirect goes to the context path, the servlet path, the run prefix and the
			// original path info, e.g. "/orders.show" gives "/wrd/run/orders.show".
			sendRedirect(response, request.getServletPath() + runUspPrefix + pathInfo.substring(1), request.getQueryString());
			return;
		} else if (!useRunPrefix && pathInfo.startsWith(runUspPrefix) && request.getMethod().equals("GET")) {
			// redirect to allow omitting the run prefix from the URL
			pathInfo = pathInfo.substring(runUspPrefix.length() - 1);
			sendRedirect(response, request.getServletPath() + pathInfo, request.getQueryString());
			return;
		}

		forwardRequest(request, response);
	}

	/**
	 * Handles the USP name, operation name and parameters if found from the HTTP
	 * request.
	 * Fills in the required information from the HTTP request and, when the USP is
	 * found and the USP could be activated, maintains the USession with the
	 * application server. 
	 * The subclass is responsible for setting the initial session ID.
	 * Requests for the test page /WRD_Version and for /_GET_RESOURCE_ are
	 * handled separately.
	 * 
	 * @param request the HTTP request received from the client
	 * @param response the HTTP response to the client
	 * @throws ServletException
	 */
	private void forwardRequest(HttpServletRequest request,
			HttpServletResponse response)
			throws ServletException {

		WebForm form = new WebForm(request.getMethod());

		// when authentication is used, retrieve the authorization string

		if (useAuthentication()) {

			String auth = authorizeRequest(request);
			// Without an authorization string, the request is answered as error 212, which
			// triggers the 401 authenticate response.
			if (auth == null) {
				handleASVError(request, response, new URDException(URDError.URD_AUTH_REQUIRED));
				return;
			}

			form.setAuthorization(auth);
		}

		String pathInfo = request.getPathInfo();

		// remove the artificial "run" prefix

		if (useRunPrefix) {
			// handleRequest has already redirected every request that lacks "/run/" while the
			// prefix is in use, so cutting four characters here always leaves the slash-led USP
			// path, e.g. "/run/orders.save" gives "/orders.save".
			pathInfo = pathInfo.substring(runUspPrefix.length() - 1);
		}

		// The version test page is only served when the servlet is testable. Otherwise
		// "/WRD_Version" is treated like any USP name.
		if (isTestable() && pathInfo.equals("/WRD_Version")) {
			sendTestPage(request, response);
			return;
		}

		// requests for resource files are handled separately
		if (pathInfo.equals("/_GET_RESOURCE_")) {
			handleGetResourceRequest(request, response, form);
			return;
		}

		if ( (URDDebug.debug & URDDebug.DBG_REQUEST) != 0 ) {
			System.out.println("DBG_REQUEST: Need to forward USP request to server");
		}

		// get USP request information

		try {
			getRequest(request, form);
		} catch (IOException ex) {
			String message = "IOException during forwardRequest->getRequest: " + ex.toString();
			log(message, ex);
			sendError(response, HttpServletResponse.SC_BAD_REQUEST, ex.getMessage());
			return;
		} catch (URDException urdEx) {
			handleASVError(request, response, urdEx);
			return;
		}

		String value = form.getFormName();
		// getRequest returns early without a USP name, so this check must follow it. Session ID
		// and parameters are never read for such requests.
		if (value == null || value.length() == 0) {
			sendError(response, HttpServletResponse.SC_BAD_REQUEST, request.getRequestURI());
			return;
		}

		/* Set char encoding based on used HTTP method and posted data. */

		String inputCharEncoding = form.getCharacterEncoding(); // from servlet container (used for posted data)
		String outputCharEncoding = null;
		// GET always answers in the configured default encoding.
		if (form.methodEquals(WebForm.Method.GET)) {
			outputCharEncoding = encoding;
		} else if (form.methodEquals(WebForm.Method.POST) || form.methodEquals(WebForm.Method.PUT)) {
			// keep the input encoding unless the posted data was URL encoded
			if (inputCharEncoding != null && MIMEParser.getMIMEType(form.getContentType()) != MIMEParser.MIME_X_WWW_FORM_URLENCODED) {
				// POST and PUT keep the container's input encoding for output, except for URL-encoded
				// bodies or when no input encoding is known. Other methods (DELETE) leave the
				// output encoding null.
				outputCharEncoding = inputCharEncoding;
			} else {
				outputCharEncoding = encoding;
			}
		}

		// activate the USP at the server (may throw a URDException)
		form.addResourceTracker(resourceTracker, resourceDir, resourceTimeout * 60);
		try {
			activate(form, inputCharEncoding, outputCharEncoding);

			// Only a status of 200 or more looks for an action set. Negative (error) and
			// informational statuses go straight to sendResponse.
			if (form.getHttpStatusCode() >= HttpServletResponse.SC_OK) {
				boolean hasActionSet = getActionSet(request, form);

				if (hasActionSet) {
					// retrieve additional actions and maintain the USession
					form = conversationWithUServer(request, form);
				}
			}
		} catch (URDException urdEx) {
			handleASVError(request, response, urdEx);
			return;
		}

		// send appropriate part of the response

		try {
			// A failure while writing means the response is already partly sent, so nothing else
			// can be reported to the client.
			sendResponse(request, response, form);
		} catch (IOException ex) {
			// ignore I/O errors while writing the response
		}
	}

	/**
	 * Maintain the USession with the application server. 
	 * The implementation for this method is dependent on subclass. 
	 * @param request servlet request
	 * @throws URDException 
	 */
	protected WebForm maintainUSession(HttpServletRequest request) throws URDException {
		return null;
	}

	/**
	 * Handles request to "get resource file" (retrieve files up- or downloaded
	 * during processing by Uniface).
	 * @param request servlet request
	 * @param response servlet response
	 * @param form the webform to fill in details
	 */
	private void handleGetResourceRequest(HttpServletRequest request,
			HttpServletResponse response, WebForm form)
			throws ServletException {
		String name = null;
		// Resources can only be fetched with GET. Other methods, or a missing resource name,
		// answer 404.
		if (form.methodEquals(WebForm.Method.GET)) {
			getParameters(request, form, true);
			name = form.getResourceName();
		}

		if (name == null || name.length() == 0) {
			sendError(response, HttpServletResponse.SC_NOT_FOUND);
			return;
		}

		try {
			// The timeout is configured in minutes and passed in seconds, e.g. the default 5
			// becomes 300.
			form.addResourceTracker(resourceTracker, resourceDir, resourceTimeout * 60);
			form.loadResource(name);
		} catch (Exception ex) {
			// Any failure while loading the resource is reported as 404 with the requested name.
			sendError(response, HttpServletResponse.SC_NOT_FOUND, name);
			return;
		}

		// send appropriate part of the response

		try {
			sendResponse(request, response, form);
		} catch (IOException ex) {
			// ignore I/O errors while writing the response
		}
	}

	/**
	 * Gets all the relevant information concerning the request.
	 * Gathers the information from environment variables, header fields
	 * and cookies.
	 * For POST or PUT request, the posted data is also retrieved.
	 * For GET, PUT or DELETE request, the query string parameters are retrieved.
	 * @see #getCookieInfo
	 * @see #getServerVars
	 * @see #getParameters
	 * @see #getPostData
	 * @param request the HTTP request received from the client
	 * @param form the webform to fill in details
	 * @throws URDException
	 * @throws IOException 
	 */
	private void getRequest(HttpServletRequest request,
			WebForm form)
			throws URDException, IOException {

		String value;

		value = request.getPathInfo();
		if (value != null && value.length() == 0) {
			value = null;
		} else if (useRunPrefix && value.startsWith(runUspPrefix)) { // remove the artificial "run"
			value = value.substring(runUspPrefix.length() - 1);
		}
		form.pathInfo = value;

		getFormInfo(form);

		value = form.getFormName();
		if (value == null || value.length() == 0) {
			return;
		}

		// The session ID is only read once a USP name is known; an unnamed request returns early
		// above.
		getSessionID(request, form);

		// get parameters

		if (form.methodEquals(WebForm.Method.GET) || form.methodEquals(WebForm.Method.PUT) || form.methodEquals(WebForm.Method.DELETE)) {
			String queryString = request.getQueryString();
			int length = queryString == null ? 0 : queryString.length();
			if (length > 0) {
				boolean useEmptyValues = false;
				// Empty values are kept only when the raw query shows an explicit empty
				// assignment. "a=&b=1" and "a=1&b=" qualify; "a=1&b=2" does not. indexOf must be
				// greater than 0, so a "=&" at the very start does not count.
				if (queryString.indexOf("=&") > 0 || queryString.charAt(length - 1) == '=') {
					useEmptyValues = true;
				}
				getParameters(request, form, useEmptyValues);
			}
		}

		getServerVars(request, form);

		getReqHeaders(request, form);

		getCookieInfo(request, form);

		// This runs after the query parameters were read, so for PUT the form input already holds
		// the query list that getPostData wraps.
		if (form.methodEquals(WebForm.Method.POST) || form.methodEquals(WebForm.Method.PUT)) {
			// for a PUT, the query string parameters are kept as a separate list
			getPostData(request, form);
		}
	}

	/**
	 * Gets basic information from the path info.
	 * @param form the WebForm get details from and to fill in details
	 */
	protected void getFormInfo(WebForm form) {
		String formInfo = form.pathInfo;
		// A path info of just "/" leaves the USP name empty. The caller then answers 400.
		String formname = "";
		String operation = null;

		// split the USP name and operation if present

		if (formInfo.length() > 1) {

			// cut off extra name after "<" character
			int mark = formInfo.indexOf('<');
			// Anything from '<' onward is dropped before the slash and separator search, so
			// "/orders.save<x" is treated as "/orders.save".
			if (mark >= 0) {
				formInfo = formInfo.substring(0, mark);
			}

			// cut off extra name after "/" character
			int markForeslash = formInfo.indexOf('/', 1);
			// The search starts at index 1 to skip the leading slash; "/orders/extra" is cut to
			// "/orders".
			if (markForeslash >= 1) {
				formInfo = formInfo.substring(0, markForeslash);
			}

			// the last of the separators '.', '*' and '-' is used
			int markdot = formInfo.indexOf('.');
			int markasterisk = formInfo.indexOf('*');
			int markminus = formInfo.indexOf('-');

			// Takes the separator with the highest index among the first '.', '*' and '-'. For
			// "/a-b.c" the dot (4) beats the minus (2), giving USP "a-b" and operation "c".
			mark = -1;
			if (markdot > mark) {
				mark = markdot;
			}
			if (markasterisk > mark) {
				mark = markasterisk;
			}
			if (markminus > mark) {
				mark = markminus;
			}

			// A mark of 0 would be the leading slash. A trailing separator such as "/orders."
			// yields an empty operation, which is turned into null.
			if (mark > 0) {
				// split the USP name and operation name
				formname = formInfo.substring(1, mark);

				// everything after the separator is the operation name

				operation = formInfo.substring(mark + 1);
				if (operation != null && operation.length() == 0) {
					operation = null;
				}
			} else {
				formname = formInfo.substring(1);
			}
		}

		form.setFormName(formname);
		form.setOperation(operation);
	}

	/**
	 * Gets the values for parameters in the query string from the HTTP request.
	 * Before retrieving the parameter values, sets the character encoding as determined
	 * by the container or prior call.
	 *
	 * @param request simple HTTP request from the client
	 * @param form the webform to fill in details
	 * @param useEmptyValues value indicating whether an empty value should be filled in
	 */
	private void getParameters(HttpServletRequest request, WebForm form, boolean useEmptyValues) {
		String name;
		String[] values;

		// set the character encoding if necessary

		String charEncoding = request.getCharacterEncoding(); // from a previous call or the servlet container
		if (charEncoding != null && charEncoding.length() == 0) {
			charEncoding = null;
		}

		if (charEncoding == null) {
			// The default encoding is only forced when the request has a Referer, that is, when it
			// was probably submitted from a page. Otherwise the container default applies.
			String referer = request.getHeader("Referer");

			// charEncoding = default encoding if a Referer key exists 
			//   otherwise charEncoding = null
			if (referer != null && referer.length() != 0) {
				charEncoding = encoding;
			} else {
				charEncoding = null;
			}

			// setCharacterEncoding must come before getParameterNames, because the container
			// decodes parameters on first access and ignores later changes.
			if (charEncoding != null) {
				try {
					request.setCharacterEncoding(charEncoding);
				} catch (UnsupportedEncodingException ex) {
					// An unknown encoding name leaves the form without any parameter input.
					return;
				} catch (NoSuchMethodError er) {
					// older servlet API, ignore
				}
			}
		}
		if ((URDDebug.debug & URDDebug.DBG_REQUEST) != 0) {
			System.out.println("DBG_PARAMS: Used encoding = " + charEncoding);
		}

		// get all parameter values from the HTML page.

		UnifaceList input = null;

		try {
			Enumeration<String> e = request.getParameterNames();
			while (e.hasMoreElements()) {
				name = e.nextElement();

				// skip session id (USESSION)
				if ("USESSION".equals(name)) {
					// The USESSION marker is a session flag, not a form parameter, so it is never
					// passed to the USP.
					continue;
				}

				values = request.getParameterValues(name);
				if (values != null) {
					if (input == null) {
						if ((URDDebug.debug & URDDebug.DBG_PARAMS) != 0) {
							System.out.println("DBG_PARAMS: parameter list");
						}
						input = new UnifaceList();
					}
					for (int i = 0; i < values.length; ++i) {
						if ((URDDebug.debug & URDDebug.DBG_PARAMS) != 0) {
							String dbgLine = "DBG_PARAMS:   param <" + name + ">";
							if (values[i] != null && (useEmptyValues || values[i].length() > 0)) {
								dbgLine += " = <" + values[i] + ">";
							}
							System.out.println(dbgLine);
						}
						// Make sure that we always use the real name-value pair
						if (values[i] != null && values[i].length() > 0) {
							// Names and values are re-encoded as UTF-8 whatever encoding the
							// request used, which is why the form encoding is set to UTF-8
							// afterwards.
							input.add(name.getBytes(UTF8_ENCODING), values[i].getBytes(UTF8_ENCODING));
						} else {
							// An empty or null value becomes an empty value only when the query
							// string showed an explicit "name="; otherwise just the name is added.
							if (useEmptyValues) {
								input.add(name.getBytes(UTF8_ENCODING), new byte[0]);
							} else {
								input.add(name.getBytes(UTF8_ENCODING)); // add the name only (no values exist)!
							}
						}

					}
				}
			}

		} catch (Throwable t) {
			// ignore and continue processing with what was collected
		}

		// return the result

		if (input != null) {
			// Input and encoding are only set when at least one parameter was collected. If an
			// error was raised part way, whatever was gathered up to that point is still used.
			form.setInput(input.getBytes());
			form.setCharacterEncoding(UTF8_ENCODING);
		}
	}

	/**
	 * Gets the values of parameters in a HTML page from HTTP posted data.
	 * 
	 * @param request the HTTP request received from the client
	 * @param form the request object to get details from and to fill in details
	 * @throws IOException 
	 */
	private void getPostData(HttpServletRequest request, WebForm form) throws IOException {
		MultiPart[] parts = null;
		String charEncoding = null;
		String contentType = null;

		String fullContentType = request.getContentType();
		contentType = fullContentType;
		if (fullContentType != null) {
			// Parameters after ';' are dropped for the MIME type check, e.g. "multipart/form-data;
			// boundary=x" gives "multipart/form-data". fullContentType is still used for the
			// charset test.
			int idx = fullContentType.indexOf(';');
			if (idx >= 0) {
				contentType = fullContentType.substring(0, idx);
			}
		}

		if ((URDDebug.debug & URDDebug.DBG_PARAMS) != 0) {
			System.out.println("DBG_PARAMS: Mime content type = " + contentType);
		}

		charEncoding = request.getCharacterEncoding(); // from servlet container
		if (charEncoding != null && charEncoding.length() == 0) {
			charEncoding = null;
		}

		int mimeType = MIMEParser.getMIMEType(contentType);
		// A URL-encoded body is parsed as fields below. If its header names no charset, the
		// default encoding overrides whatever the container reported. For multipart data, the
		// default is only used when the container reported nothing.
		if ( mimeType == MIMEParser.MIME_X_WWW_FORM_URLENCODED ) {
			if ( fullContentType.indexOf("charset=") < 0 ) { // encoding not specified
				charEncoding = encoding; // use the default encoding
			}
		} else if ( mimeType == MIMEParser.MIME_MULTIPART_POST_DATA ) {
			if (charEncoding == null) {
				charEncoding = encoding;
			}
		}
		try {
			if ( mimeType == MIMEParser.MIME_X_WWW_FORM_URLENCODED ) {
				byte[] postedBytes = MIMEParser.getPostData(request);
				parts = MIMEParser.parseURLEncodedFields(postedBytes);
			} else {
				// The limit is given in kB, so the default of 64 kB allows items of up to 65536
				// bytes, and at most maxUploads of them.
				MIMEParser parser = new MIMEParser(getMaxUploads(), getMaxUploadSize()*1024); // the size is in kB
				parts = parser.parseMIME(request, contentType, charEncoding);
			}
		} catch (UnsupportedEncodingException ex) {
			if ((URDDebug.debug & URDDebug.DBG_PARAMS) != 0) {
				System.out.println("DBG_PARAMS: Error decoding posted data.");
			}
		}

		// display the parameters if in the right debug mode

		if ((URDDebug.debug & URDDebug.DBG_PARAMS) != 0) {

			System.out.println("DBG_PARAMS: Used encoding = " + charEncoding);
			if (parts != null) {
				System.out.println("DBG_PARAMS: parameter list");
				for (int i = 0; i < parts.length; ++i) {
					String dbgLine = "DBG_PARAMS:   param <" + StringConverter.toStringInUTF8(parts[i].fieldname) + ">";
					if (parts[i].isfile) {
						if (parts[i].filename != null) {
							dbgLine += " = <" + StringConverter.toStringInUTF8(parts[i].filename) + ">";
						}
					} else {
						if (parts[i].data != null) {
							dbgLine += " = <" + StringConverter.toStringInUTF8(parts[i].data) + ">";
						}
					}
					System.out.println(dbgLine);
				}
			}
		}

		// return the result

		UnifaceList input = null;
		// For PUT, the query parameters gathered earlier are nested under "querystring", and the
		// posted fields follow as separate items.
		if (form.methodEquals(WebForm.Method.PUT)) {
			UnifaceList queryList = new UnifaceList(form.getInput());
			input = new UnifaceList();
			input.add("querystring", queryList);
		}

		if (parts != null) {
			UnifaceList upload = null;
			for (int i = 0; i < parts.length; ++i) {
				// Construct for each parameter a separate list, since
				// the parameters can already be encoded as a UnifaceList.
				UnifaceList inputItem = new UnifaceList();
				// File parts add four entries to the upload list: field name, length, MIME type
				// and data. The input list only gets field name and file name.
				if (parts[i].isfile) {
					if (upload == null) {
						upload = new UnifaceList();
					}
					upload.add(parts[i].fieldname);
					upload.add(parts[i].length);
					upload.add(parts[i].mimetype);
					upload.add(parts[i].data);
					inputItem.add(parts[i].fieldname, parts[i].filename);
				} else {
					if (parts[i].data != null && parts[i].data.length > 0) {
						inputItem.add(parts[i].fieldname, parts[i].data);
					} else {
						// empty value
						inputItem.add(parts[i].fieldname, new byte[0]);
					}
				}
				if (input == null) {
					input = new UnifaceList();
				}
				// Each field is added as its own sub-list, so values that are already
				// UnifaceList-encoded are not merged with their neighbours.
				input.addList(inputItem);
			}
			if (upload != null) {
				// The upload list is given a trailing separator before being handed over as the
				// file upload data.
				upload.setEndWithSeparator(true);
				form.setFileUpload(upload.getBytes());
			}
		}

		// Content type and encoding are only recorded when some input exists. If decoding failed
		// (parts is null) and the method was POST, the form keeps no posted input.
		if (input != null) {
			form.setInput(input.getBytes());
			form.setContentType(contentType);
			form.setCharacterEncoding(charEncoding);
		}
	}

	/**
	 * Sends redirect for incomplete path info. Redirects to the application
	 * context path followed by the path info and the query string.
	 * The created URL is encoded with encodeRedirectURL and for use in an HTTP header.
	 * @param response the HTTP response to the client
	 * @param pathInfo the path info of the request
	 * @param queryString the query string
	 * @throws ServletException 
	 */
	private void sendRedirect(HttpServletResponse response, String pathInfo, String queryString) throws ServletException {
		// webAppContextPath is always resolved by handleRequest before any redirect is sent.
		StringBuffer redirectURI = new StringBuffer(webAppContextPath);

		// add the path info

		if (pathInfo != null) {
			redirectURI.append(pathInfo);
		}

		// add the query string

		if (queryString != null) {
			redirectURI.append('?');
			redirectURI.append(queryString);
		}

		// encodeRedirectURL may add the session ID for clients without cookies. The header
		// encoding is applied after that.
		String redirectURL = response.encodeRedirectURL(redirectURI.toString());

		if ((URDDebug.debug & URDDebug.DBG_REQUEST) != 0) {
			System.out.println("DBG_REQUEST: Redirected to " + redirectURL);
		}

		// An I/O failure leaves the client to time out, but any other failure is logged and
		// surfaced as a ServletException.
		try {
			redirectURL = StringConverter.encodeForHTTPHeader(redirectURL);
			response.sendRedirect(redirectURL);
		} catch (IOException ex) {
			// let the browser time-out 
		} catch (Exception ex) {
			String message = "Exception during sendRedirect" + ex.toString();
			log(message);
			throw new ServletException(message);
		}
	} // sendRedirect   

	/**
	 * Sends 401 Unauthorized with authenticate header.
	 * The header is only set if "useAuthentication" and not "useRemoteUser" are set.
	 * This can be detected by the client to initiate basic authentication.
	 * 
	 * @see AServlet#getAuthorization
	 * @see AServlet#useAuthentication
	 * @see AServlet#useRemoteUser
	 * 
	 * @param response the HTTP response
	 */
	private void sendAuthenticateRequest(HttpServletResponse response) {
		// this should be sent without content/message!
		// rather than using sendError
		response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);

		// The status is 401 either way, but the challenge header is only set when the servlet
		// authenticates by itself rather than through the container's remote user.
		if (useAuthentication() && !useRemoteUser()) {
			String realm = getAuthorization();
			String value = "basic realm=\"" + realm + "\"";

			response.setHeader("www-authenticate", value);
		}
	}

	/**
	 * Sends requested data to the client (an error status is sent with sendError).
	 * Sets the HTTP response status, the HTTP response headers and the HTTP response data.
	 * @param request the HTTP request received from the client
	 * @param response the HTTP response to the client
	 * @throws ServletException 
	 */
	private void sendResponse(HttpServletRequest request, HttpServletResponse response, WebForm form) throws IOException, ServletException {

		// get the HTTP status

		int httpStatus = form.getHttpStatusCode();
		if (httpStatus < 0) {
			// A negative status carries an HTTP error code, e.g. -404 is sent as error 404, with
			// the reason text when one is set. No headers, cookies or body from the form are sent
			// in that case.
			int httpError = -httpStatus;
			String message = form.getHttpStatusReason();
			if (message != null) {
				sendError(response, httpError, message);
			} else {
				sendError(response, httpError);
			}
			return;

		} else {

			// ignore 8006 "OK, ASV internal"
			if (httpStatus == 8006) {
				// 8006 is replaced before setStatus, so the client receives 200 and later code
				// reading the form sees 200 as well.
				httpStatus = 200;
				form.setHttpStatusCode(httpStatus);
			}

			response.setStatus(httpStatus);

			// get the HTTP headers

			if (httpStatus >= HttpServletResponse.SC_OK) {
				// Cookies, headers and cache control are only set for final statuses of 200 or
				// more.
				setRespCookies(response, form, request.isSecure());
				setRespHeaders(response, form);

				HttpResponseHelper.setCacheControl(response);
			}
		}

		// get the data
		byte[] output = form.getContentData();
		// The body and its explicit length are only written when there is content. The stream is
		// closed in any case once writing starts.
		if (output != null && output.length > 0) {
			HttpResponseHelper.setContentType(response, form.getContentType(), form.getCharacterEncoding());
			response.setContentLength(output.length);
			OutputStream out = response.getOutputStream();
			try {
				out.write(output);
			} finally {
				out.close();
			}
		}
	}

	/**
	 * Executes a loop within which the application server is waked up through
	 * the maintainUSession method.
	 * This is repeated as long as the HTTP status is not negative and
	 * maintainUSession returns a form with an action set.
	 * @see #getActionSet
	 * @param request the HTTP request received from the client
	 * @param form the webform to fill in details
	 * @throws URDException 
	 */
	private WebForm conversationWithUServer(HttpServletRequest request,
			WebForm form)
			throws URDException {
		boolean hasActionSet;
		WebForm nextForm = form;

		// The loop continues while the last form's status is non-negative and each new form
		// carries an action set. Because maintainUSession returns null here, a subclass that does
		// not override it ends the loop on the first pass, and the incoming form is returned
		// unchanged.
		while (form.getHttpStatusCode() >= 0) {
			nextForm = maintainUSession(request);
			hasActionSet = false;

			if (nextForm != null) {
				form = nextForm;
				hasActionSet = getActionSet(request, form);
			}
			// A null form or a form without an action set stops the conversation. The last
			// non-null form is the one returned.
			if (!hasActionSet) {
				break;
			}
		}
		return form;
	}

	/**
	 * Sends test page information to the client.
	 * @param request the HTTP request received from the client
	 * @param response the HTTP response to the client
	 * @throws ServletException 
	 */
	private void sendTestPage(HttpServletRequest request,
			HttpServletResponse response)
			throws ServletException {

		WebForm form = new WebForm(request.getMethod());

		try {
			// A test request with an unreadable body still runs the test with whatever was
			// collected.
			try {
				getRequest(request, form);
			} catch (IOException ex) {
				// Ignore
			}
			test(form);
		} catch (URDException urdEx) {
			handleASVError(request, response, urdEx);
			return;
		}
		try {
			sendResponse(request, response, form);
		} catch (IOException ex) {
			// ignore I/O errors while writing the response
		}
	}

	/**
	 * Processes a URDException.
	 * Sends an error page to the client.
	 * @param exception indicates the occurred error
	 * @param request the HTTP request received from the client
	 * @param response the HTTP response to the client
	 */
	private void handleASVError(HttpServletRequest request,
			HttpServletResponse response,
			URDException exception) {
		// For the "no session" error (10100), the user agent is redirected
		// to allow it to resubmit the request.

		if ((URDDebug.debug & URDDebug.DBG_REQUEST) != 0) {
			System.out.println("DBG_REQUEST: Exception on handling HTTP request: "+exception.toString());
		}

		// The "no session" error bypasses the error page entirely. It must be checked first,
		// because the redirect sets its own status.
		if (exception.getURDType() == URDError.WRD_SESSIONCOOKIE_REQUIRED) {
			redirectWithCookieAndQuery(request, response);
			return;
		}

		int urdErrorType = exception.getURDType();

		// authorization errors (212, 213) get an authenticate request

		if (urdErrorType == URDError.URD_AUTH_REQUIRED || urdErrorType == URDError.URD_ACCESS_DENIED) {
			// This sets 401 and, depending on settings, the authenticate header. The error page
			// below is still written as the body.
			sendAuthenticateRequest(response);
		}

		String language = request.getHeader("ACCEPT-LANGUAGE");
		// Only the first two characters of Accept-Language are used, e.g. "de-DE,de;q=0.9" gives
		// "de". Shorter or missing headers fall back to "en".
		if (language != null && language.length() >= 2) {
			language = language.substring(0, 2);
		} else {
			language = "en";
		}

		/*
		 * Searching of error file (based on language code and error number):
		 * "./error_[lang]/err[typeOfException].htm"
		 * NOTE: error files can be found for partial languages only
		 */
		String templateName = "err" + urdErrorType + ".htm";
		InputStream errorTemplateReader = getErrorTemplate(templateName, language);
		// Only error type 300 and the built-in template get the marker replaced. Any other
		// template file found on disk is copied as is, so a marker in it would reach the client
		// literally.
		boolean replaceMarker = urdErrorType == URDError.URD_MW_ERROR;
		if (errorTemplateReader == null) {
			errorTemplateReader = new ByteArrayInputStream(HARD_CODED_ERROR_TEMPLATE.getBytes());
			replaceMarker = true;
		}

		HttpResponseHelper.setCacheControl(response);

		HttpResponseHelper.setContentType(response, "text/html", UTF8_ENCODING);

		try {
			if (replaceMarker) {
				// the marker is only replaced for the default template
				// and for error type 300
				HttpResponseHelper.copyAndReplaceInput(response, errorTemplateReader, ERROR_MARKER, getHTMLSnippet(exception, getMiddleware()));
			} else {
				HttpResponseHelper.copyInput(response, errorTemplateReader);
			}
		} catch (IOException ex) {
			// let the browser time-out 
		} finally {
			try {
				errorTemplateReader.close();
			} catch (Throwable t) { // ignore
			}
		}
	}

	/**
	 * Sends a redirection instructing the user agent to resubmit the request.
	 * The USESSION value (use session marker) is added to the query string
	 * when a new session was created.
	 * @param request request from client
	 * @param response response from server
	 */
	private void redirectWithCookieAndQuery(HttpServletRequest request, HttpServletResponse response) {
		// The 204 status is set first, but sendRedirect replaces it with a temporary redirect when
		// it succeeds.
		response.setStatus(HttpServletResponse.SC_NO_CONTENT);

		// create local variables needed for page processing

		String sessionURLName = "USESSION=";
		String queryString = request.getQueryString();
		String pathInfo = request.getPathInfo();

		if (useRunPrefix && pathInfo.startsWith(runUspPrefix)) {
			// Unlike the other prefix removals, this one also drops the slash, so "/run/orders"
			// becomes "orders" and "/orders" becomes "orders". The redirect target is therefore
			// relative to the current request URL.
			pathInfo = pathInfo.substring(runUspPrefix.length());
		} else {
			pathInfo = pathInfo.substring(1);
		}

		HttpSession session = request.getSession(true);
		// The empty USESSION marker is only added when this request created the session, e.g.
		// "a=1" becomes "a=1&USESSION=".
		if (session.isNew()) {
			if (queryString != null && queryString.length() != 0) {
				queryString += "&" + sessionURLName;
			} else {
				queryString = sessionURLName;
			}
		}

		try {
			String redirectURL = queryString != null ? pathInfo + "?" + queryString : pathInfo;
			redirectURL = StringConverter.encodeForHTTPHeader(redirectURL);
			response.sendRedirect(redirectURL);
		} catch (IOException ex) {
			// let the browser time-out 
		}
	} // redirectWithCookieAndQuery

	/**
	 * Retrieves the error page with error code templateName.
	 * @param templateName the template which is used depending on the occurred error
	 * @param language the language which is used for the description of occurred error
	 * @return the stream of the error page, or null if none was found
	 */
	private InputStream getErrorTemplate(String templateName, String language) {
		if ((URDDebug.debug & URDDebug.DBG_ERROR) != 0) {
			System.out.println("DBG_ERROR: reading error file " + templateName);
		}

		// search for a suitable error template for the specified language 
		// but fall back to the default (English) if none is found

		InputStream errorFileReader = null;
		File errorDir = getErrorDir();
		boolean retry;
		do {
			try {
				// Without a configured ERRORDIR, error pages are read from the web application's
				// own WEB-INF/error_<lang> directories.
				if (errorDir == null) { // within war file
					String fileName = "/WEB-INF/error_" + language + "/" + templateName;
					errorFileReader = getServletContext().getResourceAsStream(fileName);
				} else {
					File file = new File(errorDir, "error_" + language);
					file = new File(file, templateName);
					if (file.exists()) {
						errorFileReader = new FileInputStream(file);
					}
				}
			} catch (Throwable t) {
				// ignore
			}
			// At most two passes run: the requested language, then "en". When the first language
			// was already "en", there is no second try.
			retry = (errorFileReader == null && !language.equals("en"));
			if (retry) {
				language = "en";
			}
		} while (retry);

		if (errorFileReader == null && (URDDebug.debug & URDDebug.DBG_ERROR) != 0) {
			System.out.println("DBG_ERROR: Warning: error page " + templateName + " could not be located.");
		}
		return errorFileReader;
	}

	/**
	 * Returns a (HTML) text for inclusion in an error page template.
	 * The text contains the middleware, the error name and the text associated with the specified URDException. 
	 * For URDExceptions which hold sensitive information, 
	 * a unique ID is generated and the URD exception's verbose message 
	 * is stored in the error log under that Id.
	 * @param exception the URDException which occurred
	 * @param middleware the connected middleware (or the default)
	 * @return the HTML text for the error page
	 */
	private String getHTMLSnippet(URDException exception, String middleware) {
		String errorName = exception.getErrorName();
		String errorDescription = exception.getASVMessage();
		StringBuffer htmlSnippet = new StringBuffer();

		htmlSnippet.append("Middleware : ");
		htmlSnippet.append(URDConnector.getType(middleware));
		htmlSnippet.append("<br />");
		htmlSnippet.append("Error#     : ");
		htmlSnippet.append(errorName);
		htmlSnippet.append("<br />");

		if (errorDescription != null) {
			htmlSnippet.append("Error Text : ");
			// Protect against Cross Site Scripting
			htmlSnippet.append(StringConverter.encodeForXML(errorDescription));
			htmlSnippet.append("<br />");
		}

		// Only the generated ID is shown on the page. The verbose message is written to the log
		// under that ID, and it is the very verbose one when DBG_ERROR is set.
		if (exception.holdsSensitiveInformation()) {
			String errorID = IDGenerator.generateID();

			String verboseMessage;
			if ((URDDebug.debug & URDDebug.DBG_ERROR) != 0) {
				verboseMessage = exception.getVeryVerboseMessage();
			} else {
				verboseMessage = exception.getVerboseMessage();
			}

			log("(Error ID:" + errorID + ") " + verboseMessage);

			htmlSnippet.append("Error ID   : ");
			htmlSnippet.append(errorID);
			htmlSnippet.append("<br />");
		}

		if ((URDDebug.debug & URDDebug.DBG_ERROR) != 0) {
			System.out.println("DBG_ERROR: Error Text: " + errorDescription);
			Throwable cause = exception.getCause();
			if (cause != null) {
				System.out.println("DBG_ERROR: Cause: " + cause.getMessage());
			}
		}

		return htmlSnippet.toString();
	}

	/**
	 * Gets appropriate values for HTTP request fields.
	 * @param request the HTTP request received from the client
	 * @param form the webform to fill in details
	 */
	abstract protected void getReqHeaders(HttpServletRequest request,
			WebForm form);

	/**
	 * Gets appropriate values for HTTP request cookie.
	 * @param request the HTTP request received from the client
	 * @param form the webform to fill in details
	 */
	abstract protected void getCookieInfo(HttpServletRequest request,
			WebForm form);

	/**
	 * Gets the session ID from the HTTP request.
	 * @param request the HTTP request received from the client
	 * @param form the webform of the USP object
	 * @throws URDException 
	 */
	abstract protected void getSessionID(HttpServletRequest request,
			WebForm form) throws URDException;

	/**
	 * Activates the USP request (and a possible web component) and 
	 * processes parameter values if there are any.
	 * @param form the webform containing all the session information and filled in details
	 * @param inputCharEncoding character encoding of the client input as determined by the servlet container.
	 * @param outputCharEncoding character encoding to be used for the output.
	 * @throws URDException 
	 */
	abstract protected void activate(WebForm form, String inputCharEncoding, String outputCharEncoding)
			throws URDException;

	/**
	 * Tests the Uniface client environment information.
	 * @param form the webform containing all the session information and filled in details
	 * @throws URDException 
	 */
	abstract protected void test(WebForm form) throws URDException;

	/**
	 * Gets the action set from the given list.
	 * @param request the HTTP request received from the client
	 * @param form the WebForm containing the action set
	 * @return value indicating if an action set is found and executed
	 */
	abstract protected boolean getActionSet(HttpServletRequest request, WebForm form);

	/**
	 * Gets appropriate values for HTTP response fields from the USP object.
	 * @param response the HTTP response to the client
	 * @param form the WebForm to get details from
	 */
	abstract protected void setRespHeaders(HttpServletResponse response, WebForm form);

	/**
	 * Obtains the cookies from the USP object and appends them to
	 * the HTTP response cookies.
	 * @param response the HTTP response to the client
	 * @param form the WebForm to get details from
	 * @param isSecure indicates if request is secure
	 */
	abstract protected void setRespCookies(HttpServletResponse response, WebForm form, boolean isSecure);
}
