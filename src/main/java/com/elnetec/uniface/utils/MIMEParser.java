package com.elnetec.uniface.utils;

import com.elnetec.uniface.urd.URDDebug;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Vector;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

/**
 * This class parses MIME data into a Vector and returns it as an array
 * Supports multiple parts of multipart mime (for file uploads) and
 * generates a part for mime data other than multipart mime (i.e. url
 * encoded post data)
 * 
 * Use as follows:
 * <code>
 * 		MIMEParser parser = new MIMEParser(maxFiles, maxSize);
 *		MultiPart[] parts = parser.parseMIME(request, mimeType, charEncoding);
 * </code>
 */

public class MIMEParser {
	private static final byte   BOUNDARY_CHAR = '-';
	// minimum free space in the buffer before it is extended
	private static final int	MAX_BOUNDARY_SIZE = 0x50;
	private static final int	DATA_INCREMENT_SIZE = 0x8000;
	private static final String ASCII_ENCODING = "US-ASCII";	

	// returnstypes for getMIMEType
	public final static int MIME_UNKNOWN = -1;
	public final static int MIME_X_WWW_FORM_URLENCODED = 1;
	public final static int MIME_MULTIPART_POST_DATA = 2;
 	public final static int MIME_TEXT_MIME = 3;
	public final static int MIME_TEXT_XML = 4;  
	public final static int MIME_SOAP_XML = 5;
		
	int maxFiles = 0;
	int maxSize = 0;
			
	public MIMEParser (int maxFiles, int maxSize) {
		this.maxFiles = maxFiles;
		this.maxSize  = maxSize;
	}
	
	/**
	 * Parse the mime type and send data for further processing 
	 * 
	 * @param request which is type of servlet request
	 * @param mimeType which is mimeType passed in the request
	 * @param charEncoding character encoding of multipart headers
	 * @return an array of Multiparts with parsed data
	 * @throws UnsupportedEncodingException
	 * @throws IOException
	 */
	public MultiPart[]  parseMIME(final HttpServletRequest request,
						   final String mimeType, String charEncoding)
						   throws IOException, UnsupportedEncodingException {
		MultiPart[] parts;

		switch(getMIMEType(mimeType) ) {
		
			case MIME_X_WWW_FORM_URLENCODED: 
				parts = parsePostData(request, mimeType);
				break;
			
			case MIME_MULTIPART_POST_DATA: 
				parts = parseMultipartPostData(request, mimeType, charEncoding);
				break;
			
			case MIME_TEXT_MIME:
			case MIME_TEXT_XML:	
			case MIME_SOAP_XML:
				parts = parseTextMimeData(request, mimeType);
				break;
			
			default:
				parts = null;
				break;
		}
		return parts;
	}
	
	/**
	 * util method to tell if the mime type is of the type specified
	 */
	
	public static int getMIMEType(String mimeType) {
		int mimeTypeId;
		
		if (mimeType != null)
		{		
			if(mimeType.startsWith("multipart/form-data")) {
				mimeTypeId = MIME_MULTIPART_POST_DATA;
			}
			
			else if (mimeType.startsWith("application/x-www-form-urlencoded")) {
				mimeTypeId = MIME_X_WWW_FORM_URLENCODED;	
			}
			else if(mimeType.startsWith("text/xml")) {
				mimeTypeId = MIME_TEXT_XML;  
			}
			else if(mimeType.startsWith("text/")) {
				mimeTypeId = MIME_TEXT_MIME;
			}
			else if( mimeType.startsWith("application/soap+xml")) {
				mimeTypeId = MIME_SOAP_XML;
			}
			else {
				mimeTypeId = MIME_UNKNOWN;	
			}			
		} else {
			mimeTypeId = MIME_UNKNOWN;	
		}
		return mimeTypeId;		
	}
	
