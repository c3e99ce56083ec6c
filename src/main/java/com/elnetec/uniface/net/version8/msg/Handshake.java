package com.elnetec.uniface.net.version8.msg;

import com.elnetec.uniface.net.Configuration;

public class Handshake extends Transaction
	{
		private Configuration cnf;
		private short polyVersion;
		private short maxdatalen;
		private String appName;
		private String username;
		private String versionString;

		public short getPolyVersion() {
			return polyVersion;
		}

		/**
		 * return the maximum amount of bytes sendable on the wire
		 * @return maximum sendable data size
		 */

		public short getMaxdatalen() {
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
		this.maxdatalen = (short) maxLength;
		this.polyVersion = POLYVERSION;
		this.appName = DEF_APPNAME;
		this.versionString = DEF_UNIFACE_VERSION;
		}

  /**
   * @param configuration the configuration
   */
  public Handshake(Configuration configuration) {
    // cnf is set only by this constructor.
    cnf = configuration;
    this.polyVersion = configuration.getUnifaceVersion();
    this.maxdatalen = configuration.getMaxPacketSize();
    this.appName = cnf.getName(); // name of application
    this.hostname = cnf.getLocalHostname(); // host name
    this.username = cnf.getUsername(); // user name
    this.versionString = cnf.getUnifaceVersion4HH(); // Uniface Version
    this.node = cnf.getNode();
    this.pid = cnf.getPID();
    this.tid = cnf.getInstanceNumber();
  }

		public Handshake(byte[] message)
			throws NullPointerException
		{
		// Reads a received handshake. hostname and username stay null here.
		if (isLikeTemplate(MessageBytes,message) == false) {
			throw new NullPointerException("Not a Handshake message as an argument to constructor");
		}
		this.message = message;
		parse();
		}

		protected long parse()
		{
		// The poly version stands at Q_HHVERSION and the packet size right after it, at
		// Q_HHPACKET.
		setOffset(Q_HHVERSION);
		polyVersion = getShort();
		maxdatalen = getShort();
		return 0;
		}

		protected void construct()
		{
		int length=2;
		message = new byte[length];
		addHeader((byte) 'H', (byte) 'I', (byte) 'H');

		// the poly version of the client
		addRawShort(polyVersion);

		// max buffersize as given by parameter
		addRawShort(maxdatalen);
		// poly client server communication.
		add((byte) 'C');
		// this is the catalog database to be used in the session.
		add(appName);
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
		add(versionString);
		// and with a zero byte.
		add( (byte) 0);
		}
	}
