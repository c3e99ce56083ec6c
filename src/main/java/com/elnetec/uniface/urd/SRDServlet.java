package com.elnetec.uniface.urd;

import com.elnetec.uniface.utils.FileValidator;
import com.elnetec.uniface.utils.IDGenerator;
import com.elnetec.uniface.utils.MIMEParser;
import com.elnetec.uniface.utils.StringConverter;
import com.elnetec.uniface.utils.UnifaceList;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * SOAP endpoint: GET serves .wsdl/.xsd files from WEB-INF/wsdl, POST forwards the body to
 * USOAPDRV/USOAPIN through the middleware and returns the reply.
 */
public class SRDServlet extends AServlet
{
  private static final long serialVersionUID = 1667160059411677266L;
  // debug
  private boolean debug = false;

  private final String UTF8_ENCODING = "UTF-8";

  /** Performs servlet-specific initialization.
  *
  *  This method is invoked by the Servlet engine when this Servlet object is created.
  *
  *  @exception ServletException   An exception that occurs during initialization.
  */
  public void init() throws ServletException
  {
    super.init();
    // The flag is read once here, so changing URDDebug.debug later does not affect this servlet.
    debug = (URDDebug.debug & URDDebug.DBG_REQUEST) != 0;
  }

  /** Performs a GET Web request.
  *
  *  The following is a list of possible requests:
  *    - WSDL files: ( pathInfo="/<file>.wsdl" and queryString="wsdl" )
  *       
  *  @param request an HttpServletRequest that contains the client's request
  *  @param response an HttpServletResponse that contains the servlet's response to the client
  *
  *  @exception ServletException   An exception that occurs during request handling.
  */
  public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException
  {
    if ( debug ) System.out.println("DBG_REQUEST: begin handling GET request");
    // extract pathInfo and queryString
    String pathInfo = request.getPathInfo();
    String queryString = request.getQueryString();
    String requestURI = request.getRequestURI();
    // Empty strings become null so later checks only need to test for null.
    if ( pathInfo != null && pathInfo.length() == 0 ) pathInfo = null;
    if ( queryString != null && queryString.length() == 0 ) queryString = null;
    try
    {
      if ( debug )
      {
        System.out.println("DBG_REQUEST: path info = "+pathInfo);
        System.out.println("DBG_REQUEST: query     = "+queryString);
      }
      String fileName = "";
      // The leading slash is dropped; "/Order" gives "Order", while a null path or "/" leaves an
      // empty name.
      if ( pathInfo != null && pathInfo.length() > 1 ) fileName = pathInfo.substring(1);
      // Determine the correct file name.
      if ( "wsdl".equals( queryString ) )
      {
        // With query "wsdl" the name is lowercased and given the suffix: "/Order?wsdl" gives
        // "order.wsdl". A .xsd path without a query keeps its case.
        fileName = fileName.toLowerCase();
        fileName += ".wsdl";
      }
      else if ( queryString != null )
      {
        // Any other query clears the name so the request ends in a 400.
        fileName = "";
      }
      // Try to return a valid file.
      if ( ( fileName.endsWith( ".xsd" ) || fileName.endsWith( ".wsdl" ) )
           && FileValidator.onlyFile( fileName ) )
      {
        // The name is resolved under WEB-INF/wsdl by sendSpecialFile.
        sendSpecialFile( request, response, "wsdl/"+fileName );
        return;
      }
      // Something went wrong
      if ( debug ) System.out.println("DBG_REQUEST: request ERROR");
      // The error text echoes the URI, plus the query when there is one.
      if ( queryString != null  )
        sendError( response, 400, requestURI+"?"+queryString );
      else
        sendError( response, 400, requestURI );
    }
    finally
    {
      if ( debug ) System.out.println("DBG_REQUEST: end handling GET request");
    }
  }

  /** Performs a POST Web request.
  *
  *  The following is a list of possible requests:
  *    - SOAP calls ( Content-Type="text/xml" or "application/soap+xml" )
  *       
  *  @param request an HttpServletRequest that contains the client's request
  *  @param response an HttpServletResponse that contains the servlet's response to the client
  *
  *  @exception ServletException   An exception that occurs during request handling.
  */
  public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException
  {
    if ( debug ) System.out.println("DBG_REQUEST: begin handling POST request");
    try
    {
      this.handlePostRequest( request, response );
    }
    finally
    {
      if ( debug ) System.out.println("DBG_REQUEST: end handling POST request");
    }
  }

