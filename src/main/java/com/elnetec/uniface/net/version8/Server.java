package com.elnetec.uniface.net.version8;

import com.elnetec.uniface.net.Configuration;
import com.elnetec.uniface.net.version8.msg.Accept;
import com.elnetec.uniface.net.version8.msg.Close;
import com.elnetec.uniface.net.version8.msg.Connect;
import com.elnetec.uniface.net.version8.msg.Handshake;
import com.elnetec.uniface.net.version8.msg.LogOff;
import com.elnetec.uniface.net.version8.msg.NotAccept;
import com.elnetec.uniface.net.version8.msg.Reconnect;
import com.elnetec.uniface.utils.Category;

import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;

/**
 * This class establishes communication with version 8 of the ASVS.
 */
public class Server
{
	/**
	 * 
	* Logger instance
	 */
	private static Category cat = Category.getInstance(Server.class.getName());

	private Configuration configuration;
   private Connection con; // Connection with server
   private boolean debug = false;

   private int ASVTimeout; // timeout for server activity
   private String protocol; // communication protocol
   private String hostname; // server hostname
   private int port; // server port
   private String login;
   private int initport;
   private String inithostname;
   private String username;
   private String password;

   /**
    * Create server.
    * 
    * @param login
    *           String
    * @param protocol
    *           String
    * @param hostname
    *           String
    * @param port
    *           int
    * @param username
    *           String
    * @param password
    *           String
    * @param ASVTimeout
    *           int
    */

   public Server(String login, String protocol, String hostname, int port, String username, String password,
         int ASVTimeout)
   {
      this.login = login;
      this.protocol = protocol;
      this.inithostname = hostname;
      this.initport = port;
      this.username = username;
      this.password = password;
      this.ASVTimeout = ASVTimeout;
   }

	public Server(Configuration config) {
		this.configuration = config;
	}

	/**
	 * The protocol will require a connection and a handshake to the uniface server.
	 */
	public Connection start() throws UnknownHostException, ConnectException, IOException {
		// open the connection

		this.con =
			new Connection(
				this.configuration.getLogon(),
				this.configuration.getProtocol(),
				this.configuration.getHostname(),
				this.configuration.getPort());

		// Send a Connect message 
		// and handles a response from the server.

		Connect connectMessage = new Connect(configuration);

		Message response;
		// Holding the connection lock keeps this send and its reply paired against other threads
		// using the same connection.
		synchronized (this.con) {
			this.con.send(connectMessage);
			response = this.con.recv();
		}

		// Accept, NotAccept and Reconnect are the only replies accepted here; any other reply, or
		// NotAccept, closes the connection and ends start() with an exception.
		if (response instanceof NotAccept) {
			cat.debug("Failed to open connection");
			this.con.close(false);
			this.con = null;
			throw new ConnectException("Bad connection parameters");
		} else if (response instanceof Accept) {
			cat.debug("Nonexclusive connection open");
		} else if (response instanceof Reconnect) {
			long err = response.parse();

			if (err != 0L) {
				this.con.close(false);
				this.con = null;
				throw new ConnectException("Could not parse Reconnect message");
			}
			int newport = ((Reconnect) response).getPort();
			String newhost = ((Reconnect) response).getHostName();
			// The handshake below then goes over the reconnected connection.
			this.con.reconnect(newport, newhost);
		} else {
			this.con.close(false);
			this.con = null;
			throw new IOException("FATAL: Received an unknown message from the UNIFACE Server.");
		}

		// Send a Handshake message and handle the response from the server.

		this.configuration.setMaxPacketSize((short) this.con.getMaxPacketSize());
		Handshake handshakeMessage = new Handshake(configuration);

		synchronized (this.con) {
			this.con.send(handshakeMessage);
			response = this.con.recv();
		}

		// A Handshake reply was already parsed when it was received.
		if (!(response instanceof Handshake)) {
			// Clearing con here means a later stop() sends no LogOff.
			this.con.close();
			this.con = null;
			throw new IOException("Received an unknown message from the UNIFACE Server.");
		}

		// Configure the connection.
		//
		this.con.setTimeout(this.configuration.getServerTimeout());

		cat.debug("Old MaxPacketSize " + this.con.getMaxPacketSize());
		// The server's maxdatalen from the handshake reply becomes the packet size for all further
		// traffic.
		this.con.setMaxPacketSize(((Handshake) response).getMaxdatalen());
		cat.debug("New MaxPacketSize " + this.con.getMaxPacketSize());

		return this.con;
	}

