/*
 * Base HTTP servlet that turns init parameters into settings and provides request helpers for
 * subclasses, which supply getName. init reads the container version and the URDDEBUG bits, may
 * redirect standard output and error to a file, then calls initSettings. If testable is on and no
 * middleware is set, it uses "TEST:"; otherwise it calls listSettings and checkSettings, which
 * fails init when middleware is empty. The helpers build credentials from the remote user or a
 * Basic header, send error responses, and collect server variables by reflection over ServerVars.
 */
package com.elnetec.uniface.urd;

import com.elnetec.uniface.Build;
import com.elnetec.uniface.utils.Base64;
import com.elnetec.uniface.utils.StringConverter;
import com.elnetec.uniface.utils.UnifaceList;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Serializable;
import java.lang.reflect.Method;

import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class AServlet extends HttpServlet implements Serializable
{
    private static final long serialVersionUID = 617250648187870188L;

    private final int DEFAULT_ASV_TIMEOUT = 120;

    /**
     * Stays null unless MIDDLEWARE is set; setMiddleware may decode the value, and init puts
     * "TEST:" here when testable and nothing was set.
     */
    private String middleware = null;
    /**
     * @return The middleware to use
     */
    public String getMiddleware()
    {
        return middleware;
    }

    /**
     * The initial true only lasts until initSettings, which replaces it with false unless TESTABLE
     * is "true".
     */
    private boolean testable = true;
    /**
     * @return the testable flag
     */
    protected boolean isTestable()
    {
        return testable;
    }
    /**
     * @param t testable flag
     */
    protected void setTestable(boolean t)
    {
        testable = t;
    }
    
    private String errorLogFile = null;
    private int asvTimeout = DEFAULT_ASV_TIMEOUT;

    public int getAsvTimeout()
    {
        return asvTimeout;
    }

    private void setAsvTimeout(int asvTimeout)
    {
        this.asvTimeout = asvTimeout;
    }

    /**
     * null means no authentication, "REMOTE_USER" means the container's user is used, and any
     * other value means the Basic header is read.
     */
    private String authorization = null;

    public String getAuthorization()
    {
        return authorization;
    }

    private void setAuthorization(String a)
    {
        authorization = a;
    }

    protected boolean useRemoteUser()
    {
        return "REMOTE_USER".equals(authorization);
    }

    protected boolean useAuthentication()
    {
        return authorization != null;
    }

	/**
	 * Holds major * 10 + minor, so a 3.1 container gives 31; it is 0 until init runs.
	 */
	private int servletVersion = 0;

    public int getServletVersion()
    {
        return servletVersion;
    }

    /**
     * An absent parameter returns defaultValue without the range check; an empty value, a
     * non-number or an out-of-range value throws UnavailableException.
     */
    protected int getIntegerParameter(String parameter, int defaultValue,
            int min, int max) throws ServletException
    {
        int val;
        String param = getServletConfig().getInitParameter(parameter);
        if (param != null)
        {
            if (param.length() <= 0)
                throw createInitException("The setting " + parameter
                        + " has no value.");

            int radix = 10;
            // Only a lowercase "0x" prefix switches to hex, so "0x20" gives 32, while "0X20" fails
            // parsing and reports an invalid number.
            if (param.startsWith("0x"))
            {
                radix = 16;
                param = param.substring(2);
            }

            try
            {
                val = Integer.parseInt(param, radix);
            }
            catch (NumberFormatException ex)
            {
                throw createInitException("The value of setting " + parameter
                        + " is not a valid number.");
            }

            // Both bounds are inclusive.
            if (val < min || val > max)
                throw createInitException("The value of setting " + parameter
                        + " is invalid.");
        }
        else
        {
            val = defaultValue;
        }
        return val;
    }

    protected String getStringParameter(String parameter, String defaultValue)
    {
        String param = getServletConfig().getInitParameter(parameter);
        // An empty value is returned as it is and is not replaced by the default.
        return param != null ? param : defaultValue;
    }

    /* (non-Javadoc)
     * @see javax.servlet.GenericServlet#init()
     */
    public void init() throws ServletException
    {
        super.init();
        
        servletVersion = (getServletContext().getMajorVersion() * 10)
                + getServletContext().getMinorVersion();
        
        // URDDEBUG is read first so that every later trace in init uses the configured bits; an
        // invalid URDDEBUG value is reported with debugging still at 0.
        URDDebug.debug = getIntegerParameter("URDDEBUG", 0, 0, Integer.MAX_VALUE);
        errorLogFile = getStringParameter("ERRORLOGFILE", null);
        // The file is opened anew, so existing content is replaced; if it cannot be opened, output
        // stays on the console.
        if (errorLogFile != null) {
          PrintStream stream = null;
          try {
            stream = new PrintStream(new FileOutputStream(errorLogFile));
            if (stream != null) {
              System.setOut(stream);
              System.setErr(stream);
            }
          }
          catch (IOException e) {
            // ignore
          }
        }

        // Bit 0x20 of the debug level turns on the DBG_INIT traces here, in listSettings and in
        // createInitException.
        if ((0x20 & URDDebug.debug) != 0)
        {
            System.out.println("DBG_INIT: Server info = "
                    + getServletContext().getServerInfo());
            // Divides by 10.0 to undo the packing in servletVersion, so 31 prints as 3.1.
            System.out.println("DBG_INIT: Servlet container version = "
                    + (servletVersion / 10.0));
            System.out.println("DBG_INIT: Servlet info = " + getServletInfo());
            System.out.println("DBG_INIT: Servlet name = " + getName());
        }

        initSettings();

        // This test happens after initSettings so it sees the TESTABLE and MIDDLEWARE values; in
        // test mode the settings are neither listed nor checked.
        if (isTestable() && middleware == null)
            middleware = "TEST:";
        else
        {
            listSettings();
            checkSettings();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.servlet.Servlet#destroy()
     */
    public void destroy()
    {

    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.servlet.Servlet#getServletInfo()
     */
    public String getServletInfo()
    {
        return "UNIFACE WRD (Name=" + getName() + "; Version="
                + Build.getVersion() + "; API=" + Build.getServletVersion()
                + ")";
    }

    protected abstract String getName();

    protected void initSettings() throws ServletException
    {
        setMiddleware(getStringParameter("MIDDLEWARE", null));
        setAuthorization(getStringParameter("AUTHORIZATION", null));
        // The current asvTimeout is the default, so a missing ASVTIMEOUT keeps 120; any value from
        // 0 to Integer.MAX_VALUE is accepted.
        setAsvTimeout(getIntegerParameter("ASVTIMEOUT", asvTimeout, 0,
                Integer.MAX_VALUE));
        String value = getStringParameter("TESTABLE", "false");
        // Any value other than "true", ignoring case, gives false.
        testable = value.equalsIgnoreCase("true");
    }

    protected void listSettings()
    {
        if ((0x20 & URDDebug.debug) != 0)
        {
            System.out.println("DBG_INIT: Generic settings:");
            System.out.println("DBG_INIT: Log settings:");
            System.out.println("DBG_INIT: [URDDEBUG] debug level                  = 0x"
                    + Integer.toHexString(URDDebug.debug));
            System.out.println("DBG_INIT: [ERRORLOGFILE] error log file           = "
                    + errorLogFile);

            System.out.println("DBG_INIT: Mandatory settings:");
            System.out.println("DBG_INIT: [MIDDLEWARE] middleware class + logon   = "
                    + middleware);

            System.out.println("DBG_INIT: Settings with defaults:");
            System.out.println("DBG_INIT: [AUTHORIZATION] authorization realm     = "
                    + authorization);
            System.out.println("DBG_INIT: [ASVTIMEOUT] ASV timeout                = "
                    + asvTimeout);
            System.out.println("DBG_INIT: [TESTABLE] Testable                     = "
                + testable);
  
            System.out.println();
        }
    }

    protected void checkSettings() throws ServletException
    {
        // A null or empty middleware makes init throw UnavailableException.
        if (getMiddleware() != null && getMiddleware().length() != 0)
            return;

        throw createInitException("No middleware setting set.");
    }

    /**
     * Logs the message to the trace and to the servlet log, and returns the exception so the
     * caller decides whether to throw it.
     */
    protected UnavailableException createInitException(String message)
    {
        if ((0x20 & URDDebug.debug) != 0)
            System.out.println("DBG_INIT: " + message);
        log(message);
        return new UnavailableException(message);
    }

    /**
     * Returns Base64 credentials or null; in REMOTE_USER mode the user name is encoded with an
     * empty password, and otherwise the Basic token is returned unchanged.
     */
    protected String authorizeRequest(HttpServletRequest request)
    {
        String credentials = null;

        if (useRemoteUser())
        {
            String user = request.getRemoteUser();
            // An empty remote user is treated the same as no user, so no credentials are produced.
            if (user != null && user.length() == 0)
                user = null;

            if (user != null)
            {
                credentials = Base64
                        .encodeString(user + ":", false);
            }
        }
        else
        {
            String auth = request
                    .getHeader("authorization");
            if (auth != null && auth.startsWith("Basic "))
            {
                // The first space is the one after "Basic", so "Basic QWxh" yields "QWxh".
                credentials = auth.substring(auth.indexOf(' ') + 1);
            }
        }

        return credentials;
    }

    /**
     * A null value leaves middleware as it was; a value without a colon, ending in its colon, or
     * with anything but '(' after the colon is stored unchanged.
     */
    private void setMiddleware(String middleware_enc) throws ServletException
    {
        if (middleware_enc == null)
            return;

        int idxColon;
        idxColon = middleware_enc.indexOf(':');

        if (idxColon == -1 || idxColon == (middleware_enc.length() - 1))
        {
            middleware = middleware_enc;
            return;
        }

        if (middleware_enc.charAt(idxColon + 1) != '(') //is encoding used?
        {
            middleware = middleware_enc; //no
            return;
        }

        //encoding used

        if ((0x20 & URDDebug.debug) != 0)
            System.out.println("DBG_INIT: Decoding MIDDLEWARE setting needed.");

        // For "AB:(cdef)", idxColon is 2, vers is "AB:" including the colon, and route is "cdef":
        // the '(' and the final character are dropped, whatever that final character is.
        String vers = middleware_enc.substring(0, idxColon + 1);
        String route = middleware_enc.substring(idxColon + 2, middleware_enc
                .length() - 1);
        byte[] middlebyte = com.elnetec.uniface.utils.StringConverter.toBytesInASCII(route);
        // Every byte is XORed with 0x04 before Base64 decoding.
        for (int i = 0; i < middlebyte.length; i++)
            middlebyte[i] ^= 0x04;

        route = com.elnetec.uniface.utils.StringConverter.toStringInASCII(middlebyte);

        route = vers
                + com.elnetec.uniface.utils.Base64.decodeToString(route);

        middleware = route;
    }

    /**
     * reset discards buffered headers and body first, so the error page is sent alone; a failure,
     * such as an already committed response, becomes a ServletException.
     */
    protected void sendError(HttpServletResponse response, int sc)
            throws ServletException
    {
        try
        {
            response.reset();
            response.sendError(sc);
        }
        catch (Exception ex)
        {
            String message = "Exception during sendError(" + sc + ")";
            log(message);
            throw new ServletException(message);
        }
    }

    protected void sendError(HttpServletResponse response, int sc, String msg)
            throws ServletException
    {
        try
        {
            response.reset();
            response.sendError(sc, msg);
        }
        catch (Exception ex)
        {
            String message = "Exception during sendError(" + sc + ", " + msg
                    + ")";
            log(message);
            throw new ServletException(message);
        }
    }

    /**
     * Calls each declared method of ServerVars with the request and adds one entry per method to
     * the list; the order follows getDeclaredMethods, which does not promise any order.
     */
    protected void getServerVars(HttpServletRequest request, WebForm form)
    {
        UnifaceList list = new UnifaceList();
        String name = null;
        String value = null;
        final byte[] emptyValueBytes = new byte[0];

        try
        {
            //Create a parameters list for the request object - 1 object will be passed to methods
            //e.g. getServerInfo(HttpServletRequest object)
            Object[] args = new Object[1];
            args[0] = request;

            //Loop through the methods on the variable class, get value and name for uniface list
            Method[] m = ServerVars.class.getDeclaredMethods();

            for (int i = 0; i < m.length; i++)
            {
                try
                {
                    // invoke with a null target works only for static methods; a method that is
                    // not static, has different parameters or returns a non-String throws here and
                    // is skipped.
                    value = (String) m[i].invoke(null, args);
                    name = m[i].getName();
                    // The first three characters are cut whatever the method is called, so
                    // getServerName gives ServerName.
                    name = name.substring("get".length()); // Remove 'get'

                    if (value == null)
                    {
                        // A null result still adds the name, with an empty value, so the name
                        // appears in the list.
                        list.add(name, emptyValueBytes);
                    }
                    else
                    {
                        list.add(name, StringConverter.toBytesInUTF8(value));
                    }
                }
                catch (Exception ex)
                {
                    if ((0x80 & URDDebug.debug) != 0)
                        System.out
                                .println("DBG_ServerVars: Server Variable not included: "
                                        + m[i].toString());
                }
            }
        }
        catch (SecurityException secEx)
        {
            if ((0x80 & URDDebug.debug) != 0)
                System.out.println("DBG_ServerVars: " + secEx.toString());
            // A SecurityException from getDeclaredMethods is rethrown after the trace, so the
            // form's server variables are not set.
            throw secEx;
        }

        // The form gets the list even when every method was skipped, so it can be empty.
        form.setServerVariables(list);

    }
}
