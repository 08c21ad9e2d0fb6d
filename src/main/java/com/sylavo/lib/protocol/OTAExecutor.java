/*
 * Abstract base for firmware upload executors, holding the protocol, the firmware file and the
 * sent and total package counters that subclasses update while answering getProtocolCMD and
 * processOTAResponse.
 */
package com.sylavo.lib.protocol;

import java.io.File;

public abstract class OTAExecutor {

    protected APPAProtocol mProtocol;
    protected File mFirmwareFile;
    protected int mSentPackageCount;
    protected int mPackageAmount;

    protected int mEEPROMAddress;
    protected byte mReceivingLength;

    public OTAExecutor(APPAProtocol of_protocol, File of_firmware)
    {
        mProtocol = of_protocol;
        mFirmwareFile = of_firmware;
        // Both counters start at 0; subclasses set the total once they size the file.
        mSentPackageCount = 0;
        mPackageAmount = 0;
    }

    public int getPackageAmount() {
        return mPackageAmount;
    }

    public int getSentPackageCount() {
        return mSentPackageCount;
    }

    public abstract byte[] getProtocolCMD();

    public abstract boolean isTransmissionCompleted();

    public abstract void processOTAResponse(boolean is_accepted);
}
