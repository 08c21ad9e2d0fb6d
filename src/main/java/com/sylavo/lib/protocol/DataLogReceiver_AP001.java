package com.sylavo.lib.protocol;

/**
 * Data log of models 9 to 15 and 20: a 6-byte header at 0x0000 with the reading amount (32-bit
 * little-endian) and the rate in seconds (16-bit little-endian), and the five-byte readings from
 * 0x0010 on, past 0xFFFF into the next index.
 */
public class DataLogReceiver_AP001 extends DataLogReceiver {

    public DataLogReceiver_AP001(APPAProtocol of_protocol) {
        super(of_protocol);
        mHeaderAddress = 0x0000;
        mHeaderLength = 6;
        mDataAddress = 0x0010;
    }

    @Override
    protected int receiveHeader() {
        setReadingAmount(mProtocol.popEEPROMBuffer_Integer(4));
        setDataLogRate(mProtocol.popEEPROMBuffer_Integer(2) & 0xFFFF);
        return getReadingAmount() * 5;
    }
}
