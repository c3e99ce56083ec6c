package com.elnetec.uniface.urd.uv8;

import com.elnetec.uniface.net.version8.Component;
import com.elnetec.uniface.net.version8.Connection;
import com.elnetec.uniface.net.version8.Server;
import com.elnetec.uniface.urd.ASVException;
import com.elnetec.uniface.urd.IMiddleware;
import com.elnetec.uniface.urd.URDDebug;
import com.elnetec.uniface.urd.URDError;
import com.elnetec.uniface.urd.URDException;
import com.elnetec.uniface.urd.URDMWException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.BindException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class MWModule implements IMiddleware, URDError
{
  protected String URDName;

  protected String hostname;
  protected int port = 13001;
  protected String username;
  protected String password;
  protected int asvTimeout;
  protected String protocol = "TCP";

  protected String logon;
  protected String route;

  protected Server server;
  
  protected Connection con;

  private final int MAX_TRY = 2;

  /**
   * additionalData[0] is required. asvTimeout stays 0 when no second value is given, and a
   * non-numeric one throws NumberFormatException.
   */
  public void init(String[] additionalData) throws URDException
  {
	parseLoginInfo(additionalData[0]);

	// asvtimeout value is provided with the 2nd value
	if (additionalData.length >= 2)
	{
	  asvTimeout = Integer.parseInt(additionalData[1]);
	}
  }

  public void open(String URDName) throws URDException
  {
	this.URDName = URDName;
	
	// call the overloaded version of the open
	open();
  }

  public void open() throws URDException
  {
	createConnection();
  }

  /**
   * Any previous server is stopped first, so at most one Server is held.
   */
  private void initServer()
  {
	close();
	server = new Server(logon,protocol,hostname,port,username,password,asvTimeout);

	if ( (URDDebug.debug & URDDebug.DBG_ASV) != 0)
	{
	  server.debugOn();
	}
  }

  /**
   * Does nothing while a connection exists. The server is created lazily and reused. BindException
   * and ConnectException extend SocketException, which, like InterruptedIOException, extends
   * IOException, so these catches must stay in this order.
   */
  private void createConnection() throws URDException
  {
	// if a connection already exists we don't do anything
	if (con != null)	return;

	try
	{
	  // for debugging
	  if ( (URDDebug.debug & URDDebug.DBG_CONNECTION) != 0)
	  {
		System.out.println("DBG_CONNECTION: opening connection to ASV.");
	  }

	  if (server == null)
	  {
		initServer();
	  }

	  // open the connection to the ASV
	  con = server.start(URDName);

	  // for debugging
	  if ( (URDDebug.debug & URDDebug.DBG_CONNECTION) != 0)
	  {
		System.out.println("DBG_CONNECTION: opening connection to ASV succeeded.");
	  }
	}
	catch (UnknownHostException ex)
	{
	  throw new URDMWException(URDError.SYSTEM_ERROR, "Invalid host specified in the MIDDLEWARE setting.", ex);
	}
	catch (BindException ex)
	{
	  // caused by the socket creation failure
	  throw new URDMWException(URDError.SYSTEM_ERROR, "Cannot create socket.", ex);
	}
	catch (ConnectException ex)
	{
	  // caused by the socket connection failure to the specified host and port
	  throw new URDMWException(URDError.SYSTEM_ERROR, "Cannot connect to the UNIFACE process on the remote address/port.", ex);
	}
	catch (InterruptedIOException ex)
	{
	  // caused by the socket connection timeout specified in ASVTIMEOUT option
	  throw new URDMWException(URDError.SYSTEM_ERROR, "The UNIFACE Application Server did not respond within the time period as specified in the ASVTIMEOUT setting.");
	}
	catch (SocketException ex)
	{
	  // caused by the socket error
	  throw new URDMWException(URDError.SYSTEM_ERROR, "TCP/IP Error.", ex);
	}
	catch (IOException ex)
	{
	  String errMsg = ex.getMessage();
	  if (errMsg != null  &&  errMsg.indexOf("wrong logon") >= 0)
	  {
		throw new URDMWException(URDError.SYSTEM_ERROR, "The UNIFACE Application Server cannot be started due to wrong logon information specified in the MIDDLEWARE setting.");
	  }
	  // caused by the socket not ready to read/write
	  throw new URDMWException(URDError.SYSTEM_ERROR, "I/O Error.", ex);
	}
	catch (Exception ex)
	{
	  // for debugging
	  if ( (URDDebug.debug & URDDebug.DBG_CONNECTION) != 0)
	  {
		System.out.println("DBG_CONNECTION: Caught unknown exception: "+ex.toString());
		ex.printStackTrace();
	  }
	  // for now we catch all undetailed exceptions
	  throw new URDMWException(URDError.SYSTEM_ERROR, "Java VM error.", ex);
	}
  }

  /**
  * Close all created components and disconnect from the ASV.
  */
  public void close(boolean useDisconnect)
  {
	if (server != null)
	{
		server.stop(useDisconnect);
		server = null;
	}
	con = null;
  }

  public void close()
  {
	close(true);
  }

	// Server pages are always activated through the USYSHTTP component
  public int activateUSP(String serverPageName, String operationName, byte[][] aParameters,
						 				  byte[] paramSpecifics, char[] paramTypes)
	throws URDException, ASVException
  {
	// The server page name is not passed on; only the operation reaches USYSHTTP.
	return activate("USYSHTTP", operationName, aParameters, paramSpecifics, paramTypes);
  }

  public int activate(String componentName, String operationName, byte[][] aParameters,
  									   byte[] paramSpecifics, char[] paramTypes)
	throws URDException, ASVException
  {
	Component comp;
	// With MAX_TRY of 2, a general failure drops the connection and retries once on a new one.
	// Timeouts and non-zero activate statuses are never retried.
	for (int i = 0; i < MAX_TRY; i++)
	{
	  try
	  {
		createConnection();

		if (con == null)
		{
		  continue;
		}

		comp = new Component(componentName, con, route, hostname);

		if ( (URDDebug.debug & URDDebug.DBG_ASV) != 0)
		{
		  comp.debugOn();
		}


		int status = comp.activate(operationName, aParameters, paramSpecifics, paramTypes);
		if (status != 0)
		{
		  if ( (URDDebug.debug & URDDebug.DBG_ASV) != 0)
		  {
			System.out.println("bad activate status: "+status);
		  }

		  throw new ASVException(status);
		}
		// All caller slots are cleared first, so slots the response does not fill come back null.
		// For example, with 10 slots and 7 returned, slots 7 to 9 are null. Response entries
		// beyond the array length are dropped.
		for (int k = 0; k < aParameters.length; k++)
		{
		  aParameters[k] = null;
		}
		byte[][] params = comp.getResponseParameters();
		  
		// for safety only return generated number of parameters
		if (params != null)
		{
		  for (int k = 0; k < aParameters.length  &&  k < params.length; k++)
		  {
			aParameters[k] = params[k];
		  }
		}

		return comp.getRetStatus();
	  }
	  catch (InterruptedIOException ex)
	  {
		// if timeout exception is thrown then the comm is broken
		// we need to release it
		close(false);

		throw new URDMWException(URDError.SYSTEM_ERROR, "The UNIFACE Application Server did not respond within the time period as specified in the ASVTIMEOUT setting.");
	  }
	  catch (ASVException asvEx) 
	  {
		// An access-denied status is rethrown as a URDException; other statuses propagate unchanged.
		if (asvEx.getASVType() == URDError.URD_ACCESS_DENIED)
		  throw new URDException(URDError.URD_ACCESS_DENIED);
		else
		  throw asvEx;
	  }
	  catch (Exception ex)
	  {
		// for debugging
		if ( (URDDebug.debug & URDDebug.DBG_ASV) != 0)
		{
		  System.out.println("DBG_ASV: Caught unknown exception: "+ex.toString());
		  ex.printStackTrace();
		}
		// drop the connection and retry, unless this was the last try
		close(false);
		if (i >= MAX_TRY - 1)
		{
		  throw new URDMWException(URDError.SYSTEM_ERROR, ex);
		}
	  }
	}

	// Reached only when con stayed null on every try.
	throw new ASVException(-1);
  }

  /**
   * Expected form is "[protocol:]host[+port]|user|password|[ust]". The tokenizer returns each '|'
   * as a token, so an empty field shows up as "|". For example, "TCP:h+13001|u|p|" gives protocol
   * TCP, host h, port 13001. The trailing '|' after the password is required; without it the
   * setting is rejected as invalid format.
   */
  private void parseLoginInfo(String login) throws URDException
  {
    StringTokenizer loginTokens;
	String last;

	if (login == null  ||  login.length() == 0)
	{
	  throw new URDMWException(URDError.MW_PARSE_ERROR, "No login information specified in the MIDDLEWARE setting.");
	}

	// save the original string for later use
	logon = login;

	loginTokens = new StringTokenizer(logon, "|", true);
	try		// if NoSuchElementException occurs (during nextToken())
	{
	  String hostport = loginTokens.nextToken();
	  if (hostport.equals("|"))
	  {
		throw new URDMWException(URDError.MW_PARSE_ERROR, "No host specified in the MIDDLEWARE setting.");
	  }
	  else
	  {
		// check if a protocol was specified
		int idxColon = hostport.indexOf(':');
		// With no colon, the default protocol is prefixed to logon and therefore to route.
		// idxColon becomes 0 below, so the host starts at the first character.
		if (idxColon == -1)
		{
		  logon = protocol + ":" + logon;
		}

		if (idxColon == 0)
		{
		  throw new URDMWException(URDError.MW_PARSE_ERROR, "Protocol not specified properly in the MIDDLEWARE setting.");
		}

		if (idxColon > 0)
		{
		  protocol = hostport.substring(0, idxColon);
		}

		idxColon++;
		int idxPlus = hostport.indexOf('+');
		// Without a '+' the port keeps its default of 13001.
		if (idxPlus > 0)
		{
		  hostname = hostport.substring(idxColon, idxPlus);
		}
		else
		{
		  hostname = hostport.substring(idxColon);
		}
		if (hostname.length() == 0)
		{
		  throw new URDMWException(URDError.MW_PARSE_ERROR, "No host specified in the MIDDLEWARE setting.");
		}

		// check if user also specified a port number
		if (idxPlus > 0)
		{
		  try
		  {
			String portString = hostport.substring(idxPlus + 1);
			if (portString == null  ||  portString.length() == 0)
			{
			  throw new URDMWException(URDError.MW_PARSE_ERROR, "No port number specified in the MIDDLEWARE setting.");
			}
			port = Integer.parseInt(portString);
		  }
		  catch (NumberFormatException ex)
		  {
			throw new URDMWException(URDError.MW_PARSE_ERROR, "Invalid port number specified in the MIDDLEWARE setting.");
		  }
		}
	  }

	  loginTokens.nextToken();
	  username = loginTokens.nextToken();
	  if (username.equals("|"))
	  {
		throw new URDMWException(URDError.MW_PARSE_ERROR, "No username specified in the MIDDLEWARE setting.");
	  }

	  loginTokens.nextToken();
	  password = loginTokens.nextToken();
	  if (password.equals("|"))
	  {
		throw new URDMWException(URDError.MW_PARSE_ERROR, "No password specified in the MIDDLEWARE setting.");
	  }

	  loginTokens.nextToken();
	  last = new String();
	  if (loginTokens.hasMoreElements())
	  {
		try
		{
		  last = loginTokens.nextToken();
		}
		catch (NoSuchElementException ex)
		{
		  throw new URDMWException(URDError.MW_PARSE_ERROR, "No UST of the Appication Server is specified in the MIDDLEWARE setting.");
		}

		// a destination value is not allowed in this setting
		int idxPlus = last.lastIndexOf('+');
		if (idxPlus != -1)
		{
		  throw new URDMWException(URDError.MW_PARSE_ERROR, "The Destination (' + ') cannot be specified in the MIDDLEWARE setting.");
		}
	  }
	}
	catch (NoSuchElementException ex)
	{
	  throw new URDMWException(URDError.MW_PARSE_ERROR, "Invalid format of the MIDDLEWARE setting.");
	}

	route = logon;
  }
}
