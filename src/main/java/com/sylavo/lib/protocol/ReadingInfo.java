/*
 * Represents one meter reading as a raw integer plus indices into lookup tables for function,
 * unit, decimal scale and reading type, and turns it into a float or a display string. The raw
 * value holds one of three kinds of data: an ordinary number, Integer.MAX_VALUE or MIN_VALUE for
 * overload, or a code at or above MINIMUM_INDEX_APPACMD_READING_WORD that selects a word from a
 * string resource table. The three resource tables are static and null until the application fills
 * them with resource ids, where 0 means no text. Only the five integers travel through a Parcel or
 * the copy constructor; the hold and relative flags do not.
 */
package com.sylavo.lib.protocol;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public class ReadingInfo implements Parcelable {

    /**
     * Each type value is an index into APPACMD_READING_TYPE, whose entries run in numeric order
     * from 0 to 30, so these constants are not declared in value order.
     */
    public static final int TYPE_MEASURING_DATA = 0;
    public static final int TYPE_FREQUENCY = 1;
    public static final int TYPE_CYCLE = 2;
    public static final int TYPE_DUTY = 3;
    public static final int TYPE_INDEX_STAMP_MEMORY = 4;
    public static final int TYPE_INDEX_STAMP_DATALOG = 22;
    public static final int TYPE_UNUSED_1 = 5;
    public static final int TYPE_SAVED_VALUE_MEMORY = 6;
    public static final int TYPE_UNUSED_2 = 7;
    public static final int TYPE_SAVED_VALUE_DATALOG = 8;
    public static final int TYPE_MAXIMUM_VALUE_DATALOG = 23;
    public static final int TYPE_MINIMUM_VALUE_DATALOG = 24;
    public static final int TYPE_RATE_DATALOG = 9;
    public static final int TYPE_RELATIVE_RESULT_DELTA = 10;
    public static final int TYPE_RELATIVE_RESULT_PERCENTAGE = 11;
    public static final int TYPE_RELATIVE_VALUE = 12;
    public static final int TYPE_MAXIMUM_VALUE = 13;
    public static final int TYPE_MINIMUM_VALUE = 14;
    public static final int TYPE_AVERAGE_VALUE = 15;
    public static final int TYPE_PEAK_MAX_VALUE = 16;
    public static final int TYPE_PEAK_MIN_VALUE = 17;
    public static final int TYPE_DBM = 18;
    public static final int TYPE_DB = 19;
    public static final int TYPE_HOLD_VALUE_AUTOHOLD = 20;
    public static final int TYPE_SETUP = 21;
    public static final int TYPE_OUTPUT_CURRENT = 27;
    public static final int TYPE_PERCENTAGE_OUTPUT_CURRENT_0_20_mA = 28;
    public static final int TYPE_PERCENTAGE_OUTPUT_CURRENT_4_20_mA = 29;
    public static final int TYPE_HOLD_VALUE = 26;
    public static final int TYPE_UNUSED_3 = 25;
    public static final int TYPE_INVALID_VALUE_CAL_OFFSET = 30;

    /**
     * getTypeString indexes this array directly, so a new type constant needs an entry at the
     * matching position.
     */
    public static final String[] APPACMD_READING_TYPE = {
        "Measuring data",//0
        "Frequency",//1
        "Cycle",//2
        "Duty",//3
        "Index stamp of Memory func.",//4
        "Unused",//5
        "Saved value of Memory func.",//6
        "Unused",//7
        "Saved value of Data Logging",//8
        "Recording rate of Data Logging",//9
        "Relative result (\u0394)",//10
        "Relative result (%)",//11
        "Relative value",//12
        "Maximum value",//13
        "Minimum Value",//14
        "Average Value",//15
        "Maximum Value of Peak Hold",//16
        "Minimum Value of Peak Hold",//17
        "dBm",//18
        "dB",//19
        "Value that is hold by Auto Hold",//20
        "Setup",//21
        "Index stamp of Data Logging",//22
        "Maximum Value of Data Logging",//23
        "Minimum Value of Data Loggging",//24
        "Unused",//25
        "Value that is hold",//26
        "Output Current",//27
        "Percentage of Output Current (0-20mA)",//28
        "Percentage of Output Current (4-20mA)",//29
        "Invalid Reading (Calibrating offset)"//30
    };
    /**
     * The scale index is the number of decimal places: the raw reading is divided by 10 raised to
     * the index, from 0 to 5.
     */
    public static final int[] APPACMD_SCALE = {
            1, 10, 100, 1000, 10000, 100000
    };

    /**
     * Raw readings at or above this code are not numbers; subtracting it gives the index into
     * APPACMD_READING_WORD_RESOURCE, so a reading 2 above it selects entry 2.
     */
    public static final int MINIMUM_INDEX_APPACMD_READING_WORD = 7340031;
    /**
     * Filled by the application with string resource ids; setFunctionIndex, setUnitIndex and the
     * string getters read these arrays and need them set first.
     */
    public static int[] APPACMD_FUNCTION_RESOURCE = null;
    public static int[] APPACMD_UNIT_RESOURCE = null;
    public static int[] APPACMD_READING_WORD_RESOURCE = null;
    public static final Creator<ReadingInfo> CREATOR = new Creator<ReadingInfo>() {

        @Override
        public ReadingInfo createFromParcel(Parcel source) {
            return new ReadingInfo(source);
        }

        @Override
        public ReadingInfo[] newArray(int size) {
            return new ReadingInfo[size];
        }
    };

    private int mFunctionIndex = 0;
    private int mUnitIndex = 0;
    private int mReading = 0;
    private int mScaleIndex = 0;
    private int mReadingType = 0;
    private boolean mReadingIsHold = false;
    private boolean mReadingIsRelative = false;

    public ReadingInfo() {
        super();
    }

    public ReadingInfo(int of_function, int of_reading, int of_unit, int of_scale, int of_readingType) {
        super();
        mFunctionIndex = of_function;
        mReading = of_reading;
        mUnitIndex = of_unit;
        mScaleIndex = of_scale;
        mReadingType = of_readingType;
    }

    /**
     * Reads the same five ints in the order writeToParcel writes them; the hold and relative flags
     * come back false.
     */
    public ReadingInfo(Parcel source) {
        mFunctionIndex = source.readInt();
        mReading = source.readInt();
        mUnitIndex = source.readInt();
        mScaleIndex = source.readInt();
        mReadingType = source.readInt();
    }

    /**
     * Copies the five values only; the hold and relative flags stay false on the copy.
     */
    public ReadingInfo(ReadingInfo a_reading) {
        super();
        mFunctionIndex = a_reading.mFunctionIndex;
        mReading = a_reading.mReading;
        mUnitIndex = a_reading.mUnitIndex;
        mScaleIndex = a_reading.mScaleIndex;
        mReadingType = a_reading.mReadingType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel a_parcel, int a_flags) {
        a_parcel.writeInt(mFunctionIndex);
        a_parcel.writeInt(mReading);
        a_parcel.writeInt(mUnitIndex);
        a_parcel.writeInt(mScaleIndex);
        a_parcel.writeInt(mReadingType);
    }

    public int getFunctionIndex() {
        return mFunctionIndex;
    }

    public void setFunctionIndex(int functionIndex) {
        // An index past the end of the function table falls back to 0 rather than failing.
        if(functionIndex >= APPACMD_FUNCTION_RESOURCE.length)
        {
            functionIndex = 0;
        }
        mFunctionIndex = functionIndex;
    }

    public String getFunctionString(Context context) {
        if (context == null) {
            return "";
        }
        // A resource id of 0 marks a function with no text, which yields an empty string.
        if (APPACMD_FUNCTION_RESOURCE[mFunctionIndex] == 0) {
            return "";
        }
        return context.getString(APPACMD_FUNCTION_RESOURCE[mFunctionIndex]);
    }

    public boolean isHarmonicsFunc() {
        return (mFunctionIndex == 57 ||
                mFunctionIndex == 59 ||
                mFunctionIndex == 61);
    }

    public void setReadingOL() {
        // Keeps the sign: negative readings become -OL (Integer.MIN_VALUE), and zero or positive
        // ones become OL (Integer.MAX_VALUE), the two sentinels the other methods check.
        if (mReading < 0) {
            mReading = Integer.MIN_VALUE;
        } else {
            mReading = Integer.MAX_VALUE;
        }
    }

    public int getUnitIndex() {
        return mUnitIndex;
    }

    public boolean setUnitIndex(int unitIndex) {
        // Returns false and keeps the old unit when the index is past the end of the table.
        if (unitIndex < APPACMD_UNIT_RESOURCE.length) {
            mUnitIndex = unitIndex;
            return true;
        }
        return false;
    }

    public String getUnitString(Context context) {
        if (context == null) {
            return "";
        }
        if (APPACMD_UNIT_RESOURCE[mUnitIndex] == 0) {
            return "";
        }
        return context.getString(APPACMD_UNIT_RESOURCE[mUnitIndex]);
    }

    public int getScaleIndex() {
        return mScaleIndex;
    }

    public boolean setScale(int a_scale) {
        // Indexes past the end of APPACMD_SCALE are refused, which keeps later divisions in range.
        if(a_scale < APPACMD_SCALE.length)
        {
            mScaleIndex = a_scale;
            return true;
        }
        else
        {
            return false;
        }
    }

    public int getReadingType() {
        return mReadingType;
    }

    public boolean setReadingType(int of_type) {
        if (of_type < APPACMD_READING_TYPE.length) {
            mReadingType = of_type;
            return true;
        } else {
            return false;
        }
    }

    public void setReadingIsHold(boolean of_hold) {
        mReadingIsHold = of_hold;
    }

    public boolean isReadingHold()
    {
        return mReadingIsHold;
    }

    public void setReadingIsRelative(boolean of_relative) {
        mReadingIsRelative = of_relative;
    }

    public boolean isReadingRelative()
    {
        return mReadingIsRelative;
    }

    public String getTypeString()
    {
        return APPACMD_READING_TYPE[mReadingType];
    }

    public int getReading()
    {
        return mReading;
    }

    public void setReading(int of_reading) {
        mReading = of_reading;
    }

    public void setReading(int of_reading, int of_modelID) {
        mReading = of_reading;
        // these models map reading word 7340045 to the first reading word
        if (of_modelID == APPAProtocol.MODELID_APPA_AP0013 || of_modelID == APPAProtocol.MODELID_APPA_AP0022 || of_modelID == APPAProtocol.MODELID_APPA_AP0025) {
            if(mReading == 7340045)
            {
                mReading = MINIMUM_INDEX_APPACMD_READING_WORD;
            }
        }
    }

    public boolean isReadingAvailable() {
        if (mReading == Integer.MAX_VALUE) {
            return false;
        }
        if (mReading == Integer.MIN_VALUE) {
            return false;
        }
        // A number is available only when it is neither an overload sentinel nor a word code.
        if (mReading < MINIMUM_INDEX_APPACMD_READING_WORD) {
            return true;
        }
        return false;
    }

    public boolean isReadingOL() {
        if (mReading == Integer.MAX_VALUE) {
            return true;
        }
        if (mReading == Integer.MIN_VALUE) {
            return true;
        }
        return false;
    }

    /**
     * On the models that setReading(int, int) lists, it has already turned 7340045 into the
     * minimum code.
     */
    public boolean isReadingErrMsg() {
        return mReading == 7340045 || mReading == MINIMUM_INDEX_APPACMD_READING_WORD;
    }

    public float getFloatReading() {

        float logReading = 0;
        // Setup readings, overloads and word codes have no numeric value, so each of them returns
        // 0.
        if(mReadingType == TYPE_SETUP)
        {
            return logReading;
        }

        if (mReading == Integer.MAX_VALUE) {
            return logReading;
        }
        if (mReading == Integer.MIN_VALUE) {
            return logReading;
        }
        if (mReading >= MINIMUM_INDEX_APPACMD_READING_WORD) {
            return logReading;
        }

        // For example, a raw reading of -2500 with scale index 3 gives -2500 / 1000 = -2.5.
        logReading = mReading;
        logReading /= APPACMD_SCALE[mScaleIndex];

        return logReading;
    }


    public String getReadingString(Context context) {

        if(mReadingType == TYPE_SETUP)
        {
            return "";
        }

        if (mReading == Integer.MAX_VALUE) {
            return "OL";
        }

        if (mReading == Integer.MIN_VALUE) {
            return "-OL";
        }

        String strReading = "";

        if (mReading >= MINIMUM_INDEX_APPACMD_READING_WORD) {

            // For example, a reading of MINIMUM_INDEX_APPACMD_READING_WORD + 2 selects resource
            // entry 2; an entry past the table, a null context or a 0 id gives an empty string.
            int index = mReading - MINIMUM_INDEX_APPACMD_READING_WORD;

            if (index >= APPACMD_READING_WORD_RESOURCE.length) {
                return "";
            }

            if (context == null) {
                return "";
            }

            if (APPACMD_READING_WORD_RESOURCE[index] == 0) {
                return "";
            }

            strReading = context.getString(APPACMD_READING_WORD_RESOURCE[index]);


        } else {
            double logReading = mReading;

            logReading /= APPACMD_SCALE[mScaleIndex];

            // The doubled percent sign survives the first format, so with scale index 2 this
            // becomes "%1.2f" and a raw 12345 prints as "123.45".
            String format = "%%1.%df";

            format = String.format(Locale.getDefault(), format, mScaleIndex);

            // Formats with the default locale, so the decimal separator follows the device's
            // language settings.
            strReading = String.format(format, logReading);
        }

        return strReading;
    }
}
