/*
 * Runs a demo mode with fixed instruments: it adds one DMMFragment per demo device, then every 500
 * ms feeds each fragment a new reading taken from DemoInstrumentData. activateDemoMode stores the
 * activity, creates the fragments once and starts the loop on a Handler; deactivateDemoMode stops
 * it. mFragmentList is indexed by the same position as the DemoInstrumentData arrays. The static
 * createDemoRecording separately writes the DemoRecordingData samples to the database as stored
 * recordings.
 */
package com.sylavo.app.appaconnect;

import android.os.Handler;
import android.text.TextUtils;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.sylavo.lib.protocol.ReadingInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DemoFragmentController {
    private static final int TIME_INTERVAL = 500;

    private MainActivity mActivity;
    private ArrayList<DMMFragment> mFragmentList = new ArrayList<DMMFragment>();

    /**
     * Built with no looper argument, so it runs on the looper of the thread that creates this
     * controller.
     */
    private Handler mDynamicDemoHandler = new Handler();
    private int mDemoIndex;

    /**
     * Reads mFragmentList by device position, so createDMMFragment must have run before the first
     * tick.
     */
    private Runnable mDynamicDemoRunnable = new Runnable() {
        @Override
        public void run() {
            if(mActivity == null)
                return;

            for(int i = 0; i < DemoInstrumentData.DEVICE_ADDRESS.length; i++){
                DMMFragment f = mFragmentList.get(i);
                if(f != null){

                    ReadingInfo readingInfo = new ReadingInfo();

                    readingInfo.setFunctionIndex(DemoInstrumentData.FUNCTION_INDEX[i]);
                    readingInfo.setScale(DemoInstrumentData.SCALE_INDEX[i]);
                    readingInfo.setUnitIndex(DemoInstrumentData.UNIT_INDEX[i]);

                    // One counter serves every device and advances once per device on each tick;
                    // it wraps to 0 on reaching the length of the current device's value array.
                    mDemoIndex++;
                    if(mDemoIndex == DemoInstrumentData.mDemoValue[i].length){
                        mDemoIndex = 0;
                    }

                    readingInfo.setReading(DemoInstrumentData.mDemoValue[i][mDemoIndex]);
                    f.setMainReading(readingInfo);
                }
            }
            // Reposts itself, so the loop keeps running until removeCallbacks is called.
            mDynamicDemoHandler.postDelayed(this, TIME_INTERVAL);
        }
    };

    /**
     * For each demo entry i, the name, type, time offset and readings all come from index i of the
     * DemoRecordingData arrays.
     */
    static void createDemoRecording(SQLiteDAO mSQLiteDAO, MainActivity mainActivity) {
        for(int i = 0; i < DemoRecordingData.demoInstrumentName.length; i++){

            int recordType = DemoRecordingData.recordType[i];
            String recordTypeName;

            switch (recordType) {
                case SQLiteDAO.LIST_TYPE_APP_RECORDED:
                    recordTypeName = mainActivity.getString(R.string.recorded_by_app);
                    break;

                case SQLiteDAO.LIST_TYPE_DMM_DATA_LOG:
                    recordTypeName = mainActivity.getString(R.string.data_log);
                    break;

                case SQLiteDAO.LIST_TYPE_DMM_AUTO_SAVE:
                    recordTypeName = mainActivity.getString(R.string.auto_save);
                    break;

                default:
                    recordTypeName = "";
                    break;
            }

            // Example: entry 0 gives "APPA S3-" followed by the data log label; an unknown type
            // leaves a trailing "-".
            String name = String.format(Locale.getDefault(),
                    "%s-%s",
                    DemoRecordingData.demoInstrumentName[i],
                    recordTypeName
            );

            // Entry 2, for instance, ends up 200464 ms after the current time.
            Date date = Calendar.getInstance().getTime();
            date.setTime(date.getTime() + 100232*i); // just use different date and time to prevent adding the recordings at same time

            // create recording
            SimpleDateFormat df = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", SystemReference.SQLITE_DATE_LOCALE);

            // Returns the new record's id, which each reading below is attached to in array order.
            long recordId = mSQLiteDAO.createNewRecord(
                    name,
                    DemoRecordingData.recordType[i], // Recording Type
                    DemoRecordingData.timeOffset[i], // Time offset
                    df.format(date)
            );

            // add recording data
            for(int j = 0; j<DemoRecordingData.readings[i].length; j++){
                mSQLiteDAO.attachRecordReading(recordId, DemoRecordingData.readings[i][j]);
            }
        }
    }

    void activateDemoMode(MainActivity activity, DMMFragment.OnDMMFragmentInteractionListener mListener, int lineChartRefreshSpeed ) {
        mActivity = activity;

        if(mActivity == null)
            return;

        // Clearing pending callbacks first keeps repeated activation from running two loops at
        // once.
        mDynamicDemoHandler.removeCallbacks(mDynamicDemoRunnable);
        // Fragments are created only on the first activation and reused afterwards.
        if(mFragmentList.size() == 0)
            createDMMFragment(mListener, lineChartRefreshSpeed);

        mDemoIndex = 0;
        // post runs the first tick without delay.
        mDynamicDemoHandler.post(mDynamicDemoRunnable);
    }

    void deactivateDemoMode(){
        mDynamicDemoHandler.removeCallbacks(mDynamicDemoRunnable);
    }


    void createDMMFragment(DMMFragment.OnDMMFragmentInteractionListener mListener, int lineChartRefreshSpeed) {

        if (mActivity == null)
            return;

        FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();

        // All fragments go into one transaction that is committed once; each is tagged with its
        // device address so it can be found by that tag.
        for (int i = 0; i < DemoInstrumentData.DEVICE_ADDRESS.length; ++i) {

            DMMFragment f = DMMFragment.newInstance(DemoInstrumentData.DEVICE_ADDRESS[i], DemoInstrumentData.DEVICE_NAME[i], mListener, lineChartRefreshSpeed, false);
            // A null fragment is skipped and never added to mFragmentList.
            if (f == null)
                continue;

            ft.add(R.id.scroll_Layout, f, DemoInstrumentData.DEVICE_ADDRESS[i]);
            ft.show(f);
            f.setDeviceModel(DemoInstrumentData.DEVICE_ID[i]);

            mFragmentList.add(f);
        }
        ft.commit();
    }

    /**
     * TextUtils.equals accepts a null address and compares by content.
     */
    boolean isDemoDMMFragment(String deviceAddress) {
        for(int i = 0; i < DemoInstrumentData.DEVICE_ADDRESS.length; ++i){
            if( TextUtils.equals(deviceAddress, DemoInstrumentData.DEVICE_ADDRESS[i])){
                return true;
            }
        }
        return false;
    }
}
