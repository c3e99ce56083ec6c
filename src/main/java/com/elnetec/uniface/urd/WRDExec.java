package com.elnetec.uniface.urd;

import com.elnetec.uniface.utils.StringConverter;
import com.elnetec.uniface.utils.UnifaceList;

import java.io.IOException;

/**
 * Provides the functions necessary to activate a Uniface component through
 * the middleware.
 */
public class WRDExec {

	/*
	 * Uniface WRDEXEC USP parameters containing the data from
	 * the Web Server.
	 * The other parameter slots are: 0 input/output character encodings,
	 * 2 HTTP status code, 3 HTTP status reason, 5 response headers,
	 * 8 text output.
	 */

	private static final byte CF_OPPAR_WEBCNTXT =		1;		// Web Server context
	private static final byte CF_OPPAR_REQHEADER =	4;		// Client request headers
	private static final byte CF_OPPAR_USERCNTXT =	6;		// User context (Request cookies)
	private static final byte CF_OPPAR_INPUT =		7;		// Input data
	private static final byte CF_OPPAR_FILEUP =		9;		// File upload
	private static final byte CF_OPPAR_RESOURCE =	10;		// Resource output

	/**
	 * Bridge between urdweb engine and the middleware.
	 * @param asv Middleware.
	 * @param form HTTP Request & Response data.
	 * @param inputCharEncoding Input encoding.
	 * @param outputCharEncoding Output encoding.
	 * @throws URDException
	 */
	static void activate(IMiddleware asv,
						 final /*IN/OUT*/WebForm form,
						 String inputCharEncoding,
						 String outputCharEncoding
						) throws URDException {
		int actRetStatus;
		String contentType;

		try {
			// Get USP parameters
			byte[][] params = new byte[11][];

			// URDWEB Filter Parameters
			params[0] = getEncoding(inputCharEncoding, outputCharEncoding);
			params[CF_OPPAR_WEBCNTXT] = getWebServerContext(form);
			params[CF_OPPAR_REQHEADER] = form.getHttpHeaders().getBytes();
			params[CF_OPPAR_USERCNTXT] = form.getReqCookies();
			params[CF_OPPAR_INPUT] = form.getInput();
			params[CF_OPPAR_FILEUP] = form.getFileUpload();

			byte[] paramSpecifics = getParamSpecifics();
			char[] paramTypes = getParamTypes();

			// USP Execution Mechanism
			actRetStatus = asv.activateUSP(form.getFormName(),
										   "WRDEXEC",
										   params,
										   paramSpecifics,
										   paramTypes);

			// The input is only sent once,
			// reset input to prevent multiple passes
			form.setInput(null);

			// Reset client request headers and cookies
			form.setReqCookies(null);
			form.setHttpHeaders(null);

			form.setActStatusCode(actRetStatus);

			// HTTP Status code
			if (params[2] != null) {
				// A non-numeric status throws NumberFormatException, which the general catch turns
				// into URDException 103. Codes from -399 to 0, other than -21, leave the form's
				// status untouched.
				int sc = Integer.parseInt(StringConverter.toStringInASCII(params[2]));

				// Map 'Internal Server Error' to a proper HTTP message;
				if (sc == -21) {
					throw new URDException(URDError.URD_ACCESS_DENIED);
				}
				// Ignore all other return codes from the service
				else if (sc > 0 || sc <= -400) {
					form.setHttpStatusCode(sc);
				}
			}

			// HTTP Status reason
			if (params[3] != null) {
				form.setHttpStatusReason(StringConverter.toStringInASCII(params[3]));
			}

			// Content Type: Obtain Content-Type from Response header
			contentType = "text/html"; // Default
			// Without response headers, the content type stays "text/html" and no response headers
			// are stored.
			if(params[5] != null)
			{
				UnifaceList headers = new UnifaceList(params[5]);
				form.setRespHeaders(headers);

				byte[] nextField = null;
				String field = null;
				int idx;

				// Only the first field whose name matches Content-Type, ignoring case, is used.
				// Fields without '=' or with an empty name are skipped.
				for (	nextField = headers.firstField();
						nextField != null;
						nextField = headers.nextField()) {
					field = StringConverter.toStringInASCII(nextField);
					idx = field.indexOf("=");
					if(idx > 0) {
						String name = field.substring(0, idx);
						if(name.equalsIgnoreCase("Content-Type")) {
							contentType = field.substring(idx + 1, field.length());
							// Remove the char-set designator, if any
							idx = contentType.indexOf(';');
							if (idx >= 0) {
								contentType = contentType.substring(0, idx);
							}
							break;
						}
					}
				}
			}

			// Response Cookies
			if(params[CF_OPPAR_USERCNTXT] != null) {
				// Slot 6 carries request cookies in and is read back after the call as response
				// cookies.
				form.setRespCookies(params[CF_OPPAR_USERCNTXT]);
			}
			else {
				form.setRespCookies(null);
			}

			// URDWEB USP output
			byte[] output = null;

			// The content type is sent by the Web application.
			// Now, determine if the output is in Unicode / UTF-8
			boolean isTextOutput = contentType.startsWith("text/");
			// At this moment, the specified content data
			// contains the raw data sent by the web application;
			if (isTextOutput == false) {
				// The content type may contain a definite specification
				if (contentType.startsWith("raw:"))
					// Remove the prefix designation
					contentType = contentType.substring(4);
				else if (contentType.startsWith("text:")) {
					// Remove the prefix designation
					contentType = contentType.substring(5);
					// Now, the specified content data contains text;
					// its actual format will depend on the specified char-set
					isTextOutput = true;
				}
			}
			// Binary output comes from slot 10. Text output comes from slot 8, and slot 10 is then
			// kept separately as resource data. A "text:" prefix such as "text:application/json"
			// yields "application/json" handled as text.
			if (isTextOutput == false)
			{ // The data contains binary data.
				// In this case, any specified character encoding is ignored.
				form.setCharacterEncoding(null);
				output = params[CF_OPPAR_RESOURCE];
			}
			else {
				// Store character encoding (Unicode HTML)
				form.setCharacterEncoding(outputCharEncoding);

				// The specified character encoding contain text
				// its actual format will depend on the specified char-set.
				output = params[8];

				// The application will have designated this
				// as HTML content data
				form.setResourceData(params[CF_OPPAR_RESOURCE]);
			}
			// Ensure that we have proper contents
			if (output != null && output.length == 0)
				output = null;
			// Store content type
			form.setContentType(contentType);
			// Store content data
			form.setContentData(output);
		}
		catch(IOException ex) {
			// Both IOException and ASVException map to URDMWException. Only the IOException keeps
			// its cause.
			if (URDDebug.debug != 0) {
				// Debug Only
				System.out.println("IOException caught: " + ex.getMessage());
				ex.printStackTrace();
			}
			// Indicate internal (bridge) errors at the Web Server level
			throw new URDMWException(URDError.SYSTEM_ERROR, ex);
		}
		catch(ASVException mwEx) {
			if (URDDebug.debug != 0) {
				// Debug Only
				System.out.println("ASVException caught: type " + mwEx.getASVType()
								 + " " + mwEx.getMessage());
			}
			// Indicate that at the Web Server level, the
			// application will report resource errors;
			// then store the error (and its type)
			throw new URDMWException(mwEx.getASVType());
		}
		catch(URDException ex) {
			// This catch must stay before the general Exception catch, or code 213 thrown above
			// would be rethrown as 103.
			if (URDDebug.debug != 0) {
				// Debug Only
				System.out.println("URDException caught: " + ex.getMessage());
			}
			// Propagate any URD Exception -that we may have caught and reported
			throw ex;
		}
		catch(Exception ex) {
			if (URDDebug.debug != 0) {
				// Debug Only
				System.out.println("Exception caught: " + ex.getMessage());
				ex.printStackTrace();
			}
			// Indicate internal (bridge) errors at the Web Server level
			throw new URDException(URDError.URD_NO_NEW_APP);
		}
	}

