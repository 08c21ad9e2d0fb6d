/*
 * Drives the download receivers through APPAProtocol: model() answers the device-info request so
 * newInstance picks the receiver for that model id, then each step takes the receiver's EEPROM
 * read command, answers it with raw bytes and calls processEEPROMBuffer. Read commands are checked
 * by index, address and length, and reading blocks use 5 bytes per reading. A model with no
 * matching receiver gets null from newInstance.
 */
package com.sylavo.lib.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sylavo.app.appaconnect.ProtocolString;
import com.sylavo.stub.StandInMeter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The download receivers' rules: amount, rate, block boundaries and the reading-amount stop. */
@RunWith(RobolectricTestRunner.class)
public class ReceiverTest {
    private final APPAProtocol protocol = new APPAProtocol();

    @Before
    public void setUp() {
        ProtocolString.setReadingInfo();
    }

    /**
     * The model id sits little-endian in bytes 48 and 49 of a 52-byte info answer.
     */
    private void model(int id) {
        byte[] info = new byte[52];
        info[48] = (byte) id;
        info[49] = (byte) (id >> 8);
        answer(info);
    }

    private void answer(byte[] data) {
        protocol.setWaitingForResponse(true);
        // A 52-byte payload goes out as the info answer, code 0x00; any other length as an EEPROM
        // answer, code 0x1A.
        protocol.pushDataToReceivingBuffer(StandInMeter.frame(data.length == 52 ? 0x00 : 0x1A, data));
        assertEquals(APPAProtocol.STATUS_RECEIVED, protocol.analyzeReceivingBuffer());
    }

    private static byte[] readings(int count) {
        byte[] data = new byte[5 * count];
        for (int i = 0; i < count; i++) {
            // Reading i has 100 + i as its first byte, so its value shows its place; bytes 3 and 4
            // are the same for every reading.
            data[5 * i] = (byte) (100 + i);
            data[5 * i + 3] = (byte) ((1 << 3) | 2);
            data[5 * i + 4] = 2;
        }
        return data;
    }

    /** Address (index byte, low, high) and length of a read command. */
    private static byte[] read(byte[] cmd) {
        return Arrays.copyOfRange(cmd, 4, 8);
    }

    @Test
    public void dataLogReadsHeaderThenBlocksUntilTheAmount() {
        model(6);
        DataLogReceiver receiver = DataLogReceiver.newInstance(protocol);
        assertTrue(receiver instanceof DataLogReceiver_506B);
        // Model 6 reads a 4-byte header at address 0; the answer 0, 14, 0, 5 gives 14 readings at
        // rate 5 and no readings yet.
        receiver.prepareReceiveEEPROM();
        assertArrayEquals(new byte[]{0, 0, 0, 4}, read(receiver.getProtocolCMD()));
        answer(new byte[]{0, 14, 0, 5});
        receiver.processEEPROMBuffer();
        assertEquals(14, receiver.getReadingAmount());
        assertEquals(5, receiver.getDataLogRate());
        assertTrue(receiver.getReadings().isEmpty());

        // Until it is answered, the same block read comes back again: address 0x10, 60 bytes,
        // which is 12 readings.
        assertArrayEquals(new byte[]{0, 0x10, 0, 60}, read(receiver.getProtocolCMD()));
        assertArrayEquals(new byte[]{0, 0x10, 0, 60}, read(receiver.getProtocolCMD()));
        answer(readings(12));
        receiver.processEEPROMBuffer();
        assertEquals(12, receiver.getReadings().size());
        assertEquals(101, receiver.getReadings().get(1).getReading());
        assertFalse(receiver.isTransmissionCompleted());

        // The next block starts at 0x10 + 60 = 0x4C and asks only for the 2 readings left, 10
        // bytes; getReadings then holds just that block, the transfer is complete and no command
        // remains.
        assertArrayEquals(new byte[]{0, 0x4C, 0, 10}, read(receiver.getProtocolCMD()));
        answer(readings(2));
        receiver.processEEPROMBuffer();
        assertEquals(2, receiver.getReadings().size());
        assertTrue(receiver.isTransmissionCompleted());
        assertNull(receiver.getProtocolCMD());
    }