	/**
	 * Parse posted data assuming fields form a list of &-separated NAME-VALUE pairs.
	 * The data is decoded in place in the posted array.
	 * @param postBytes is the data posted
	 * @return subfields as individual NAME-VALUE pairs.
	 * @throws UnsupportedEncodingException
	 */
	public static MultiPart[] parseURLEncodedFields( byte[] postBytes )
			throws UnsupportedEncodingException {
		
		Vector			partvector	= new Vector();

		int             iStart = 0;
		byte			aByte;
		
		boolean         haveEqualSign = false;
		int             equalSignPos = 0;
		int             iCopyTo = 0;
		int             i = 0;
		
		while( i < postBytes.length ) {
			// save the current char
			aByte = postBytes[ i++ ];
			
			// copy non-ASCII bytes unchanged
			if( (aByte & 0x80) != 0 ) {
				// handle multibyte chars safely
				postBytes[ iCopyTo++ ] = aByte;
				continue;
			}
			
			switch( aByte ) {
				case '+':
					// replace plus with space
					postBytes[ iCopyTo++ ] = ' ';
					break;
				
				case '%':
					// two positions after the percent sign tell no of a character
					try {
						String hexNumber = new String(postBytes, i, 2, ASCII_ENCODING);
						postBytes[iCopyTo] = (byte) Integer.parseInt( hexNumber, 16 );
						iCopyTo++;
						i += 2;
					} catch (Exception ex) {
						postBytes[ iCopyTo++ ] = aByte;
						break;
					}
					break;
				
				case '=':
					// remember the position of the first equal sign of this field
					if( !haveEqualSign ) {
						haveEqualSign = true;
						equalSignPos = iCopyTo;
					}
					// keep the equal sign byte
					postBytes[ iCopyTo++ ] = aByte;
					break;
				
				case '&':
					MultiPart part = new MultiPart();
					if( haveEqualSign ) {
						part.fieldname = new byte [equalSignPos - iStart];
						System.arraycopy(postBytes, iStart, part.fieldname, 0, equalSignPos - iStart);
						part.data = new byte[ (iCopyTo-1) - equalSignPos ];
						System.arraycopy(postBytes, equalSignPos+1, part.data,  0, iCopyTo - (equalSignPos+1));
					} else {
						part.fieldname = new byte [iCopyTo - iStart];
						System.arraycopy(postBytes, iStart, part.fieldname, 0, iCopyTo - iStart);
						part.data = null;
					}
					if( (URDDebug.debug & URDDebug.DBG_URLENCODED) != 0 ) {
						System.out.print("DBG_URLENCODED: Field <"+StringConverter.toStringInUTF8(part.fieldname));
						if( part.data != null )
							System.out.print("> = <"+StringConverter.toStringInUTF8(part.data));
						System.out.println(">.");
					}
					partvector.addElement(part);
					iCopyTo++;
					iStart = iCopyTo;
					haveEqualSign = false;
					break;
				
				default:
					// transfer the charatere to the start of the array
					postBytes[ iCopyTo++ ] = aByte;
					break;
			}
		}		
		if( postBytes.length > 0 )
		{
			MultiPart part = new MultiPart();
			if( haveEqualSign ) {
				part.fieldname = new byte [equalSignPos - iStart];
				System.arraycopy(postBytes, iStart, part.fieldname, 0, equalSignPos - iStart);
				part.data = new byte[ iCopyTo - (equalSignPos+1) ];
				System.arraycopy(postBytes, equalSignPos+1, part.data,  0, iCopyTo - (equalSignPos+1));
			} else {
				part.fieldname = new byte [iCopyTo - iStart];
				System.arraycopy(postBytes, iStart, part.fieldname, 0, iCopyTo - iStart);
				part.data = null;
			}

			if( (URDDebug.debug & URDDebug.DBG_URLENCODED) != 0 ) {
				System.out.print("DBG_URLENCODED: Field <"+StringConverter.toStringInUTF8(part.fieldname));
				if( part.data != null )
					System.out.print("> = <"+StringConverter.toStringInUTF8(part.data));
				System.out.println(">.");
			}
			partvector.addElement(part);
		}

		MultiPart[] parts = new MultiPart[partvector.size()];
		partvector.copyInto(parts);
		return parts;
	}
	
	
	/**
	 * Read posted data and check that all data is received.
	 * <p>
	 * With a valid Content-Length the whole body is read into an array of
	 * that size and a read that ends early is retried up to three times.
	 * Without a Content-Length the stream is read until its end.
	 *
	 * @param request the servlet request
	 * @return the posted bytes
	 * @throws IOException
	 */
	public static byte[] getPostData(final HttpServletRequest request) throws IOException {
		byte[]            rawData  = null;
		InputStream in	= request.getInputStream();
		long			startTime = System.currentTimeMillis();
		int				n, nBytesRead = 0;
		
		// First determine how much content needs to be read.
		int contentLength = request.getContentLength();

		// Content length unknown
		if (contentLength < 0 ) {
			// setup an initial raw array and keep growing it until
			// content of stream has been exhausted.
			int rawLen = 0, nBytesLeft = DATA_INCREMENT_SIZE;
			byte[] buf = new byte[nBytesLeft];

			// read all the data and append to raw data array
			rawData = new byte[0];
			int partLen = 0;			
			do {
				for( nBytesRead = 0;
					 nBytesRead < nBytesLeft;
					 nBytesRead += partLen )
				{
					partLen = in.read(buf, nBytesRead, nBytesLeft-nBytesRead);
					if (partLen < 0) break;
					rawLen  += partLen;
				}
				
				// append the new data to the raw Data
				if( nBytesRead > 0 ) {
					byte[] copyBuf = rawData;
					rawData = new byte[rawData.length+nBytesRead];
					System.arraycopy(copyBuf, 0, rawData, 0, copyBuf.length);
					System.arraycopy(buf,0,rawData,copyBuf.length,nBytesRead);
				}
			} while( partLen >= 0 );

			// return normally with data
			return rawData;
		}
		
		// read the whole stuff, checking the length and repeat if too short
		n	= 0;
		int retryCount = 0;
		rawData	= new byte[Math.min(contentLength, DATA_INCREMENT_SIZE)];
		int			rawLen = 0;
		while( rawLen < contentLength) {
			
			// extend the array as the data arrives, up to the content length
			if( rawLen == rawData.length ) {
				byte[] copyBuf = rawData;
				rawData = new byte[(int) Math.min((long) contentLength, (long) rawData.length * 2)];
				System.arraycopy(copyBuf, 0, rawData, 0, rawLen);
			}
			n  = in.read(rawData, rawLen, rawData.length-rawLen);
			if ( n > 0 ) {
				// reset the retry count
				retryCount = 0;
			}
			if ( n < 0 ) {
				retryCount ++;
				String logString = "Bad HTTP request, less data is received than expected (" + rawLen + " < " + contentLength + ")";				
				if ( retryCount == 3 )				
				{
					if(URDDebug.debug != 0) 
					{
						String pathInfo = request.getPathInfo();
						if (pathInfo == null) pathInfo = "(null)";
						
						String httpSessionId = "(null)";
						try {
							httpSessionId = request.getSession(false).getId();
						} catch (Exception e) {
							// do nothing
						}
						
						String traceString = "MIMEParser.getPostData: " + logString + "; startTime: " + new Date(startTime) + "; httpSessionId: " + httpSessionId + "; pathInfo: " + pathInfo; 
						
						System.out.println(traceString);
					}			
				
					throw new IOException(logString);
				}
				if(URDDebug.debug != 0) 
				{
					System.out.println("MIMEParser.getPostData: " + logString + ", retry " + retryCount);
				}
				n = 0;								
			}
			rawLen += n;
		}
		return rawData;
	}


	
	/**	
	 * parse the post data 
	 * @param HttpServletRequest request
	 * @param String mimeType
	 * @return MultiPart[] parsed data
	 * @throws IOException
	 * @throws UnsupportedEncodingException
	 */
	
