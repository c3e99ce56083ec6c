package com.elnetec.uniface.net.version8.msg;

import java.io.UnsupportedEncodingException;

public class Handshake extends Transaction
	{
		private int maxdatalen;
		private String username;

		/**
		 * return the maximum amount of bytes sendable on the wire
		 * @return maximum sendable data size
		 */

		public int getMaxdatalen() {
			return maxdatalen;
		}

		public static final byte[] MessageBytes = {(byte)'H',(byte)'I',(byte)'H'};

		/**
		* Constructor putting the bytes on the wire as a handshake message.
		* @param username  the webbroker username
		* @param hostname  the local host name
		* @param maxLength  the max number of bytes that can be sent on the wire
		*/
		public Handshake(String username, String hostname, int maxLength)
		{
		super(hostname);
		this.username = username;
		this.maxdatalen = maxLength;
		}

		public Handshake(byte[] message)
			throws NullPointerException
		{
		// Reads a received handshake. hostname and username stay null here.
		if (isLikeTemplate(MessageBytes,message) == false) {
			throw new NullPointerException("Not a Handshake message as an argument to constructor");
		}
		this.message = message;
		}

		protected long parse()
		{
		// 26 is Q_HHPACKET (MSG_HEADERSZ - 6), the handshake packet-size position.
		setOffset(26);
		maxdatalen = (int) getShort();
		return 0;
		}

		protected void construct()
			throws UnsupportedEncodingException
		{
		int length=2;
		message = new byte[length];
		addHeader((byte) 'H', (byte) 'I', (byte) 'H');

		// this is the 'good' size of a buffer for optimal performance
		addRawShort((short) 8);

		// max buffersize as given by parameter
		addRawShort((short) maxdatalen);
		// poly client server communication.
		add((byte) 'C');
		// this is the catalog database to be used in the session.
		add(DEF_APPNAME);
		// Fields are separated by '~' (126, cast to a byte), and the message ends with a zero
		// byte.
		add((byte) U_SEPARATOR);
		// this is the hostname
		add(hostname);
		add((byte) U_SEPARATOR);
		// this is the username
		add(username);
		add((byte) U_SEPARATOR);
		// the uniface version string
		add(DEF_UNIFACE_VERSION);
		// and with a zero byte.
		add( (byte) 0);
		}
	}