   /**
    * Start server
    * 
    * @param URDName
    *           String
    * @return Connection
    * @throws UnknownHostException
    * @throws IOException
    * @throws ConnectException
    * @throws Exception
    */
   public Connection start(String URDName) throws UnknownHostException, IOException, ConnectException, Exception
   {
      long result = 0;

      // The first contact always goes to the initial host and port. A Reconnect reply may move the
      // session elsewhere.
      con = new Connection(login, protocol, inithostname, initport);
      con.debug = debug;
      con.setAction("Connect");
      con.send(new Connect(login, inithostname, /* password */"nobody", URDName));
      // A reply of a known but unexpected type falls through to the final else. Each refusal
      // closes the connection before it throws.
      Message reply = con.recv();
      if (reply instanceof NotAccept)
      {
         con.close(false);
         con = null;
         throw new ConnectException("Bad connection parameters");
      }
      else if (reply instanceof Accept)
      {
         if (debug)
            System.out.println("Nonexclusive connection open");
         port = initport;
         hostname = inithostname;
      }
      else if (reply instanceof Reconnect)
      {
         result = reply.parse();
         if (result != 0L)
         {
            con.close(false);
            con = null;
            throw new ConnectException("Could not parse Reconnect message");
         }
         port = ((Reconnect) reply).getPort();
         hostname = ((Reconnect) reply).getHostName();
         // The existing socket is replaced, so the Handshake below goes to the assigned server.
         con.reconnect(port, hostname); // reconnect to the assigned server
      }
      else
      {
         con.close(false);
         con = null;
         throw new IOException("FATAL: Received an unknown message from the UNIFACE Server.");
      }

      // The connection is new and its size was never set, so this is 0 and the Handshake is sent
      // unsegmented.
      int maxdatalen = con.getMaxPacketSize();

      Handshake hsh = new Handshake(username, hostname, maxdatalen);
      con.setAction("Handshake");
      con.send(hsh);
      Message HHreply = con.recv();

      if (!(HHreply instanceof Handshake))
      {
         con.close(false);
         con = null;
         throw new IOException("FATAL: Received an unknown message from the UNIFACE Server.");
      }
      result = HHreply.parse();

      if (result != 0L)
      {
         con.close(false);
         con = null;
         throw new ConnectException("Could not parse Handshake message");
      }
      // Only applied here. Reads during Connect and Handshake block with no timeout.
      con.setTimeout(ASVTimeout);
      if (debug)
         System.out.println("Old MaxPacketSize " + con.getMaxPacketSize());
      // The server's value is adopted. Values above 32767 are read back negative as a short, which
      // turns segmenting off.
      con.setMaxPacketSize(((Handshake) HHreply).getMaxdatalen());
      if (debug)
         System.out.println("New MaxPacketSize " + con.getMaxPacketSize());
      return con;
   }

   /**
    * Return connection
    * 
    * @return Connection
    */
   public Connection getConnection()
   {
      return con;
   }

   /**
    * Stop server.
    * 
    * @param useDisconnect
    *           boolean
    */
   public void stop(boolean useDisconnect)
   {
      // Linger is switched off only after the server has acknowledged the LogOff with Close.
      boolean useNoLinger = false; // if server close acknowledge is received,
      // then
      // we can force immediate termination of socket
      if (con == null)
         return;
      Message msg;
      try
      {
         if (useDisconnect)
            con.setAction("LogOff");
         else
            con.setAction("LogOff (no wait)");
         con.send(new LogOff());

         if (useDisconnect) // wait for the server to acknowledge
         {
            msg = null;
            // Bounds the wait to 10 seconds. SocketTimeoutException is an IOException, so it ends
            // the wait through the catch below.
            con.setTimeout(10);
            do
            {
               // The loop ends on Close, on an unknown (null) reply, or on any exception.
               msg = con.recv();
               if (msg != null)
               {
                  if (msg instanceof Close)
                  {
                     if (debug)
                        System.out
                              .println("Received acknowledge to LogOff (use no linger)");
                     useNoLinger = true;
                     break;
                  }
                  else
                  {
                     if (debug)
                        System.out
                              .println("Still waiting to receive acknowledge to LogOff ...");
                  }
               }
            } while (msg != null);
         }
      }
      catch (IOException ex)
      {
      }

      // Always reached, so the socket is closed and con cleared even after a send or receive
      // error. The null check above makes a repeated stop a no-op.
      con.close(useNoLinger);
      con = null;
   }

   /**
    * Set debug-flag at TRUE
    */
   public void debugOn()
   {
      debug = true;
   }

   /**
    * Set debug-flag at FALSE
    */
   public void debugOff()
   {
      debug = false;
   }

	/**
	 * The protocol will disconnect from the uniface server.
	 */
	public void stop() throws IOException {

		if (this.con != null) {
			// Locking keeps the LogOff from interleaving with another thread's exchange.
			synchronized (this.con) {
				LogOff logoff = new LogOff();
				this.con.send(logoff);
				this.con.close();
			}
		}
	}

	/**
	* Just a trick to support class.forName backwards compatable with jdk1.1.
	*/
	static Class classForName(String str) {
		try {
			return Class.forName(str);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
