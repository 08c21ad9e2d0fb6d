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
     * Only the models listed keep an auto save; any other model ID returns null.
     */
    public static AutoSaveReceiver newInstance(APPAProtocol of_protocol) {
        switch (of_protocol.getModelID()) {
            case APPAProtocol.MODELID_APPA_150:
            case APPAProtocol.MODELID_APPA_150B:
            case APPAProtocol.MODELID_APPA_208:
            case APPAProtocol.MODELID_APPA_208B:
            case APPAProtocol.MODELID_APPA_506:
            case APPAProtocol.MODELID_APPA_506B:
            case APPAProtocol.MODELID_APPA_506B_WRONG_CODE:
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
