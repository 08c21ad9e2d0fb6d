package com.sylavo.lib.protocol;

public abstract class DataLogReceiver extends ReadingReceiver {

    private int mDataLogRate;

    public DataLogReceiver(APPAProtocol of_protocol) {
        super(of_protocol);
    }

    /**
     * Picks the model-specific receiver from the model ID. Any other ID returns null, so callers
     * must check the result.
     */
    public static DataLogReceiver newInstance(APPAProtocol of_protocol) {
        switch(of_protocol.getModelID())
        {
            case 4:
            case 6:
            case 1536:
                return new DataLogReceiver_506B(of_protocol);
            case 2:
                return new DataLogReceiver_150B(of_protocol);
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 20:
                return new DataLogReceiver_AP001(of_protocol);
            default:
                return null;
        }
    }

    @Override
    public void prepareReceiveEEPROM() {
        super.prepareReceiveEEPROM();
        // Every new EEPROM receive starts again at rate 1.
        mDataLogRate = 1;
    }

    public int getDataLogRate()
    {
        return mDataLogRate;
    }

    public void setDataLogRate(int a_rate)
    {
        mDataLogRate = a_rate;
        // Negative rates are clamped to 0.
        if(mDataLogRate < 0)
        {
            mDataLogRate = 0;
        }
    }
}
