package com.elnetec.uniface.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;

public class ConfigurationTest {

    @Test
    public void aPathIsParsedAndItsHostResolved() throws IOException {
        Configuration cnf = new Configuration("app", 8, "localhost+13005|user|pass|UST");
        assertEquals("TCP", cnf.getProtocol());
        assertEquals("localhost", cnf.getHostname());
        assertEquals(13005, cnf.getPort());
        assertEquals("user", cnf.getUsername());
        assertEquals("pass", cnf.getPassword());
        assertEquals("UST", cnf.getUST());
        assertEquals("TCP:localhost+13005|user|pass|UST", cnf.getRoute());
        assertEquals(13000, new Configuration("app", 8, "TCP:localhost|u|p|UST").getPort());
    }

    @Test
    public void eachMalformedPathHasItsOwnMessage() {
        String[][] cases = {
            { "", "No login information specified in the path." },
            { "|user|pass|UST", "No host specified in the path." },
            { ":localhost|user|pass|UST", "No protocol specified in the path." },
            { "TCP:+13001|user|pass|UST", "No host specified in the path." },
            { "localhost+|user|pass|UST", "No port number specified in the path." },
            { "localhost+x1|user|pass|UST", "Invalid port number specified in the path." },
            { "localhost||pass|UST", "No username specified in the path." },
            { "localhost|user||UST", "No password specified in the path." },
            { "localhost|user|pass|A+B", "Chaining not supported in path." },
            { "localhost|user|pass", "Invalid format of the path." },
        };
        for (String[] c : cases) {
            try {
                new Configuration("app", 8, c[0]);
                fail(c[0]);
            } catch (IOException e) {
                assertEquals(c[0], c[1], e.getMessage());
            }
        }
    }
}
