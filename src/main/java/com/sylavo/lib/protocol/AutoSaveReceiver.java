package com.sylavo.lib.protocol;

/**
 * Auto save memory, in index 1 of the address space: a 2-byte header at 0x10000 with the reading
 * amount (16-bit big-endian) and the five-byte readings from 0x10010.
 */
public class AutoSaveReceiver extends ReadingReceiver {

    public AutoSaveReceiver(APPAProtocol of_protocol) {
        super(of_protocol);
        mHeaderAddress = 0x10000;
        mHeaderLength = 2;
        mDataAddress = 0x10010;
    }

    /**
     * Models 9 to 20 keep no auto save; any other model ID outside 1 to 6 and 1536 returns null.
     */
    public static AutoSaveReceiver newInstance(APPAProtocol of_protocol) {
        switch (of_protocol.getModelID()) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 1536:
                return new AutoSaveReceiver(of_protocol);
            default:
                return null;
        }
    }

    @Override
    protected int receiveHeader() {
        setReadingAmount(mProtocol.popEEPROMBuffer_uint16_Reverse());
        return getReadingAmount() * 5;
    }
}
