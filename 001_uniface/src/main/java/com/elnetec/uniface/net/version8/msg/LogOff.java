package com.elnetec.uniface.net.version8.msg;

import com.elnetec.uniface.net.version8.Message;

public class LogOff extends Message
	{
		public static final byte[] MessageBytes = {(byte)'X',(byte)'R'};


		/**
		 * A fixed two-byte message with no header and no fields.
		 */
		protected void construct()
		{
		  message = new byte[2];
		  add((byte) 'X');
		  add((byte) 'R');
		  }
	}
