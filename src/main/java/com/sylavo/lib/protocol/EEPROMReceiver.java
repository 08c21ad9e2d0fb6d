package com.sylavo.lib.protocol;

/**
 * Reads a block of the meter's memory in two steps: one read of the header at mHeaderAddress,
 * which tells how many bytes follow, then reads of at most MAX_BLOCK_LENGTH bytes from
 * mDataAddress on until they are all in. Addresses are 24 bits: the top byte goes out as the
 * command's index byte, the low 16 bits as its start address.
 */
public abstract class EEPROMReceiver {
    /**
     * Twelve five-byte readings per read.
     */
    static final int MAX_BLOCK_LENGTH = 60;

    protected APPAProtocol mProtocol;
    protected int mHeaderAddress;
    protected int mHeaderLength;
    protected int mDataAddress;

    private boolean mHeaderReceived;
    private int mNextAddress;
    private int mBytesLeft;
    private int mRequestedLength;

    public EEPROMReceiver(APPAProtocol of_protocol) {
        mProtocol = of_protocol;
    }

    public void prepareReceiveEEPROM() {
        mHeaderReceived = false;
        mNextAddress = mDataAddress;
        mBytesLeft = 0;
        mProtocol.createEEPROMBuffer(2 * MAX_BLOCK_LENGTH);
    }

    /**
     * The same read is returned until its answer has been processed, so a resend after a timeout
     * asks for the same bytes. Null once everything is read.
     */
    public byte[] getProtocolCMD() {
        if (!mHeaderReceived) {
            mRequestedLength = mHeaderLength;
            return createReadCMD(mHeaderAddress, mHeaderLength);
        }
        if (mBytesLeft <= 0) {
            return null;
        }
        mRequestedLength = Math.min(mBytesLeft, MAX_BLOCK_LENGTH);
        return createReadCMD(mNextAddress, mRequestedLength);
    }

    /**
     * Called on each EEPROM answer, after the protocol has put its data into the EEPROM buffer.
     */
    public void processEEPROMBuffer() {
        if (!mHeaderReceived) {
            mHeaderReceived = true;
            mBytesLeft = Math.max(0, receiveHeader());
        } else {
            mNextAddress += mRequestedLength;
            mBytesLeft -= mRequestedLength;
            receiveBlock();
        }
    }

    private static byte[] createReadCMD(int address, int length) {
        return APPAProtocol.createEEPROMCMD((byte) (address >> 16), address & 0xFFFF, (byte) length);
    }

    /**
     * Pops the header from the EEPROM buffer and returns the number of data bytes behind it.
     */
    protected abstract int receiveHeader();

    /**
     * Pops one answered block from the EEPROM buffer.
     */
    protected abstract void receiveBlock();
}
