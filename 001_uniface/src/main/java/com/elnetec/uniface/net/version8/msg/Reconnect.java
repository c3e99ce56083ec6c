package com.elnetec.uniface.net.version8.msg;

import com.elnetec.uniface.net.version8.Message;

public class Reconnect extends Message
	{
		public static final byte[] MessageBytes = {(byte)'!',(byte)'X'};
		protected String hostName;
		protected String newPort;

		/**
		 * Returns 0 before parse has run. A port that is not a number throws
		 * NumberFormatException.
		 */
		public int getPort() {
			// no port returned
			if(newPort==null) return 0;

			return Integer.valueOf(newPort).intValue();
		}

		public String getHostName() {
			return hostName;
		}


		public Reconnect(byte[] message)
		{
		super();
		if (isLikeTemplate(MessageBytes,message) == false) {
			throw new NullPointerException("Not a Reconnect message as an argument to constructor");
		}
		this.message = message;
		}

		/**
		 * After "!X" comes host '+' port; "!Xhost+4000" gives "host" and "4000". Without a '+',
		 * the scan throws ArrayIndexOutOfBoundsException.
		 */
		protected long parse()
		{
		  StringBuffer sb = new StringBuffer();
		  int i = 2;
		  // the first two are !X
		  // the form is hostname+port
		  while (message[i] != '+') {
			  sb.append((char)message[i++]);
			  }
		  hostName  = sb.toString();

		  sb = new StringBuffer();
		  for(i++;i<message.length;i++) {
			  sb.append((char)message[i]);
			  }
		  newPort = sb.toString();

		  return 0;
		  }

		protected void construct()
		{
		//nothing to do here - construct is disabled.
		}
	}
