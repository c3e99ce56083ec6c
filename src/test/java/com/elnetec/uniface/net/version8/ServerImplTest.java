/*
 * Runs a ServerImpl and a client Server against one AppServer and checks that the server side gets
 * an ID and receives the requests sent to its UST. A background thread acts as the component: it
 * answers a NewInstance, then answers a StatelessActivate with the square of the integer it
 * received, while the main thread drives Components over the client connection. The thread expects
 * exactly that order, so the client must create the instance before activating.
 */
package com.elnetec.uniface.net.version8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import appserver.AppServer;
import com.elnetec.uniface.net.Configuration;
import com.elnetec.uniface.net.version8.msg.Answer;
import com.elnetec.uniface.net.version8.msg.NewInstance;
import com.elnetec.uniface.net.version8.msg.StatelessActivate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ServerImplTest {

    @Test
    public void aServerTakesItsIDAndAnswersTheRequestsSentToItsUST() throws Exception {
        AppServer appServer = new AppServer(0, 0, null);
        Configuration serverCnf = ServerTest.configuration(appServer.getPort(), "pass", "SRV");
        ServerImpl serverImpl = new ServerImpl(serverCnf);
        // start must leave a positive server ID in the configuration it was given.
        final Connection serverCon = serverImpl.start();
        assertTrue(serverCnf.getServerID() > 0);

        // seen records what the thread received, or the exception it hit, and is read only after
        // join.
        final List<String> seen = new ArrayList<String>();
        Thread answering = new Thread() {
            public void run() {
                try {
                    NewInstance create = (NewInstance) serverCon.recv();
                    seen.add(create.getComponentName());
                    Answer created = new Answer(create.getClientIdentification());
                    // The instance name holds a character outside ASCII, and server ID 9 is what
                    // getServerID must report on the client.
                    created.setServerInstanceName("SQ\u00dc1");
                    created.setServerServerID(9);
                    serverCon.send(created);

                    StatelessActivate request = (StatelessActivate) serverCon.recv();
                    seen.add(request.getComponentName() + "." + request.getOperationName());
                    OperationParameters params = new OperationParameters(request);
                    // Skipping this first integer makes the next read return the value the client
                    // sent, 9.
                    params.getIntegerParam(); // the encoding parameter
                    int value = params.getIntegerParam();
                    OperationParameters answer = new OperationParameters(request);
                    // 9 times 9 gives the 81 checked on the client side.
                    answer.addParam(1, value * value);
                    // The result goes back as an Info rather than an Answer, and the client still
                    // reads it as the activation's output.
                    serverCon.send(new com.elnetec.uniface.net.version8.msg.Info(request.getClientIdentification(), answer));
                } catch (IOException e) {
                    seen.add(e.toString());
                }
            }
        };
        answering.start();

        // The same UST "SRV" as the server side, so the client's requests are routed to
        // serverImpl.
        Configuration cnf = ServerTest.configuration(appServer.getPort(), "pass", "SRV");
        Server client = new Server(cnf);
        Connection con = client.start();
        Component square = new Component(cnf, con, "SQUARE");
        // newInstance returns 0 on success, after which the Component holds the server ID 9 from
        // the answer.
        assertEquals(0, square.newInstance());
        assertEquals(9, square.getServerID());
        OperationParameters in = new OperationParameters();
        in.addParam(1, 9);
        // A second Component on the same connection activates statelessly and gets 81 back.
        assertEquals(81, new Component(cnf, con, "SQUARE").activate("OF", in).getIntegerParam());
        // Waits at most 5000 ms, so a stuck thread cannot hang the test; seen then shows what
        // arrived.
        answering.join(5000);
        assertEquals("[SQUARE, SQUARE.OF]", seen.toString());
        // The client stops first, then the server side, then the AppServer both were connected to.
        client.stop();
        serverImpl.stop();
        appServer.close();
    }
}