	static MultiPart[] parsePostData( final HttpServletRequest request,
						  final String mimeType) 
								throws IOException, UnsupportedEncodingException {
		
		byte[] data = getPostData(request);
		return parseURLEncodedFields(data);
	}


	/**	
	 * convert the data to MIME
	 * @param HttpServletRequest request
	 * @param String mimeType
	 * @return MultiPart[] parsed data
	 * @throws IOException
	 * @throws UnsupportedEncodingException
	 */
	static MultiPart[] parseTextMimeData( final HttpServletRequest request,
						  final String mimeType) 
								throws IOException, UnsupportedEncodingException {
		
		// ***
		// *** Assume that we need all the data in one byte array
		// ***
		byte[]  mimeData = getPostData(request);
		
		MultiPart[] parts = new MultiPart[1];
		parts[0] = new MultiPart();
		parts[0].mimetype = StringConverter.toBytesInASCII(mimeType);
		parts[0].fieldname = parts[0].mimetype;
		parts[0].data = mimeData;
		
		return parts;		
	}

	/**
	 * parse the multi-part post data
	 * @param HttpServletRequest request
	 * @param String mimeType
	 * @return MultiPart[] parsed data
	 * @throws IOException
	 * @throws UnsupportedEncodingException
	 */	
	MultiPart[] parseMultipartPostData( final HttpServletRequest request,
									 final String mimeType,
									 final String charEncoding ) 
							throws IOException {
		
		MultiPart[] parts;
		byte[] boundary = null;
		
		//find the boundary in the mimeType
		String param_str = "boundary=";
		
		if (mimeType.indexOf(param_str) >= 0) {
		    	
			// get boundary string from mimetype
			String boundary_str = mimeType.substring(mimeType.indexOf(param_str) + param_str.length(), mimeType.length());
			boundary_str = boundary_str.trim();

			// remove quotes if present
			if(boundary_str.startsWith("\"")) {
				boundary_str = boundary_str.substring(1,boundary_str.length() - 1 );			
			}
			
			if( (URDDebug.debug & URDDebug.DBG_MULTIPART) != 0 )
				System.out.println("DBG_MULTIPART: Boundary value from MIME = "+boundary_str+".");

			// for further processing add "--" to the boundary string
			boundary_str = "--" + boundary_str;
					
			// get byte array from boundary string
			boundary = boundary_str.getBytes(ASCII_ENCODING);
	
		}

		// Check the content length of the Multipart form data.

		int contentLength = request.getContentLength();
		if( (URDDebug.debug & URDDebug.DBG_MULTIPART) != 0 )
			System.out.println("DBG_MULTIPART: Content-Length = "+contentLength+".");

		// buffer for writes to data object
		byte[] buf = new byte[DATA_INCREMENT_SIZE];
	    int len;
		
		// `parts' is used to build up the MultiPart[] until it is finally returned.
		Vector parts_vector = new Vector();
		
		// Counts the number of file parts that have been stored in MultiPart's
		int nrFiles = 0;
				
		// zero length content-length means zero parts in the MultiPart[] array.
		if( contentLength == 0)
		{
			return new MultiPart[0];
		}

		// open input stream to read data
		ServletInputStream in = request.getInputStream();

		len = readLine(in, buf, 0, buf.length);

		if( len < 0 ) {
			// return immediately if the stream is empty
			return new MultiPart[0];
		}

		if( (URDDebug.debug & URDDebug.DBG_MULTIPART) != 0 )
			System.out.println("DBG_MULTIPART: readLine = "+new String(buf, 0, len, ASCII_ENCODING)+".");

		if( boundary == null ) {
			// we are here when there is no useful information from headers:
			// take first line as boundary, although we have no right to makes such assumptions
			if( len <= 2 )
				return new MultiPart[0];
			
			boundary = new byte[len-2];
			System.arraycopy(buf, 0, boundary, 0, len-2);
		}
		
		if( (URDDebug.debug & URDDebug.DBG_MULTIPART) != 0 )
			System.out.println("DBG_MULTIPART: Using boundary = <"+new String(boundary, ASCII_ENCODING)+">.");

		// variables for the communication between parsing and debugging of multiparts
		boolean lastPart = false;
		int offset = 0;
		while( !lastPart ) {
			// get input line
			len = readLine(in, buf, offset, buf.length-offset);
			if( (URDDebug.debug & URDDebug.DBG_MULTIPART) != 0 ) {
				if (len < 2) 
					System.out.println("DBG_MULTIPART: readLine returned a negative or small value ("+len+").");
				else
					System.out.println("DBG_MULTIPART: readLine = "+new String(buf, offset, len-2, ASCII_ENCODING)+".");
			}

			// check for end of file or boundary
			if( len >= 0 ) {
				// check if cmp(line, boundary)
				boolean aPart = false;
				if( len > boundary.length ) {
					aPart = true;
					for( int i=0; i<boundary.length; i++ ) {
						if( boundary[i] != buf[i+offset] ) {
							aPart = false;
							break;
						}
					}
				}
				
				if( aPart ) {
 					if( len >= boundary.length + 2
					 && buf[offset + boundary.length   ] == BOUNDARY_CHAR
					 && buf[offset + boundary.length +1] == BOUNDARY_CHAR )
 					{
						// end. In this case it makes sense to skip parsing of the part, but we can not skip
					    // it in the case we got the complete frame without last bounday `--'.
					 	lastPart = true;
						if( (URDDebug.debug & URDDebug.DBG_MULTIPART) != 0 )
							System.out.println("DBG_MULTIPART: Got last boundary.");
 					}
					
 					// skip end-of-line bytes
					MultiPart multipart = parsePart(buf, offset-2, charEncoding);
					if( multipart.isfile ) {
						if( nrFiles < maxFiles ) {
							parts_vector.addElement(multipart);
							nrFiles++;
						}
					}
					else
						parts_vector.addElement(multipart);

					// reset the buffer pointer
					offset = 0;

					continue;
				}
				
				// not a part, step the offset for continuation
				offset += len;
				
				// check free space in the buffer	and create
				// an extended buffer if necessary.
				if(buf.length < offset + MAX_BOUNDARY_SIZE) {
					byte[] tmp_buffer = buf;
					buf = new byte[offset + DATA_INCREMENT_SIZE];
					System.arraycopy(tmp_buffer, 0, buf, 0, offset);
				}
				continue;
			}

			// end of stream, normally if not all data was sent or failure 
			lastPart = true;
			if( (URDDebug.debug & URDDebug.DBG_MULTIPART) != 0 )
				System.out.println("DBG_MULTIPART: Missed last boundary!");
			break;
		}
		
		// Convert the temporary Vector to MultiPart[] and return it.
		parts = new MultiPart[parts_vector.size()];
		parts_vector.copyInto(parts);
		return parts;
	}

