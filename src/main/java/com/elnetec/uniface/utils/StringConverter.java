package com.elnetec.uniface.utils;

import java.util.regex.Pattern;

/**
 * The StringConverter class does the following:
 * 1.Converts a String to a byte[] and vice-versa.
 * 2.Encodes and Decodes a given String to its URL-Encoded version.
 * 3.Encodes a String for use in a HTTP Header.
 *
*/
public class StringConverter
{
	/**
	 * Constant for UTF8 encoding
	 */
	public static final String UTF8_ENCODING = "UTF-8";

	/**
	 * Constant for ASCII encoding
	 */
	public static final String ASCII_ENCODING = "US-ASCII";
 
	/**
	 * Uppercase digits, so encoded bytes come out as %2F rather than %2f.
	 */
	private static final char [] hexChars = {'0', '1', '2', '3', '4', '5', '6',
		'7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

	////////////////////////////////////////////////////////////////////////
	//	toStringInUTF8
	/**
	 *	Convert to java String in UTF8
	 *	@param		data		an input byte[]
	 *	@return		returns String in UTF8 if it is possible otherwise null
	 */
	////////////////////////////////////////////////////////////////////////
	public static String toStringInUTF8(byte [] data)
	{
		String stringInUTF8 = null;
		// Convert the byte[] to a UTF-8 encoded String
		try
		{
			// Every Java platform must support UTF-8 and US-ASCII, so the null return is not
			// expected. Invalid bytes are replaced rather than rejected, and a null array throws.
			stringInUTF8 = new String(data, UTF8_ENCODING);
		}
		catch (java.io.UnsupportedEncodingException e)
		{
			stringInUTF8 = null;
		}

		return stringInUTF8;
	}
	
	////////////////////////////////////////////////////////////////////////
	//	toStringInASCII
	/**
	 *	Convert to java String in ASCII
	 *	@param		data		an input byte[]
	 *	@return		returns String in ASCII if it is possible otherwise null
	 */
	////////////////////////////////////////////////////////////////////////
	public static String toStringInASCII(byte [] data)
	{
		String stringInASCII = null;
		// Convert the byte[] to a ASCII encoded String
		try
		{
			stringInASCII = new String(data, ASCII_ENCODING);
		}
		catch (java.io.UnsupportedEncodingException e)
		{
			stringInASCII = null;
		}

		return stringInASCII;
	}

	////////////////////////////////////////////////////////////////////////
	//	toBytesInUTF8
	/**
	 *	Convert to a byte[] in UTF8
	 *	@param		string		an input java String
	 *	@return		returns byte[] in UTF8 if it is possible otherwise null
	 */
	////////////////////////////////////////////////////////////////////////
	public static byte [] toBytesInUTF8(String string)
	{
		byte [] bytesInUTF8 = null;
		// Convert the String to a UTF-8 encoded byte[]
		try
		{
			bytesInUTF8 = string.getBytes(UTF8_ENCODING);
		}
		catch (java.io.UnsupportedEncodingException e)
		{
			bytesInUTF8 = null;
		}

		return bytesInUTF8;
	}
	
	////////////////////////////////////////////////////////////////////////
	//	toBytesInASCII
	/**
	 *	Convert to a byte[] in ASCII
	 *	@param		string		an input java String
	 *	@return		returns byte[] in ASCII if it is possible otherwise null
	 */
	////////////////////////////////////////////////////////////////////////
	public static byte [] toBytesInASCII(String string)
	{
		byte [] bytesInASCII = null;
		// Convert the String to an ASCII encoded byte[]
		try
		{
			bytesInASCII = string.getBytes(ASCII_ENCODING);
		}
		catch (java.io.UnsupportedEncodingException e)
		{
			bytesInASCII = null;
		}

		return bytesInASCII;
	}
	
	////////////////////////////////////////////////////////////////////////
	//	URLDecode
	/**
	 *	Converts a URLEncoded byte[] to its decoded version
	 *	@param		encString	an input byte[]
	 *	@return		returns a byte[] as a decoded version of the input byte[]
	 */
	////////////////////////////////////////////////////////////////////////
	public static byte [] URLDecode(byte [] encString)
	{
		// An empty array is returned as given, and a null array throws.
		if (encString.length == 0)
		{
			return encString;
		}

		// Decoding overwrites the input array itself. destIdx never passes i, so each byte is read
		// before it can be overwritten.
		int destIdx = 0;
		for (int i = 0; i < encString.length; ++i)
		{
			switch (encString[i])
			{
				case '+':
					encString[destIdx++] = ' ';
					break;
				case '%':
					try
					{
						// convert the hex string to byte
						String hexNum = new String(encString, i + 1, 2, ASCII_ENCODING);
						byte decoded = (byte) Integer.parseInt(hexNum, 16);
						encString[destIdx++] = decoded;
						i += 2; // the next two characters were consumed
					}
					catch (Exception e)
					{
						// malformed, use the '%' as-is
						encString[destIdx++] = encString[i];
					}
					break;
				default:
					// copy byte as-is
					encString[destIdx++] = encString[i];
					break;
			}
		}

		// We needed fewer positions than the input string and the output
		// string is a subset of the input.  Pack it (strip off unused
		// positions at the end of the output array).
		if (destIdx == encString.length)
		{
			return encString;
		}
		else
		{
			// Trim to the decoded length, e.g. "a%20b" (5 bytes) decodes to "a b" (3 bytes).
			byte [] ret = new byte[destIdx];
			System.arraycopy(encString, 0, ret, 0, destIdx);
			return ret;
		}
	}

	////////////////////////////////////////////////////////////////////////
	//	URLDecode
	/**
	 *	Converts a URLEncoded String to its decoded version
	 *	@param		string	an input String
	 *	@return		returns a String as a decoded version of the input String
	 */
	////////////////////////////////////////////////////////////////////////
	public static String URLDecode(String string)
	{
		if ((string == null) || (string.length() == 0))
		{
			return(string);
		}
		// Null and empty strings are returned unchanged. The round trip goes through UTF-8 bytes,
		// so "%C3%A9" decodes to the single character 'é'.
		byte [] decByte = URLDecode(StringConverter.toBytesInUTF8(string));
		return (StringConverter.toStringInUTF8(decByte));
	}

	////////////////////////////////////////////////////////////////////////
	//	URLEncode
	/**
	 *	Converts a String (as a byte[]) to its URL-encoded version
	 *	@param		data	byte buffer
	 *	@return		A string containing the URLEncoded String
	 */
	////////////////////////////////////////////////////////////////////////
	public static String URLEncode(byte [] data)
	{
		// nothing to encode for an empty array
		if (data.length == 0)
		{
			return "";
		}

		StringBuffer buf = new StringBuffer();
		buf.setLength(0);

		// iterate thru each character and replace the unsafe characters
		for (int i = 0; i < data.length; ++i)
		{
			// if the data being sent has a character less than ' ' (space)
			// or >= 127 then it is unsafe, so encode it

			// A space becomes '+', the characters between 'A' and 'Z'
			// (0x41-0x5A), 'a' and 'z' (0x61-0x7A) and '0' and '9'
			// (0x30-0x39) are copied as-is, everything else is encoded.
			if (data[i] >= 32 && data[i] < 127)
			{
				if (data[i] == ' ')
				{
					buf.append('+');
				}
				else if (((data[i] >= '0') && 
						(data[i] <= '9')) /* 0-9 allowed */
					|| 
						((data[i] >='A') && 
						(data[i] <= 'Z')) /* 0x41-0x5A 'A'-'Z' allowed */
					||
						((data[i] >='a') && 
						(data[i] <= 'z')) /* 0x61-0x7A 'a'-'z' allowed */)
				{
						buf.append((char)data[i]);
				}
				else
				{
					// Printable punctuation is escaped too, e.g. '/' becomes %2F.
					buf.append('%');
					buf.append(hexChars[(data[i] >> 4) & 15]);
					buf.append(hexChars[data[i] & 15]);
				}
			}
			else 
			{
				// The & 15 masks off the sign extension of negative bytes, so the byte 0xE9
				// becomes %E9.
				buf.append('%');
				buf.append(hexChars[(data[i] >> 4) & 15]);
				buf.append(hexChars[data[i] & 15]);
			}
		}
		return(buf.toString());
	}

	////////////////////////////////////////////////////////////////////////
	//	URLEncode
	/**
	 *	Converts a String to its URL-encoded version
	 *	@param		string	an input string
	 *	@return		A string containing the URLEncoded String
	 */
	////////////////////////////////////////////////////////////////////////
	public static String URLEncode(String string)
	{
		if ((string == null) || (string.length() == 0))
		{
			return(string);
		}
		// Characters are converted to UTF-8 first, so a non-ASCII character becomes several %XX
		// escapes.
		return(URLEncode(StringConverter.toBytesInUTF8(string)));
	}

	private static final Pattern NEWLINE = Pattern.compile("[\\r\\n]+");
	////////////////////////////////////////////////////////////////////////
	//	encodeForHTTPHeader
	/**
	 * 	This function replaces all occurrences of ('\r','\n') characters
	 *	with a space in the String passed to it. If a String is to be used
	 *	for header usage, it should be encoded using this method.
	 *	@param			str String to encode
	 *	@return			A string with unsafe-header characters replaced
	 */
	////////////////////////////////////////////////////////////////////////
	public static String encodeForHTTPHeader(String str)
	{
		if (str != null && !str.equals(emptyString))
		{	
			// A run of CR and LF collapses to one space, e.g. "a\r\nb" becomes "a b".
			str = NEWLINE.matcher(str).replaceAll(" ");
		}
		return str;
	}
	
	private static final Pattern LINE_FEED = Pattern.compile("\\n");
	private static final Pattern CARRIAGE_RETURN = Pattern.compile("\\r");
	private static final String emptyString = "";
	////////////////////////////////////////////////////////////////////////
	//	encodeForLogging
	/**
	 *  This function replaces the carriage returns and line feeds
	 *  with the hard coded markers [CR] and [LF].
	 *  @param          str any String
	 *  @return         the String with the markers in place of CR and LF
	 */
	////////////////////////////////////////////////////////////////////////
	public static String encodeForLogging(String str)
	{
		if (str != null && !str.equals(emptyString))
		{
			// "a\r\nb" becomes "a[CR][LF]b". The markers contain no CR or LF, so the two passes do
			// not interfere.
			str = CARRIAGE_RETURN.matcher(str).replaceAll("[CR]");
			str = LINE_FEED.matcher(str).replaceAll("[LF]");
		}
		return str;
	}
	
	////////////////////////////////////////////////////////////////////////
	//	encodeForXML
	/**
	 *	Encodes a String for use in XML by replacing '<' in the String passed
	 *	to it by &lt;.
	 *	@param		str A String to encode
	 *	@return		A string with the unsafe-XML characters replaced
	 */
	////////////////////////////////////////////////////////////////////////
	public static String encodeForXML(String str)
	{
		if (str != null && !str.equals(emptyString))
		{
			str = str.replace("<", "&lt;");
		}
		return str;
	}
	
}
