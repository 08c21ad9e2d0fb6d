/*
 * Adds a data-log rate to the reading receiver and picks the model-specific receiver subclass for
 * a protocol's model ID.
 */
package com.sylavo.lib.protocol;

public abstract class DataLogReceiver extends ReadingReceiver {

    private int mDataLogRate;

    public DataLogReceiver(APPAProtocol of_protocol) {
        super(of_protocol);
    }

    /**
     * Several model IDs share one subclass; any model not listed gets null, so callers must check
     * the result.
     */
    public static DataLogReceiver newInstance(APPAProtocol of_protocol) {
        switch(of_protocol.getModelID())
        {
            case APPAProtocol.MODELID_APPA_208B:
            case APPAProtocol.MODELID_APPA_506B:
            case APPAProtocol.MODELID_APPA_506B_WRONG_CODE:
                return new DataLogReceiver_506B(of_protocol);
            case APPAProtocol.MODELID_APPA_150B:
                return new DataLogReceiver_150B(of_protocol);
            case APPAProtocol.MODELID_APPA_AP0011:
            case APPAProtocol.MODELID_APPA_AP0012:
            case APPAProtocol.MODELID_APPA_AP0013:
            case APPAProtocol.MODELID_APPA_AP0021:
            case APPAProtocol.MODELID_APPA_AP0022:
            case APPAProtocol.MODELID_APPA_AP0023:
            case APPAProtocol.MODELID_APPA_AP0024:
            case APPAProtocol.MODELID_APPA_AP0025:
                return new DataLogReceiver_AP001(of_protocol);
            default:
                return null;
        }
    }

    @Override
    public void prepareReceiveEEPROM() {
        // The parent reset runs first, then the rate returns to 1 for each new transfer.
        super.prepareReceiveEEPROM();
        mDataLogRate = 1;
    }

    public int getDataLogRate()
    {
        return mDataLogRate;
    }

    public void setDataLogRate(int a_rate)
    {
        mDataLogRate = a_rate;
        // Negative rates are clamped to 0; any other value is kept as given.
        if(mDataLogRate < 0)
        {
            mDataLogRate = 0;
        }
    }
}
