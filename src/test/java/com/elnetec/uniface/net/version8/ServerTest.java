/*
 * Checks the client Server against an in-process AppServer: start connects and takes the packet
 * size from the handshake, Components activate statelessly and through an instance, a wrong
 * password gives a ConnectException, a redirect moves the connection, and an unexpected reply to
 * connect is an IOException. One AppServer is shared by every test through the class setup and
 * teardown; tests needing different behavior start their own and close it in finally.
 * ServerImplTest builds its paths through configuration.
 */
package com.elnetec.uniface.net.version8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import appserver.AppServer;
import com.elnetec.uniface.net.Configuration;

import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ServerTest {

    /**
     * Created once before any test runs and closed after the last one.
     */
    private static AppServer appServer;

    @BeforeClass
    public static void startAppServer() throws IOException {
        appServer = new AppServer(0, 0, null);
    }

    @AfterClass
    public static void stopAppServer() throws IOException {
        appServer.close();
    }

    /**
     * Builds "TCP:localhost+port|üser|password|ust" for the given port.
     */
    static Configuration configuration(int port, String password, String ust) throws IOException {
        // a user name outside ASCII: every length on the wire counts its UTF-8 bytes
        return new Configuration("test", 8, "TCP:localhost+" + port + "|\u00fcser|" + password + "|" + ust);
    }

    @Test
    public void startConnectsAndTakesThePacketSizeOfTheHandshake() throws IOException {
        Server server = new Server(configuration(appServer.getPort(), "pass", "UST"));
        Connection con = server.start();
        // 4096 comes from the handshake reply, since the path sets no packet size.
        assertEquals(4096, con.getMaxPacketSize());
        server.stop();
    }

    @Test
    public void componentsActivateStatelessAndAsAnInstance() throws IOException {
        Configuration cnf = configuration(appServer.getPort(), "pass", "UST");
        Server server = new Server(cnf);
        Component calc = new Component(cnf, server.start(), "CALC");
        OperationParameters in = new OperationParameters();
        // Two parameters, 20 and 22; stateless ADD sums them to 42 with status 0.
        in.addParam(1, 20);
        in.addParam(1, 22);
        OperationParameters out = calc.activate("ADD", in);
        assertEquals(42, out.getIntegerParam());
        assertEquals(0, out.getStatus());

        in = new OperationParameters();
        in.addParam(1, "hello");
        assertEquals("hello", calc.activate("ECHO", in).getStringParam());

        // After newInstance, ADD keeps a running total, so adding 5 twice gives 5, then 10.
        assertEquals(0, calc.newInstance());
        for (int total : new int[] { 5, 10 }) {
            in = new OperationParameters();
            in.addParam(1, 5);
            assertEquals(total, calc.activate("ADD", in).getIntegerParam());
        }
        assertEquals(0, calc.deleteInstance());
        // A second delete returns -1 because the instance is already gone.
        assertEquals(-1, calc.deleteInstance());
        server.stop();
    }

    @Test
    public void aRefusedConnectIsAConnectException() throws IOException {
        // This AppServer expects "secret", so the password "wrong" is refused.
        AppServer guarded = new AppServer(0, 0, "secret");
        try {
            new Server(configuration(guarded.getPort(), "wrong", "UST")).start();
            fail();
        } catch (ConnectException e) {
            assertEquals("Bad connection parameters", e.getMessage());
        } finally {
            guarded.close();
        }
    }

    @Test
    public void aReconnectMovesTheConnectionToTheAssignedPort() throws IOException {
        // Opening and closing a ServerSocket yields a port that is free at that moment, which the
        // router AppServer is told to send clients to.
        int target;
        try (ServerSocket free = new ServerSocket(0)) {
            target = free.getLocalPort();
        }
        AppServer router = new AppServer(0, target, null);
        try {
            Configuration cnf = configuration(router.getPort(), "pass", "UST");
            Server server = new Server(cnf);
            Connection con = server.start();
            // The connection ends on the target port, so start followed the reconnect.
            assertEquals(target, con.getPort());
            OperationParameters in = new OperationParameters();
            in.addParam(1, 2);
            // A lone parameter 2 sums to 2, showing requests work on the moved connection.
            assertEquals(2, new Component(cnf, con, "CALC").activate("ADD", in).getIntegerParam());
            server.stop();
        } finally {
            router.close();
        }
    }

    @Test
    public void anUnexpectedReplyToConnectIsAnIOException() throws IOException {
        try (final ServerSocket peer = new ServerSocket(0)) {
            Thread answer = new Thread() {
                public void run() {
                    try (Socket socket = peer.accept()) {
                        // Reads the client's first message, up to 1000 bytes, and answers with
                        // length 3 and "ZXZ", which MessageFactoryTest maps to Close, a reply
                        // connect does not expect.
                        socket.getInputStream().read(new byte[1000]);
                        socket.getOutputStream().write(new byte[] { 0, 3, 'Z', 'X', 'Z' });
                        // Blocks until the client closes its side, so the socket stays open while
                        // start reads the reply.
                        socket.getInputStream().read();
                    } catch (IOException e) {
                        // closed
                    }
                }
            };
            answer.start();
            try {
                new Server(configuration(peer.getLocalPort(), "pass", "UST")).start();
                fail();
            } catch (IOException e) {
                // The exact text is checked.
                assertEquals("FATAL: Received an unknown message from the UNIFACE Server.", e.getMessage());
            }
        }
    }
}
