/*
 * Feeds APPAProtocol byte frames built by StandInMeter.frame and checks what
 * analyzeReceivingBuffer returns and how the main reading is decoded. setUp marks the protocol as
 * waiting for an answer, and tests that push more than one answer set it again before each later
 * frame.
 */
package com.sylavo.lib.protocol;

import static com.sylavo.stub.StandInMeter.frame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sylavo.app.appaconnect.ProtocolString;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** Frame parsing and reading rules that live readings rest on. */
@RunWith(RobolectricTestRunner.class)
public class APPAProtocolTest {
    private final APPAProtocol protocol = new APPAProtocol();
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        ProtocolString.setReadingInfo();
        // Every frame below is pushed as an answer, so the protocol must be waiting for one.
        protocol.setWaitingForResponse(true);
    }

    /**
     * Builds a reading answer with command 0x01: the function byte, a zero, the value as three
     * little-endian bytes, the unit and scale byte, the status byte, padding and a closing 0x1E.
     */
    static byte[] reading(int function, int value, int unitScale, int status) {
        return frame(0x01, (byte) function, (byte) 0, (byte) value, (byte) (value >> 8), (byte) (value >> 16),
                (byte) unitScale, (byte) status, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0x1E);
    }

    private int push(byte[] bytes) {
        protocol.pushDataToReceivingBuffer(bytes);
        return protocol.analyzeReceivingBuffer();
    }

    @Test
    public void commandsCarryTheirChecksum() {
        // The last byte is the low byte of the sum of the others: 0x55 + 0x55 + 0x01 + 0x00 =
        // 0xAB. The EEPROM read places the index, the address low byte first, and the length after
        // code 0x1A and length 4.
        assertArrayEquals(new byte[]{0x55, 0x55, 0x01, 0x00, (byte) 0xAB}, APPAProtocol.getReadReadingCMD());
        byte[] read = APPAProtocol.createEEPROMCMD((byte) 1, 0x1234, (byte) 60);
        assertArrayEquals(new byte[]{0x55, 0x55, 0x1A, 0x04, 0x01, 0x34, 0x12, 60}, Arrays.copyOf(read, 8));
        assertEquals(APPAProtocol.calculateChecksum(read, 8), read[8]);
    }

    @Test
    public void frameSplitOverNotificationsIsDecodedWhenComplete() {
        // With scale (1 << 3) | 3 the value 12345 reads as 12.345 V under function 2; the first 10
        // bytes alone leave the parser still receiving.
        byte[] frame = reading(2, 12345, (1 << 3) | 3, 0);
        assertEquals(APPAProtocol.STATUS_RECEIVING, push(Arrays.copyOfRange(frame, 0, 10)));
        assertEquals(APPAProtocol.STATUS_RECEIVED, push(Arrays.copyOfRange(frame, 10, frame.length)));
        ReadingInfo main = protocol.getMainReadingInfo();
        assertEquals("12.345", main.getReadingString(context));
        assertEquals("DC V", main.getFunctionString(context));
        assertEquals("V", main.getUnitString(context));
    }

    @Test
    public void badChecksumIsDroppedAndTheNextFrameParses() {
        byte[] bad = reading(2, 1, 0, 0);
        // Changing a payload byte breaks the checksum; the frame is reported as
        // STATUS_WRONG_START_CODE, the protocol keeps waiting, and the next good frame still
        // parses.
        bad[bad.length - 3]++;
        assertEquals(APPAProtocol.STATUS_WRONG_START_CODE, push(bad));
        assertTrue(protocol.isWaitingForResponse());
        assertEquals(APPAProtocol.STATUS_RECEIVED, push(reading(2, 42, 0, 0)));
        assertEquals(42, protocol.getMainReadingInfo().getReading());
    }

    @Test
    public void secondFrameOfOneAnswerIsExtraData() {
        byte[] first = reading(2, 1, 0, 0);
        byte[] second = reading(2, 2, 0, 0);
        // Two answers arrive in one push: the first sets the main reading and the leftover is
        // reported as STATUS_GET_EXTRA_DATA.
        byte[] both = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, both, first.length, second.length);
        assertEquals(APPAProtocol.STATUS_GET_EXTRA_DATA, push(both));
        assertEquals(1, protocol.getMainReadingInfo().getReading());
    }

    @Test
    public void signOverloadAndWordsFollowTheStatusByte() {
        // The value is read as 24-bit two's complement, so 0x800000 becomes -8388608.
        push(reading(2, 0x800000, 0, 0));
        assertEquals(-8388608, protocol.getMainReadingInfo().getReading());

        protocol.setWaitingForResponse(true);
        // Status bit 0x80 turns the reading into overload text signed like the value; adding 0x40
        // also sets hold.
        push(reading(2, -2000, 3, 0x80));
        assertEquals("-OL", protocol.getMainReadingInfo().getReadingString(context));
        assertTrue(protocol.getMainReadingInfo().isReadingOL());

        protocol.setWaitingForResponse(true);
        push(reading(2, 2000, 3, 0x80 | 0x40));
        assertEquals("OL", protocol.getMainReadingInfo().getReadingString(context));
        assertTrue(protocol.getMainReadingInfo().isReadingHold());

        protocol.setWaitingForResponse(true);
        // This value is taken as a word rather than a number: it shows Err and its float reading
        // is 0.
        push(reading(2, 7340045, 0, 0));
        ReadingInfo word = protocol.getMainReadingInfo();
        assertTrue(word.isReadingErrMsg());
        assertEquals("Err", word.getReadingString(context));
        assertEquals(0f, word.getFloatReading(), 0f);
    }

    @Test
    public void harmonicsGiveTheDistortionAndOrders() {
        // Command 0x1B carries harmonics: bytes 0 and 1 hold 1000, bytes 4 and 8 hold 30 and 40,
        // and 30 reads as 0.03 for order 2; the distortion of 0.05 equals the root of 0.03² +
        // 0.04².
        byte[] data = new byte[50];
        data[0] = (byte) 1000;
        data[1] = (byte) (1000 >> 8);
        data[4] = 30;
        data[8] = 40;
        assertEquals(APPAProtocol.STATUS_RECEIVED, push(frame(0x1B, data)));
        assertEquals(0.05f, protocol.getTHD(), 1e-6f);
        assertEquals(0.03f, protocol.getHarmonics()[2], 1e-6f);

        // A refusal of the harmonics command, answer code 0x70, resets the distortion to -1.
        protocol.setLastControlCode(APPAProtocol.APPACMD_CONTROL_CODE_HARMONICS);
        protocol.setWaitingForResponse(true);
        assertEquals(APPAProtocol.STATUS_NOT_ACCEPTED, push(frame(0x70)));
        assertEquals(-1f, protocol.getTHD(), 0f);
    }
}