	/**
	 * parse a part
	 * @param part buffer holding the part headers and data
	 * @param length number of bytes of the part
	 * @param charEncoding character encoding of the headers
	 * @return part and its data
	 * @throws UnsupportedEncodingException
	 */
	
	private MultiPart parsePart( byte[] part, int length, String charEncoding )
	throws UnsupportedEncodingException 
	{
		final byte CARRIAGE_RETURN = 13;
		final byte NEW_LINE = 10;

		MultiPart multipart = new MultiPart();
		String line = null;
		int start = 0;
		
		// use multipart set to parse received part
		multipart.isfile = false;
					
		do {
			int eol = start+1;
			// parse per line
			for( eol=start+1; part[eol-1]!=CARRIAGE_RETURN
						   || part[eol  ]!=NEW_LINE       ; eol++ );
			line = new String(part, start, eol-start-1, charEncoding );
			if( (URDDebug.debug & URDDebug.DBG_MULTIPART) != 0 )
				System.out.println("DBG_MULTIPART: Part Header line = "+line+".");
			
			if (line.startsWith("Content-Disposition:")) {		
				
				int nameidx = line.indexOf("name=\"");		
				if(nameidx > 0) {
					int c2 = line.indexOf("\"",nameidx + 6);
					String fieldName = line.substring(nameidx + 6, c2);					
					multipart.fieldname = fieldName.getBytes(charEncoding);
				}
				
				nameidx = line.indexOf("filename=\"");
				if(nameidx >= 0)
				{				
					multipart.isfile = true;
		
					int c2 = line.indexOf("\"",nameidx + 10);
					String fileName = line.substring(nameidx + 10, c2);
					multipart.filename = fileName.getBytes(charEncoding);
				}
			} else if(line.startsWith("Content-Type:")) {
				String mimeType = line.substring(13);
				multipart.mimetype = mimeType.getBytes(ASCII_ENCODING);
			}

			// check the next part			
			start = eol+1;

		} while (line.length() != 0);

		// write the rest of the data to the field's array
		int uploadLength = length-start > maxSize ? maxSize : length-start;
		multipart.data = new byte[uploadLength];
		System.arraycopy(part, start, multipart.data, 0, uploadLength);
		multipart.length = multipart.data.length;

		return multipart;
	}


	/**
	 * A read function that returns the whole line when read.
	 *
	 * @param in input stream to get line from
	 * @param b byte array to read the line into
	 * @param off where to start writing into the byte array
	 * @param len number of bytes available
	 * @return number of bytes read
	 * @throws IOException
	 */
	
	public int readLine(InputStream in, byte[] b, int off, int len)
			throws IOException {
		if( len <= 0 ) {
			return 0;
		}
		int count = 0, c;

		while( (c = in.read()) != -1) {
			b[off++] = (byte) c;
			count++;
			if( c == '\n' || count == len) {
				break;
			}
		}
		return count > 0 ? count : -1;
	}
}