	/**
	 * Format Encoding Array for Middleware
	 * @param inputCharEncoding Input encoding.
	 * @param outputCharEncoding Output encoding.
	 * @return Encoding string.
	 */
	private static byte[] getEncoding(String inputCharEncoding, String outputCharEncoding)
	{
		// Use the USP field separators to separate out the values
		String strEncode = "ENCODING=";
		// Ten slots are joined with the two-character separator between neighbours and none before
		// the first, so the result is "ENCODING=" followed by nine separator pairs. Null slots
		// leave empty fields, and slots 5, 6 and 7 carry "UTF-8" and the two encodings.
		String[] davEncode = {null, null, null, null, null, "UTF-8", inputCharEncoding, outputCharEncoding, null, null};

		for (int i = 0; i < davEncode.length; i++) {
			if (i > 0) {
				// Unique field separators in USP
				strEncode = strEncode + (char)0x0015;
				strEncode = strEncode + (char)0x001B;
			}
			if (davEncode[i] != null)
				strEncode = strEncode + davEncode[i];
		}

		return UnifaceList.getAsciiBytes(strEncode);
	}

	/**
	 * @return specific USP parameters
	 */
	private static byte[] getParamSpecifics() throws Exception {
		// Sized 11 to match the parameter array. Each used slot holds its own index, and slots 0,
		// 2, 3, 5 and 8 stay zero.
		byte[] paramSpecifics = new byte[11];

		paramSpecifics[CF_OPPAR_WEBCNTXT] = CF_OPPAR_WEBCNTXT;
		paramSpecifics[CF_OPPAR_REQHEADER] = CF_OPPAR_REQHEADER;
		paramSpecifics[CF_OPPAR_USERCNTXT] = CF_OPPAR_USERCNTXT;
		paramSpecifics[CF_OPPAR_INPUT] = CF_OPPAR_INPUT;
		paramSpecifics[CF_OPPAR_FILEUP] = CF_OPPAR_FILEUP;
		paramSpecifics[CF_OPPAR_RESOURCE] = CF_OPPAR_RESOURCE;
		return paramSpecifics;
	}

