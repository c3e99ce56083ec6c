/*
 * Static wrappers that read request properties from an HttpServletRequest and return each under an
 * upper-case server-variable name as a String. Each method is stateless and delegates to exactly
 * one request getter, so callers depend on these names instead of calling the Servlet API
 * directly. The numeric and boolean getters are converted to text here, so every method returns a
 * String.
 */
package com.elnetec.uniface.urd;

import javax.servlet.http.HttpServletRequest;

/** This class isolates the use of Servlet API functions.
 * It contains only static wrapper methods.
 */
class ServerVars
{
    public static String getREMOTE_USER( HttpServletRequest req )
    {
      return req.getRemoteUser();
    }
    public static String getREMOTE_HOST( HttpServletRequest req )
    {
      return req.getRemoteHost();
    }
    public static String getREMOTE_ADDR( HttpServletRequest req )
    {
      return req.getRemoteAddr();
    }
    public static String getAUTH_TYPE( HttpServletRequest req )
    {
      return req.getAuthType();
    }
    public static String getPATH_INFO( HttpServletRequest req )
    {
      return req.getPathInfo();
    }
    public static String getPATH_TRANSLATED( HttpServletRequest req )
    {
      return req.getPathTranslated();
    }
    public static String getSERVER_NAME( HttpServletRequest req )
    {
      return req.getServerName();
    }
    public static String getSERVER_PORT( HttpServletRequest req )
    {
      // The int port is boxed only to turn it into text, so a port of 8080 comes back as "8080".
      Integer port = new Integer( req.getServerPort() );
      return port.toString();
    }
    public static String getSERVER_PORT_SECURE( HttpServletRequest req )
    {
      // The secure flag is returned as "1" for a secure connection and "0" otherwise, not as
      // "true" or "false".
      return req.isSecure() ? "1" : "0";
    }
    public static String getSERVER_PROTOCOL( HttpServletRequest req )
    {
      return req.getProtocol();
    }
    public static String getCONTENT_TYPE( HttpServletRequest req )
    {
      return req.getContentType();
    }
    public static String getCONTENT_LENGTH( HttpServletRequest req )
    {
      // getContentLength yields -1 when the length is not known, so this method then returns the
      // text "-1" rather than null.
      Integer contentLength = new Integer( req.getContentLength() );
      return contentLength.toString();
    }
    public static String getREQUEST_METHOD( HttpServletRequest req )
    {
      return req.getMethod();
    }
    public static String getREQUEST_URI( HttpServletRequest req )
    {
      return req.getRequestURI();
    }
    public static String getSERVLET_PATH( HttpServletRequest req )
    {
      return req.getServletPath();
    }
    public static String getQUERY_STRING( HttpServletRequest req )
    {
      return req.getQueryString();
    }

}
