/*
 * Hands three lookup tables to ReadingInfo, each indexed directly by the code the meter sends, so
 * function code 1 reads FUNCTION_RESOURCE[1], which is R.string.function_1. ReadingInfo only sees
 * these tables after setReadingInfo has run, and RecordingActivity runs it first in onCreate.
 */
package com.sylavo.app.appaconnect;

import com.sylavo.lib.protocol.ReadingInfo;

/**
 * Gives ReadingInfo the display names of the meter's codes: 128 functions (7 bits), 32 units
 * (5 bits) and the reading words from ReadingInfo.MINIMUM_INDEX_APPACMD_READING_WORD on. 0 marks a
 * code without a name.
 */
public class ProtocolString {

    /**
     * Holds 128 entries, one per 7-bit code. Codes 1 to 40 all have strings, while codes 41 to 127
     * have a string only at 57, 59 and 61.
     */
    private static final int[] FUNCTION_RESOURCE = {
            0, R.string.function_1, R.string.function_2, R.string.function_3,
            R.string.function_4, R.string.function_5, R.string.function_6, R.string.function_7,
            R.string.function_8, R.string.function_9, R.string.function_10, R.string.function_11,
            R.string.function_12, R.string.function_13, R.string.function_14, R.string.function_15,
            R.string.function_16, R.string.function_17, R.string.function_18, R.string.function_19,
            R.string.function_20, R.string.function_21, R.string.function_22, R.string.function_23,
            R.string.function_24, R.string.function_25, R.string.function_26, R.string.function_27,
            R.string.function_28, R.string.function_29, R.string.function_30, R.string.function_31,
            R.string.function_32, R.string.function_33, R.string.function_34, R.string.function_35,
            R.string.function_36, R.string.function_37, R.string.function_38, R.string.function_39,
            R.string.function_40, 0, 0, 0,
            0, 0, 0, 0,
            0, 0, 0, 0,
            0, 0, 0, 0,
            0, R.string.function_57, 0, R.string.function_59,
            0, R.string.function_61, 0, 0,
            0, 0, 0, 0,
            0, 0, 0, 0,
            0, 0, 0, 0,
            0, 0, 0, 0,
            0, 0, 0, 0,
            0, 0, 0, 0,
            0, 0, 0, 0,
            0, 0, 0, 0,
            0, 0, 0, 0,
            0, 0, 0, 0,
            0, 0, 0, 0,
            0, 0, 0, 0,
            0, 0, 0, 0,
            0, 0, 0, 0,
            0, 0, 0, 0,
            0, 0, 0, 0,
    };

    /**
     * Holds 32 entries, one per 5-bit code. Codes 1 to 27 have strings; 0 and 28 to 31 have none.
     */
    private static final int[] UNIT_RESOURCE = {
            0, R.string.unit_1, R.string.unit_2, R.string.unit_3,
            R.string.unit_4, R.string.unit_5, R.string.unit_6, R.string.unit_7,
            R.string.unit_8, R.string.unit_9, R.string.unit_10, R.string.unit_11,
            R.string.unit_12, R.string.unit_13, R.string.unit_14, R.string.unit_15,
            R.string.unit_16, R.string.unit_17, R.string.unit_18, R.string.unit_19,
            R.string.unit_20, R.string.unit_21, R.string.unit_22, R.string.unit_23,
            R.string.unit_24, R.string.unit_25, R.string.unit_26, R.string.unit_27,
            0, 0, 0, 0,
    };

    /**
     * Index 14 (7340045) is the error word; index 0 is what models 11, 13 and 20 send for it.
     */
    private static final int[] READING_WORD_RESOURCE = {
            R.string.word_0, R.string.word_1, R.string.word_2, R.string.word_3,
            R.string.word_4, R.string.word_5, R.string.word_6, R.string.word_7,
            R.string.word_8, R.string.word_9, R.string.word_10, R.string.word_11,
            R.string.word_12, R.string.word_13, R.string.word_14,
    };

    /**
     * The arrays are assigned by reference into static ReadingInfo fields, so the setting holds
     * for the whole process. Calling it again only assigns the same arrays once more.
     */
    public static void setReadingInfo() {
        ReadingInfo.APPACMD_FUNCTION_RESOURCE = FUNCTION_RESOURCE;
        ReadingInfo.APPACMD_UNIT_RESOURCE = UNIT_RESOURCE;
        ReadingInfo.APPACMD_READING_WORD_RESOURCE = READING_WORD_RESOURCE;
    }
}
