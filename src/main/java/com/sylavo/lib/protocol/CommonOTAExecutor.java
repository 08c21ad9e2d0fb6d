/*
 * Drives a firmware upload as a step sequence: getProtocolCMD builds the command for the current
 * step, and processOTAResponse advances the step when the device accepts it, so the two calls must
 * alternate. Step -2 enters upgrade mode, -1 sends the size and package info, and 0 and above
 * stream the file in fixed-length packages, after which the start-upgrade command follows. A
 * rejection, a read failure or an empty package plan sends everything back to step -2 with both
 * counters at 0.
 */
package com.sylavo.lib.protocol;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class CommonOTAExecutor extends OTAExecutor {

    private int mOTAStep;
    /**
     * Read sequentially, so each data-stage call of getProtocolCMD consumes the next chunk whether
     * or not the previous one was accepted.
     */
    private FileInputStream mFileStream;

    public CommonOTAExecutor(APPAProtocol of_protocol, File of_file) {
        super(of_protocol, of_file);

        mOTAStep = -2;
        try {
            mFileStream = new FileInputStream(mFirmwareFile);

            long fileSize = mFirmwareFile.length();
            // Files under 10 bytes, like files that cannot be opened, get no packages, so the
            // first command request resets and returns null.
            if(fileSize < 10)
            {
                mFileStream = null;
                mPackageAmount = 0;
            }
            else
            {
                // Rounded up so a partial tail gets its own package: a 1000-byte file with a
                // 128-byte package length gives ceil(7.8125) = 8.
                mPackageAmount = (int) Math.ceil((double) fileSize / APPAProtocol.APPACMD_MAX_OTA_PACKAGE_LENGTH);
            }
        }
        catch (FileNotFoundException e)
        {
            mFileStream = null;
            mPackageAmount = 0;
        }
    }

    @Override
    public byte[] getProtocolCMD() {
        byte[] buffer;

        if(mOTAStep == -2)
        {
            if(mPackageAmount != 0)
            {
                return APPAProtocol.getEnterOTAModeCMD();
            }
            else
            {
                resetOTAProcedure();
                return null;
            }
        }
        else if (mOTAStep == -1)
        {
            if(mPackageAmount != 0)
            {
                return APPAProtocol.createOTAInfoCMD(APPAProtocol.OTA_TARGET_MCU, (int) mFirmwareFile.length(),
                        APPAProtocol.APPACMD_MAX_OTA_PACKAGE_LENGTH, mPackageAmount);
            }
            else
            {
                resetOTAProcedure();
                return null;
            }
        }
        else if(mOTAStep >= 0 && mSentPackageCount < mPackageAmount)
        {
            buffer = new byte[APPAProtocol.APPACMD_MAX_OTA_PACKAGE_LENGTH];
            try {
                // Packages are numbered from 1, and the final one is sent even when read reports
                // end of stream; a short read leaves the rest of the fresh buffer as zeros.
                if(mFileStream.read(buffer) != -1 || mSentPackageCount == mPackageAmount - 1) {
                    return APPAProtocol.createSendFirmwarePackageCMD(APPAProtocol.OTA_TARGET_MCU, mSentPackageCount + 1,buffer);
                }
                else
                {
                    resetOTAProcedure();
                    return  null;
                }
            } catch (IOException e) {
                resetOTAProcedure();
                return  null;
            }
        }
        else if(mSentPackageCount == mPackageAmount)
        {
            return APPAProtocol.getStartUpgradeCMD();
        }
        else
        {
            resetOTAProcedure();
            return null;
        }
    }

    @Override
    public void processOTAResponse(boolean is_accepted)
    {
        if(!is_accepted)
        {
            resetOTAProcedure();
        }
        else
        {
            if(mOTAStep == -2)
            {
                mOTAStep = -1;
            }
            else if (mOTAStep == -1)
            {
                mOTAStep = 0;
            }
            else if(mOTAStep >= 0)
            {
                mOTAStep++;
                if(mSentPackageCount != mPackageAmount)
                {
                    mSentPackageCount++;
                }
            }
        }
    }

    @Override
    public boolean isTransmissionCompleted()
    {
        return mSentPackageCount == mPackageAmount;
    }

    private void resetOTAProcedure()
    {
        mOTAStep = -2;
        mPackageAmount = 0;
        mSentPackageCount = 0;
    }
}
