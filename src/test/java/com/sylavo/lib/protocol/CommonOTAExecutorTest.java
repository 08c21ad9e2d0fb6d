/*
 * Walks CommonOTAExecutor through an update by alternating getProtocolCMD and processOTAResponse,
 * the way the device link would. The command byte at index 2 names the step: 0xA0 first, then 0xA1
 * with the file description, one command per 64-byte package, and 0xA3 to start the upgrade.
 */
package com.sylavo.lib.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** The firmware-update steps: package count, padding and the reset on a refusal. */
public class CommonOTAExecutorTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File firmware(int size) throws Exception {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            // Bytes run 1, 2, 3 and on, so byte k of the file holds k and each package's first
            // data byte shows where it begins.
            bytes[i] = (byte) (i + 1);
        }
        File file = folder.newFile();
        Files.write(file.toPath(), bytes);
        return file;
    }

    @Test
    public void stepsThroughEveryPackageThenStartsTheUpgrade() throws Exception {
        CommonOTAExecutor ota = new CommonOTAExecutor(new APPAProtocol(), firmware(130));
        // 130 bytes split into 64 + 64 + 2, so 3 packages; the info command carries size 130,
        // package size 64 and count 3 as little-endian words.
        assertEquals(3, ota.getPackageAmount());
        assertEquals((byte) 0xA0, ota.getProtocolCMD()[2]);
        ota.processOTAResponse(true);
        byte[] info = ota.getProtocolCMD();
        assertArrayEquals(new byte[]{(byte) 0xA1, 13, 1, (byte) 130, 0, 0, 0, 64, 0, 0, 0, 3}, Arrays.copyOfRange(info, 2, 14));
        ota.processOTAResponse(true);
        for (int i = 1; i <= 3; i++) {
            byte[] pkg = ota.getProtocolCMD();
            // Each package command is 74 bytes, 5 + 5 header bytes and 64 data bytes, with length
            // byte 69 and the 1-based package number at index 5; the last package holds bytes 129
            // and 130 followed by zero padding.
            assertEquals(5 + 5 + 64, pkg.length);
            assertEquals(5 + 64, pkg[3]);
            assertEquals(i, pkg[5]);
            assertEquals((byte) (64 * (i - 1) + 1), pkg[9]);
            if (i == 3) {
                assertEquals(0, pkg[9 + 2]);
            }
            ota.processOTAResponse(true);
        }
        assertEquals(3, ota.getSentPackageCount());
        assertEquals((byte) 0xA3, ota.getProtocolCMD()[2]);
    }

    @Test
    public void refusalOrTinyFileLeavesNothingToSend() throws Exception {
        CommonOTAExecutor ota = new CommonOTAExecutor(new APPAProtocol(), firmware(200));
        ota.getProtocolCMD();
        ota.processOTAResponse(true);
        // A refused answer after the info step drops the package count to 0 and leaves no command;
        // a 9-byte file yields no command at all.
        ota.processOTAResponse(false);
        assertEquals(0, ota.getPackageAmount());
        assertNull(ota.getProtocolCMD());

        assertNull(new CommonOTAExecutor(new APPAProtocol(), firmware(9)).getProtocolCMD());
    }
}
