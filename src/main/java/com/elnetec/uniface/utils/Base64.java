package com.elnetec.uniface.utils;

import java.nio.charset.StandardCharsets;

/**
 * Base64 encoding of cookie values, credentials and settings, handing on to java.util.Base64.
 */
public class Base64
{
	/**
	 * Encodes the UTF-8 bytes of a string; breakLines asks for MIME line breaks.
	 */
	public static String encodeString(String string, boolean breakLines)
	{
		byte[] bytes = string.getBytes(StandardCharsets.UTF_8);
		return encodeBytes(bytes, 0, bytes.length, breakLines);
	}

	public static String encodeBytes(byte[] source, int offset, int length, boolean breakLines)
	{
		byte[] part = new byte[length];
		System.arraycopy(source, offset, part, 0, length);
		java.util.Base64.Encoder encoder = breakLines ? java.util.Base64.getMimeEncoder() : java.util.Base64.getEncoder();
		return encoder.encodeToString(part);
	}

	public static byte[] decode(String encoded)
	{
		return java.util.Base64.getMimeDecoder().decode(encoded);
	}

	public static byte[] decode(byte[] source, int offset, int length)
	{
		return decode(new String(source, offset, length, StandardCharsets.ISO_8859_1));
	}

	public static String decodeToString(String encoded)
	{
		return new String(decode(encoded), StandardCharsets.UTF_8);
	}
}
