package com.sylavo.lib.protocol;

/**
 * Data log of models 4, 6 and 1536: a 4-byte header at 0x0000 with the reading amount and the
 * rate in seconds, both 16-bit big-endian, and the five-byte readings from 0x0010.
 */
public class DataLogReceiver_506B extends DataLogReceiver {

    public DataLogReceiver_506B(APPAProtocol of_protocol) {
        super(of_protocol);
        mHeaderAddress = 0x0000;
        mHeaderLength = 4;
        mDataAddress = 0x0010;
    }

    @Override
    protected int receiveHeader() {
        setReadingAmount(mProtocol.popEEPROMBuffer_uint16_Reverse());
        setDataLogRate(mProtocol.popEEPROMBuffer_uint16_Reverse());
        return getReadingAmount() * 5;
    }
}
