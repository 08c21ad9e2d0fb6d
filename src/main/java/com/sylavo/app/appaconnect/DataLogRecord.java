/*
 * Holds an array of meter readings with an amount and a recording rate, and carries them between
 * Android components as a Parcelable. The Parcel constructor reads fields in the order
 * writeToParcel writes them, and CREATOR hands that constructor to the platform.
 */
package com.sylavo.app.appaconnect;

import android.os.Parcel;
import android.os.Parcelable;

import com.sylavo.lib.protocol.ReadingInfo;

public class DataLogRecord implements Parcelable {
    private ReadingInfo[] mReading;
    private int          mAmount;
    private int          mRecordingRate;


    /**
     * Leaves mReading null and both counts at zero.
     */
    public DataLogRecord (){

    }

    /**
     * Fills the array with new ReadingInfo objects, each built from the matching element of
     * readings; readings must not be null.
     */
    public DataLogRecord(int amount, int recordingRate, ReadingInfo[] readings){
        mAmount = amount;
        mRecordingRate = recordingRate;
        mReading = new ReadingInfo[readings.length];
        for(int i = 0; i<mReading.length; i++){
            mReading[i] = new ReadingInfo(readings[i]);
        }
    }

    /**
     * Reads amount, rate, then the typed array; changing this order without matching writeToParcel
     * breaks unparceling.
     */
    public DataLogRecord(Parcel source) {
        mAmount = source.readInt();
        mRecordingRate = source.readInt();
        mReading = source.createTypedArray(ReadingInfo.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mAmount);
        dest.writeInt(mRecordingRate);
        dest.writeTypedArray(mReading, 0);
    }

    public static final Parcelable.Creator<DataLogRecord> CREATOR = new Parcelable.Creator<DataLogRecord>() {
        @Override
        public DataLogRecord createFromParcel(Parcel source) {
            return new DataLogRecord(source);
        }

        @Override
        public DataLogRecord[] newArray(int size) {
            return new DataLogRecord[size];
        }
    };
}
