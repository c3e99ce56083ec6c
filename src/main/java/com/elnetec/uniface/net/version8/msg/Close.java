package com.elnetec.uniface.net.version8.msg;

import com.elnetec.uniface.net.version8.Message;

/**
 * Wraps a received close message matched against MessageBytes; construct does nothing.
 */
public class Close extends Message
	{
		public static final byte[] MessageBytes = {(byte)'Z',(byte)'X',(byte)'Z'};

		/**
		* Constructor given a byte array.
		* @param message the array of bytes.
		* @exception NullPointerException is thrown if the array is not
		* recognized as a Close message.
		*/
		public Close(byte[] message)
			throws NullPointerException
		{
		super();
		if (isLikeTemplate(MessageBytes,message) == false) {
			// A mismatch is signalled with an unchecked NullPointerException instead of a checked
			// exception.
			throw new NullPointerException("Not an Close message as an argument to constructor");
		}
		this.message = message;
		}

		protected void construct()
		{
		//nothing to do here - construct is disabled.
		}
	}
