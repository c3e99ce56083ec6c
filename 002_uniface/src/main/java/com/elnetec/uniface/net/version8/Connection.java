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
 * <code>Connection</code> is responsible for
 * reconnecting, sending and receiving discrete messages.
 */
public class Connection {

    private static Category cat = Category.getInstance(Connection.class.getName());

    /**
     * Holds the type byte of the last segment read. recvSegment sets it and recvSegments uses it
     * to decide whether more segments follow.
     */
    private byte type;
    /**
     * Each segment starts with a big-endian length followed by a type byte. The length counts the
     * type byte plus the payload, but not the length bytes themselves.
     */
    private static final short MESSAGE_LENGTH_SIZE = 2;
    private static final short MESSAGE_TYPE_SIZE   = 1;
    private static final short MESSAGE_HEADER_SIZE = MESSAGE_LENGTH_SIZE + MESSAGE_TYPE_SIZE;

    private int max_segment_message_size = 0;
    private Socket socket = null;
    private InputStream in = null;
    private OutputStream out = null;
    private String protocol;
    private String hostname;
    private String login;
    private int port;
    private int timeout = 0; // No timeout set (inifinite)

    /**
     * A value of 0 or less disables splitting. Any positive value must be greater than
     * MESSAGE_HEADER_SIZE, otherwise the split loop in send never advances.
     */
    public void setMaxPacketSize(short max_segment_message_size) {
        this.max_segment_message_size = max_segment_message_size;
    }

    public int getMaxPacketSize() {
        return this.max_segment_message_size;
    }

    public Connection (String login, String protocol, String hostname, int port) throws UnknownHostException, IOException {
        this.login = login;
        this.protocol = protocol;
        this.hostname = hostname;
        this.port = port;

        // For now only TCP is supported
        if (!protocol.equalsIgnoreCase("TCP")) {
            throw new IOException("Protocol " + protocol + " is not supported");
        }

        // The protocol is checked before this point, so an unsupported protocol never opens a
        // socket.
        socket = new Socket(hostname, port);
        in = socket.getInputStream();
        out = socket.getOutputStream();
    }

    public String getHostname() {
        return this.hostname;
    }

    public int getPort() {
        return this.port;
    }

    public String getProtocol() {
        return this.protocol;
    }

    /**
     * Set a timeout value in seconds. Set timeout = 0 for no timeout.
     */
    public void setTimeout(int timeout) throws SocketException {
        // The timeout is stored and applied in milliseconds. For example, 30 becomes 30000, and
        // getTimeout divides it back to seconds.
        this.timeout = timeout;
        this.timeout = this.timeout * 1000;
        if(socket != null) {
            socket.setSoTimeout(timeout * 1000);
        }
    }

    /**
     * Get the timeout value in seconds. If 0 it means timeout is set
     * infinite.
     */
    public int getTimeout() {
        return (this.timeout/1000);
    }

    /**
     * Sends a message.
     * @param msg The message to send.
     */
    public void send(Message msg) throws IOException {
         // Construct the Message bytes
        msg.construct();

        // The message array must begin with the three header bytes, and send overwrites them in
        // place.
        byte[] messageBytes = msg.message;

        // Log message : length bytes stripped off
        cat.debug("OUT ---> " + new String(messageBytes,2,messageBytes.length-2));

        byte type = messageBytes[MESSAGE_HEADER_SIZE - 1];
        int msgSize = messageBytes.length - MESSAGE_HEADER_SIZE;
        int pos = 0;

        // Messages of type 63 are never split into segments
        if ((type != 63) &&
            (max_segment_message_size > 0))  {

            // Each segment's header is written over the last three bytes of the previous segment,
            // which have already been sent. Example with a limit of 100 and a 247-byte payload:
            // two 100-byte segments carry 97 payload bytes each, then a final 56-byte segment
            // carries the remaining 53 with length 54. Only the final segment keeps the original
            // type. Earlier segments carry type + 32.
            while (msgSize + MESSAGE_HEADER_SIZE > max_segment_message_size) {

                messageBytes[pos]     = (byte)((max_segment_message_size - MESSAGE_LENGTH_SIZE) >> 8 & 255);
                messageBytes[pos + 1] = (byte) (max_segment_message_size - MESSAGE_LENGTH_SIZE & 255);
                messageBytes[pos + 2] = (byte) ((int)type + 32);

                out.write(messageBytes, pos, max_segment_message_size);
                pos += max_segment_message_size - MESSAGE_HEADER_SIZE;
                msgSize -= max_segment_message_size - MESSAGE_HEADER_SIZE;
            }
        }

        // The length counts the remaining payload plus the type byte.
        messageBytes[pos]     = (byte)((msgSize + (MESSAGE_TYPE_SIZE)) >> 8);
        messageBytes[pos + 1] = (byte) (msgSize + (MESSAGE_TYPE_SIZE));
        messageBytes[pos + 2] = type;

        out.write(messageBytes, pos, msgSize + MESSAGE_HEADER_SIZE);
    }

