package com.sylavo.app.appaconnect;

/**
 * Parallel arrays of the demo meters that DemoFragmentController shows: meter i uses
 * DEVICE_ADDRESS[i], DEVICE_NAME[i], DEVICE_ID[i], FUNCTION_INDEX[i], SCALE_INDEX[i],
 * UNIT_INDEX[i] and cycles through mDemoValue[i]. The controller shares one counter between the
 * meters, so every cycle has the same length. Names, functions, units and scales follow
 * DemoRecordingData.
 */
public class DemoInstrumentData {

    public static final String[] DEVICE_ADDRESS = {
            "00:00:00:00:DE:01",
            "00:00:00:00:DE:02",
            "00:00:00:00:DE:03",
    };

    public static final String[] DEVICE_NAME = DemoRecordingData.demoInstrumentName;

    public static final int[] DEVICE_ID = {6, 2, 4};

    public static final int[] FUNCTION_INDEX = {9, 1, 2};

    public static final int[] SCALE_INDEX = {2, 1, 3};

    public static final int[] UNIT_INDEX = {3, 1, 1};

    public static final int[][] mDemoValue = {
            {1200, 1201, 1204, 1205, 1205, 1204, 1204, 1203, 1200, 1198},
            {2300, 2301, 2300, 2305, 2306, 2305, 2303, 2301, 2300, 2298},
            {1500, 1502, 1503, 1501, 1499, 1498, 1500, 1504, 1505, 1502},
    };
}
