/*
 * Test middleware that activates no component: activateUSP builds an HTML page in memory with the
 * build details and, unless the page name is "WRD_Version", the page name, the name given to open
 * and the request context, input, cookies and headers taken from the parameter array. The page and
 * a Content-Type header are written back into that same array, and the cookie slot is cleared.
 * init, open() and close do nothing, and activate always throws.
 */
package com.elnetec.uniface.urd.test;

import com.elnetec.uniface.Build;
import com.elnetec.uniface.urd.IMiddleware;
import com.elnetec.uniface.urd.URDError;
import com.elnetec.uniface.urd.URDException;
import com.elnetec.uniface.urd.URDMWException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;

public class MWModule implements IMiddleware, URDError
{
  /**
   * UTF-8 decodes the input and cookie slots and encodes the page body; ASCII is used for the
   * context, header and response-header slots.
   */
  private final String UTF8_ENCODING = "UTF-8";
  private final String ASCII_ENCODING = "ASCII";

  /**
   * Set only by open(String); if only open() was called, the page shows "null activated".
   */
  private String URDName = null;

  public void init(String[] additionalData) throws URDException
  {
  }

  public void open() throws URDException
  {
  }

  public void open(String URDName) throws URDException
  {
	this.URDName = URDName;
  }

  public void close()
  {
  }

	// Answers every request with an HTML page describing the build and the request
  public int activateUSP(String serverPageName, String operationName, byte[][] params,
						 				  byte[] paramSpecifics, char[] paramTypes)
	throws URDException
  {
  try
  {
	// Any other name, null included, shows the request details.
	boolean exposeRequestInfo = true;
	if (serverPageName != null)
	{
	  if (serverPageName.equals("WRD_Version"))
	  {
		exposeRequestInfo = false;	// the version page shows the build information only
	  }
	}

	handleFormRequest(serverPageName, operationName, params, exposeRequestInfo);

	// The result travels back through params, so the return value is always 0 on success.
	return 0;
  }
  catch (Exception ex)
  {
	// Wraps any failure, such as an unsupported encoding or an array shorter than nine slots, in
	// URDMWException with the original as cause.
	throw new URDMWException(ex.getMessage(), ex);
  }
  }

  public int activate(String componentName, String operationName, byte[][] aParameters,
								   byte[] paramSpecifics, char[] paramTypes)
  throws URDException
  {
	// Only server-page activation is handled by this module.
	throw new URDMWException("method activate not supported");
  }


	/**
	 * Writes str with each '<' replaced by "&lt;" and each '>' by "&gt;", followed by a newline.
	 * For example, "a<b>c" becomes "a&lt;b&gt;c". No other characters are escaped.
	 */
	private void printEscapedString(PrintWriter pw, String str)
	{
	  // Each pass finds the nearer of the next '<' and '>' from startidx, writes the text before
	  // it plus the entity and moves past it; for "a>b<" the passes stop at index 1, then at 3,
	  // and the loop ends when neither character remains.
	  int startidx = 0;
	  int endidx = -1;
	  do
	  {
		endidx = str.indexOf('<', startidx);	// here starts the HTML tag
		int endidx2 = str.indexOf('>', startidx);	// here ends the HTML tag

		// choose between the index values

		if (endidx >= 0)	// first check the endidx, because endidx2 could be negative here
		{
		  // take the smaller
		  if (endidx2 >= 0  &&  endidx2 < endidx)
		  {
			endidx = endidx2;
		  }
		}
		else
		{
		  endidx = endidx2;
		}

		if (endidx >= 0)
		{
		  // the '<' or '>' character is found
		  pw.write(str, startidx, endidx - startidx);
		  if (str.charAt(endidx) == '<')
		  {
			pw.write("&lt;");
		  }
		  else
		  {
			pw.write("&gt;");
		  }
		  startidx = endidx + 1;
		}
	  }
	  while (endidx >= 0);

	  // now they are all found
	  pw.write(str, startidx, str.length() - startidx);	// write until the end

	  pw.println("");
	}

	private void handleFormRequest(String serverPageName, String operationName, byte[][] aParameters, boolean exposeRequestInfo) throws UnsupportedEncodingException
	{
	  StringWriter buffer = new StringWriter();
	  PrintWriter w = new PrintWriter(buffer);

	  w.println("<html>");
	  w.println("<h1>UNIFACE Test Middleware response</h1>");

	  w.println("<table>");

	  w.println("<tr><td>WRD version:</td> <td>" + Build.getVersion() + "</td></tr>");
	  w.println("<tr><td>API needed:</td> <td>" + Build.getServletVersion() + "</td>");
	  w.println("<tr><td>Build name:</td> <td>" + Build.getBuildName() + "</td></tr>");
	  w.println("<tr><td>Date:</td> <td>" + Build.getBuildDate() + "</td></tr>");
	  w.println("</table>");

  if (exposeRequestInfo)
  {
	  w.println("<hr />");

	  w.println("<br />");
	  w.println("<ul>");

	  w.println("<li>Uniface Server Page name is");
	  w.println("<hr />");
	  // String.valueOf prints a null page name as "null" instead of failing.
	  printEscapedString(w, String.valueOf(serverPageName));
	  w.println("<hr />");
	  w.println("</li>");

	  w.println("<h3>" + URDName + " activated</h3>");
	  w.println("<br />");

	  w.println("<li>Web Server Context is");
	  w.println("<hr />");
	  w.println("<pre>");
	  // Slot 1 is read without a null check, unlike slots 4, 6 and 7, so a null context makes the
	  // String constructor throw, which activateUSP rethrows.
	  printEscapedString(w, new String(aParameters[1],ASCII_ENCODING));
	  w.println("</pre>");
	  w.println("<hr />");
	  w.println("</li>");

	  w.println("<li>Input is");
	  w.println("<hr />");
	  // When the input is null the section keeps its rules but has no pre block.
	  if (aParameters[7]!=null)
	  {
		  w.println("<pre>");
		  printEscapedString(w, new String(aParameters[7], UTF8_ENCODING));
		  w.println("</pre>");
	  }
	  w.println("<hr />");
	  w.println("</li>");


	  w.println("<li>Cookie is");
	  if (aParameters[6]==null)
	  {
	  	w.println(" not present");
	  }
	  else
	  {
		  w.println("<hr />");
		  w.println("<pre>");
		  printEscapedString(w, new String(aParameters[6],UTF8_ENCODING));
		  w.println("</pre>");
		  w.println("<hr />");
	  }
	  w.println("</li>");

	  w.println("<li>Request headers");
	  w.println("<hr />");
	  if (aParameters[4]!=null)
	  {
		  w.println("<pre>");
		  printEscapedString(w, new String(aParameters[4],ASCII_ENCODING));
		  w.println("</pre>");
	  }
	  w.println("<hr />");
	  w.println("</li>");

	  w.println("</ul>");
	  w.println("<hr />");
  }	// end if (exposeRequestInfo)

	  w.println("</html>");

	  // The caller's array carries the response back: slot 5 gets the header line, slot 6 is
	  // cleared and slot 8 gets the page.
	  String respHeaders = "Content-Type=text/html; charset=UTF-8";
	  aParameters[5] = respHeaders.getBytes(ASCII_ENCODING);
	  aParameters[6] = null;
	  // The body is encoded as UTF-8, matching the charset named in the header above.
	  aParameters[8] = buffer.toString().getBytes(UTF8_ENCODING);
	}
}
