package com.elnetec.uniface.net.version8.msg;

import com.elnetec.uniface.net.Configuration;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

/**
 * Builds the connect request, "?C", or "?X" when the login data asks for it.
 */
public class Connect extends Transaction
	{
		private static final byte IDENT_SRC = 1;
		private static final byte IDENT_LOGON = 4;

		private Configuration cnf;
		private String strSrc;
		private String login;
		private String username;

		public static final byte[] MessageBytes = {(byte)'?',(byte)'C'};

		/**
		* Constructor putting the bytes on the wire as a connect message.
		* @param login  the login data
		* @param username  the webbroker username
		* @param hostname  the local host name
		* @param URDName  the local URD
		*/
		public Connect (String login, String hostname, String username,
				String URDName)
		{
		// The two-argument constructor gives each connect a new pid from the shared counter.
		super (hostname, URDName);
		this.login = login;
		this.username = username;

			// pIdtId = 8 chars CPU id + '|' + 8 hex chars hosttime
			String pIdtId = "00000000|00000000" ;

			/*
			* Creating initial string with information for webbroker.
			* The assign part is automatically executed by a server side user record.
			* Notes:
			* 1. the inetAddress is the true ip address
			* 2. the host name in the "inetAddress|hostName"
			* is the hostname
			* at the end username is the username
			*
			*/
			String inetAddress = getInetAddress() ;
			strSrc = inetAddress+'|'+hostname+'|'+pIdtId+'|'+username;
		}

  public Connect(Configuration configuration) {
    this.cnf = configuration;

    String cachePart = "00000000|00000000";
    String addrPart = cnf.getIPAddress();

    this.strSrc = addrPart + '|' + cnf.getHostname() + '|' + cachePart + '|' + cnf.getUsername();

    this.login = cnf.getHostname() + '|' +
                 cnf.getUsername() + '|' +
                 cnf.getPassword() + '|' +
                 cnf.getUST();
  }

  protected int needLength() {
    int results = super.needLength();
    results += 2; // message ID
    results += 2; // length of rest of message
    results++; // identification byte (1) for source
    results += this.strSrc.getBytes(StandardCharsets.UTF_8).length; // string for source
    results += 2; // length of rest of message
    results++; // identification byte (4) for login
    results += this.login.getBytes(StandardCharsets.UTF_8).length; // string for login
    results += 3; // null bytes marking end of message

    return results;
  }
		  public Connect() {}

	public Connect(byte[] message) throws UnsupportedEncodingException
	{
	}


  protected void construct() {
    super.construct();
    add((byte) '?'); // message ID
    // The second ID byte is 'X' for an exclusive connection, otherwise 'C' as in MessageBytes.
    // Either way needLength counts 2 ID bytes. Without a configuration, "/ex" or "-ex" anywhere
    // in the login asks for the exclusive connection.
    if(cnf != null ? cnf.getIsExclusiveConnection()
        : (login.indexOf("/ex") != -1 || login.indexOf("-ex") != -1))
      add((byte) 'X');   // exclusive connection
    else
      add((byte) 'C');  // message ID

    // Each block length counts its identification byte plus the string's UTF-8 bytes, e.g. a
    // 20-byte source string gives 21.
    addRawShort((short) (this.strSrc.getBytes(StandardCharsets.UTF_8).length + 1));
    add(IDENT_SRC);
    add(this.strSrc);

    addRawShort((short) (this.login.getBytes(StandardCharsets.UTF_8).length + 1));
    add(IDENT_LOGON);

    add(this.login);
    // These three zero bytes close the message, and needLength counts them.
    add((byte) 0);
    add((byte) 0);
    add((byte) 0);
  }
	}
