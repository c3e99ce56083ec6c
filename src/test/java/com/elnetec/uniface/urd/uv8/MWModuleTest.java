/*
 * Tests the UV8 middleware module through URDConnector against an in-process AppServer. It covers
 * how the MIDDLEWARE setting is parsed, a SOAP activation and its return status, following a
 * reconnect to another port, refused or absent servers, and recovery after the connection is cut.
 * Each test starts its own AppServer on a free port, opens the middleware with the helper open,
 * drives activations with soap, and closes the middleware before the server.
 */
package com.elnetec.uniface.urd.uv8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import static com.elnetec.uniface.net.version8.ConnectionTest.pipe;

import appserver.AppServer;
import com.elnetec.uniface.urd.IMiddleware;
import com.elnetec.uniface.urd.URDConnector;
import com.elnetec.uniface.urd.URDError;
import com.elnetec.uniface.urd.URDException;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class MWModuleTest {

    /**
     * The setting gives host and port joined by '+', then user and password between bars, ending
     * in a bar. The middleware is then opened under a name before any activation is made on it.
     */
    private static IMiddleware open(int port) throws URDException {
        IMiddleware mw = URDConnector.open(new String[] { "UV8:TCP:localhost+" + port + "|\u00fcser|pass|", "30" });
        mw.open("MWModuleTest");
        return mw;
    }

    /**
     * Sends as parameter 1 of USOAPDRV.USOAPIN an envelope whose Body holds one element called
     * name with the text Ann, and reads the reply from parameter 2; parameter 0 stays null. The
     * result is the returned status, a space, then the reply decoded as UTF-8, e.g. "0 <?xml ..."
     * for Hello.
     */
    private static String soap(IMiddleware mw, String name) throws Exception {
        byte[][] params = new byte[3][];
        params[1] = ("<Envelope><Body><" + name + ">Ann</" + name + "></Body></Envelope>").getBytes(StandardCharsets.UTF_8);
        int status = mw.activate("USOAPDRV", "USOAPIN", params, new byte[] { 0, 1, 0 }, new char[] { 'S', 'S', 'S' });
        return status + " " + new String(params[2], StandardCharsets.UTF_8);
    }

    @Test
    public void eachMalformedLogonSettingHasItsOwnMessage() {
        // Each pair is a setting that follows the UV8: prefix and the exact ASV message it must
        // raise. An empty port after '+' counts as missing, while x is invalid.
        String[][] cases = {
            { "", "No login information specified in the MIDDLEWARE setting." },
            { "|user|pass|", "No host specified in the MIDDLEWARE setting." },
            { ":localhost|user|pass|", "Protocol not specified properly in the MIDDLEWARE setting." },
            { "TCP:+13001|user|pass|", "No host specified in the MIDDLEWARE setting." },
            { "localhost+|user|pass|", "No port number specified in the MIDDLEWARE setting." },
            { "localhost+x|user|pass|", "Invalid port number specified in the MIDDLEWARE setting." },
            { "localhost||pass|", "No username specified in the MIDDLEWARE setting." },
            { "localhost|user||", "No password specified in the MIDDLEWARE setting." },
            { "localhost|user|pass|ust+dest", "The Destination (' + ') cannot be specified in the MIDDLEWARE setting." },
            { "localhost|user|pass", "Invalid format of the MIDDLEWARE setting." },
        };
        for (String[] c : cases) {
            try {
                URDConnector.open(new String[] { "UV8:" + c[0] });
                // Reaching fail means the setting was accepted; passing the setting as the message
                // names the failing case.
                fail(c[0]);
            } catch (URDException e) {
                assertEquals(c[0], c[1], e.getASVMessage());
            }
        }
        // These cases are told apart by URD type, 206 and 200, rather than by message: UV8 with no
        // setting, and the module name NONE.
        String[][] modules = { { "UV8", "206" }, { "NONE:x", "200" } };
        for (String[] c : modules) {
            try {
                URDConnector.open(new String[] { c[0] });
                fail(c[0]);
            } catch (URDException e) {
                assertEquals(Integer.parseInt(c[1]), e.getURDType());
            }
        }
    }

    @Test
    public void activatesOnTheApplicationServerAndLogsOff() throws Exception {
        // Port 0 lets the system pick a free port; redirect port 0 means no reconnect, and a null
        // password means any logon is accepted.
        AppServer appServer = new AppServer(0, 0, null);
        IMiddleware mw = open(appServer.getPort());
        assertTrue(soap(mw, "Hello").startsWith("0 <?xml"));
        // A second activation on the same opened middleware must succeed too, and the reply echoes
        // Ann as its result.
        assertTrue(soap(mw, "Hello").contains("<HelloResponse><result>Ann</result></HelloResponse>"));
        // an odd driver status comes back as the activation's return status
        assertTrue(soap(mw, "fault").startsWith("1 "));
        // The middleware is closed while the server still listens, so its logoff reaches a live
        // connection.
        mw.close();
        appServer.close();
    }

    @Test
    public void followsAReconnectToTheAssignedServer() throws Exception {
        int target;
        // Opening and closing a ServerSocket on port 0 yields a port that is free for the router's
        // second listener to bind.
        try (ServerSocket free = new ServerSocket(0)) {
            target = free.getLocalPort();
        }
        // The router answers a connect on its own port with a reconnect to target and serves
        // activations there, so the activation succeeds only if the middleware connects to target.
        AppServer router = new AppServer(0, target, null);
        IMiddleware mw = open(router.getPort());
        assertTrue(soap(mw, "Hello").contains("HelloResponse"));
        mw.close();
        router.close();
    }

    @Test
    public void aRefusedOrMissingServerIsAMiddlewareError() throws Exception {
        // The server demands the password secret while open logs on with pass, so round one is
        // refused by the server. After close, round two finds nothing listening on the port, and
        // both rounds must end in the same SYSTEM_ERROR message.
        AppServer guarded = new AppServer(0, 0, "secret");
        int closedPort = guarded.getPort();
        for (int round = 0; round < 2; round++) {
            try {
                open(closedPort);
                fail();
            } catch (URDException e) {
                assertEquals(URDError.SYSTEM_ERROR, e.getASVType());
                assertEquals("Cannot connect to the UNIFACE process on the remote address/port.", e.getASVMessage());
            }
            // In round two this closes an already closed listener, which ServerSocket.close leaves
            // without effect.
            guarded.close();
        }
    }

    @Test
    public void aBrokenConnectionIsDroppedAndTheActivationTriedOnceMore() throws Exception {
        final AppServer appServer = new AppServer(0, 0, null);
        // A proxy sits between the middleware and the server so that the test can cut their
        // sockets.
        final ServerSocket proxy = new ServerSocket(0);
        final List<Socket> open = new ArrayList<Socket>();
        // For each accepted client a new connection to the server is made, and both sockets are
        // recorded under the lock on open, because the test thread iterates the same list. The
        // loop ends when closing the proxy makes accept throw.
        Thread accepting = new Thread() {
            public void run() {
                try {
                    while (true) {
                        Socket client = proxy.accept();
                        Socket server = new Socket("localhost", appServer.getPort());
                        synchronized (open) {
                            open.add(client);
                            open.add(server);
                        }
                        pipe(client, server);
                        pipe(server, client);
                    }
                } catch (IOException e) {
                    // closed
                }
            }
        };
        // As a daemon, the thread still blocked in accept does not keep the JVM alive after the
        // test.
        accepting.setDaemon(true);
        accepting.start();

        IMiddleware mw = open(proxy.getLocalPort());
        assertTrue(soap(mw, "First").contains("FirstResponse"));
        // Closing every recorded socket breaks the middleware's connection behind its back. The
        // next activation can only get through on a new connection accepted by the proxy.
        synchronized (open) {
            for (Socket socket : open) {
                socket.close();
            }
        }
        assertTrue(soap(mw, "Second").contains("SecondResponse"));
        mw.close();
        proxy.close();
        appServer.close();
    }
}
