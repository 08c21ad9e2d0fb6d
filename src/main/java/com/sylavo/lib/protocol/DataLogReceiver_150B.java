package com.sylavo.lib.protocol;

/**
 * Data log of model 2: a 3-byte header at 0x0000 with the reading amount (16-bit little-endian)
 * and the rate in seconds (one byte), and the five-byte readings from 0x0008.
 */
public class DataLogReceiver_150B extends DataLogReceiver {

    public DataLogReceiver_150B(APPAProtocol of_protocol) {
        super(of_protocol);
        mHeaderAddress = 0x0000;
        mHeaderLength = 3;
        mDataAddress = 0x0008;
    }

    @Override
    protected int receiveHeader() {
        setReadingAmount(mProtocol.popEEPROMBuffer_Integer(2) & 0xFFFF);
        setDataLogRate(mProtocol.popEEPROMBuffer_Integer(1) & 0xFF);
        return getReadingAmount() * 5;
    }
}