    /**
     * Receives a message.
     * @return The next incoming message.
     */
    public Message recv() throws IOException {
        return MessageFactory.getMessageSubclass(recvSegments());
    }

    /**
     * Receives the segments of a message and joins them into one message.
     * Each segment is stored at <code>vSegments</code>.
     * @return The message.
     */
    private byte[] recvSegments() throws IOException {

        Vector vSegments = new Vector();
        int i = 0;
        int segSize = 0, msgSize = 0;
        // Segments keep arriving while the last type read is above 96. The final segment's type
        // ends the loop.
        do {
            byte[] seg = recvSegment();
            vSegments.addElement(seg);

            // The first segment is kept whole, including its type byte. Later segments drop their
            // leading type byte, so the joined message has one type byte followed by all payloads.
            segSize = (i++ == 0) ? seg.length : seg.length - 1;
            msgSize += segSize;
        }
        while(type > 96);

        byte[] msg = new byte[msgSize];
        int pos = 0, src = 0;
        for(i = 0; i < vSegments.size(); i++) {
            byte[] seg = (byte[])vSegments.elementAt(i);
            segSize = (i == 0) ? seg.length : seg.length - 1;
            src = (i == 0) ? 0 : 1;
            System.arraycopy(seg, src, msg, pos, segSize);
            pos += segSize;
        }
        vSegments.removeAllElements();

        return (byte[])msg;
    }

    /**
     * Receives the next segment from the socket input stream.
     * The length of the segment is specified from the
     * received message size (segment addition).
     * @return The next segment.
     */
    private byte[] recvSegment() throws IOException{

        int msgSize = 0;
        int msg1, msg2;
        int bytesTotal = 1, bytesRead = 1;

        // The two length bytes are read big-endian. A length of 0 leaves no room for the type byte
        // and is rejected.
        msg1 = in.read(); if(msg1 < 0) throw new IOException("Connection broken");
        msg2 = in.read(); if(msg2 < 0) throw new IOException("Connection broken");
        msgSize = (msg1 << 8) + msg2;
        if(msgSize < MESSAGE_TYPE_SIZE) throw new IOException("Invalid segment length");

        // Because of the cast to byte, end-of-stream and any type byte of 128 or more are both
        // reported as a broken connection.
        type = (byte)in.read(); if(type < 0) throw new IOException("Connection broken");

        // Now we know the length and the type of segment
        byte[] bytesMsg = new byte[msgSize];
        bytesMsg[0] = type;

        // Read segment bytes
        while(bytesTotal < msgSize) {
            bytesRead = in.read(bytesMsg, bytesTotal, msgSize - bytesTotal);
            if(bytesRead < 0) {
                throw new IOException("Connection broken");
            } else {
                bytesTotal += bytesRead;
            }
        }

        return bytesMsg;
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

    /**
     * Re-initialize connection to a different server. The
     * port of the new server is needed. In case the server
     * runs on a different machine the hostname is also needed.
     * When the connection is dropped, the socket will be closed
     * prior to being reopened.
     */
    void reconnect(int port, String hostname) throws IOException {
        // Only the host and port change. login and protocol stay as they were given to the
        // constructor.
        if (socket != null) this.close();
        this.hostname = hostname;
        this.port = port;
        socket = new Socket(this.hostname, this.port);
        in = socket.getInputStream();
        out = socket.getOutputStream();
    }

}
