/*
 * Sample recordings for demo mode, held as parallel arrays: entry i has a name, a record type, a
 * time offset and a list of readings, and createDemoRecording writes each entry as one stored
 * record. The three entries cover the data log, auto save and app-recorded types, so the CSV
 * export and record lists show each layout.
 */
package com.sylavo.app.appaconnect;

import com.sylavo.lib.protocol.ReadingInfo;

public class DemoRecordingData {

    public static String[]  demoInstrumentName = {
            "APPA S3",
            "APPA 173",
            "APPA 177",
    };

    /**
     * Record types, matching the names chosen in createDemoRecording.
     */
    public static final int[]  recordType = {
            SQLiteDAO.LIST_TYPE_DMM_DATA_LOG,
            SQLiteDAO.LIST_TYPE_DMM_AUTO_SAVE,
            SQLiteDAO.LIST_TYPE_APP_RECORDED
    };

    /**
     * Seconds between readings: steps of 1 s for the data log, 0 for auto save, whose CSV rows
     * have no time column, and 5 s for the app recording.
     */
    public static final int timeOffset[] = {
            1,
            0,
            5,
    };

    /**
     * Entries 0 and 2 hold the same 14 readings and entry 1 holds 12; each inner array's length
     * sets how many readings that record gets.
     */
    public static final ReadingInfo[][] readings = {
            {
                    new ReadingInfo(9,  1200, 3, 2, 0),
                    new ReadingInfo(9,  1201, 3, 2, 0),
                    new ReadingInfo(9,  1204, 3, 2, 0),
                    new ReadingInfo(9,  1205, 3, 2, 0),
                    new ReadingInfo(9,  1205, 3, 2, 0),
                    new ReadingInfo(9,  1204, 3, 2, 0),
                    new ReadingInfo(9,  1204, 3, 2, 0),
                    new ReadingInfo(9,  1204, 3, 2, 0),
                    new ReadingInfo(9,  1203, 3, 2, 0),
                    new ReadingInfo(9,  1203, 3, 2, 0),
                    new ReadingInfo(9,  1200, 3, 2, 0),
                    new ReadingInfo(9,  1198, 3, 2, 0),
                    new ReadingInfo(9,  1195, 3, 2, 0),
                    new ReadingInfo(9,  1199, 3, 2, 0)
            },

            {
                    new ReadingInfo(1, 2300, 1, 1, 0),
                    new ReadingInfo(1, 2301, 1, 1, 0),
                    new ReadingInfo(1, 2300, 1, 1, 0),
                    new ReadingInfo(1, 2300, 1, 1, 0),
                    new ReadingInfo(1, 2305, 1, 1, 0),
                    new ReadingInfo(1, 2305, 1, 1, 0),
                    new ReadingInfo(1, 2306, 1, 1, 0),
                    new ReadingInfo(1, 2305, 1, 1, 0),
                    new ReadingInfo(1, 2303, 1, 1, 0),
                    new ReadingInfo(1, 2301, 1, 1, 0),
                    new ReadingInfo(1, 2301, 1, 1, 0),
                    new ReadingInfo(1, 2301, 1, 1, 0)
            },

            {
                    new ReadingInfo(9,  1200, 3, 2, 0),
                    new ReadingInfo(9,  1201, 3, 2, 0),
                    new ReadingInfo(9,  1204, 3, 2, 0),
                    new ReadingInfo(9,  1205, 3, 2, 0),
                    new ReadingInfo(9,  1205, 3, 2, 0),
                    new ReadingInfo(9,  1204, 3, 2, 0),
                    new ReadingInfo(9,  1204, 3, 2, 0),
                    new ReadingInfo(9,  1204, 3, 2, 0),
                    new ReadingInfo(9,  1203, 3, 2, 0),
                    new ReadingInfo(9,  1203, 3, 2, 0),
                    new ReadingInfo(9,  1200, 3, 2, 0),
                    new ReadingInfo(9,  1198, 3, 2, 0),
                    new ReadingInfo(9,  1195, 3, 2, 0),
                    new ReadingInfo(9,  1199, 3, 2, 0)
            }
    };

}
