package com.elnetec.uniface.net.version8.msg;

import com.elnetec.uniface.net.version8.Message;

/**
 * Wraps a received message that isLikeTemplate matches against MessageBytes. It is only read,
 * never built, so construct does nothing.
 */
public class Accept extends Message
	{
		public static final byte[] MessageBytes = {(byte)'!',(byte)'!'};
		/**
		* Constructor given a byte array.
		* @param message the array of bytes.
		* @exception NullPointerException is thrown if the array is not
		* recognized as a Accept message.
		*/
		public Accept(byte[] message)
			throws NullPointerException
		{
		super();
		if (isLikeTemplate(MessageBytes,message) == false) {
			// A mismatch is signalled with an unchecked NullPointerException instead of a checked
			// exception.
			throw new NullPointerException("Not an Accept message as an argument to constructor");
		}
		this.message = message;
		}

		protected void construct()
		{
		//nothing to do here - construct is disabled.
		}
	}
