/*
 * Checks the fake firmware generators in Command, which fill static buffers read back through the
 * getters, so each assertion depends on the create call just before it.
 */
package com.torlatix.luna2.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The fake firmware dumps give the patterns their comments describe. */
@RunWith(RobolectricTestRunner.class)
public class CommandTest {

    @Test
    public void fakeDumpsFollowTheirPatterns() {
        Command.createFakeUpdateFile("ab");
        // The two-byte pattern repeats and is cut off at 17 bytes, ending mid-pattern.
        assertEquals("ababababababababa", new String(Command.getFakeUpdatefile(), StandardCharsets.US_ASCII));

        assertEquals("000102", Command.getFullHexString(3));
        // 257 bytes give 514 hex characters, so substring(508) is the last three bytes; the values
        // wrap after 255, so the final byte is 00.
        assertEquals("feff00", Command.getFullHexString(257).substring(508));
        String readable = Command.getFullReadableHexString(95);
        assertEquals("21227e21", readable.substring(0, 4) + readable.substring(186));

        Command.getFullTemplateHexString(10);
        assertArrayEquals(new byte[]{68 - 128, 69 - 128, 65 - 128, 68 - 128, 66 - 128, 69 - 128, 69 - 128, 70 - 128,
                68 - 128, 69 - 128}, Command.getFakeUpdateDumpFile3());

        // Values count up and wrap at 256: index 255 holds 255, and index 299 holds 299 - 256 =
        // 43, read back as a signed byte.
        Command.createFakeBinDump(300);
        assertEquals(300, Command.getFakeUpdateDumpFile3().length);
        assertEquals((byte) 255, Command.getFakeUpdateDumpFile3()[255]);
        assertEquals(43, Command.getFakeUpdateDumpFile3()[299]);

        Command.createReadableFakeBinDump(3);
        Command.createFakeUpdateFile3();
        assertEquals("DEA", new String(Command.getFakeUpdateDumpFile3(), StandardCharsets.US_ASCII));
    }
}
