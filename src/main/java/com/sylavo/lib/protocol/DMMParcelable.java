/*
 * Holds a meter's name, address, unit and reading as strings and carries them through an Android
 * Parcel, with CREATOR rebuilding an instance through the Parcel constructor.
 */
package com.sylavo.lib.protocol;

import android.os.Parcel;
import android.os.Parcelable;

public class DMMParcelable implements Parcelable {

    public static final Creator<DMMParcelable> CREATOR = new Creator<DMMParcelable>() {

        @Override
        public DMMParcelable createFromParcel(Parcel source) {
            return new DMMParcelable(source);
        }

        @Override
        public DMMParcelable[] newArray(int size) {
            return new DMMParcelable[size];
        }
    };

    private String mName;
    private String mAddress;
    private String mUnit;
    private String mReading;

    /**
     * Leaves all four fields null.
     */
    public DMMParcelable() {
        super();
    }

    /**
     * Takes the address first and the name second, the reverse of the order the two are written to
     * the parcel.
     */
    public DMMParcelable(String a_address, String a_name) {
        mName = a_name;
        mAddress = a_address;
    }

    /**
     * Must read in the same order writeToParcel writes: name, address, reading, unit; changing one
     * side alone shifts every field.
     */
    public DMMParcelable(Parcel source) {
        mName = source.readString();
        mAddress = source.readString();
        mReading = source.readString();
        mUnit = source.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeString(mAddress);
        dest.writeString(mReading);
        dest.writeString(mUnit);
    }

    public String getDMMName() {
        return mName;
    }

    public void setDMMName(String DMMName) {
        this.mName = DMMName;
    }

    public String getBLEAddress() {
        return mAddress;
    }

    public void setBLEAddress(String BLEAddress) {
        this.mAddress = BLEAddress;
    }

    public String getReading() {
        return mReading;
    }

    public void setReading(String mReading) {
        this.mReading = mReading;
    }

    public String getUnit() {
        return mUnit;
    }

    public void setUnit(String mUnit) {
        this.mUnit = mUnit;
    }
}