  /** Checks All servlet initialization parameter values for the SOAP Servlet. 
  *
  *   Invoked before this servlet is going to accept any requests.
  *
  */
  protected void checkSettings() throws ServletException
  {
    super.checkSettings();
    String middleware = this.getMiddleware();
    // Check MIDDLEWARE
    if
    (
        !middleware.startsWith( "UV8:" )
    )
    {
      // The prefix before ':' selects the middleware module in URDConnector, so anything other
      // than "UV8:" (case-sensitive) is refused at startup.
      throw createInitException( "Invalid MIDDLEWARE setting." );
    }
  }

  /** Gets the name of this servlet (used in log files). **/
  protected String getName()
  {
    return "SRDServlet";
  }

  // PRIVATE

  /** Handles a Web request.
  *   It creates and sends a proper error response, or logs the exception
  *   if no response is possible.
  *
  *  @param request an HttpServletRequest that contains the client's request
  *  @param response an HttpServletResponse that contains the servlet's response to the client
  *
  */
  private void handlePostRequest( HttpServletRequest request, HttpServletResponse response ) throws ServletException
  {
    // extract pathInfo
    String pathInfo = request.getPathInfo();
    if ( pathInfo != null && pathInfo.length() == 0 ) pathInfo = null;
    if ( debug ) System.out.println("DBG_REQUEST: path info = "+pathInfo);

    // The form is always POST, so getRequest reads the encoding, content type and body, and skips
    // its query-string branch.
    WebForm form = new WebForm( "POST" );

    if ( debug ) System.out.println("DBG_REQUEST: Handle the SOAP request");
    // Try to read the request header/data
    try
    {
      // Must run before isSoapRequest, which tests the content type and data that this fills in.
      this.getRequest( request, form );
    }
    catch( java.io.IOException ex )
    {
      String message = "IOException during handlePostRequest->getRequest: "+ex.toString();
      this.log(message, ex);
      sendError( response, 400, ex.getMessage() );
      return;
    }
    // Check that it is a SOAP request
    if ( !this.isSoapRequest( form ) )
    {
      sendError( response, 400 );
      return;
    }
    // Retrieve ServerVariables
    this.getServerVars( request, form );
    // Forward the request to the SOAP Driver
    try
    {
      // On success forwardSoap replaces the form's data with the driver reply. On failure a SOAP
      // fault is sent instead and sendResponse below is skipped.
      this.forwardSoap( form );
    }
    catch( URDException urdEx )
    {
      // handle Exceptions thrown from forwardSoap
      try
      {
        // A ServletException from a middleware parse error is not caught and leaves doPost.
        this.handleURDException( request, response, urdEx );
        return;
      }
      catch( java.io.IOException ex )
      {
        String message = "IOException during handlePostRequest->handleURDException: "+ex.toString();
        this.log(message, ex);
        // Only logged; part of the response may already have been written.
        return;
      }
    }
    // Try to send the response
    try
    {
      this.sendResponse( response, form );
      return;
    }
    catch( java.io.IOException ex )
    {
      String message = "IOException during handlePostRequest->sendResponse: "+ex.toString();
      this.log(message, ex);
      return;
    }
  }

