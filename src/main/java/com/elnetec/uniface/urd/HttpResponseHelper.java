package com.elnetec.uniface.urd;

import com.elnetec.uniface.utils.StringConverter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Date;

import javax.servlet.http.HttpServletResponse;

/**
 * This class implements helper methods for Http requests
 * It removes the data processing methods from the HttpResponse class
 */
public class HttpResponseHelper
{

    /**
     * Sets the Cache-Control and Expires response headers, unless already set,
     * which ensures the browser will not cache anything.
     * It also adds a Date header.
     * @param response 
     */
    public static void setCacheControl(HttpServletResponse response)
    {
	    // Cache-Control and Expires keep any value already set, but Date is always overwritten
	    // with the current time.
	    String name = null;
	    name = "Cache-Control";
	    if (!response.containsHeader(name))
	        response.setHeader(name, "no-cache");
	    name = "Expires";
	    // A date at the epoch is always in the past, so the response counts as expired at once.
	    if (!response.containsHeader(name))
	        response.setHeader(name, "Thu, 01 Jan 1970 00:00:00 GMT");
	    name = "Date";
	    long now = new Date().getTime();
	    response.setDateHeader(name, now);
    }

    
    /**
     * Sets content type including the character set
     * @param response
     * @param contentType
     * @param characterEncoding
     */
    public static void setContentType(HttpServletResponse response, String contentType, String characterEncoding)
    {
	    // E.g. "text/html" with "UTF-8" becomes "text/html; charset=UTF-8"; a null encoding adds
	    // no charset.
	    String responseContentType = contentType;
	    if (characterEncoding != null) {
	      responseContentType += "; charset=" + characterEncoding;
	    }
	    responseContentType = StringConverter.encodeForHTTPHeader(responseContentType);
	    response.setContentType(responseContentType);        
    }   
    

    /**
     * Copy the contents of an input stream to an output stream  
     * @param output
     * @param input
     * @throws IOException
     */
    public static void copyInput(OutputStream output, InputStream input) throws IOException
    {
        // Copies in chunks of up to 1024 bytes until read returns -1; the caller owns both
        // streams.
        byte[] byteBuffer = new byte[1024];
        for (;;) { 
            int len = input.read(byteBuffer, 0, byteBuffer.length);
            if (len < 0) break;
            output.write(byteBuffer, 0, len);
        }
    }
    
    
    /**
     * Copy the contents of an input stream to a HttpServletResponse output stream  
     * @param response
     * @param input
     * @throws IOException
     */
    public static void copyInput(HttpServletResponse response, InputStream input) throws IOException
    {
        OutputStream output = response.getOutputStream();
        try {
          copyInput(output, input);
        } finally {
          // The response stream is closed even when copying fails, so nothing more can be written
          // to it.
          output.close();
        }
    }    

    
    /**
     * This is an alternative implementation of copyInput that replaces all occurrences of
     * findText with replaceText.
     * @param response
     * @param input
     * @param findText
     * @param replaceText
     * @throws IOException
     */
    public static void copyAndReplaceInput(HttpServletResponse response, 
        InputStream input, String findText, String replaceText) throws IOException
    {
        // The whole input is held in memory before any output is written.
        int totalLength = 0;
        byte[] byteBuffer = new byte[4096];
        for (;;) {
            int len = input.read(byteBuffer, totalLength, byteBuffer.length - totalLength);
            if (len < 0) break;
            totalLength += len;
            // A full buffer grows by 2048 bytes, e.g. 4096 to 6144 to 8192.
            if (totalLength == byteBuffer.length) {
                byte[] tmpBuffer = byteBuffer;
                byteBuffer = new byte[totalLength + 2048];
                System.arraycopy(tmpBuffer, 0, byteBuffer, 0, tmpBuffer.length);
            }
        }

        PrintWriter out = response.getWriter();    
            
        // Bytes are decoded with the platform default charset.
        String text = new String(byteBuffer, 0, totalLength);
        int i = text.indexOf(findText);
        int j = 0;
        // An empty findText skips the loop and prints the text unchanged. Matches do not overlap,
        // e.g. "aa" in "aaa" is replaced once.
        while (i >= 0 && findText.length() > 0) {
          out.print(text.substring(j, i));
          out.print(replaceText);
          j = i + findText.length();
          i = text.indexOf(findText, j);
        }
        out.print(text.substring(j, text.length()));
    
        // The writer is closed, so nothing more can be written to the response.
        out.close();
    }
    


}
