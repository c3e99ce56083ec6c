package com.elnetec.uniface.net.version8;

import com.elnetec.uniface.net.version8.msg.Accept;
import com.elnetec.uniface.net.version8.msg.Close;
import com.elnetec.uniface.net.version8.msg.Connect;
import com.elnetec.uniface.net.version8.msg.Handshake;
import com.elnetec.uniface.net.version8.msg.LogOff;
import com.elnetec.uniface.net.version8.msg.NotAccept;
import com.elnetec.uniface.net.version8.msg.Reconnect;

import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;

/**
 * This class establishes communication with version 8 of the ASVS.
 */
public class Server
{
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
      // A null reply (unknown type) falls through to the final else and throws IOException.
      Message result1 = con.recv();
      if (result1 instanceof NotAccept)
      {
         throw new ConnectException("Bad connection parameters");
      }
      else if (result1 instanceof Accept)
      {
         if (debug)
            System.out.println("Nonexclusive connection open");
         port = initport;
         hostname = inithostname;
      }
      else if (result1 instanceof Reconnect)
      {
         result = result1.parse();
         if (result != 0L)
            throw new ConnectException("Could not parse Reconnect message");
         port = ((Reconnect) result1).getPort();
         hostname = ((Reconnect) result1).getHostName();
         // The existing socket is replaced, so the Handshake below goes to the assigned server.
         con.reconnect(port, hostname); // reconnect to the assigned server
      }
      else
      {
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
         throw new ConnectException("Could not parse Handshake message");
      // Only applied here. Reads during Connect and Handshake block with no timeout.
      con.setTimeout(ASVTimeout);
      if (debug)
         System.out.println("Old MaxPacketSize " + con.getMaxPacketSize());
      // The server's value is adopted. Values above 32767 wrap negative in the short cast, which
      // turns segmenting off.
      con.setMaxPacketSize((short) ((Handshake) HHreply).getMaxdatalen());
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
}
