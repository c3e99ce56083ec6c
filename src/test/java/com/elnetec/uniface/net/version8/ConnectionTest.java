/*
 * Checks that Connection splits messages longer than its packet size into segments and joins them
 * again, refuses a segment too short for its type byte, and keeps its read timeout across
 * reconnect. Two Connections are linked through one ServerSocket: each is accepted right after it
 * is created, and the two accepted sockets are piped into each other, so what one Connection sends
 * the other receives. The expected bytes come from MessageFactoryTest.wire, which constructs a
 * message and drops its two-byte length.
 */
package com.elnetec.uniface.net.version8;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.elnetec.uniface.net.Configuration;
import com.elnetec.uniface.net.version8.msg.Activate;
import com.elnetec.uniface.net.version8.msg.StatelessActivate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import org.junit.Test;

public class ConnectionTest {

    /** Copies what one socket receives to the other, and closes the other at the end. */
    public static void pipe(final Socket from, final Socket to) {
        // Copies until read signals end of stream, then closes the target so its reader sees end
        // of stream too.
        Thread thread = new Thread() {
            public void run() {
                try {
                    InputStream in = from.getInputStream();
                    OutputStream out = to.getOutputStream();
                    // A long message may arrive over several reads; each chunk is written on as
                    // soon as it is read.
                    byte[] buffer = new byte[700];
                    for (int n; (n = in.read(buffer)) > 0;) {
                        out.write(buffer, 0, n);
                    }
                    to.close();
                } catch (IOException e) {
                    // closed
                }
            }
        };
        // A daemon thread, so a pipe still blocked in read does not keep the JVM running after the
        // tests.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Returns length bytes, each set to the low byte of c.
     */
    private static byte[] filled(int length, char c) {
        byte[] bytes = new byte[length];
        Arrays.fill(bytes, (byte) c);
        return bytes;
    }

    /**
     * expected has no length indicator, and received.getMessage() is compared to it whole, so both
     * start with the type byte.
     */
    private static void assertSameMessage(byte[] expected, Message received) {
        byte[] got = received.getMessage();
        // a segmented message keeps the first segment's type, which is the type + 32
        assertEquals(expected[0] | 32, got[0] | 32);
        // Everything after the type byte must match byte for byte, so joining the segments must
        // lose or reorder nothing.
        assertArrayEquals(Arrays.copyOfRange(expected, 1, expected.length), Arrays.copyOfRange(got, 1, got.length));
    }

    @Test
    public void messagesLongerThanThePacketSizeTravelInSegmentsBothWays() throws Exception {
        // Port 0 lets the system pick a free port.
        ServerSocket listener = new ServerSocket(0);
        Connection left = new Connection("login", "TCP", "localhost", listener.getLocalPort());
        Socket leftEnd = listener.accept();
        Connection right = new Connection("login", "TCP", "localhost", listener.getLocalPort());
        Socket rightEnd = listener.accept();
        pipe(leftEnd, rightEnd);
        pipe(rightEnd, leftEnd);
        // Both sizes are far below the 1000-byte and 500-character parameters, so segmenting
        // happens in each direction, with different segment sizes per side.
        left.setMaxPacketSize((short) 100);
        right.setMaxPacketSize((short) 64);

        // the web connector's message family
        byte[][] params = { filled(1000, 'p') };
        // The expected bytes come from a separate Activate because wire calls construct on the
        // message it is given; a fresh one is sent.
        byte[] expected = MessageFactoryTest.wire(new Activate("route", "localhost", "COMP", "OP", params,
            new byte[] { 1 }, new char[] { 'S' }));
        left.send(new Activate("route", "localhost", "COMP", "OP", params, new byte[] { 1 }, new char[] { 'S' }));
        assertSameMessage(expected, right.recv());

        // the network library's message family
        Configuration cnf = new Configuration("test", 8, "TCP:localhost+13001|user|pass|UST");
        OperationParameters parameters = new OperationParameters();
        parameters.addParam(1, new String(filled(500, 's')));
        expected = MessageFactoryTest.wire(new StatelessActivate(cnf, "CALC", 0, "ECHO", parameters));
        right.send(new StatelessActivate(cnf, "CALC", 0, "ECHO", parameters));
        Message received = left.recv();
        assertSameMessage(expected, received);
        // Reading back the operation name shows recv parsed the joined bytes into the right
        // subclass, not only collected them.
        assertEquals("ECHO", ((StatelessActivate) received).getOperationName());
        listener.close();
    }

    @Test
    public void aSegmentWithoutItsTypeByteIsRefused() throws Exception {
        ServerSocket listener = new ServerSocket(0);
        Connection con = new Connection("login", "TCP", "localhost", listener.getLocalPort());
        Socket peer = listener.accept();
        // The first two bytes give a segment length of zero, too short to hold a type byte, so
        // recv must fail before using 'X'.
        peer.getOutputStream().write(new byte[] { 0, 0, 'X' });
        try {
            con.recv();
            fail();
        } catch (IOException e) {
            assertEquals("Invalid segment length", e.getMessage());
        }
        listener.close();
    }

    @Test(timeout = 10000)
    public void aReconnectedConnectionKeepsItsReadTimeout() throws Exception {
        ServerSocket first = new ServerSocket(0);
        ServerSocket second = new ServerSocket(0);
        Connection con = new Connection("login", "TCP", "localhost", first.getLocalPort());
        // The timeout is set before reconnecting; the second listener never accepts or writes, so
        // recv can only end by timing out, and the test's own 10000 ms limit catches a timeout
        // that was lost.
        con.setTimeout(1);
        // reconnect takes the port first and the host second.
        con.reconnect(second.getLocalPort(), "localhost");
        try {
            con.recv();
            fail();
        } catch (SocketTimeoutException e) {
            // the stored timeout holds on the new socket
        }
        first.close();
        second.close();
    }
}
