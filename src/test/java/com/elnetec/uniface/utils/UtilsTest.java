/*
 * Tests utility classes: that Resource equality rests on the name, that a tracked resource file is
 * deleted on release, that a UnifaceList nested in another survives a round trip, and that Trx
 * encoding round-trips byte 255.
 */
package com.elnetec.uniface.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class UtilsTest {

    @Test
    public void resourcesAreKnownByNameAndTheLastReleaseDeletesTheirFiles() throws Exception {
        Set<Resource> tracked = new HashSet<Resource>();
        tracked.add(new Resource("report.txt", 60));
        // The two objects are equal though the second argument differs, so equals and hashCode
        // depend on the name alone.
        assertTrue(tracked.contains(new Resource("report.txt", 0)));

        File dir = Files.createTempDirectory("resources").toFile();
        ResourceTracker tracker = new ResourceTracker();
        // One reference is taken, so the single release below is the last one and must delete the
        // file that addResource wrote into dir.
        tracker.addRef();
        byte[] type = "text/plain".getBytes(StandardCharsets.US_ASCII);
        tracker.addResource("pending-resource.txt", type, type, dir.getPath(), 60);
        File pending = new File(dir, "pending-resource.txt");
        assertTrue(pending.exists());
        tracker.release();
        assertFalse(pending.exists());
    }

    @Test
    public void nestedListsAndEveryByteValueSurviveDecoding() {
        UnifaceList nested = new UnifaceList();
        nested.add("a");
        nested.add("b");
        UnifaceList list = new UnifaceList();
        list.add("inner", nested);
        // extractList on the outer list gives its one item, and getValue drops the name inner from
        // it, leaving the nested list's bytes to rebuild.
        UnifaceList restored = new UnifaceList(UnifaceList.getValue(list.extractList()));
        assertEquals("a", new String(restored.nextField(), StandardCharsets.US_ASCII));
        assertEquals("b", new String(restored.nextField(), StandardCharsets.US_ASCII));

        // DeTrxer is an inner class and needs a Trx instance; its state carries over from one byte
        // to the next.
        Trx.DeTrxer state = new Trx().new DeTrxer();
        List<Integer> decoded = new ArrayList<Integer>();
        for (byte b : Trx.trx(new byte[] { (byte) 255, 'x' })) {
            int value = Trx.deTrxChar(state, b);
            // A return of -1 marks a byte that completes no value, so only finished values are
            // kept. The result must be 255 then 'x'.
            if (value != -1) {
                decoded.add(value);
            }
        }
        assertEquals(Arrays.asList(255, (int) 'x'), decoded);
    }
}