	/**
	 * @return USP parameter types ('S' string, 'R' reference)
	 */
	private static char[] getParamTypes() throws Exception {
		// Slots without an entry keep the default char zero. The file upload and resource slots
		// are 'R', and the rest of the set slots are 'S'.
		char[] paramTypes = new char[11];

		paramTypes[CF_OPPAR_WEBCNTXT] = 'S';
		paramTypes[CF_OPPAR_REQHEADER] = 'S';
		paramTypes[CF_OPPAR_USERCNTXT] = 'S';
		paramTypes[CF_OPPAR_INPUT] = 'S';
		paramTypes[CF_OPPAR_FILEUP] = 'R';
		paramTypes[CF_OPPAR_RESOURCE] = 'R';
		return paramTypes;
	}

	/**
	 * Builds the Web Server context parameter.
	 */
	public static byte[] getWebServerContext(WebForm form) {
		// Put all Web Server Variables into a "special" parameter
		UnifaceList webContext = new UnifaceList();

		String operation = form.getOperation();
		if(operation != null) {
			webContext.add("OPERATION", operation);
		}
		webContext.add("COMP", form.getFormName());
		// Session, old session, attributes and authorization entries are left out when null. COMP,
		// SERVERVARIABLES and SESSIONCOOKIE are always added.
		if (form.sessionId != null) {
			webContext.add("SESSION", form.sessionId);
		}
		if (form.oldSessionId != null) {
			webContext.add("INVALIDATEDSESSION", form.oldSessionId);
		}
		if (form.getSessionAttributes() != null) {
			webContext.add("SESSIONATTRIBUTES", form.getSessionAttributes());
		}
		if (form.authorization != null) {
			webContext.add("AUTHORIZATION", form.authorization);
		}
		webContext.add("SERVERVARIABLES", form.getServerVariables());

		webContext.add("SESSIONCOOKIE", (form.allowSessionCookie ? "true" : "false"));
		
		return webContext.getBytes();
	}
}

// EOF
