/*
 * Builds the command frames of a measuring device's byte protocol and decodes the frames it sends
 * back. Commands are fixed templates or are filled in by the static create methods, and each ends
 * in the additive checksum from calculateChecksum. Received bytes are appended with
 * pushDataToReceivingBuffer, then analyzeReceivingBuffer finds and checks whole frames. While the
 * waiting flag is set, it stores device details, main and sub readings, harmonics, or EEPROM bytes
 * in instance fields. EEPROM bytes go into a ring buffer that createEEPROMBuffer must allocate
 * before a read response arrives, and the pop methods later take them out as bytes, integers or
 * reading records.
 */
package com.sylavo.lib.protocol;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class APPAProtocol {
    private static final String TAG = "APPAProtocol";

    /**
     * Capacity of mReceivingBuffer; pushDataToReceivingBuffer drops everything rather than exceed
     * it.
     */
    private static final int RECEIVING_BUFFER_LENGTH = 512;

    /**
     * Results returned by analyzeReceivingBuffer, which also keeps the latest one in
     * mCommunicationStatus.
     */
    public static final int STATUS_RECEIVED = 0;
    public static final int STATUS_SENT = 1;
    public static final int STATUS_RECEIVING = 2;
    public static final int STATUS_WRONG_START_CODE = 3;
    public static final int STATUS_WRONG_DATA_LENGTH = 4;
    public static final int STATUS_WRONG_CONTROL_CODE = 5;
    public static final int STATUS_GET_EXTRA_DATA = 6;

    public static final int STATUS_ACCEPTED = 7;
    public static final int STATUS_NOT_ACCEPTED = 8;

    /**
     * The initial and reset value of mCommunicationStatus.
     */
    public static final int STATUS_IDLE = -1;

    /**
     * Every frame, sent or received, begins with two of these bytes, and analyzeReceivingBuffer
     * finds frames by looking for that pair.
     */
    private static final byte APPACMD_START_CODE = (byte)0x55;
    /**
     * Frame layout: start code twice, control code, data length, data, then the checksum. Here
     * 0x55 + 0x55 + 0x00 + 0x00 = 0xAA, the last byte.
     */
    private static final byte[] APPACMD_READ_INFORMATION = {APPACMD_START_CODE, APPACMD_START_CODE, 0x00, 0x00, (byte)0xAA};          // Length: 5
    private static final byte[] APPACMD_READ_READING = {APPACMD_START_CODE, APPACMD_START_CODE, 0x01, 0x00, (byte)0xAB};             // Length: 5
    /**
     * Template with four data bytes (reading index, 16-bit start address, length) and a checksum
     * byte at index 8, all written by createEEPROMCMD.
     */
    private static final byte[] APPACMD_READ_EEPROM = {
            APPACMD_START_CODE,
            APPACMD_START_CODE,
            0x1A,
            0x04, 0x00, 0x00, 0x00, 0x00,
            0x00};                                                                                                                      // Length: 9
    private static final byte[] APPACMD_READ_HARMONICS = {APPACMD_START_CODE, APPACMD_START_CODE, 0x1B, 0x00, (byte)0xC5};          // Length: 5
    private static final byte[] APPACMD_ENTER_OTA_MODE = {APPACMD_START_CODE, APPACMD_START_CODE, (byte)0xA0, 0x00, (byte)0x4A};     // Length: 5
    private static final byte[] APPACMD_SEND_OTA_INFO = {
            (byte)APPACMD_START_CODE,                           // Start Code
            (byte)APPACMD_START_CODE,                           // Start Code
            (byte)0xA1,                                         // Control Code
            0x0D,                                               // Data Length (13 = 1 + 4 + 4 + 4)
            0x00,                                               // Target code
            0x00, 0x00, 0x00, 0x00,                             // Firmware size
            0x00, 0x00, 0x00, 0x00,                             // Package size
            0x00, 0x00, 0x00, 0x00,                             // Total package amount
            0x00                                                // check sum
    };                                                                                                                                  // Length: 18
    /**
     * Only the fixed head of the frame; createSendFirmwarePackageCMD copies it into a new array
     * and appends the rest.
     */
    private static final byte[] APPACMD_SEND_FIRMWARE_PACKAGE = {APPACMD_START_CODE, APPACMD_START_CODE, (byte)0xA2};                   // Header of the command
    /**
     * One data byte; the checksum is (0x55 + 0x55 + 0xA3 + 0x01 + 0x01) & 0xFF = 0x14F & 0xFF =
     * 0x4F.
     */
    private static final byte[] APPACMD_START_UPGRADE = {APPACMD_START_CODE, APPACMD_START_CODE, (byte)0xA3, 0x01, 0x01, 0x4F};        // Length: 6

    /**
     * Size of a command with no data: two start bytes, control code, length byte and checksum.
     */
    private static final int APPACMD_MINI_COMMAND_LENGTH = 5;
    /**
     * Every received frame has two more bytes after its checksum, so a received frame is 7 bytes
     * plus its data length.
     */
    private static final int APPACMD_0D0A_LENGTH = 2;
    private static final int APPACMD_PARAMETER_LENGTH_INDEX = 3;
    private static final int APPACMD_PARAMETER_INDEX = 4;

    /**
     * Size of one stored reading record read by the no-argument popEEPROMBuffer: three reading
     * bytes, a unit and scale byte, and a flag and function byte.
     */
    private static final int APPACMD_READING_FORMAT_LENGTH = 5;

    public static final int MODELID_APPA_150 = 1;
    public static final int MODELID_APPA_150B = 2;
    public static final int MODELID_APPA_208 = 3;
    public static final int MODELID_APPA_208B = 4;
    public static final int MODELID_APPA_506 = 5;
    public static final int MODELID_APPA_506B = 6;

    public static final int MODELID_APPA_AP0011 = 9 ;
    public static final int MODELID_APPA_AP0012 = 10;
    public static final int MODELID_APPA_AP0013 = 11;
    public static final int MODELID_APPA_AP0021 = 12;
    public static final int MODELID_APPA_AP0022 = 13;
    public static final int MODELID_APPA_AP0023 = 14;
    public static final int MODELID_APPA_AP0024 = 15;
    public static final int MODELID_APPA_AP0031 = 16;
    public static final int MODELID_APPA_AP0032 = 17;
    public static final int MODELID_APPA_AP004 = 18;
    public static final int MODELID_APPA_AP006 = 19;
    public static final int MODELID_APPA_AP0025 = 20;

    public static final int MODELID_APPA_506B_WRONG_CODE = 1536;

    public static final int APPACMD_CONTROL_CODE_INFORMATION = 0;
    public static final int APPACMD_CONTROL_CODE_READING = 1;
    public static final int APPACMD_CONTROL_CODE_INDEX = 2;
    public static final int APPACMD_CONTROL_CODE_GET_PROTOCOL_VERSION = 3;
    public static final int APPACMD_CONTROL_CODE_CALIBRATION = 0x10;
    public static final int APPACMD_CONTROL_CODE_READ_EEPROM = 26;
    public static final int APPACMD_CONTROL_CODE_HARMONICS = 27;

    public static final int APPACMD_CONTROL_CODE_ENTER_OTA_MODE = 0xA0;
    public static final int APPACMD_CONTROL_CODE_SEND_OTA_INFO = 0xA1;
    public static final int APPACMD_CONTROL_CODE_SEND_FIRMWARE_PACKAGE = 0xA2;
    public static final int APPACMD_CONTROL_CODE_START_UPGRADE = 0xA3;
    /**
     * Largest data block that createSendFirmwarePackageCMD accepts.
     */
    public static final int APPACMD_MAX_OTA_PACKAGE_LENGTH = 64;

    public static final int APPACMD_CONTROL_CODE_COMMAND_NOT_ACCEPTED = 0x70;
    public static final int APPACMD_CONTROL_CODE_COMMAND_ACCEPTED = 0x7F;

    /**
     * Number of 16-bit harmonic values read from a harmonics response, and the size of mHarmonics.
     */
    public static final int MAX_HARMONICS_ORDER = 25;

    /**
     * Status of the most recent analyzeReceivingBuffer call; reset() returns it to STATUS_IDLE.
     */
    private int mCommunicationStatus = STATUS_IDLE;

    private String mStrModelName;
    private String mStrSerialNumber;
    private String mStrFirmwareRevision;

    private int mModelID;

    /**
     * Both objects are reused for every reading frame, so fields of a part marked invalid keep
     * their earlier values.
     */
    private ReadingInfo mMainReading = new ReadingInfo();
    private ReadingInfo mSubReading = new ReadingInfo();

    /**
     * Bytes that have arrived but are not yet consumed; valid data always starts at index 0,
     * because consumed bytes are shifted out.
     */
    private byte[] mReceivingBuffer = new byte[RECEIVING_BUFFER_LENGTH];
    /**
     * Count of valid bytes in mReceivingBuffer, which is also the next write position.
     */
    private int mBufferPtr;

    // EEPROM ring buffer
    private byte[] mEEPROMBuffer = null;
    private int mEEPROMPtr = 0;
    private int mEEPROMEnd = 0;

    /**
     * Set only through the setter and read only when a command is refused, to decide whether
     * stored harmonics are dropped.
     */
    private int mLastControlCode;

    /**
     * Null until the first harmonics response, and set back to null when a harmonics request is
     * refused; getTHD and getHarmonics treat null as no data.
     */
    private int[] mHarmonics = null;

    /**
     * A frame is decoded only while this is true, and decoding one frame sets it back to false, so
     * each request accepts one response.
     */
    private boolean mWaitingForResponse;
    private int mFunctionIndex;
    private int mRangeIndex;

    /**
     * Starts from the same cleared state that reset() produces.
     */
    public APPAProtocol() {
        reset();
    }

    public static byte[] getReadInformationCMD() {
        return APPACMD_READ_INFORMATION;
    }

    public static byte[] getReadReadingCMD() {
        return APPACMD_READ_READING;
    }
    public static byte[] getReadHarmonicsCMD() {
        return APPACMD_READ_HARMONICS;
    }
    /**
     * Writes the index, the little-endian start address and the length into the template array and
     * returns that same array, with its checksum over bytes 0 to 7 at index 8.
     */
    static byte[] createEEPROMCMD(byte readingIndex, int startAddress, byte length) {
        byte[] cmd = APPACMD_READ_EEPROM;

        cmd[APPACMD_PARAMETER_INDEX] = readingIndex;
        cmd[APPACMD_PARAMETER_INDEX + 1] = (byte)(startAddress & 0xFF);
        cmd[APPACMD_PARAMETER_INDEX + 2] = (byte)((startAddress >> 8) & 0xFF);
        cmd[APPACMD_PARAMETER_INDEX + 3] = length;

        cmd[APPACMD_PARAMETER_INDEX + 4] = calculateChecksum(cmd, APPACMD_PARAMETER_INDEX + 4);

        return cmd;
    }

    public static byte[] getEnterOTAModeCMD() {
        return APPACMD_ENTER_OTA_MODE;
    }

    public static byte[] getStartUpgradeCMD() {
        return APPACMD_START_UPGRADE;
    }

    public static final byte OTA_TARGET_BLE = 0;
    public static final byte OTA_TARGET_MCU = 1;
    public static final byte OTA_TARGET_EEPROM = 2;
    /**
     * Writes the target code and three 32-bit little-endian values into bytes 4 to 16 of the
     * template and returns that same array. Example: totalLength 0x00012345 is stored as 45 23 01
     * 00.
     */
    static byte[] createOTAInfoCMD(byte targetCode, int totalLength, int packageLength, int totalPacketAmount) {
        byte[] cmd = APPACMD_SEND_OTA_INFO;

        cmd[APPACMD_PARAMETER_INDEX] = targetCode;
        cmd[APPACMD_PARAMETER_INDEX + 1] = (byte)(totalLength & 0xFF);
        cmd[APPACMD_PARAMETER_INDEX + 2] = (byte)((totalLength >> 8) & 0xFF);
        cmd[APPACMD_PARAMETER_INDEX + 3] = (byte)((totalLength >> 16) & 0xFF);
        cmd[APPACMD_PARAMETER_INDEX + 4] = (byte)((totalLength >> 24) & 0xFF);
        cmd[APPACMD_PARAMETER_INDEX + 5] = (byte)(packageLength & 0xFF);
        cmd[APPACMD_PARAMETER_INDEX + 6] = (byte)((packageLength >> 8) & 0xFF);
        cmd[APPACMD_PARAMETER_INDEX + 7] = (byte)((packageLength >> 16) & 0xFF);
        cmd[APPACMD_PARAMETER_INDEX + 8] = (byte)((packageLength >> 24) & 0xFF);
        cmd[APPACMD_PARAMETER_INDEX + 9] = (byte)(totalPacketAmount & 0xFF);
        cmd[APPACMD_PARAMETER_INDEX + 10] = (byte)((totalPacketAmount >> 8) & 0xFF);
        cmd[APPACMD_PARAMETER_INDEX + 11] = (byte)((totalPacketAmount >> 16) & 0xFF);
        cmd[APPACMD_PARAMETER_INDEX + 12] = (byte)((totalPacketAmount >> 24) & 0xFF);

        // The checksum covers bytes 0 to 16 and goes into byte 17, the last byte of the 18-byte
        // frame.
        cmd[APPACMD_PARAMETER_INDEX + 13] = calculateChecksum(cmd, APPACMD_PARAMETER_INDEX + 13);

        return cmd;
    }

    /**
     * Package data longer than 64 bytes is rejected, so the longest command is 74 bytes: header,
     * data length at 3, target code at 4, 32-bit little-endian package index at 5 to 8, data from 9, checksum last.
     */
    static byte[] createSendFirmwarePackageCMD(byte targetCode, int packageIndex, byte[] packageData) throws IllegalArgumentException {
        if (packageData.length > APPACMD_MAX_OTA_PACKAGE_LENGTH) {
            throw new IllegalArgumentException();
        }

        // Five base bytes plus five for target and index plus the data; 64 data bytes give 74
        // bytes.
        byte[] cmd = new byte[APPACMD_MINI_COMMAND_LENGTH + 5 + packageData.length];

        System.arraycopy(APPACMD_SEND_FIRMWARE_PACKAGE, 0, cmd, 0, APPACMD_SEND_FIRMWARE_PACKAGE.length);

        // The length byte counts target code, package index and data, so it ranges from 5 to 69.
        cmd[APPACMD_PARAMETER_LENGTH_INDEX] = (byte)(5 + packageData.length);
        cmd[APPACMD_PARAMETER_INDEX] = targetCode;
        cmd[APPACMD_PARAMETER_INDEX + 1] = (byte)(packageIndex & 0xFF);
        cmd[APPACMD_PARAMETER_INDEX + 2] = (byte)((packageIndex >> 8) & 0xFF);
        cmd[APPACMD_PARAMETER_INDEX + 3] = (byte)((packageIndex >> 16) & 0xFF);
        cmd[APPACMD_PARAMETER_INDEX + 4] = (byte)((packageIndex >> 24) & 0xFF);


        System.arraycopy(packageData, 0, cmd, APPACMD_PARAMETER_INDEX + 5, packageData.length);
        // The checksum is written last, because it sums every byte before it.
        cmd[cmd.length - 1] = calculateChecksum(cmd, cmd.length - 1);

        return cmd;
    }

    /**
     * Sums the first length bytes as unsigned values and keeps the low 8 bits. Example: for the
     * harmonics command, 0x55 + 0x55 + 0x1B = 0xC5.
     */
    public static byte calculateChecksum(byte[] buff, int length) {
        int checkSum = 0;
        for(int i=0; i < length; i++) {
            checkSum += (0xFF & buff[i]);
        }
        return (byte)(checkSum & 0xFF);
    }

    /**
     * Clears parse position, status, device details and indexes, and sets the EEPROM pointers to
     * zero. The readings, harmonics and EEPROM array are kept.
     */
    public void reset() {
        mBufferPtr = 0;
        mCommunicationStatus = STATUS_IDLE;

        mLastControlCode = -1;

        mStrModelName = "";
        mModelID = 0;
        mStrSerialNumber = "";
        mStrFirmwareRevision = "";

        mFunctionIndex = 0;
        mRangeIndex = 0;

        mEEPROMPtr = 0;
        mEEPROMEnd = 0;

        mWaitingForResponse = false;
    }

    public int getLastControlCode() {return mLastControlCode;}
    /**
     * The caller records here which request it sent, so a refusal can be matched to it in
     * analyzeReceivingBuffer.
     */
    public void setLastControlCode(int code) {mLastControlCode = code;}

    public final String getModelName() {
        return mStrModelName;
    }
    public final String getSerialNumber() {
        return mStrSerialNumber;
    }
    public final String getFirmwareRevision() {
        return mStrFirmwareRevision;
    }
    public final int getModelID() {
        return mModelID;
    }

    /**
     * Bit 7 of the received byte is masked off, and any index past the end of
     * ReadingInfo.APPACMD_FUNCTION_RESOURCE falls back to 0, so the readings always get a valid
     * table index.
     */
    public void setFunctionIndex(byte functionIndex) {
        functionIndex = (byte)(functionIndex & 0x7F);
        if (functionIndex >= ReadingInfo.APPACMD_FUNCTION_RESOURCE.length) {
            functionIndex = 0;
        }
        mFunctionIndex = functionIndex;
        mMainReading.setFunctionIndex(functionIndex);
        // Both readings get the same index, since mFunctionIndex holds the value just stored.
        mSubReading.setFunctionIndex(mFunctionIndex);
    }

    public int getRange() {
        return mRangeIndex;
    }

    public ReadingInfo getMainReadingInfo() {
        return mMainReading;
    }
    public ReadingInfo getSubReadingInfo() {
        return mSubReading;
    }

    public boolean isWaitingForResponse() {
        return mWaitingForResponse;
    }
    public void setWaitingForResponse(boolean bWaitingForResponse){
        mWaitingForResponse = bWaitingForResponse;
    }

    public void clearReceivingBuffer() {
        mBufferPtr = 0;
    }

    /**
     * If the new bytes would not fit, they are discarded along with everything already buffered.
     * Example: 500 stored plus 20 new is 520, more than 512, so the buffer becomes empty.
     */
    public void pushDataToReceivingBuffer(final byte[] byData) {
        if (byData.length + mBufferPtr >RECEIVING_BUFFER_LENGTH)
        {
            Log.e(TAG, "Receiving Buffer overflow.");
            clearReceivingBuffer();
        } else {
            System.arraycopy(byData, 0, mReceivingBuffer, mBufferPtr, byData.length);
            mBufferPtr += byData.length;
        }
    }

    /**
     * Loops while at least a minimal 7-byte frame is buffered: it moves to the next start-code
     * pair, waits for the full frame, checks the checksum, decodes or skips the frame, and shifts
     * it out. It returns as soon as the buffer is empty, when bytes are still missing, or when no
     * start code is present.
     */
    public int analyzeReceivingBuffer() {
        int i;
        int additionalDataLength = 0;
        while (mBufferPtr >= APPACMD_MINI_COMMAND_LENGTH + APPACMD_0D0A_LENGTH) {

            boolean bRemoveWrongData = false;

            // Scans for the first 0x55 0x55 pair; when none exists, i ends at mBufferPtr - 1.
            for (i = 0; i < mBufferPtr - 1; i++) {
                if ((mReceivingBuffer[i] == APPACMD_START_CODE) &&
                    (mReceivingBuffer[i + 1] == APPACMD_START_CODE)) {
                    if (i != 0) {
                        bRemoveWrongData = true;
                    }
                    break;
                }
            }

            // With no start pair anywhere, no frame can be recovered, so all buffered bytes are
            // dropped.
            if (i >= mBufferPtr - 1) {
                clearReceivingBuffer();
                mCommunicationStatus = STATUS_WRONG_START_CODE;
                Log.e(TAG, "Wrong Start Code.");
                return STATUS_WRONG_START_CODE;
            }

            // Moves the frame found at i to index 0, which is where all following index arithmetic
            // expects it.
            if (bRemoveWrongData) {
                System.arraycopy(mReceivingBuffer, i, mReceivingBuffer, 0, mBufferPtr - i);
                mBufferPtr -= i;
            }

            // Total frame size: 7 fixed bytes plus the unsigned length byte at index 3. Example:
            // length 0x0C gives 19 bytes, checksum at index 15 over bytes 0 to 14.
            additionalDataLength = APPACMD_MINI_COMMAND_LENGTH + APPACMD_0D0A_LENGTH + (mReceivingBuffer[APPACMD_PARAMETER_LENGTH_INDEX] & 0xFF);

            // Returns without consuming anything, so the next call, after more bytes are pushed,
            // starts the same frame again.
            if (mBufferPtr < additionalDataLength) {
                mCommunicationStatus = STATUS_RECEIVING;
                return STATUS_RECEIVING;
            }

            if (calculateChecksum(mReceivingBuffer, additionalDataLength -1 - APPACMD_0D0A_LENGTH) != mReceivingBuffer[additionalDataLength - 1 - APPACMD_0D0A_LENGTH]) {
                Log.e(TAG, "Wrong Checksum, Calculated checksum: " + Integer.toHexString(calculateChecksum(mReceivingBuffer, additionalDataLength - 1 - APPACMD_0D0A_LENGTH)) + ", Received Checksum: " + Integer.toHexString(mReceivingBuffer[additionalDataLength - 1 - APPACMD_0D0A_LENGTH]));
                // Discard only the start codes and control code of the bad frame, decode none of
                // it and look for the next frame in what is left.
                additionalDataLength = 3;
                System.arraycopy(mReceivingBuffer, additionalDataLength, mReceivingBuffer, 0, mBufferPtr - additionalDataLength);
                mBufferPtr -= additionalDataLength;
                continue;
            }


            // The control code at index 2 chooses how the data area, starting at index 4, is
            // decoded.
            if (mWaitingForResponse) {
                switch (mReceivingBuffer[2] & 0xFF) {
                    case APPACMD_CONTROL_CODE_INFORMATION:
                        // Text fields are fixed width: model name in bytes 4 to 35, serial number
                        // in bytes 36 to 51, each trimmed of padding.
                        mStrModelName = new String(mReceivingBuffer, 4, 32).trim();
                        mStrSerialNumber = new String(mReceivingBuffer, 36, 16).trim();
                        // The model ID is an unsigned 16-bit little-endian value in bytes 52 and
                        // 53; the firmware revision in bytes 54 and 55 is read the same way and
                        // kept as a decimal string.
                        mModelID = byteArrayToInt(new byte[]{mReceivingBuffer[52], mReceivingBuffer[53], 0, 0});
                        mStrFirmwareRevision = Integer.toString(byteArrayToInt(new byte[]{mReceivingBuffer[54], mReceivingBuffer[55], 0, 0}));

                        mCommunicationStatus = STATUS_RECEIVED;
                        break;
                    case APPACMD_CONTROL_CODE_READING:
                        // Reading data layout: function at 4, range at 5, main reading in 6 to 10
                        // and sub reading in 11 to 15, with the same five-byte form for each.
                        setFunctionIndex(mReceivingBuffer[4]);
                        mRangeIndex = mReceivingBuffer[5];
                        byte[] byData = new byte[4];

                        // The low five bits of the status byte give the reading type; an invalid
                        // value leaves the previous main reading untouched.
                        if ((mReceivingBuffer[10] & 0x1F) != ReadingInfo.TYPE_INVALID_VALUE_CAL_OFFSET) {
                            byData[0] = mReceivingBuffer[6];
                            byData[1] = mReceivingBuffer[7];
                            byData[2] = mReceivingBuffer[8];
                            // Bytes 6 to 8 form a signed 24-bit little-endian value, and the top
                            // byte copies its sign bit. Example: FF FF FF gives -1, while 10 27 00
                            // gives 10000.
                            byData[3] = (byte) ((byData[2] & 0x80) == 0 ? 0x0 : 0xFF);
                            mMainReading.setReading(byteArrayToInt(byData), mModelID);
                            // Bit 7 of the status byte marks overload only when the value is below
                            // 0x700000; otherwise the received value is kept.
                            if (((mReceivingBuffer[10] & (byte) 0x80) != 0) && (mMainReading.getReading() < 0x700000)) {
                                mMainReading.setReadingOL();
                            }
                            // The unit is the top five bits of byte 9 and the scale the low three.
                            // Example: 0x1A gives unit 3 and scale 2.
                            mMainReading.setUnitIndex((mReceivingBuffer[9] >> 3) & 0x1F);
                            mMainReading.setScale(mReceivingBuffer[9] & (byte) 0x07);
                            mMainReading.setReadingType(mReceivingBuffer[10] & 0x1F);
                            mMainReading.setReadingIsHold((mReceivingBuffer[10] & 0x40) == 0x40);
                            mMainReading.setReadingIsRelative((mReceivingBuffer[10] & 0x20) == 0x20);
                        }

                        // The sub reading is decoded by the same rules from bytes 11 to 15.
                        if ((mReceivingBuffer[15] & 0x1F) != ReadingInfo.TYPE_INVALID_VALUE_CAL_OFFSET) {
                            byData[0] = mReceivingBuffer[11];
                            byData[1] = mReceivingBuffer[12];
                            byData[2] = mReceivingBuffer[13];
                            byData[3] = (byte) ((byData[2] & 0x80) == 0 ? 0x0 : 0xFF);
                            mSubReading.setReading(byteArrayToInt(byData), mModelID);
                            if (((mReceivingBuffer[15] & (byte) 0x80) != 0) && (mSubReading.getReading() < 0x700000)) {
                                mSubReading.setReadingOL();
                            }
                            mSubReading.setUnitIndex((mReceivingBuffer[14] >> 3) & 0x1F);
                            mSubReading.setScale(mReceivingBuffer[14] & (byte) 0x07);
                            mSubReading.setReadingType(mReceivingBuffer[15] & 0x1F);
                            mSubReading.setReadingIsHold((mReceivingBuffer[15] & 0x40) == 0x40);
                            mSubReading.setReadingIsRelative((mReceivingBuffer[15] & 0x20) == 0x20);
                        }

                        mCommunicationStatus = STATUS_RECEIVED;
                        break;
                    case APPACMD_CONTROL_CODE_READ_EEPROM:
                        // The whole data area, as long as the length byte says, is appended to the
                        // EEPROM ring. It is dropped, with only a log entry, if there is no room.
                        pushEEPROMBuffer(mReceivingBuffer, APPACMD_PARAMETER_INDEX, mReceivingBuffer[APPACMD_PARAMETER_LENGTH_INDEX] & 0xFF);
                        mCommunicationStatus = STATUS_RECEIVED;
                        break;
                    case APPACMD_CONTROL_CODE_HARMONICS:
                        int dataOffset = 0;
                        // The array is allocated only once and then overwritten by each response.
                        if (mHarmonics == null || mHarmonics.length != MAX_HARMONICS_ORDER) {
                            mHarmonics = new int[MAX_HARMONICS_ORDER];
                        }
                        // Each harmonic is an unsigned 16-bit little-endian value, two bytes apart
                        // from index 4, with the fundamental first.
                        for (i = 0; i < MAX_HARMONICS_ORDER; i++, dataOffset += 2) {
                            byte[] byHarmonic = new byte[]{mReceivingBuffer[APPACMD_PARAMETER_INDEX + dataOffset], mReceivingBuffer[APPACMD_PARAMETER_INDEX + dataOffset + 1], 0, 0};
                            mHarmonics[i] = byteArrayToInt(byHarmonic);
                        }
                        mCommunicationStatus = STATUS_RECEIVED;
                        break;
                    case APPACMD_CONTROL_CODE_COMMAND_NOT_ACCEPTED:
                        // A refusal after a harmonics request clears mHarmonics, so getTHD returns
                        // -1 and getHarmonics returns null, not stale values.
                        if (mLastControlCode == APPACMD_CONTROL_CODE_HARMONICS) {
                            if (mHarmonics != null) {
                                mHarmonics = null;
                            }
                        }
                        mCommunicationStatus = STATUS_NOT_ACCEPTED;
                        break;
                    case APPACMD_CONTROL_CODE_COMMAND_ACCEPTED:
                        mCommunicationStatus = STATUS_ACCEPTED;
                        break;
                    default:
                        Log.e(TAG, "Wrong Control Code.");
                        mCommunicationStatus = STATUS_WRONG_CONTROL_CODE;
                }
                // Only one frame is accepted per request; frames after it take the extra-data
                // branch.
                mWaitingForResponse = false;
            } else {
                // A valid frame that arrives unrequested is consumed without being decoded.
                Log.e(TAG, "Get extra data!!!!");
                mCommunicationStatus = STATUS_GET_EXTRA_DATA;
            }
            // Shifts out the handled frame so that any following bytes start at index 0. On the
            // checksum path, continue skips this, because that path has already shifted.
            if (mBufferPtr > additionalDataLength) {
                System.arraycopy(mReceivingBuffer, additionalDataLength, mReceivingBuffer, 0, mBufferPtr - additionalDataLength);
            }
            mBufferPtr -= additionalDataLength;

            // Returns the status of the frame just handled only when it used up the whole buffer.
            if (mBufferPtr == 0) {
                return mCommunicationStatus;
            }
        }

        // Reached when fewer than 7 bytes remain; this status replaces the status of any frame
        // decoded earlier in this call.
        mCommunicationStatus = STATUS_RECEIVING;
        return STATUS_RECEIVING;
    }

    /**
     * Total harmonic distortion: the root of the summed squares of orders 2 to 25, divided by the
     * fundamental at index 0. Example: fundamental 1000 and harmonics 300 and 400 give
     * sqrt(250000) / 1000 = 0.5.
     */
    public float getTHD() {
        if (mHarmonics == null) {
            return -1;
        }
        int t = 0;
        for (int i = 1; i < mHarmonics.length; i++) {
            t += mHarmonics[i] * mHarmonics[i];
        }

        float f = (float)(Math.sqrt(t) / mHarmonics[0]);
        // Results above 1 are reported as 0.99.
        if (f > 1) return 0.99f;

        return f;
    }

    /**
     * Gives each harmonic as a fraction of the fundamental, so index 0 is always 1 when the
     * fundamental is non-zero.
     */
    public float[] getHarmonics() {
        if (mHarmonics == null) return null;

        float[] values = new float[mHarmonics.length];
        for (int i = 0; i < mHarmonics.length; i++) {
            values[i] = (float)mHarmonics[i] / mHarmonics[0];
        }
        return values;
    }

    /**
     * Allocates one extra slot, because the ring keeps one slot empty so a full ring differs from
     * an empty one; capacity is therefore the requested length. An array of the right size is
     * reused, and both pointers are reset either way.
     */
    public void createEEPROMBuffer(int length) {
        length++;
        if (mEEPROMBuffer == null ||
            (mEEPROMBuffer != null && mEEPROMBuffer.length != length)) {
            mEEPROMBuffer = new byte[length];
        }

        mEEPROMPtr = 0;
        mEEPROMEnd = 0;
    }

    /**
     * Bytes stored between the read pointer mEEPROMPtr and the write pointer mEEPROMEnd, counting
     * the wrap. Example: array length 11, read 8, write 3 gives 3 + 11 - 8 = 6.
     */
    private int getEEPROMBufferLength() {
        return (mEEPROMEnd < mEEPROMPtr) ?
                (mEEPROMEnd + mEEPROMBuffer.length - mEEPROMPtr) :
                (mEEPROMEnd - mEEPROMPtr);
    }

    /**
     * Appends length bytes starting at offset and returns false if they would not fit. Needs
     * createEEPROMBuffer to have run, because it reads mEEPROMBuffer.length.
     */
    private boolean pushEEPROMBuffer (byte[]byData, int offset, int length) {
        if(offset + length > byData.length) {
            Log.e(TAG, "length is more than the total length of Buffer:" + length);
            return false;
        }

        // Checks for room before copying, so a rejected block adds no bytes at all.
        if (mEEPROMBuffer.length - getEEPROMBufferLength() < length) {
            Log.e(TAG, "There is no enough room of EEPROM buffer, buffer size:" + (mEEPROMBuffer.length - getEEPROMBufferLength()) +
                    "Data length: " + length);
            return false;
        }

        for (int i = offset; i < offset + length; i++) {
            // A write position one behind the read position, counting the wrap, means the ring
            // is full.
            if (mEEPROMPtr == (mEEPROMEnd + 1) % mEEPROMBuffer.length) {
                Log.e(TAG, "Buffer is full, mEEPROMPtr:" + mEEPROMPtr + ", mEEPROMEnd: " + mEEPROMEnd);
                return false;
            }

            // The write pointer wraps to 0 after the last slot.
            mEEPROMBuffer[mEEPROMEnd++] = byData[i];

            if (mEEPROMEnd == mEEPROMBuffer.length) mEEPROMEnd = 0;

            // Logs when more than 70 bytes are waiting; the data is still stored.
            if (getEEPROMBufferLength() > 70) {
                Log.e(TAG, "data is too long: " + getEEPROMBufferLength());
            }
        }
        Log.d(TAG, "Buffer Length: " + getEEPROMBufferLength());
        return true;
    }

    /**
     * Returns null and consumes nothing when fewer than length bytes are stored; otherwise it
     * reads in arrival order and wraps the read pointer.
     */
    public byte[] popEEPROMBuffer(int length) {
        if (getEEPROMBufferLength() < length) return null;
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++) {
            b[i] = mEEPROMBuffer[mEEPROMPtr++];
            if (mEEPROMPtr == mEEPROMBuffer.length) mEEPROMPtr = 0;
        }
        return b;
    }

    /**
     * Reads 1 to 4 bytes as a signed little-endian integer, copying the top sign bit into the
     * unused high bytes. Example: 34 F2 becomes 34 F2 FF FF, which is -3532. Other lengths return
     * null without consuming.
     */
    public Integer popEEPROMBuffer_Integer(int length) {
        if (length <= 4 && length >= 1) {
            byte[] b = popEEPROMBuffer(length);

            if (b == null) return null;

            byte[] buff = new byte[4];
            buff[0] = b[0];
            if (length < 2) buff[1] = (byte)((buff[0] & 0x80) == 0? 0x0 : 0xFF);
            else buff[1] = b[1];

            if (length < 3) buff[2] = (byte)((buff[1] & 0x80) == 0? 0x0 : 0xFF);
            else buff[2] = b[2];

            if (length < 4) buff[3] = (byte)((buff[2] & 0x80) == 0? 0x0 : 0xFF);
            else buff[3] = b[3];

            return byteArrayToInt(buff);
        }
        return null;
    }


    /**
     * Reads two bytes as an unsigned big-endian value. Example: 12 34 gives 0x1234 = 4660.
     */
    public Integer popEEPROMBuffer_uint16_Reverse() {
        byte[] b = popEEPROMBuffer(2);
        if (b == null) return null;

        return byteArrayToInt(new byte[]{b[1], b[0], 0, 0});
    }

    /**
     * Decodes one five-byte stored record into a new ReadingInfo, using the same reading,
     * overload, unit and scale rules as a live main reading.
     */
    public ReadingInfo popEEPROMBuffer() {
        byte[] b = popEEPROMBuffer(APPACMD_READING_FORMAT_LENGTH);

        if (b == null) return null;

        ReadingInfo rInfo = new ReadingInfo();
        byte[] data = new byte[4];
        data[0] = b[0];
        data[1] = b[1];
        data[2] = b[2];
        data[3] = (byte)((data[2] & 0x80) != 0? 0xFF : 0x0);
        rInfo.setReading(byteArrayToInt(data));

        if (((b[4] & (byte)0x80) != 0) && (rInfo.getReading() < 0x700000)) {
            rInfo.setReadingOL();
        }
        rInfo.setUnitIndex((b[3] >> 3) & 0x1F);
        rInfo.setScale(b[3] & (byte)0x07);
        // Here byte 4 carries the function index in its low seven bits. Reading type, hold and
        // relative flags are not set from the record.
        rInfo.setFunctionIndex(b[4] & 0x7F);

        return rInfo;
    }
    /**
     * Reads four bytes as a little-endian int; callers pass zero high bytes to get unsigned 16-bit
     * values. Example: 34 12 00 00 gives 4660.
     */
    private int byteArrayToInt (byte[] bData) {
        return ByteBuffer.wrap(bData).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }
}
