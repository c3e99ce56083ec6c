/*
 * Moves one HTTP request into a WebForm, has the middleware process it through WRDExec.activate,
 * and writes the form's response cookies and headers back to the HTTP response. Response headers
 * whose names start with X_USERVER_ are not sent to the client. getActionSet parses them into an
 * ActionSet and stores it as a request attribute. maintainUSession reads that attribute later in
 * the same request. It then closes, replaces or renews the HttpSession, deletes or sets session
 * attributes, and may run a second activation through activateUServer, so it can only act after
 * getActionSet has run.
 */
package com.elnetec.uniface.urd;

import com.elnetec.uniface.utils.Base64;
import com.elnetec.uniface.utils.CookieData;
import com.elnetec.uniface.utils.StringConverter;
import com.elnetec.uniface.utils.UnifaceList;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class WRDServlet extends AnUSPServlet
{
	
	/**
	 * Also passed to IMiddleware.open in openMiddleware.
	 */
	protected String getName()
	{
		return "WRDServlet";
	}
	private static final long serialVersionUID = -2143951441868166613L;

	/**
	 * Marks response headers that carry instructions for this servlet rather than for the client;
	 * both setRespHeaders and getActionSet match it after uppercasing the name.
	 */
	private static final String USERVER_COMPREFIX = "X_USERVER_";

	/**
	 * Suffixes that follow X_USERVER_ in a response header name.
	 */
	private static final String USERVER_COM_REQUESTATTRS = "REQUEST_CONTEXT";
	private static final String USERVER_COM_SESSIONCOMMANDS = "SESSION_COMMANDS";

	/**
	 * Keys inside the decoded SESSION_COMMANDS list, compared after uppercasing.
	 */
	private static final String USERVER_COM_COMMAND = "CHANGESESSION";
	private static final String USERVER_COM_DELATTRS = "DELETEATTRIBUTES";
	private static final String USERVER_COM_SETATTRS = "SETATTRIBUTES";
	private static final String USERVER_COM_ACTIVATE = "WRDACTIVATE";

	/**
	 * Values of CHANGESESSION, compared in maintainUSession after uppercasing.
	 */
	private static final String USERVER_SESSION_COM_CLOSE = "CLOSE";
	private static final String USERVER_SESSION_COM_NEW = "NEW";
	private static final String USERVER_SESSION_COM_RENEW = "RENEW";
	
	private static final String UWRD_DEFAULT_ACT_OPERNAME = "refreshid";
	
	/**
	 * Request attribute that carries the ActionSet from getActionSet to maintainUSession and
	 * activateUServer within one request.
	 */
	private static final String UWRD_ACTIONSET_KEY = "UActionSet";

	/**
	 * Raw values collected from one response's X_USERVER_ headers; a null field means that
	 * instruction was absent.
	 */
	private static class ActionSet
	{
		String requestContext;
		String command;
		String dAttributes;
		String sAttributes;
		String actDSPName;
		String actOperName;
		
		ActionSet()
		{
			requestContext = null;
			command = null;
			dAttributes = null;
			sAttributes = null;
			actDSPName = null;
			actOperName = UWRD_DEFAULT_ACT_OPERNAME;
		}
	}

	/**
	 *	For WRD, we only consider Session Attributes retrieved through
	 * 	request and we create/update Session Attributes at the end
	 * 	of request activation
	 */
	protected void getSessionID(HttpServletRequest request, WebForm form) throws URDException
	{
		String USESSION_URL_KEY = "USESSION=";
		boolean cookiesArePresent = false;

		//First check if we already have a UWA Session
		//If we do, use it, if we don't, create one
		String usession = request.getQueryString();
		// Order of decision: a configured "true" or "false" wins; otherwise a valid requested
		// session id or any cookie means cookie mode; otherwise the query string must contain
		// USESSION= or the request fails with WRD_SESSIONCOOKIE_REQUIRED.
		if ( getAllowSessionCookie().equals( "true" ))
		{
			cookiesArePresent = true;
		}
		else if ( getAllowSessionCookie().equals( "false" ))
		{
			cookiesArePresent = false;
		}
		else if ( request.isRequestedSessionIdValid() )
		{
			cookiesArePresent = true;
		}
		else if ( request.getCookies() != null )
		{
			cookiesArePresent = true;
		}
		else
		{
			if ( usession == null )
			{
				throw new URDException( URDError.WRD_SESSIONCOOKIE_REQUIRED );
			}
			int idx = usession.indexOf( USESSION_URL_KEY );
			if ( idx < 0 )
			{
				throw new URDException( URDError.WRD_SESSIONCOOKIE_REQUIRED );
			}
			cookiesArePresent = false;
		}

		String sessionId = null;
		if ( cookiesArePresent )
		{
			// getSession(true) creates a session when none exists, so cookie mode always yields a
			// non-null id, and the session's attributes travel with the form.
			HttpSession session = request.getSession( true );
			sessionId = session.getId();
			copySessionAttributesToForm( session, form );
		}
		else
		{
			//See if we have a USESSION key in the usession
			//extract it if present
			if ( usession != null )
			{
				int idx = usession.indexOf( USESSION_URL_KEY );
				if ( idx >= 0 )
				{
					// Example: query "a=1&USESSION=abc&b=2" gives "abc&b=2" after the key, which
					// is then cut at '&' to "abc".
					sessionId = usession.substring( idx + USESSION_URL_KEY.length() );
					idx = sessionId.indexOf( '&' );
					if ( idx >= 0 )
					{
						sessionId = sessionId.substring( 0, idx );
					}
				}
			}
			// "USESSION=&x" yields an empty string, which is turned into null so the form never
			// carries an empty id.
			if ( sessionId != null && sessionId.length() == 0 )
			{
				sessionId = null;
			}
		}
		form.setSessionId( sessionId );
		form.setAllowSessionCookie( cookiesArePresent );

	}

	protected void getCookieInfo( HttpServletRequest request, WebForm form)
	{
		try
		{
			String sessionId = null;
			// The form's session id is used as a filter only when the container says the id came
			// from a cookie; otherwise every cookie is forwarded.
			if ( request.isRequestedSessionIdFromCookie() )
			{
				sessionId = form.sessionId;
			}

			UnifaceList cookieList = null;
			Cookie[] cookies = request.getCookies();

			if ( cookies != null && cookies.length > 0 )
			{
				for ( int i = 0; i < cookies.length; i++ )
				{
					String cookieName = cookies[i].getName();
					String cookieValue = cookies[i].getValue();
					// Only the first cookie whose value equals the session id is dropped;
					// resetting sessionId lets later cookies with the same value through.
					if ( sessionId != null && sessionId.equals( cookieValue ))
					{
						//do not flow a Session ID cookie up to the MW
						sessionId = null;
					}
					else
					{
						try
						{
							// Each value is decoded by CookieData and parsed as a UnifaceList; a
							// cookie that fails is skipped on its own and is logged only under
							// DBG_COOKIE.
							CookieData cookieData = new CookieData( cookieName, cookieValue );
							UnifaceList aCookie = new UnifaceList( cookieData.getValueBytes() );
			
							if (( URDDebug.debug & URDDebug.DBG_COOKIE ) != 0 )
							{
								cookieValue = StringConverter.toStringInUTF8( aCookie.getBytes() );
								System.out.println( "DBG_COOKIE: cookie[" + cookieName + "] = " + cookieValue );
							}
	
							// The list is created lazily, so when no cookie survives the form gets
							// null instead of an empty list.
							if ( cookieList == null )
							{
								cookieList = new UnifaceList();
							}
							cookieList.add( cookieName, aCookie );
						}
						catch ( Exception ex )
						{
							if (( URDDebug.debug & URDDebug.DBG_COOKIE ) != 0 )
							{
								System.out.println( "DBG_COOKIE: Exception retrieving cookie[" + cookieName + "]: " + ex.toString());
							}
						}
					}
				}
			}
			if ( cookieList == null )
			{
				form.setReqCookies( null );
			}
			else
			{
				form.setReqCookies( cookieList.getBytes() );
			}
		}
		catch ( Exception ex )
		{
			if (( URDDebug.debug & URDDebug.DBG_COOKIE ) != 0 )
			{
				System.out.println( "DBG_COOKIE: Exception retrieving cookies: " + ex.toString());
			}
		}
	}

	protected void setRespCookies( HttpServletResponse response, WebForm form, boolean secureRequest )
	{
		UnifaceList allCookies = new UnifaceList( form.getRespCookies());
		// Each top-level field of the response cookie list is one cookie, with the cookie name as
		// its id and a property list as its value.
		UnifaceList cookieI = new UnifaceList( allCookies.firstField());

		byte[] field;
		String cookieName;
		while ( cookieI != null && !cookieI.atEnd())
		{
			field = cookieI.getBytes();
			cookieName = UnifaceList.getIdName( field );
			// Entries with no id name are skipped; the loop must advance before continue, or it
			// would revisit the same entry forever.
			if ( cookieName == null )
			{
				// skip entries without a cookie name
				cookieI = new UnifaceList( allCookies.nextField());
				continue;
			}

			// A Throwable from one cookie is logged under DBG_COOKIE and only that cookie
			// is lost. The remaining cookies are still added.
			try
			{
				UnifaceList cookiePropertyList = new UnifaceList( UnifaceList.getValue( field ));
				CookieData cookieData = new CookieData( cookieName, cookiePropertyList, secureRequest );
				// Name, value, comment, domain and path all go through encodeForHTTPHeader before
				// they reach the Cookie.
				String name = StringConverter.encodeForHTTPHeader( cookieData.name );
				String value = StringConverter.encodeForHTTPHeader( cookieData.value );
				Cookie cookie = new Cookie( name, value );
				if ( cookieData.comment != null )
				{
					String comment = StringConverter.encodeForHTTPHeader( cookieData.comment );
					cookie.setComment( comment );
				}
				if ( cookieData.domain != null )
				{
					String domain = StringConverter.encodeForHTTPHeader( cookieData.domain );
					cookie.setDomain( domain );
				}
				if ( cookieData.path != null )
				{
					//cookie encoding is different than HTTPHeader encoding
					//but this will do
					String path = StringConverter.encodeForHTTPHeader( cookieData.path );
					cookie.setPath( path );
				}
				// Max age and version are applied unconditionally, using whatever CookieData
				// produced for them.
				cookie.setMaxAge( cookieData.expires );
				cookie.setVersion( cookieData.version );
                
				// CookieData receives secureRequest, so the flag can follow the request's
				// security; the debug line reports only cookies whose flag differs from it.
				cookie.setSecure( cookieData.secure );
				if (( secureRequest != cookieData.secure ) && (( URDDebug.debug & URDDebug.DBG_COOKIE ) != 0 ))
				{
					System.out.println( "DBG_COOKIE: Cookie[" + cookieName + "] explicitly set to " + ( cookieData.secure ? "secure" : "insecure" ));
				}

				// setHttpOnly is part of the Servlet 3.0 API, so it is called only when
				// getServletVersion reports 30 or more.
				if ( cookieData.httpOnly && getServletVersion() >= 30 )
				{
					cookie.setHttpOnly( cookieData.httpOnly );
				}
				response.addCookie( cookie );
				if (( URDDebug.debug & URDDebug.DBG_COOKIE ) != 0 )
				{
					System.out.println( "DBG_COOKIE: Added cookie[" + cookieName + "] = " + cookieData.value );
				}
			}
			catch ( Throwable t )
			{
				if (( URDDebug.debug & URDDebug.DBG_COOKIE ) != 0 )
				{
					System.out.println( "DBG_COOKIE: Exception adding cookie[" + cookieName + "]: " + t.toString());
				}
			}
			cookieI = new UnifaceList( allCookies.nextField());
		}
	}

	/**
	 * Collects every request header except Cookie into the form; getHeader returns only the first
	 * value of a header that appears more than once.
	 */
	protected void getReqHeaders( HttpServletRequest request, WebForm form )
	{
		UnifaceList httpHeaders = new UnifaceList();

		String headerName;
		String headerValue;
		// The servlet API allows getHeaderNames to return null, hence the guard.
		Enumeration<String> e = request.getHeaderNames();
		while ( e != null && e.hasMoreElements() )
		{
			headerName = e.nextElement().toString();
			headerValue = request.getHeader( headerName );
			// The Cookie header is left out because cookies travel separately through
			// getCookieInfo. It is still printed when DBG_REQUEST is set.
			if ( headerName.equalsIgnoreCase( "cookie" ) == false )
			{
				httpHeaders.add( headerName, headerValue );
			}
			if (( URDDebug.debug & URDDebug.DBG_REQUEST ) != 0 )
			{
				System.out.println( "DBG_REQUEST: HttpHeader " + headerName + "=" + headerValue );
			}
		}
		// The form always receives a list, which is empty when there are no headers.
		form.setHttpHeaders( httpHeaders );
	}

	protected void setRespHeaders( HttpServletResponse response, WebForm form )
	{
		UnifaceList headers = form.getRespHeaders();
		if ( headers == null )
		{
			return;
		}

        byte[] nextField = null;
        String field = null;
        for ( nextField = headers.firstField(); nextField != null; nextField = headers.nextField() )
        {
            // Each field is "name=value" in ASCII; idx > 0 skips fields with no '=' or with an
            // empty name, and the value is everything after the first '='.
            field = StringConverter.toStringInASCII( nextField );

            int idx = field.indexOf( "=" );
            if ( idx > 0 )
            {
                String nameCase = field.substring( 0, idx );
                nameCase = StringConverter.encodeForHTTPHeader( nameCase );
                String nameUpr = nameCase.toUpperCase();
                String value = field.substring( idx + 1 );
                value = StringConverter.encodeForHTTPHeader( value );
                // A numeric Date value is treated as milliseconds for setDateHeader; a value that
                // does not parse, such as an already formatted date, is sent as text.
                if ( nameUpr.equals( "DATE" ))
                {
                    try
                    {
                        long day =  Long.parseLong( value );
                        response.setDateHeader( "Date", day );
                    } 
                    catch ( NumberFormatException numEx )
                    {
                        response.setHeader( nameCase, value );
                    }
                }
                else
                    if ( nameUpr.equals( "CONTENT-TYPE" ) ||
                         nameUpr.equals( "CONTENT-LENGTH" ) ||
                         nameUpr.equals( "COOKIE") ||
                         nameUpr.equals( "SET-COOKIE" ) ||
                         nameUpr.equals( "SET-COOKIE2" ) ||
                         nameUpr.startsWith( USERVER_COMPREFIX ) )
                    {
                        // ignore
                    }
                    else
                    {
                        // Reached by names other than Date, Content-Type, Content-Length, Cookie,
                        // Set-Cookie, Set-Cookie2 and X_USERVER_-prefixed ones; setHeader replaces
                        // earlier values, so a repeated name keeps its last value.
                        response.setHeader( nameCase, value );
                    }
            }
        }
	}

	/**
	 * Returns true when at least one X_USERVER_ header was present, even if its suffix is
	 * unrecognised.
	 */
	protected boolean getActionSet( HttpServletRequest request, WebForm form )
	{
	    ActionSet actionSet = null;

	    UnifaceList headers = form.getRespHeaders();
		
	    // Setting null removes the attribute, so when there are no headers no earlier ActionSet
	    // from this request survives.
	    request.setAttribute( UWRD_ACTIONSET_KEY, (Object)null );
	    if ( headers == null )
	    {
			return false;
	    }
	    
        byte[] nextField = null;
        String field = null;
        for ( nextField = headers.firstField(); nextField != null; nextField = headers.nextField() )
        {
            field = StringConverter.toStringInASCII( nextField );

            int idx = field.indexOf( "=" );
            if ( idx > 0 )
            {
                String name = field.substring( 0, idx );
    			if ( name.toUpperCase().startsWith( USERVER_COMPREFIX ) )
    			{
    			    if ( actionSet == null )
    			    {
    			        actionSet = new ActionSet();
    			    }
    				String value = field.substring( idx + 1 );
    				name = name.substring( USERVER_COMPREFIX.length() ).toUpperCase();
    				// A later REQUEST_CONTEXT header overwrites an earlier one; the value is kept
    				// as sent.
    				if ( name.equals( USERVER_COM_REQUESTATTRS) )
    				{
    				    actionSet.requestContext = value;
    				}
    				else 
    				{
        				if ( name.equals( USERVER_COM_SESSIONCOMMANDS ))
        				{
        				    // Reusing nextField does not disturb the outer loop, whose next step
        				    // reassigns it from headers.nextField(); the decoded bytes are a
        				    // UnifaceList of UTF-8 "NAME=value" entries.
        				    nextField = Base64.decode( value );	    // decode Base64 into UList
        				    UnifaceList commandList = new UnifaceList( nextField );    // unpack UList of commands
        				    byte[] nextField2 = null;
        				    String field2 = null;
        				    for ( nextField2 = commandList.firstField(); nextField2 != null; nextField2 = commandList.nextField() )
        				    {
        				        field2 = StringConverter.toStringInUTF8( nextField2 );
        				        int idx2 = field2.indexOf( "=" );
        				        if ( idx2 > 0 )
        				        {
        				            String name2 = field2.substring( 0, idx2 ).toUpperCase();
        				            String value2 = field2.substring( idx2 + 1 );
        			                if ( name2.equals( USERVER_COM_ACTIVATE ))
        			                {
        	    		                // Split at the first dot: "ORDERS.refresh" gives DSP
        	    		                // "ORDERS" and operation "refresh", and "A.b.c" gives "A"
        	    		                // and "b.c"; no dot or a leading dot leaves no DSP, so
        	    		                // activateUServer does nothing.
        	    		                idx2 = value2.indexOf( '.' );
        			                    if ( idx2 > 0 )
        			                    {
        				                    actionSet.actDSPName = value2.substring( 0, idx2 );
        				                    actionSet.actOperName = value2.substring( idx2 + 1 );
        			                    }
        			                    else
        			                    {
        			                        actionSet.actDSPName = null; // continue as if no WRDACTIVATE was given
        			                    }
        			                }
        			                else if ( name2.equals( USERVER_COM_COMMAND))
        			                {
        					    		// CHANGESESSION, DELETEATTRIBUTES and SETATTRIBUTES values
        					    		// are stored unparsed and interpreted in maintainUSession.
        					    		actionSet.command = value2;		    			                }
        			                else if ( name2.equals( USERVER_COM_DELATTRS))
        			                {
        					    		actionSet.dAttributes = value2;		    			                }
        			                else if ( name2.equals( USERVER_COM_SETATTRS))
        			                {
        					    		actionSet.sAttributes = value2;		    			                }
        				        }
        				    }
        				}
    				}
    			}
            }
        }
	
	    request.setAttribute( UWRD_ACTIONSET_KEY, actionSet );
		return ( actionSet != null );
	}

	/**
	 * Runs the form against a "TEST:" connection with a 120 timeout, forcing UTF-8 for input and
	 * output, and closes the connection even when activation throws.
	 */
	protected void test(WebForm form) throws URDException
	{
		IMiddleware testAsv = null;
		try
		{
			testAsv = openMiddleware( "TEST:", 120 );
			String charEncoding = "UTF-8";
			form.setCharacterEncoding( charEncoding );
			WRDExec.activate( testAsv, form, charEncoding, charEncoding );
		}
		finally
		{
			closeMiddleware( testAsv );
		}
	}
	
	protected void activate(WebForm form, String inputCharEncoding, String outputCharEncoding) throws URDException
	{
		IMiddleware asv = null;

		try
		{
			String middleware = getMiddleware();

			// Any middleware name starting with TEST goes to test(), which ignores the caller's
			// encodings.
			if ( middleware.startsWith( "TEST" ))
			{
				test( form );
				return;
			}

			asv = openMiddleware( middleware, getAsvTimeout());

			WRDExec.activate(asv, form, inputCharEncoding, outputCharEncoding);

		}
		finally
		{
			// Runs on success and on failure; closeMiddleware accepts null for the case where
			// opening failed.
			closeMiddleware( asv );
			asv = null;
		}

	}
	
	private IMiddleware openMiddleware(String middleware, int timeout) throws URDException
	{
		// The connector receives the middleware name and the timeout as strings, and the
		// connection is opened under getName().
		String [] args = { middleware,    Integer.toString( timeout ) };
		IMiddleware asv = URDConnector.open( args );
		asv.open(getName());
		return asv;
	}
	
	private void closeMiddleware(IMiddleware asv)
	{
		if ( asv != null )
		{
			asv.close();
		}
	}

	/**
	 * Returns null when getActionSet stored no ActionSet or when activateUServer declines;
	 * otherwise returns the form from the second activation.
	 */
	protected WebForm maintainUSession( HttpServletRequest request ) throws URDException
	{
	    ActionSet actionSet = (ActionSet) request.getAttribute( UWRD_ACTIONSET_KEY );
	    if ( actionSet == null )
	    {
	        return null;		// there is no action set for this server side
	    }
	    String oldSessionId = null;
		// getSession(false) never creates a session, so with no command and no existing session,
		// attribute changes are skipped.
		HttpSession session = request.getSession( false );
		String commandString = actionSet.command;
		if ( commandString != null && commandString.length() > 0 )
		{
			commandString = commandString.toUpperCase();
			// CLOSE leaves no session, so later attribute changes are skipped and activateUServer
			// gets a null id; NEW discards all attributes; RENEW keeps them under a new id; other
			// values are ignored.
			if ( USERVER_SESSION_COM_CLOSE.equals( commandString ))
			{
				if ( session != null )
				{
					session.invalidate();
					session = null;
				}
			}
			else if ( USERVER_SESSION_COM_NEW.equals( commandString ))
			{
				if ( session != null )
				{
					session.invalidate();
				}
				session = request.getSession( true );
			}
			else if ( USERVER_SESSION_COM_RENEW.equals( commandString ))
			{
				if ( session != null )
				{
					oldSessionId = session.getId();
					// Attributes must be read before invalidate, since an invalidated session
					// throws IllegalStateException on access; the old id is passed on as
					// oldSessionId.
					Map<String, Object> map = getAttributes( session );
					session.invalidate();
					session = request.getSession( true );
					setAttributes( session, map );
				}
				else
				{
					session = request.getSession( true ); 	// here we return a new session ID for an old session
				}
			}
		}
	    // Deletions run before updates, so an attribute named in both lists ends up set.
	    commandString = actionSet.dAttributes;
		if ( commandString != null && commandString.length() > 0 && session != null)
		{
		    try {
                // The stored string is turned back into UTF-8 bytes and parsed as a UnifaceList
                // whose entries are attribute names.
                deleteSessionAttributes( session, new UnifaceList( commandString.getBytes( "UTF-8" )));
            } catch (UnsupportedEncodingException e) {
                // never happen
            }
		}
	    commandString = actionSet.sAttributes;
		if ( commandString != null && commandString.length() > 0 && session != null )
		{
		    try {
                // Entries here are "name=value"; Java guarantees UTF-8 support, so the catch
                // cannot be reached.
                updateSessionAttributes( session, new UnifaceList( commandString.getBytes( "UTF-8" )));
            } catch (UnsupportedEncodingException e) {
                // never happen
            }
		}
		
	    return activateUServer( request, oldSessionId, ( session == null ? null : session.getId() ));
	}
	

	private void deleteSessionAttributes( HttpSession session, UnifaceList attrUList )
	{
        byte[] nextField = null;
        String field = null;
        for ( nextField = attrUList.firstField(); nextField != null; nextField = attrUList.nextField() )
        {
            field = StringConverter.toStringInUTF8( nextField );
            session.removeAttribute( field );
        }
	}
	
	private void updateSessionAttributes( HttpSession session, UnifaceList attrUList )
	{
        byte[] nextField = null;
        String field = null;
        for ( nextField = attrUList.firstField(); nextField != null; nextField = attrUList.nextField() )
        {
            field = StringConverter.toStringInUTF8( nextField );
			int idx = field.indexOf( "=" );
			if ( idx > 0 )
			{
				// Split at the first '=': "a=b=c" sets attribute "a" to "b=c"; the value is stored
				// as a String.
				session.setAttribute( field.substring( 0, idx ), field.substring( idx + 1 ));
			}
        }
	}

	/**
	 * Copy over the session attributes into the form.
	 * 
	 * @param session
	 *            the session whose attributes are copied.
	 * @param form
	 *            the form receiving the attributes.
	 */
	private void copySessionAttributesToForm(HttpSession session, WebForm form)
	{
		// Values are sent as the UTF-8 bytes of their toString(); with no attributes the form's
		// session attributes are left untouched rather than set to an empty list.
		Enumeration<String> enumAttrs = session.getAttributeNames();

		if ( !enumAttrs.hasMoreElements() )
		{
			return;	// there are no session attributes
		}
		
		UnifaceList uList = new UnifaceList();
		String name;
		
		while ( enumAttrs.hasMoreElements())
		{
			name = enumAttrs.nextElement();
			try {
			    uList.add( name.getBytes( "UTF-8" ), session.getAttribute( name ).toString().getBytes( "UTF-8" ) );
			} catch (UnsupportedEncodingException e) {
           }
		}
		form.setSessionAttributes( uList );
	    
        return;
	}
	
	/**
	 * Restores the attribute snapshot taken by getAttributes during RENEW.
	 */
	private void setAttributes( HttpSession session, Map<String, Object> map )
	{
		Map.Entry<String, Object> entry;
		Iterator<Map.Entry<String, Object>> it = map.entrySet().iterator();
		while ( it.hasNext() )
		{
			entry = it.next();
			session.setAttribute( entry.getKey().toString(), entry.getValue() );
		}
	}

	private Map<String, Object> getAttributes(HttpSession session)
	{
		String name;
		Enumeration<String> namesEnum = session.getAttributeNames();
		Map<String, Object> map = new HashMap<String, Object>();

		while ( namesEnum.hasMoreElements() )
		{
			name = namesEnum.nextElement().toString();
			map.put( name, session.getAttribute( name ) );
		}
		return map;
	}

	
	/**
	 * Builds a POST form for the DSP and operation named by WRDACTIVATE and runs it through
	 * activate; returns null when there is nothing to activate or getFormInfo finds no form name.
	 */
	private WebForm activateUServer( HttpServletRequest request, String oldSessionId, String sessionId  ) throws URDException
	{
	    ActionSet actionSet = (ActionSet) request.getAttribute( UWRD_ACTIONSET_KEY );
	    if ( actionSet == null || actionSet.actDSPName == null || actionSet.actOperName == null)
	    {
	        return null;	// either there is no action set or no DSP/Operation to activate
	    }
		WebForm form = new WebForm( "POST" );
		// Example: DSP "ORDERS" and operation "refresh" give path "/ORDERS.refresh", from which
		// getFormInfo derives the form name.
		form.pathInfo = "/" + actionSet.actDSPName + "." +actionSet.actOperName; 

		// Get formName from path
		getFormInfo( form );

		String value = form.getFormName();
		if ( value == null || value.length() == 0 )
		{
			return null;
		}
		
		if ( sessionId != null )
		{
			form.setSessionId( sessionId );
		}
        // The second activation always runs in cookie mode, even when the first request used
        // USESSION in the URL.
        form.setAllowSessionCookie( true );

        form.setServerVariables( new UnifaceList() );
		
		// pass the request context on as the only header

        UnifaceList httpHeaders = new UnifaceList();
        if ( actionSet.requestContext != null )
        {
            // The request context is sent back under X_USERVER_REQUEST_CONTEXT, and it is the only
            // header.
            httpHeaders.add( USERVER_COMPREFIX + USERVER_COM_REQUESTATTRS, new UnifaceList( actionSet.requestContext ));
        }
        form.setHttpHeaders( httpHeaders );		

        if ( oldSessionId != null )
        {
            form.setOldSessionId( oldSessionId );
        }
		
		UnifaceList input = new UnifaceList();		
		try {
		    // The form name goes in as the defined instance, with embed mode, a static request and
		    // an update response.
		    input.add( "u:definedInstances", form.getFormName().getBytes( "UTF-8" ));
		    input.add( "u:dspmode", "embed" );
		    input.add( "u:requestType", "static" );
		    input.add( "u:responseType", "update" );
		} catch (UnsupportedEncodingException e) {
        }
		form.setInput( input.getBytes() );

		form.setContentType( "application/x-www-form-urlencoded" );
		form.setCharacterEncoding( "UTF-8" );

		// The session is read after maintainUSession's changes, so the copied attributes already
		// include its deletions and updates.
		HttpSession session = request.getSession( false );

		if ( session != null )
		{
			// Copy in the session attributes
			copySessionAttributesToForm( session, form );
		}
		
		activate( form, "UTF-8", "UTF-8" );
		return form;
	}

}
