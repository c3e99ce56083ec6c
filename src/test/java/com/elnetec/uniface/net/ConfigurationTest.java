/*
 * Checks that Configuration splits a login path of the form protocol:host+port|user|password|UST
 * into its parts, gives each kind of malformed path its own IOException message, and hands out
 * instance names that stay unique when two threads ask at once. Each test builds its own
 * Configurations with application "app" and version 8, so the tests share no state.
 */
package com.elnetec.uniface.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

public class ConfigurationTest {

    @Test
    public void aPathIsParsedAndItsHostResolved() throws IOException {
        // The path has no "TCP:" prefix, yet getProtocol returns TCP and getRoute puts "TCP:" in
        // front, so TCP is what a path without a protocol gets.
        Configuration cnf = new Configuration("app", 8, "localhost+13005|user|pass|UST");
        assertEquals("TCP", cnf.getProtocol());
        assertEquals("localhost", cnf.getHostname());
        assertEquals(13005, cnf.getPort());
        assertEquals("user", cnf.getUsername());
        assertEquals("pass", cnf.getPassword());
        assertEquals("UST", cnf.getUST());
        assertEquals("TCP:localhost+13005|user|pass|UST", cnf.getRoute());
        // With no "+port" after the host, the port comes out as 13000.
        assertEquals(13000, new Configuration("app", 8, "TCP:localhost|u|p|UST").getPort());
    }

    @Test
    public void eachMalformedPathHasItsOwnMessage() {
        // Each row pairs a path with the exact message it must raise; "localhost|user|pass" has
        // three fields, so it fails on the format rather than on a missing UST.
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
                // Reached only if the constructor accepted the path; the path is the failure
                // message so the row is named.
                fail(c[0]);
            } catch (IOException e) {
                // The path is passed as the assertion message, so a wrong text points at the row
                // that produced it.
                assertEquals(c[0], c[1], e.getMessage());
            }
        }
    }

    @Test
    public void configurationsInTwoThreadsNeverShareAnInstanceName() throws Exception {
        final List<List<String>> names = new ArrayList<List<String>>();
        List<Thread> threads = new ArrayList<Thread>();
        for (int t = 0; t < 2; t++) {
            // Each thread gets its own Configuration, so uniqueness is checked across separate
            // instances, not only within one.
            final Configuration cnf = new Configuration("app", 8, "localhost|user|pass|UST");
            final List<String> own = new ArrayList<String>();
            names.add(own);
            threads.add(new Thread() {
                public void run() {
                    for (int i = 0; i < 200000; i++) {
                        // Each thread writes only to its own list, so the lists need no locking.
                        own.add(cnf.getNewInstanceName());
                    }
                }
            });
        }
        for (Thread thread : threads) {
            thread.start();
        }
        HashSet<String> unique = new HashSet<String>();
        for (int t = 0; t < 2; t++) {
            // join waits for the thread to finish, which also makes its list contents visible here
            // before they are copied into the set.
            threads.get(t).join();
            unique.addAll(names.get(t));
        }
        // 2 threads times 200000 names give 400000; a single repeated name, within one thread or
        // across both, leaves the set smaller.
        assertEquals(400000, unique.size());
    }
}
