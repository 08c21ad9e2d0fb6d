/*
 * Shared constants: date and time patterns with a fixed locale for stored dates and file names,
 * the preference keys the settings screen looks up, the firmware list location and file name, and
 * the provider authority string.
 */
package com.sylavo.app.appaconnect;

import java.util.Locale;

public class SystemReference {

    public static final String SQLITE_DATE_FORMAT = "EEE MMM dd HH:mm:ss z yyyy";
    public static final String SQLITE_FILENAME_DATE_FORMAT = "yyyy_MM_dd_HH_mm_ss";
    public static final String TIME_FORMAT = "HH:mm:ss";
    /**
     * A fixed locale keeps day and month names in these patterns independent of the device
     * language.
     */
    public static final Locale SQLITE_DATE_LOCALE = Locale.US;

    public static final String PREF_RECONNECTION = "reconnection_preference";
    public static final String PREF_RECORD_EVERY = "record_every_listpref";
    public static final String PREF_REFRESH_SPEED = "refresh_speed_listpref";

    public static final String FIRMWARE_LIST_URL = "https://drive.google" +
            ".com/open?id=FIRMWARE_LIST_FILE_ID";
    public static final String FIRMWARE_LIST_NAME = "firmware.xml";

    public static String getProviderAuthority() {
        return "com.sylavo.app.appaconnect.provider";
    }


}
