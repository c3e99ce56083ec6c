package com.elnetec.uniface.net.version8;

import com.elnetec.uniface.utils.Category;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Vector;

/**
 * This class can be used to set up a connection to the UNIFACE Application
 * Server Version Services (ASVS). A connection can then be used to send
 * messages, receive messages, set and get values such as the timeout, the
 * maximum packet size, etc.
 */
public class Connection
{
   private static Category cat = Category.getInstance(Connection.class.getName());

   // public-access variables
   public boolean debug = false;

   private byte type; // type of the last received segment
   private String action;

   /**
    * Wire header: a 2-byte big-endian length, then 1 type byte. The length counts the type byte
    * and payload but not itself.
    */
   private static final short MESSAGE_LENGTH_SIZE = 2; // length indicator
   // length
   private static final short MESSAGE_TYPE_SIZE = 1; // message type length
   private static final short MESSAGE_HEADER_SIZE = MESSAGE_LENGTH_SIZE + MESSAGE_TYPE_SIZE; // header
   // length

   private int max_segment_message_size = 0; // support intermediate servers

   // which limit message sizes
   public void setMaxPacketSize(short size)
   {
      // A value of 0 or below turns off segmenting in send().
      max_segment_message_size = size;
   }

   public int getMaxPacketSize()
   {
      return max_segment_message_size;
   }

   // non-public variables
   private Socket socket = null;
   private InputStream in = null;
   private OutputStream out = null;
   private String protocol;
   private String hostname;
   private String login;
   private int port;
   private int timeout = 0;

   public void setAction(String action)
   {
      this.action = action;
   }

   /**
    * Create connection.
    * 
    * @param login
    *           String
    * @param protocol
    *           String
    * @param hostname
    *           String
    * @param port
    *           int
    * @throws UnknownHostException
    * @throws IOException
    */
   public Connection(String login, String protocol, String hostname, int port) throws UnknownHostException,
         IOException
   {
      this.login = login;
      this.protocol = protocol;
      this.hostname = hostname;
      this.port = port;

      if (!protocol.equalsIgnoreCase("TCP"))
         throw new IOException("Protocol " + protocol
               + " is not supported");

      // nonexclusive connection is created here
      socket = new Socket(hostname, port);
      in = socket.getInputStream();
      out = socket.getOutputStream();
   }

   /**
    * Get host name.
    * 
    * @return String
    */
   public String getHostname()
   {
      return hostname;
   }

   /**
    * Get port number.
    * 
    * @return int
    */
   public int getPort()
   {
      return port;
   }

   /**
    * Get protocol.
    * 
    * @return String
    */
   public String getProtocol()
   {
      return protocol;
   }

   /**
    * Set timeout.
    * 
    * @param timeout
    *           int
    * @throws SocketException
    */
   public void setTimeout(int timeout) throws SocketException
   // convert argument seconds to milliseconds
   {
      // Seconds become milliseconds. Values above 2,147,483 seconds overflow int. A value of 0
      // means reads block without limit.
      timeout = timeout * 1000;
      this.timeout = timeout;
      // With no socket the value is only stored. getTimeout still reports it.
      if (socket != null)
         socket.setSoTimeout(timeout);
   }

   /**
    * Get timeout setting in seconds
    * 
    * @return int
    */
   public int getTimeout()
   {
      // Integer division, so the result is in whole seconds.
      return timeout / 1000;
   }

   /**
    * Send a message.
    * 
    * @param msg
    *           Message
    * @throws IOException
    */
   public void send(Message msg) throws IOException
   {

      // construct() must leave a buffer whose first 3 bytes are reserved for the header. Those
      // bytes are overwritten below.
      msg.construct();
      byte[] message = msg.message; // the message to send

      // Log message : length bytes stripped off
      cat.debug("OUT ---> " + new String(message, 2, message.length - 2));

      byte check = message[MESSAGE_HEADER_SIZE - 1]; // message type

      int nBytesToSend = message.length - MESSAGE_HEADER_SIZE;
      int iSegmentStart = 0;

      // split the message into segments unless it is of type '?'
      if ((check != '?') && (max_segment_message_size > 0))
      {
         // Example: max 100 and 250 payload bytes. Segments start at 0 and 97, each carrying 97
         // payload bytes. That leaves 56 bytes, sent from offset 194 with length 57 (253 bytes
         // total).
         while ((nBytesToSend + MESSAGE_HEADER_SIZE) > max_segment_message_size)
         {
            // The length field is max - 2, covering the type byte plus max - 3 payload bytes.
            message[iSegmentStart] = (byte) (((max_segment_message_size - MESSAGE_LENGTH_SIZE) >> 8) & 255);
            message[iSegmentStart + 1] = (byte) ((max_segment_message_size - MESSAGE_LENGTH_SIZE) & 255);
            // For type bytes above 64, adding 32 moves them above 96. recvSegments reads that as
            // "more segments follow". Type '?' is never split.
            message[iSegmentStart + MESSAGE_HEADER_SIZE - 1] = (byte) (check + 32);
            out.write(message, iSegmentStart, max_segment_message_size);
            // The step is max - 3, so the next header overwrites the last 3 bytes of the slice
            // just written. Those bytes have already gone out, so nothing is lost on the wire.
            iSegmentStart = iSegmentStart + (max_segment_message_size - MESSAGE_HEADER_SIZE);
            nBytesToSend = nBytesToSend - (max_segment_message_size - MESSAGE_HEADER_SIZE);
         }

      }
      // header of the last segment
      message[iSegmentStart] = (byte) ((nBytesToSend + MESSAGE_TYPE_SIZE) >> 8);
      message[iSegmentStart + 1] = (byte) (nBytesToSend + MESSAGE_TYPE_SIZE);
      // Only the final segment carries the original type byte.
      message[iSegmentStart + MESSAGE_HEADER_SIZE - 1] = check;

      if (debug)
      {
         System.out.println(action + " SENDING: ");
         // After splitting, the buffer has later segment headers written over earlier payload
         // bytes, so this dump can differ from what was constructed.
         System.out.write(message);
         System.out.println();
      }
      out.write(message, iSegmentStart, nBytesToSend + MESSAGE_HEADER_SIZE);
   }

