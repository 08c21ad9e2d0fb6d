/*
 * Collects readings from the protocol's EEPROM buffer: receiveBlock pops readings until the
 * expected amount is reached or the buffer runs dry, and the counters tell when the transfer is
 * complete.
 */
package com.sylavo.lib.protocol;

import java.util.ArrayList;

public abstract class ReadingReceiver extends EEPROMReceiver {

    private static final String TAG = "ReadingReceiver";
    protected ArrayList<ReadingInfo> mReadingList = new ArrayList<ReadingInfo>();
    protected int mReadingAmount;
    protected int mReadingCount;

    public ReadingReceiver(APPAProtocol of_protocol) {
        super(of_protocol);
    }

    @Override
    public void prepareReceiveEEPROM() {
        super.prepareReceiveEEPROM();
        // An amount of 0 means it is not yet known; the caller supplies it through
        // setReadingAmount.
        mReadingAmount = 0;
        mReadingCount = 0;
        mReadingList.clear();
    }

    public boolean isTransmissionCompleted() {
        // With no amount set, the transfer never counts as complete, even though the count is also
        // 0.
        if (mReadingAmount == 0) {
            return false;
        } else if (mReadingAmount == mReadingCount) {
            return true;
        } else {
            return false;
        }
    }

    public final ArrayList<ReadingInfo> getReadings() {
        return mReadingList;
    }

    public int getReadingAmount() {
        return mReadingAmount;
    }


    public void setReadingAmount(int amount) {
        this.mReadingAmount = amount;
    }

    public int getReadingCount() {
        return mReadingCount;
    }


    @Override
    protected void receiveBlock() {
        popReadingFromBuffer();
    }

    public void popReadingFromBuffer() {
        // The list holds only the readings popped in this call, while mReadingCount keeps growing
        // across calls toward the amount.
        mReadingList.clear();

        while (true) {
            // Checked before popping, so nothing is taken from the buffer before the amount is
            // known or once it is reached.
            if (mReadingCount == mReadingAmount) {
                break;
            }

            ReadingInfo reading = mProtocol.popEEPROMBuffer();

            if (reading == null) {
                break;
            }

            mReadingList.add(reading);
            mReadingCount++;
        }
    }
}