  /** Handles a URD Exception.
  *   It creates (from the URDException) a SOAP Fault, which contains a <faultcode> and a <faultstring>.
  *   
  *
  *  @param request an HttpServletRequest that contains the client's request
  *  @param response an HttpServletResponse that contains the servlet's response to the client
  *  @param exception a URDException
  *
  */
  private void handleURDException( HttpServletRequest request, HttpServletResponse response,
                                   URDException exception )
  throws IOException, ServletException
  {
    if ( debug )
    {
      System.out.println("DBG_REQUEST: Exception on handling HTTP request: "+exception.toString());
      Throwable cause = exception.getCause();
      if ( cause != null )
      {
        System.out.println("DBG_REQUEST: Wrapped exception: "+cause.getMessage());
      }
    }
    // Create a SOAP Fault from the URDException
    StringWriter soapFaultWriter = new StringWriter();
    PrintWriter writer = new PrintWriter(soapFaultWriter);

    // Get the error name (SOAP Fault String)
    String errorName = exception.getErrorName();
    // Get the error description (appended to the SOAP Fault String)
    String errorDescription = exception.getASVMessage();
    // For non-sensitive errors, our error message will be exactly our exception's.
    // For sensitive errors, we will add an ID to the end of our error message.  
    if ( exception.holdsSensitiveInformation() )
    {
      // Generate a unique ID for this error
      String errorID = IDGenerator.generateID();
      // Now determine what to log.  If DBG_ERROR is set, we use the very verbose
      // exception message.  Otherwise, we use the verbose exception message, 
      // which excludes the stack trace.
      String verboseMessage;
      // DBG_ERROR selects the variant that includes the stack trace.
      if ( (URDDebug.debug & URDDebug.DBG_ERROR) != 0 )
      {
        // Use very verbose exception message
        verboseMessage = exception.getVeryVerboseMessage();
      }
      else
      {
        // use the verbose exception message
        verboseMessage = exception.getVerboseMessage();
      }
      // The log entry and the fault carry the same errorID, so an ID a client reports can be found
      // in the log.
      log( "(Error ID:"+errorID+") "+verboseMessage );
      if ( errorDescription == null )
      {
        // With no description the fault shows only "Error ID: <id>".
        errorDescription = URDException.ID_INDICATOR + errorID;
      }
      else
      {
        // Only this branch XML-encodes the description before it goes into the fault.
        errorDescription = StringConverter.encodeForXML(errorDescription)
                           + " ("+URDException.ID_INDICATOR+errorID+")";
      }
    }

    //
    // A middleware parsing error indicates a problem with the middleware setup,
    // so it is reported as an initialization error.
    //
    if ( exception.getURDType() == URDError.URD_MW_ERROR
         && exception.getASVType() == URDError.MW_PARSE_ERROR )
    {
      // Raised after the log entry and before any fault is written, so no SOAP body is sent for
      // this case.
      throw createInitException( "Invalid MIDDLEWARE setting: " + exception.getMessage() );
    }

    // Create the SOAP Fault
    writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    writer.println("<soapenv:Envelope");
    writer.println("  xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">");
    writer.println(" <soapenv:Body>");
    writer.println("  <soapenv:Fault>");
    writer.println("   <faultcode>soapenv:Server</faultcode>");
    writer.print  ("   <faultstring>");
    writer.print  (errorName);
    // faultstring is "<errorName>" or "<errorName> (<description>)", for example "300 (text (Error
    // ID: x))".
    if ( errorDescription != null )
    {
      writer.print( " (");
      writer.print( errorDescription );
      writer.print( ")");
    }
    writer.println("</faultstring>");
    writer.println("   <faultactor>UNIFACE SRDServlet</faultactor>");

    writer.println("  </soapenv:Fault>");
    writer.println(" </soapenv:Body>");
    writer.println("</soapenv:Envelope>");
    if ( debug )
    {
      System.out.println("SoapFault created: ");
      System.out.println(soapFaultWriter.toString());
    }
    // Create a WebForm to send
    WebForm form = new WebForm( null );
    // SOAP 1.1 faults are returned with HTTP 500.
    form.setHttpStatusCode( 500 );
    form.setCharacterEncoding( UTF8_ENCODING );
    form.setContentType( "text/xml" );
    try
    {
      // UTF-8 is always supported by the JVM, so the catch cannot trigger; the bytes match the XML
      // declaration and the encoding set above.
      byte[] output = soapFaultWriter.toString().getBytes(UTF8_ENCODING);
      form.setContentData( output );
    }
    catch( UnsupportedEncodingException ex ) { /* Never happens */ }
    // Send the response
    this.sendResponse( response, form );
  }


  /** Extracts all the available data from a Web HTTP request.
  *   It throws an IOException in case of wrong data extraction.
  *
  *  @param request an HttpServletRequest that contains the client's request
  *  @param form a WebForm, which is filled during this method
  *
  */
  private void getRequest( HttpServletRequest request, WebForm form ) throws java.io.IOException
  {
    String value;
    // pathInfo
    value = request.getPathInfo();
    if ( value != null && value.length() == 0 ) value = null;
    form.pathInfo = value;
    // queryString
    if ( form.methodEquals( WebForm.Method.GET ) )
    {
      value = request.getQueryString();
      if ( value != null && value.length() == 0 ) value = null;
      form.queryString = value;
    }
    if ( form.methodEquals( WebForm.Method.POST ) )
    {
      // CharacterEncoding
      value = request.getCharacterEncoding();
      form.setCharacterEncoding( value );
      // ContentType
      value = request.getContentType();
      if ( value != null )
      {
        // Parameters are cut off, so "text/xml; charset=utf-8" becomes "text/xml" and
        // isSoapRequest can compare it exactly. The charset comes from getCharacterEncoding
        // instead.
        int idx = value.indexOf(';');
        if ( idx >= 0 )
          value = value.substring(0,idx);
      }
      form.setContentType( value );
      // ContentData
      form.setContentData( getContentData(request) ); // Can be NULL
    }
  }

  /** Extracts all the content available data from a Web HTTP POST request.
  *   It throws an IOException in case of wrong data extraction.
  *
  *  @param request an HttpServletRequest that contains the client's request
  *
  */
  private byte[] getContentData( HttpServletRequest request ) throws java.io.IOException
  {
    return MIMEParser.getPostData( request );
  }


  /** Writes the SRD response to a Web client's request.
  *   
  *
  *  @param response an HttpServletResponse that contains the servlet's response to the client
  *
  */
  private void sendResponse( HttpServletResponse response, WebForm form ) throws java.io.IOException
  {
    int httpStatus  = form.getHttpStatusCode();
    byte[] output   = form.getContentData();

    // Input sanity checks.
    if ( output == null || output.length == 0 ) output = null;
    // A 204 response must not carry a body, so any data is dropped.
    if ( httpStatus == 204 ) output = null;

    // Set status code.
    response.setStatus( httpStatus );

    // Set headers.
    HttpResponseHelper.setCacheControl( response );

    // Nothing to write?
    if ( output == null )
    {
      // With no body an explicit length of 0 is sent and no content type is set.
      response.setContentLength( 0 );
      return;
    }

    HttpResponseHelper.setContentType( response, form.getContentType(), form.getCharacterEncoding() );
    // The length counts the already encoded bytes.
    response.setContentLength( output.length );

    // Write the output data.
    OutputStream out = null;
    try
    {
      out = response.getOutputStream();
      out.write( output );
    }
    finally
    {
      // Close failures are ignored so they do not replace an exception from the write.
      try { if ( out != null ) out.close(); } catch( Exception ignore ) {}
    }
  }

  /** Sends a file to the Web client's.
  *   It is used for WSDL files.
  *
  *  @param request an HttpServletRequest that contains the client's request
  *  @param response an HttpServletResponse that contains the servlet's response to the client
  *  @param fileName the name of the file to send
  *
  */
  private void sendSpecialFile( HttpServletRequest request, HttpServletResponse response, String fileName )
  throws ServletException
  {
    InputStream fileReader = null;
    // open Resource File.
    if( fileName.indexOf("..") < 0 && FileValidator.onlyDownPath(fileName) )
    {
      // WEB-INF content is not served directly by the container. Names containing ".." or rejected
      // by onlyDownPath never get here and end in a 404.
      String resourceName = "/WEB-INF/" + fileName;
      fileReader = getServletContext().getResourceAsStream( resourceName );
    }
    // Also null when no resource of that name exists.
    if ( fileReader == null )
    {
      if ( debug ) System.out.println("DBG_REQUEST: can't open resource file: "+fileName);
      sendError( response, 404, fileName );
      return;
    }
    if ( debug ) System.out.println("DBG_REQUEST: opened resource file: "+fileName);
    // Send the resource file to client.
    try
    {
      if ( fileName.endsWith(".wsdl") )
      {
        String pathInfo = request.getPathInfo();
        String requestURL = request.getRequestURL().toString();
        String marker = "@@UnifaceLocationPlaceholder@@";
        // The base URL is the request URL minus the path info: ".../srd/Order" with path "/Order"
        // gives ".../srd". Every marker in the WSDL is replaced with it.
        String replaceString = requestURL.substring(0, requestURL.length()-pathInfo.length());
        // Encode for XML so any weird characters don't get messed up by XML-encoding
        replaceString = StringConverter.encodeForXML( replaceString );
        // Set the content type to XML.
        HttpResponseHelper.setContentType( response, "text/xml", null );
        // Do our special "copy" job over.
        HttpResponseHelper.copyAndReplaceInput( response, fileReader, marker, replaceString );
      }
      else
      {
        // Set the content type to text/xml.
        HttpResponseHelper.setContentType( response, "text/xml", null );
        // copy the content of the resource file.
        HttpResponseHelper.copyInput( response, fileReader );
      }
    }
    catch( Exception ex )
    {
      // Any failure while copying becomes a 500.
      sendError( response, 500 );
      return;
    }
    finally
    {
      // fileReader is non-null here because of the early return above.
      try { fileReader.close(); } catch( Exception ignore ) {}
    }
  }

  /** Returns true if the WebForm contains all required data for a SOAP call.
  *
  *   Here are the SOAP call requirements:
  *    - request method must be POST
  *    - Content-Type must be "text/xml" or "application/soap+xml"
  *    - Data is not NULL or empty
  *
  *  @param form the WebForm
  *
  */ 
  protected boolean isSoapRequest(WebForm form)
  {
    // Must be a POST request
    if ( !form.methodEquals(WebForm.Method.POST) )
    {
      return false;
    }

    // Check that Content-Type is correct for SOAP.
    String contentType = form.getContentType();
    // Exact, case-sensitive match; parameters were already removed in getRequest.
    if ( !("text/xml".equals(contentType)) &&
         !("application/soap+xml".equals(contentType)) )
    {
      return false;
    }

    // Check that Data is not empty
    byte[] input = form.getContentData();
    if ( input == null || input.length == 0 )
    {
      return false;
    }
    return true;
  }

  /** Forwards the WebForm request Data to the SOAP Driver and
  *   gets the reply from the SOAP Driver.
  *
  *  @param form the WebForm
  *
  */ 
  protected void forwardSoap(WebForm form) throws URDException
  {
    IMiddleware asv = null;
    try
    {
      // IMiddleware connection
      String middleware = this.getMiddleware();
      asv = this.openMiddleware(middleware, this.getAsvTimeout());

      // Connection parameters
      // Server variables in [0], request data in [1], reply data in [2]
      byte[][] params = new byte[3][];

      // Server variables in [0]
      UnifaceList webContext = new UnifaceList();
      // Server variables reach the driver as one UnifaceList item named "SERVERVARIABLES".
      webContext.add("SERVERVARIABLES", form.getServerVariables());
      params[0] = webContext.getBytes();

      // Request data in [1]
      params[1] = form.getContentData();

      // Reply returned in [2] (not given, only returned).
      params[2] = null;

      // All string
      char[] paramTypes = new char[3];
      // 'S' marks every parameter as a string.
      paramTypes[0] = 'S';
      paramTypes[1] = 'S';
      paramTypes[2] = 'S';
      
      // Parameter direction flags
      byte[] paramSpecifics = new byte[3];
      // Slot 2 keeps the default 0 like slot 0. The reply is read back from params[2] after
      // activate.
      paramSpecifics[0] = 0;
      paramSpecifics[1] = 1;
      
      /////////////////////////////////////////////////////////////////////////////
      //////////////////////////////////////////
      // ACTIVATE DRV USOAPIN [PARAMETERS ...] //
      //////////////////////////////////////////
      /////////////////////////////////////////////////////////////////////////////
      int actRetStatus = asv.activate("USOAPDRV", "USOAPIN", params, paramSpecifics, paramTypes);

      // Set HTTP ActStatus
      form.setActStatusCode( actRetStatus );

      // ActStatus has bit 1 set (but is not negative)
      if ( actRetStatus >= 0 && (actRetStatus&1) != 0 )
      {
        // A non-negative odd status such as 1 or 3 sets HTTP 500, but the reply is still sent as
        // the body. Status 2 and negative values keep the form's default status.
        form.setHttpStatusCode(500);
      }
      // Set HTTP Character Encoding
      form.setCharacterEncoding(UTF8_ENCODING);

      // Set content data to the reply received from the SOAP Driver
      byte[] output = params[2];
      // An empty reply counts as none, so sendResponse writes no body.
      if ( output != null && output.length == 0 ) output = null;
      form.setContentData( output );
    }
    catch( ASVException mwEx )
    {
      String message = mwEx.getMessage();
      if ( debug ) System.out.println("ASVException caught: type "+mwEx.getASVType()+" " + message);
      // A null message selects the constructor that leaves the message unset.
      if ( message == null )
      {
        throw new URDMWException( mwEx.getASVType() );
      }
      throw new URDMWException( mwEx.getASVType(), message );
    }
    finally
    {
      // Runs on every path; asv is still null when opening failed.
      this.closeMiddleware( asv );
      asv = null;
    }
  }


  /** Opens a Middleware driver
  *
  *  @param middleware a String containing the middleware string
  *  @param timeout an integer for the connection timeout
  *
  */ 
  private IMiddleware openMiddleware(String middleware, int timeout) throws URDException
  {
    // For example {"UV8:...", "30"}: middleware string first, then the timeout as decimal text.
    String[] args = new String[]{ middleware, Integer.toString(timeout) };
    IMiddleware asv = URDConnector.open( args );
    // The module is opened under this servlet's name.
    asv.open( getName() );
    return asv;
  }

  /** Closes a Middleware driver
  *
  *  @param asv the IMiddleware driver object
  *
  */ 
  private void closeMiddleware(IMiddleware asv)
  {
    if ( asv != null )
    {
      asv.close();
      asv = null;
    }
  }

}
