/*
 * STAND-IN: the application server, a host program that cannot be had here. It speaks the
 * "version 8" TCP protocol that the web connector (urd/uv8/MWModule) and the network library
 * (Server, Component, ServerImpl) talk, so that their code can run; it is not the real server.
 *
 * Start: java -cp target/classes appserver.AppServer [port] [redirectPort]
 *   (or -Dappserver.port, -Dappserver.redirect, -Dappserver.password)
 * - port: where it listens, 13001 by default (the port urd/uv8/MWModule assumes).
 * - redirectPort: when given, a Connect on port is answered with Reconnect "!X<host>+<redirectPort>",
 *   as a router does, and the server is served on redirectPort.
 *   A reconnected client sends no Connect, so carries no UST: served by Components, never relayed to a ServerImpl.
 * - appserver.password: when set, a Connect whose logon carries another password gets NotAccept.
 *
 * Framing as Connection writes it: 2-byte big-endian length (type byte included), the type byte;
 * a type above 96 means more segments follow. Replies longer than MAX_PACKET are split.
 * The components it runs are in Components.java.
 */
package appserver;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class AppServer
{
   /** The packet size given in the handshake reply, and the size replies are split at. */
   static final int MAX_PACKET = 4096;

   private final ServerSocket listener;
   private final ServerSocket redirectListener;
   private final String password;
   private final Map<String, Socket> servers = new HashMap<String, Socket>();
   private final Components components = new Components();
   private int nextServerID = 1;

   public AppServer(int port, int redirectPort, String password) throws IOException
   {
      this.listener = new ServerSocket(port);
      this.redirectListener = redirectPort > 0 ? new ServerSocket(redirectPort) : null;
      this.password = password;
      accept(listener, redirectPort);
      if (redirectListener != null)
         accept(redirectListener, 0);
   }

   public int getPort()
   {
      return listener.getLocalPort();
   }

   public void close() throws IOException
   {
      listener.close();
      if (redirectListener != null)
         redirectListener.close();
   }

   public static void main(String[] args) throws IOException, InterruptedException
   {
      int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("appserver.port", "13001"));
      int redirect = Integer.parseInt(args.length > 1 ? args[1] : System.getProperty("appserver.redirect", "0"));
      AppServer server = new AppServer(port, redirect, System.getProperty("appserver.password"));
      System.out.println("Application server stand-in listening on port " + server.getPort()
            + (redirect > 0 ? ", redirecting to port " + redirect : ""));
      Thread.currentThread().join(); // serve until the process is stopped
   }

   private void accept(final ServerSocket socket, final int redirectPort)
   {
      Thread thread = new Thread(new Runnable()
      {
         public void run()
         {
            try
            {
               while (true)
               {
                  final Socket client = socket.accept();
                  Thread worker = new Thread(new Runnable()
                  {
                     public void run()
                     {
                        serve(client, redirectPort);
                     }
                  });
                  worker.setDaemon(true);
                  worker.start();
               }
            }
            catch (IOException ex)
            {
               // listener closed
            }
         }
      });
      thread.setDaemon(true);
      thread.start();
   }

   /** Answers the messages of one connection until LogOff or until the peer closes it. */
   private void serve(Socket socket, int redirectPort)
   {
      String ust = "";
      boolean keepOpen = false;
      try
      {
         InputStream in = socket.getInputStream();
         OutputStream out = socket.getOutputStream();
         while (true)
         {
            byte[] msg = readMessage(in);
            String id = new String(msg, 0, Math.min(3, msg.length), StandardCharsets.ISO_8859_1);
            if (id.startsWith("?C") || id.startsWith("?X"))
            {
               String[] logon = blocks(msg)[1].split("\\|", -1);
               ust = logon[logon.length - 1];
               if (password != null && (logon.length < 3 || !password.equals(logon[2])))
                  writeMessage(out, ascii("!?"));
               else if (redirectPort > 0)
                  writeMessage(out, ascii("!X" + socket.getLocalAddress().getHostAddress() + "+" + redirectPort));
               else
                  writeMessage(out, ascii("!!"));
            }
            else if (id.startsWith("?S"))
            {
               // the server identification block ends with the UST the server serves
               String[] ident = blocks(msg)[0].split("\\|", -1);
               int serverID;
               synchronized (servers)
               {
                  serverID = nextServerID++;
                  servers.put(ident[ident.length - 1], socket);
               }
               writeMessage(out, ascii("!!" + serverID + "\0"));
               keepOpen = true;
               return; // requests are relayed to it from the clients' connections
            }
            else if (id.equals("HIH"))
            {
               writeMessage(out, handshakeReply(msg));
            }
            else if (id.startsWith("XR"))
            {
               writeMessage(out, ascii("ZXZ"));
               return;
            }
            else if (id.startsWith("AI"))
            {
               byte[] reply = relay(ust, msg);
               writeMessage(out, reply != null ? reply : components.answer(msg));
            }
            else
            {
               System.out.println("Application server stand-in: unknown message " + id);
               return;
            }
         }
      }
      catch (IOException ex)
      {
         // the peer has gone
      }
      finally
      {
         if (!keepOpen)
            try
            {
               socket.close();
            }
            catch (IOException ex)
            {
            }
      }
   }

   /** Hands a request to the server registered under the UST and returns its reply, or null. */
   private byte[] relay(String ust, byte[] request)
   {
      Socket server;
      synchronized (servers)
      {
         server = servers.get(ust);
      }
      if (server == null)
         return null;
      try
      {
         synchronized (server)
         {
            writeMessage(server.getOutputStream(), request);
            return readMessage(server.getInputStream());
         }
      }
      catch (IOException ex)
      {
         synchronized (servers)
         {
            servers.remove(ust);
         }
         return null;
      }
   }

   /** The two identification blocks of a connect message: short length, ID byte, text. */
   private static String[] blocks(byte[] msg)
   {
      String[] result = new String[2];
      int pos = 2;
      for (int i = 0; i < 2; i++)
      {
         int len = (msg[pos] & 255) + ((msg[pos + 1] & 255) << 8);
         result[i] = new String(msg, pos + 3, len - 1, StandardCharsets.UTF_8);
         pos += 2 + len;
      }
      return result;
   }

   /** The handshake reply: the request's header, poly version and packet size at 24 and 26. */
   private static byte[] handshakeReply(byte[] request)
   {
      ByteArrayOutputStream reply = new ByteArrayOutputStream();
      reply.write(request, 0, 24);
      reply.write(8);
      reply.write(0);
      reply.write(MAX_PACKET & 255);
      reply.write(MAX_PACKET >> 8);
      reply.write('S');
      byte[] name = ascii("APPSERVER");
      reply.write(name, 0, name.length);
      reply.write(0);
      return reply.toByteArray();
   }

   static byte[] ascii(String text)
   {
      return text.getBytes(StandardCharsets.ISO_8859_1);
   }

   /** Reads one message, joining its segments; the result starts with the type byte. */
   static byte[] readMessage(InputStream in) throws IOException
   {
      ByteArrayOutputStream message = new ByteArrayOutputStream();
      boolean first = true;
      byte type;
      do
      {
         int msb = in.read();
         int lsb = in.read();
         if (lsb < 0)
            throw new EOFException();
         int length = (msb << 8) + lsb;
         if (length < 1)
            throw new IOException("Invalid segment length");
         byte[] segment = new byte[length];
         for (int read = 0; read < length;)
         {
            int n = in.read(segment, read, length - read);
            if (n < 0)
               throw new EOFException();
            read += n;
         }
         type = segment[0];
         message.write(segment, first ? 0 : 1, first ? length : length - 1);
         first = false;
      }
      while (type > 96);
      byte[] result = message.toByteArray();
      result[0] = type; // the first segment carried the type + 32
      return result;
   }

   /** Writes one message, split into segments of MAX_PACKET bytes where it is longer. */
   static void writeMessage(OutputStream out, byte[] message) throws IOException
   {
      ByteArrayOutputStream wire = new ByteArrayOutputStream();
      int pos = 1;
      int rest = message.length - 1;
      while (rest + 3 > MAX_PACKET)
      {
         int chunk = MAX_PACKET - 3;
         wire.write((MAX_PACKET - 2) >> 8);
         wire.write((MAX_PACKET - 2) & 255);
         wire.write(message[0] + 32);
         wire.write(message, pos, chunk);
         pos += chunk;
         rest -= chunk;
      }
      wire.write((rest + 1) >> 8);
      wire.write((rest + 1) & 255);
      wire.write(message[0]);
      wire.write(message, pos, rest);
      synchronized (out)
      {
         out.write(wire.toByteArray());
         out.flush();
      }
   }
}
