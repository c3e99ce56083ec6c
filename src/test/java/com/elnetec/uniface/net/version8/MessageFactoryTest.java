/*
 * Checks MessageFactory.getMessageSubclass, which turns the bytes of a received message, without
 * its length indicator, into the matching message class, and also the connect kind Connect writes
 * and how Acknowledge parses repeated fields. Most inputs come from constructing a real message
 * and stripping its length through wire; a few server replies are given as literal bytes.
 * ConnectionTest reuses wire for its expected bytes.
 */
package com.elnetec.uniface.net.version8;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elnetec.uniface.net.Configuration;
import com.elnetec.uniface.net.version8.msg.Accept;
import com.elnetec.uniface.net.version8.msg.Acknowledge;
import com.elnetec.uniface.net.version8.msg.Answer;
import com.elnetec.uniface.net.version8.msg.Close;
import com.elnetec.uniface.net.version8.msg.Connect;
import com.elnetec.uniface.net.version8.msg.DeleteInstance;
import com.elnetec.uniface.net.version8.msg.Handshake;
import com.elnetec.uniface.net.version8.msg.Info;
import com.elnetec.uniface.net.version8.msg.LogOff;
import com.elnetec.uniface.net.version8.msg.NewInstance;
import com.elnetec.uniface.net.version8.msg.NotAccept;
import com.elnetec.uniface.net.version8.msg.Reconnect;
import com.elnetec.uniface.net.version8.msg.StatefullActivate;
import com.elnetec.uniface.net.version8.msg.StatelessActivate;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class MessageFactoryTest {

    /** The bytes a message puts on the wire, without the length indicator. */
    static byte[] wire(Message message) {
        // construct must run before getMessage so the bytes exist; the first two are the length
        // indicator and are cut off, so a 10-byte message yields 8.
        message.construct();
        byte[] bytes = message.getMessage();
        return Arrays.copyOfRange(bytes, 2, bytes.length);
    }

    private static byte[] ascii(String text) {
        // ISO-8859-1 turns each char below 256 into one byte of the same value, so "!!7\0" gives
        // exactly four bytes, the last one zero.
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    @Test
    public void mapsEveryTemplateOfBothPartsToItsClass() throws IOException {
        Configuration cnf = new Configuration("test", 8, "TCP:localhost+13001|user|pass|UST");
        // Round-tripping a StatelessActivate yields a parsed request whose client identification
        // the Answer and Info rows reuse.
        StatelessActivate request = (StatelessActivate) MessageFactory.getMessageSubclass(
            wire(new StatelessActivate(cnf, "CALC", 0, "ADD", new OperationParameters())));
        assertEquals("ADD", request.getOperationName());
        assertEquals("CALC", request.getComponentName());

        // Each row pairs the bytes of one message with the class the factory must return for them.
        Object[][] cases = {
            { ascii("!!7\0"), Accept.class },
            { ascii("!?"), NotAccept.class },
            { ascii("!Xhost+4000"), Reconnect.class },
            { wire(new LogOff()), LogOff.class },
            { ascii("ZXZ"), Close.class },
            { wire(new Handshake("user", "localhost", 4096)), Handshake.class },
            { wire(new Connect("TCP:host|user|pass|", "localhost", "user", "URD")), Connect.class },
            { wire(new NewInstance(cnf, "CALC")), NewInstance.class },
            { wire(new StatefullActivate(cnf, "CALC", 1, "INST1", "ADD", new OperationParameters())),
                StatefullActivate.class },
            { wire(new DeleteInstance(cnf, "CALC", 1, "INST1")), DeleteInstance.class },
            { wire(new Answer(request.getClientIdentification(), new OperationParameters())), Answer.class },
            // ZIZ is both the old Acknowledge and the new Info: it maps to Info
            { wire(new Info(request.getClientIdentification(), new OperationParameters())), Info.class },
        };
        for (Object[] c : cases) {
            Message message = MessageFactory.getMessageSubclass((byte[]) c[0]);
            // The exact class is compared, so returning a subclass of the expected class also
            // fails.
            assertEquals(c[1], message.getClass());
        }
        // The reply "!!7\0" must give an assigned server ID of 7.
        assertEquals(7, ((Accept) MessageFactory.getMessageSubclass(ascii("!!7\0"))).getAssignedServerID());
        // The output parameters are built from the request and carry the integer 7 through an
        // Answer round trip.
        OperationParameters out = new OperationParameters(request);
        out.addParam(1, 7);
        Answer answer = (Answer) MessageFactory.getMessageSubclass(wire(new Answer(request.getClientIdentification(), out)));
        // The parsed answer's parameters are read only after wrapping the answer in a new
        // OperationParameters and setting it back.
        answer.setOperationParameters(new OperationParameters(answer));
        assertEquals(7, answer.getOperationParameters().getIntegerParam());
        assertEquals(4096, ((Handshake) MessageFactory.getMessageSubclass(
            wire(new Handshake("user", "localhost", 4096)))).getMaxdatalen());
    }

    @Test
    public void connectAsksForAnExclusiveConnectionFromTheLoginOrTheConfiguration() throws IOException {
        // After the length is stripped, index 1 holds the connect kind: 'C' for a plain connect
        // and 'X' when the login's user name ends in "/ex".
        assertEquals('C', wire(new Connect("TCP:host|user|pass|", "localhost", "user", "URD"))[1]);
        assertEquals('X', wire(new Connect("TCP:host|user/ex|pass|", "localhost", "user", "URD"))[1]);
        Configuration cnf = new Configuration("test", 8, "TCP:localhost+13001|user/ex|pass|UST");
        // With a Configuration, "/ex" in the path still gives 'C'; only
        // setIsExclusiveConnection(true) switches it to 'X'.
        assertEquals('C', wire(new Connect(cnf))[1]);
        cnf.setIsExclusiveConnection(true);
        assertEquals('X', wire(new Connect(cnf))[1]);
    }

    @Test
    public void anUnknownMessageIsAnIOException() {
        try {
            // "QQQ" matches none of the templates above.
            MessageFactory.getMessageSubclass(ascii("QQQ"));
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage().contains("Unknown"));
        }
    }

    @Test
    public void anAcknowledgeKeepsTheLastFieldOfARepeatedType() {
        // The reply is zero-filled, with "ZIZ" at the start and the fields from offset 32, so
        // bytes 3 to 31 stay zero.
        byte[] reply = new byte[48];
        System.arraycopy(ascii("ZIZ"), 0, reply, 0, 3);
        // the activation parameters field, then four parameters of type 2
        byte[] fields = { 13, (byte) 0xFB, 2, 2, 33, 'a', 2, 33, 'b', 2, 33, 'c', 2, 33, 'd', 0 };
        System.arraycopy(fields, 0, reply, 32, fields.length);
        Acknowledge acknowledge = new Acknowledge(reply);
        // parse is called through the Message type and must return 0.
        assertEquals(0, ((Message) acknowledge).parse());
        // Four fields share type 2, and getParameter(2) returns only the last value, "d".
        assertArrayEquals(ascii("d"), acknowledge.getParameter(2));
    }
}