    @Test
    public void eachFamilyReadsItsOwnHeader() {
        model(2);
        DataLogReceiver small = DataLogReceiver.newInstance(protocol);
        small.prepareReceiveEEPROM();
        // Model 2 reads a 3-byte header: 0x2C, 0x01 is 300 readings little-endian and 200 is the
        // rate; its blocks start at 0x08.
        assertArrayEquals(new byte[]{0, 0, 0, 3}, read(small.getProtocolCMD()));
        answer(new byte[]{(byte) 0x2C, 0x01, (byte) 200});
        small.processEEPROMBuffer();
        assertEquals(300, small.getReadingAmount());
        assertEquals(200, small.getDataLogRate());
        assertArrayEquals(new byte[]{0, 0x08, 0, 60}, read(small.getProtocolCMD()));

        model(20);
        DataLogReceiver large = DataLogReceiver.newInstance(protocol);
        large.prepareReceiveEEPROM();
        // Model 20 reads the amount as four little-endian bytes, 0x0F4240 = 1000000, then rate
        // 0x012C = 300.
        answer(new byte[]{0x40, 0x42, 0x0F, 0, 0x2C, 0x01});
        large.processEEPROMBuffer();
        assertEquals(1000000, large.getReadingAmount());
        assertEquals(300, large.getDataLogRate());

        model(1536);
        AutoSaveReceiver autoSave = AutoSaveReceiver.newInstance(protocol);
        autoSave.prepareReceiveEEPROM();
        // Auto-save for model 1536 reads 2 bytes at index 1; an amount of 0 leaves nothing to
        // read.
        assertArrayEquals(new byte[]{1, 0, 0, 2}, read(autoSave.getProtocolCMD()));
        answer(new byte[]{0, 0});
        autoSave.processEEPROMBuffer();
        assertEquals(0, autoSave.getReadingAmount());
        assertNull(autoSave.getProtocolCMD());

        model(12);
        // Model 12 gets no auto-save receiver and model 17 no data log receiver.
        assertNull(AutoSaveReceiver.newInstance(protocol));
        model(17);
        assertNull(DataLogReceiver.newInstance(protocol));
    }

    @Test
    public void readingsPastTheAmountAreDropped() {
        model(9);
        DataLogReceiver receiver = DataLogReceiver.newInstance(protocol);
        receiver.prepareReceiveEEPROM();
        // The model 9 header gives an amount of 1, so the first block asks for just 5 bytes, and
        // of the 3 readings answered only 1 is kept.
        answer(new byte[]{1, 0, 0, 0, 1, 0});
        receiver.processEEPROMBuffer();
        assertArrayEquals(new byte[]{0, 0x10, 0, 5}, read(receiver.getProtocolCMD()));
        answer(readings(3));
        receiver.processEEPROMBuffer();
        assertEquals(1, receiver.getReadings().size());
        assertEquals(1, receiver.getReadingCount());
        assertTrue(receiver.isTransmissionCompleted());
    }

    @Test
    public void readingsWaitInTheBufferUntilTheAmountIsKnown() {
        model(9);
        DataLogReceiver receiver = DataLogReceiver.newInstance(protocol);
        receiver.prepareReceiveEEPROM();
        // Readings that arrive before the amount is set stay in the buffer: popping keeps none
        // until setReadingAmount(2), then both come out.
        answer(readings(2));
        receiver.popReadingFromBuffer();
        assertEquals(0, receiver.getReadingCount());
        receiver.setReadingAmount(2);
        receiver.popReadingFromBuffer();
        assertEquals(2, receiver.getReadings().size());
    }
}
