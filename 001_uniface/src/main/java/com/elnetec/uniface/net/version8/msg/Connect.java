package com.elnetec.uniface.net.version8.msg;

import java.io.UnsupportedEncodingException;

/**
 * Builds the connect request, "?C", or "?X" when the login data asks for it.
 */
public class Connect extends Transaction
	{
		private static final byte IDENT_SRC = 1;
		private static final byte IDENT_LOGON = 4;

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
		}


		protected int needLength()
		{
		  int result = super.needLength();
		  return result;
		  }
		  public Connect() {}

	public Connect(byte[] message) throws UnsupportedEncodingException
	{
		end = end;

	}


		protected void construct()
				throws UnsupportedEncodingException
	{
			int length=0;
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
			String strSrc = inetAddress+'|'+hostname+'|'+pIdtId+'|'+username;

			length = 2;

			message = new byte[length];

			/* 2 bytes for recType/transactionId'
			   "?C" for connection message
			   "?X" for connection message with Allow Deferred Execution
			*/
			add( (byte) '?') ;

			String latestEx1 = "/ex";
			String latestEx2 = "-ex";
			int idxEX1=login.indexOf(latestEx1);
			int idxEX2=login.indexOf(latestEx2);
			// "/ex" or "-ex" anywhere in the login selects 'X'. Any other login selects 'C'.
			if (idxEX1==-1 && idxEX2==-1){
				add((byte) 'C');
			} else {
				add((byte) 'X');
			}


			/* 3 bytes for IDENT_SRC fields, containing: userAddress|host|pIdtId|username
			 */
			addRawShort( (short) (strSrc.length()+1) );
			add(IDENT_SRC);
			add(strSrc) ;

      /* 3 bytes for IDENT_LOGON fields, containing the Logon-Data */
      addRawShort( (short) (login.length()+1) );
      add(IDENT_LOGON);
      add(login) ;

      /* 3 null bytes for the data length and options of the message */
      add((byte) 0);
      add((byte) 0);
      add((byte) 0);
			}
	}