   /**
    * Receive a message.
    * 
    * @return Message
    * @throws IOException
    */
   public Message recv() throws IOException
   {
      byte[] message = recvSegments();
      if (debug)
      {
         System.out.println(action + " REPLY: ");
         System.out.write(message);
         System.out.println();
      }
      Message msg = null;
      // construct Message subclass based on message type
      msg = MessageFactory.getMessageSubclass(message);
      return msg;
   }

   /**
    * Joins segments into one array: the first segment whole, including its type byte, then the
    * later segments without theirs. The result has no length prefix.
    */
   private byte[] recvSegments() throws IOException
   {
      // First count total length of all incoming segments
      Vector segments = new Vector();
      boolean moreSegments;
      int messageLength = 0;
      boolean firstSeg = true;
      do
      {
         byte[] segment = recvSegment();
         segments.addElement(segment);
         int addLength;
         if (firstSeg)
         {
            addLength = segment.length;
            firstSeg = false;
         }
         else
         {
            addLength = segment.length - 1;
         }
         messageLength += addLength;
         // Only the type of the segment just read decides continuation. A type above 96 means
         // another segment follows.
         moreSegments = (type > 96); // 96 min segmented message char part type
         // segment
      } while (moreSegments);

      // Copy input segments into one return array
      byte[] message = new byte[messageLength];
      int idx = 0;
      for (int i = 0; i < segments.size(); i++)
      {
         byte[] segment = (byte[]) segments.elementAt(i);
         int newLength;
         int newPos;
         if (i == 0)
         {
            newLength = segment.length;
            newPos = 0;
         }
         else
         {
            newLength = segment.length - 1;
            newPos = 1;
         }
         System.arraycopy(segment, newPos, message, idx, newLength);
         idx += newLength;
      }
      segments.removeAllElements();
      return message;
   }

   /**
    * Receive Message segment
    * 
    * @return byte[]
    * @throws IOException
    */
   private byte[] recvSegment() throws IOException
   {
      int lengthMSB = in.read();
      if (lengthMSB < 0)
         throw new IOException("Connection broken");
      int lengthLSB = in.read();
      if (lengthLSB < 0)
         throw new IOException("Connection broken");
      // Big-endian. A length of 0 leaves no room for the type byte and is rejected.
      int length = ((lengthMSB << 8) + lengthLSB);
      if (length < MESSAGE_TYPE_SIZE)
         throw new IOException("Invalid segment length");

      // End of stream (-1) casts to -1 and is rejected. Any type byte of 128 or higher is also
      // negative and is rejected the same way.
      type = (byte) in.read();
      if (type < 0)
         throw new IOException("Connection broken");
      byte[] segment = new byte[length];
      segment[0] = type;

      // note that length includes the type
      // Only type length for 1st segment considered, see recvSegments()
      int nBytesRead = 1;
      // read() may return fewer bytes than asked, so loop until the declared length is filled.
      while (nBytesRead < length)
      {
         int len = in.read(segment, nBytesRead, (length - nBytesRead));
         if (len < 0)
         {
            throw new IOException("Connection broken");
         }
         else
         {
            nBytesRead += len;
         }
      }

      return segment;

   }

   /**
    * Close the connection. If useNoLinger is set to <code>true</code>, the
    * linger option of the socket is switched off before it is closed.
    * 
    * @param useNoLinger
    */
   void close(boolean useNoLinger)
   {
      // Errors during close are ignored. The fields are nulled in finally, so a second call does
      // nothing.
      if (socket != null)
      {
         if (useNoLinger)
            try
            {
               socket.setSoLinger(false, 0);
            }
            catch (SocketException ex)
            {
            }
         try
         {
            socket.close();
         }
         catch (IOException ex)
         {
         }
         finally
         {
            in = null;
            out = null;
            socket = null;
         }
      }
   }

   /**
    * Closes the socket connection to the server.
    */
   void close() throws IOException {
       // The socket must be open when this is called. reconnect checks for that before calling
       // close.
       socket.close();
       in = null;
       out = null;
       socket = null;
   }

   // reconnect to new Uniface Application Server
   void reconnect(int port, String hostname) throws IOException
   {
      // The old socket is closed with linger unchanged. The new host and port are stored before
      // the new socket is created, and the stored timeout is set on it.
      if (socket != null)
         close(false);
      this.hostname = hostname;
      this.port = port;
      socket = new Socket(hostname, port); // create new socket
      socket.setSoTimeout(timeout);
      in = socket.getInputStream();
      out = socket.getOutputStream();
   }
}
