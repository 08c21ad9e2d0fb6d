/*
 * Drives the instrument screen. It owns a BLE fragment that scans, connects and relays device
 * messages. It also owns a search-list fragment of found devices and one DMMFragment per connected
 * device, each tagged with its device address. Device events arrive at
 * BTDeviceHandler.handleMessageWithBuffer, which records the device in the SQLite store and the
 * shared InstrumentViewModel. It then passes readings, download progress and recording events
 * through this controller to the matching DMMFragment. User actions from the menu, the search list
 * and the DMMFragments travel the other way, as service messages sent by the handler.
 * Rotation-surviving state, the pending message ids and the set of devices recording by app, lives
 * in InstrumentFragControllerViewModel, while Handlers post message-fragment redraws and a
 * blinking recording icon.
 */
package com.sylavo.app.appaconnect;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import com.sylavo.lib.ble.BLEFragment;
import com.sylavo.lib.ble.BLEService;
import com.sylavo.lib.ble.BTDevice;
import com.sylavo.lib.protocol.APPAProtocol;
import com.sylavo.lib.protocol.ReadingInfo;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

/**
 * Implements the listeners of the search list, the DMM fragments and the BLE fragment, so all
 * three call back into this one object. onCreate must run before any other callback, because it
 * sets the activity, the view models and the fragment references that the rest of the class reads.
 */
public class Instrument_FragController extends FragmentController implements
        SearchBLEFragment.OnSearchBLEFragmentInteractionListener,
        DMMFragment.OnDMMFragmentInteractionListener,
        BLEFragment.OnBLEFragmentInteractionListener,
        ActivityCompat.OnRequestPermissionsResultCallback{
    private final static String TAG_INSTRUMENT_CONTROLLER = Instrument_FragController.class.getSimpleName();
    private final static String TAG_BLE_FRAGMENT = BLEFragment.class.getSimpleName();
    private final static String TAG_SEARCH_BLE_FRAGMENT = SearchBLEFragment.class.getSimpleName();
    private final static String BACK_STACK_SHOW_SEARCH_BLE_FRAG = "ShowSearchBLEFragment";
    private final static String HIDE_SEARCH_BLE_FRAGMENT = "HideSearchBLEFragment";           // Bundle flag to indicate whether the Search BLE fragment is hidden
    /**
     * Request code for the enable-Bluetooth activity started from the message list;
     * onActivityResult switches on it.
     */
    private final static int REQUEST_ENABLE_BT = 1;
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private final static int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1000;
    /**
     * Modes for toggleSearchBLEFragment: TOGGLE flips the current visibility, while SHOW and HIDE
     * force one state whatever the current one is.
     */
    private final static int SEARCH_BTDEVICE_TOGGLEMODE_TOGGLE = -1;
    private final static int SEARCH_BTDEVICE_TOGGLEMODE_SHOW = 1;
    private final static int SEARCH_BTDEVICE_TOGGLEMODE_HIDE = 2;

    /**
     * Half-period in milliseconds of the recording icon blink. Each run flips the visibility and
     * reposts after this delay, so one full on-and-off cycle takes 1000 ms.
     */
    private final static int RECORDING_ICON_FLASH_TIMEBASE = 500;
    /**
     * Schedules RecordingIconRunnable; pauseRecording and stopRecording remove its pending
     * callbacks.
     */
    private final Handler mRecordingIconHandler = new Handler();

    private BLEFragment fragment_BLE;
    private SearchBLEFragment fragment_SearchBLE;
    private InstrumentViewModel mInstrumentViewModel;
    private InstrumentFragControllerViewModel mControlViewModel;    // Communication between controller and fragments survive rotation.
    private DemoFragmentController mDemoController;                 // Created when the user activates demo mode.
    /**
     * Line chart refresh speed handed to each new DMMFragment and pushed to open ones;
     * applyUserSetting replaces it from preferences.
     */
    private int mLineChartRefreshSpeed = 1;
    /**
     * Interval sent as RecordEvery with MSG_START_RECORD_BY_APP; it is read when a recording
     * starts, so changing it does not touch a recording already running.
     */
    private int mRecordInterval = 1;
    /**
     * When true, scanning runs continuously, a known supported device connects as soon as it is
     * found, and a failed connection shows no dialog.
     */
    private boolean mAutoReconnection = false;
    /**
     * Non-null while a blinker has been posted; resumeRecording tests it so that a second blinker
     * is never posted alongside the first.
     */
    private Runnable mRecordingIconRunnable;
    private final MessageFragmentController mMessageFragmentController = new MessageFragmentController();
    /**
     * True from construction and again from onSaveInstanceState until onResume; RemoveDMMFragment
     * does nothing while it is set.
     */
    private boolean mStop = true;
    /**
     * Set by the first back press and cleared 2000 ms later, so only a second press inside that
     * window lets the back press through.
     */
    private boolean mDoubleBackToExitPressedOnce = false;

    /**
     * Menu Action for searched BLE device
     */
    private enum SEARCH_BLE_MENU_ACTION {
        CONNECT,
        DOWNLOAD_DATA_LOG,
        DOWNLOAD_AUTO_SAVE
    }

    /**
     * MessageFragmentController updates the message fragment in the message layout
     */
    private static class MessageFragmentController {
        Handler MessageFragmentUpdater;
        Runnable mRunnable;
        WeakReference<FragmentActivity> mActivityRef;

        MessageFragmentController() {
            MessageFragmentUpdater = new Handler();
            // Reconciles the MessageFragments in the activity with the message list. Existing
            // fragments are reused in order for the first messages and any surplus fragment is
            // removed, then new fragments are added for messages still left. Example: three
            // fragments and two messages reuse two fragments and remove one; one fragment and
            // three messages reuse it and add two.
            mRunnable = new Runnable() {
                @Override
                public void run() {
                    MainActivity activity = (MainActivity)mActivityRef.get();
                    if (activity == null) {
                        return;
                    }
                    FragmentManager fm = activity.getSupportFragmentManager();
                    if (fm.isStateSaved()) {                    // it is possible that fragment might be added to an activity that its manager's state has saved.
                        return;
                    }
                    FragmentTransaction ft = fm.beginTransaction();
                    Iterator<Fragment> fragIterator = fm.getFragments().iterator();
                    int message_resource_id;
                    int showed_message_resource_id;
                    MessageFragment frag;
                    // Reaches the message list through the controller the activity currently
                    // returns, not through an outer instance, since this class is static.
                    Instrument_FragController dmm_FragController = activity.getDMM_FragController();
                    Iterator<Integer> messageIterator = dmm_FragController.mControlViewModel.getMessageListIterator();
                    while (fragIterator.hasNext()) {
                        Fragment f = fragIterator.next();
                        if (f instanceof MessageFragment) {
                            frag = (MessageFragment)f;
                            if (messageIterator.hasNext()) {
                                showed_message_resource_id = messageIterator.next();
                                frag.setMessage(activity.getResources().getString(showed_message_resource_id));
                                // A reused fragment gets the listener of the message it now shows.
                                frag.setListener(createMessageSegmentInteractionListener(showed_message_resource_id));
                                ft.show(frag);
                            }
                            else {
                                ft.remove(frag);
                            }
                        }
                    }
                    // Messages that the reuse loop did not consume get fresh fragments in the
                    // message layout, with their own click listeners.
                    while (messageIterator.hasNext()) {
                        message_resource_id = messageIterator.next();
                        frag = MessageFragment.newInstance();
                        frag.setMessage(activity.getResources().getString(message_resource_id));
                        frag.setListener(createMessageSegmentInteractionListener(message_resource_id));
                        ft.add(R.id.main_message_Layout, frag);
                    }
                    // Shows, removals and adds all go into a single commit, so the whole list
                    // changes in one step.
                    ft.commit();
                }
            };
        }

        /**
         * Must be called before any other method, since each of them dereferences mActivityRef;
         * onCreate does this.
         */
        void setActivity(FragmentActivity activity) {
            mActivityRef = new WeakReference<>(activity);
        }

        void UpdateMessageFragment() {
            MessageFragmentUpdater.post(mRunnable);
        }

        /**
         * Returns a click action only for the Bluetooth and location messages; any other id, or a
         * collected activity, yields null, so that message has no action.
         */
        private MessageFragment.OnMessageFragmentInteractionListener createMessageSegmentInteractionListener(int message_resource_id) {
            final MainActivity activity = (MainActivity)mActivityRef.get();
            if (activity == null) {
                return null;
            }
            MessageFragment.OnMessageFragmentInteractionListener listener = null;
            switch (message_resource_id) {
                case R.string.please_turn_on_bluetooth:
                    // The result comes back tagged with REQUEST_ENABLE_BT, the code
                    // onActivityResult handles.
                    listener = () -> activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
                    break;
                case R.string.no_location_permission:
                    listener = () -> {
                        // Open the app's details settings so the user can grant the permission
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + activity.getPackageName()));
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent);
                    };
                    break;
            }
            return listener;
        }

        /**
         * Only adds the id to the view model list; the caller must call UpdateMessageFragment
         * afterwards for it to appear.
         */
        void pushMessage(int message_resource_id) {
            MainActivity activity = (MainActivity)mActivityRef.get();
            if (activity == null) {
                return;
            }
            activity.getDMM_FragController().mControlViewModel.addMessage(message_resource_id);
        }

        /**
         * Only removes the id from the view model list; the screen changes after the next
         * UpdateMessageFragment.
         */
        void popMessage(int message_resource_id) {
            MainActivity activity = (MainActivity)mActivityRef.get();
            if (activity == null) {
                return;
            }
            activity.getDMM_FragController().mControlViewModel.removeMessage(message_resource_id);
        }
    }

    /**
     * Remote APPADMM BTDeviceHandler to support downloading recordings and auto-save logs
     */
    private final static class BTDeviceHandler extends BLEFragment.BLEHandler {
        /**
         * True while a download is requested; set by the constructor flag and the download
         * methods, and cleared by getReadingContinuously and stopDownloadRecording.
         */
        private boolean mDownloadMode;
        /**
         * Model reported in MSG_ON_DMM_INFORMATION; it stays 0 until that message arrives.
         */
        private int mModelID = 0;
        /**
         * Becomes true only when MSG_ON_DMM_INFORMATION arrives, so a device that never reports
         * its information stays false.
         */
        boolean mIsAPPADMM = false;

        BTDeviceHandler(BLEFragment bleFragment, String BTDeviceClassName, boolean downloading) {
            super(bleFragment, BTDeviceClassName);
            mDownloadMode = downloading;
        }

        public int getModelID() {
            return mModelID;
        }

        public boolean isAPPADMM() {
            return mIsAPPADMM;
        }

        /**
         * Drops the message if the BLE fragment has been collected; otherwise the fragment passes
         * it on to the service.
         */
        private void sendServiceMessage(int iMsg, Bundle BTBundle) {
            BLEFragment fragment = mBLEFragmentRef.get();
            if (fragment == null) {
                return;
            }
            fragment.sendServiceMessage(iMsg, BTBundle);
        }

        /**
         * Leaves download mode before asking for readings, so a later model report on this
         * connection also restarts reading.
         */
        void getReadingContinuously() {
            mDownloadMode = false;
            sendServiceMessage(APPADMMDevice.MSG_GET_READING_CONTINUOUSLY, getBTBundle());
        }

        /**
         * RecordName carries the name typed in the download dialog; progress comes back as
         * MSG_ON_DMM_DATA_LOG messages.
         */
        void downloadDatalog(String recordingName) {
            mDownloadMode = true;
            final Bundle BTBundle = getBTBundle();
            BTBundle.putString("RecordName", recordingName);
            sendServiceMessage(APPADMMDevice.MSG_GET_DATA_LOG, BTBundle);
        }

        /**
         * Same flow as downloadDatalog but for auto-save memory; progress comes back as
         * MSG_ON_DMM_AUTO_SAVE.
         */
        void downloadAutoSave(String recordingName) {
            mDownloadMode = true;
            final Bundle BTBundle = getBTBundle();
            BTBundle.putString("RecordName", recordingName);
            sendServiceMessage(APPADMMDevice.MSG_GET_AUTO_SAVE, BTBundle);
        }

        /**
         * Clears download mode locally as well as asking the service to stop the transfer.
         */
        void stopDownloadRecording() {
            mDownloadMode = false;
            sendServiceMessage(APPADMMDevice.MSG_STOP_DOWNLOADING_RECORDING, getBTBundle());
        }

        /**
         * Unlike the download methods, this one leaves mDownloadMode as it is.
         */
        void stopGetReading() {
            sendServiceMessage(APPADMMDevice.MSG_STOP_READING_CONTINUOUSLY, getBTBundle());
        }

        /**
         * Sends nothing if the fragment, activity or controller is gone. Otherwise it reads the
         * controller's record interval at call time, so each start uses the preference value
         * current at that moment.
         */
        void startToRecordByApp(String recordingName) {
            BLEFragment fragment = mBLEFragmentRef.get();
            if (fragment == null) {
                return;
            }
            MainActivity activity = (MainActivity)fragment.getActivity();
            if (activity == null) {
                return;
            }
            Instrument_FragController dmm_FragController = activity.getDMM_FragController();
            if (dmm_FragController == null) {
                return;
            }
            final Bundle BTBundle = getBTBundle();
            BTBundle.putString("RecordName", recordingName);
            BTBundle.putInt("RecordEvery", dmm_FragController.mRecordInterval);
            sendServiceMessage(APPADMMDevice.MSG_START_RECORD_BY_APP, BTBundle);
       }

        void stopRecordingByApp() {
            sendServiceMessage(APPADMMDevice.MSG_STOP_RECORDING_BY_APP, getBTBundle());
        }

        /**
         * Updates the name held by this handler, then sends the new name to the device as
         * BluetoothName.
         */
        void setBluetoothDeviceName(String name) {
            setDeviceName(name);
            Bundle BTBundle = getBTBundle();
            BTBundle.putString("BluetoothName", name);
            sendServiceMessage(APPADMMDevice.MSG_SET_BLUETOOTH_NAME, BTBundle);
        }

        @Override
        public void handleMessageWithBuffer(Message msg) {
            final Bundle data = msg.getData();
            BLEFragment fragment = mBLEFragmentRef.get();
            if (fragment == null) {
                return;
            }
            MainActivity activity = (MainActivity)fragment.getActivity();
            if (activity == null) {
                return;
            }
            Instrument_FragController dmm_FragController = activity.getDMM_FragController();
            if (dmm_FragController == null) {
                return;
            }
            switch (msg.what) {
                case BTDevice.MSG_ON_DEVICE_CONNECTED:
                    // getInstruments returns null for an address not yet stored. A supported
                    // device is stored with the supported status, which onRemoteDeviceFound
                    // later reads back.
                    if (dmm_FragController.mSQLiteDAO.getInstruments(getDeviceAddress()) == null) {      // check if the device is seen for first time
                        dmm_FragController.mSQLiteDAO.addInstrument(getDeviceAddress(), getDeviceName(),
                                data.getInt("ModelID"), SQLiteDAO.INSTRUMENT_STATUS_SUPPORTED);
                    }
                    // The in-memory list may lack the device, for instance when the connection
                    // came from onGetConnectedDevice, which builds its DeviceInformation without
                    // adding it, so it is added here.
                    DeviceInformation info = dmm_FragController.mInstrumentViewModel.findDeviceInformation(getDeviceAddress());
                    if (info == null) {
                        info = new DeviceInformation(getDeviceName(), getDeviceAddress(), data.getInt("ModelID"));
                        dmm_FragController.mInstrumentViewModel.addDeviceInformation(info);
                    }
                    info.mState = DeviceInformation.STATE_SUPPORTED;
                    // Creates the reading screen only once per address and passes mDownloadMode,
                    // so a connection made for a download opens its fragment in download mode.
                    DMMFragment frag = (DMMFragment) activity.getSupportFragmentManager().findFragmentByTag(getDeviceAddress());
                    if (frag == null) {
                        dmm_FragController.NewDMMFragment(getDeviceAddress(), getDeviceName(), mDownloadMode);
                    }
                    break;
                case BTDevice.MSG_ON_DEVICE_DISCONNECTED:     // stop its recording and remove its fragment
                    // Stopping first sends the stop, clears the device from the recording set and
                    // resets the fragment before the fragment is removed.
                    dmm_FragController.stopRecording(getDeviceAddress());
                    dmm_FragController.RemoveDMMFragment(getDeviceAddress());
                    break;
                // Marks the device unsupported both in memory and in the database, so
                // onRemoteDeviceFound returns early for it from then on, then asks the service to
                // disconnect it.
                case APPADMMDevice.MSG_ON_WRONG_DEVICE:
                    Toast.makeText(activity, activity.getString(R.string.this_device_is_not_supported), Toast.LENGTH_SHORT).show();
                    dmm_FragController.mInstrumentViewModel.findDeviceInformation(getDeviceAddress()).mState = DeviceInformation.STATE_NO_SUPPORT;
                    if (dmm_FragController.mSQLiteDAO.getInstruments(getDeviceAddress()) == null) {
                        dmm_FragController.mSQLiteDAO.addInstrument(getDeviceAddress(), getDeviceName(),
                                data.getInt("ModelID"), SQLiteDAO.INSTRUMENT_STATUS_NOT_SUPPORTED);
                    }
                    else {
                        dmm_FragController.mSQLiteDAO.updateInstrumentStatus(getDeviceAddress(), SQLiteDAO.INSTRUMENT_STATUS_NOT_SUPPORTED);
                    }
                    sendServiceMessage(BLEService.MSG_DISCONNECT_DEVICE, getBTBundle());
                    break;
                case APPADMMDevice.MSG_ON_DMM_NAME_CHANGED:     // forget the instrument
                    // Removing it from both the database and the view model means its next
                    // sighting is treated like a first one.
                    dmm_FragController.removeInstrumentInformation(getDeviceAddress());
                    dmm_FragController.mInstrumentViewModel.removeDeviceInformation(getDeviceAddress());
                    break;
                case APPADMMDevice.MSG_ON_DMM_INFORMATION:
                    // Marks the handler as talking to a recognised device and keeps the stored
                    // model in step with the reported one.
                    mIsAPPADMM = true;
                    mModelID = data.getInt("ModelID");
                    SQLiteDAO.Instrument[] instruments = dmm_FragController.mSQLiteDAO.getInstruments(getDeviceAddress());
                    // Only the first stored row is compared, and the database is written only when
                    // the model differs.
                    if (instruments != null && instruments[0].mModel != mModelID)    // check if the modelID changes
                        dmm_FragController.mSQLiteDAO.updateInstrumentModelID(getDeviceAddress(), mModelID);
                    DeviceInformation dinfo = dmm_FragController.mInstrumentViewModel.findDeviceInformation(getDeviceAddress());
                    if (dinfo == null) {
                        dinfo = new DeviceInformation(getDeviceName(), getDeviceAddress(), mModelID);
                        dmm_FragController.mInstrumentViewModel.addDeviceInformation(dinfo);
                    }
                    dinfo.mState = DeviceInformation.STATE_SUPPORTED;
                    dinfo.mModelID = mModelID;
                    dmm_FragController.DMMFragment_SetModelID(getDeviceAddress(), mModelID);
                    // In download mode no continuous reading is requested. It starts only after
                    // the download completes, after ERROR_CODE_NO_DATA, or after stopDownloadRecording
                    // switches the mode off and a later model ID report arrives.
                    if (!mDownloadMode) {
                        getReadingContinuously();
                    }
                    break;
                case APPADMMDevice.MSG_ON_DMM_READING:
                    // MainReading is a ReadingInfo parcel passed straight to the device's
                    // fragment.
                    dmm_FragController.DMMFragment_SetReading(getDeviceAddress(), data.getParcelable("MainReading"));
                    break;
                case APPADMMDevice.MSG_ON_DMM_DATA_LOG:
                case APPADMMDevice.MSG_ON_DMM_AUTO_SAVE:
                    // Both download kinds share one progress path; the last argument is true for
                    // data log and false for auto-save, which picks the label of the progress
                    // text.
                    dmm_FragController.DMMFragment_SetDownloadProgress(getDeviceAddress(), data.getLong("RecordingID"),
                            data.getInt("RecordingAmount"), data.getInt("RecordingCount"),
                            msg.what == APPADMMDevice.MSG_ON_DMM_DATA_LOG);
                    break;
                case APPADMMDevice.MSG_ON_DATA_LOG_ERROR:
                case APPADMMDevice.MSG_ON_AUTO_SAVE_ERROR:
                    // Error codes other than disconnect and no-data are ignored.
                    switch (data.getInt("ErrorCode")) {
                        case APPADMMDevice.ERROR_CODE_DISCONNECTED:
                            Toast.makeText(activity, activity.getString(R.string.the_instrument_disconnected), Toast.LENGTH_SHORT).show();
                            break;
                        case APPADMMDevice.ERROR_CODE_NO_DATA:
                            // With nothing to download, the handler leaves download mode and live
                            // readings resume.
                            getReadingContinuously();
                            Toast.makeText(activity, activity.getString(R.string.no_recording_download_process_is_terminated), Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            break;
                    }
                    break;
                case APPADMMDevice.MSG_ON_RECORDING_NEW_READING_BY_APP:
                    dmm_FragController.DMMFragment_OnRecordingByApp(getDeviceAddress(), data.getLong("RecordingID"));
                    break;
                case APPADMMDevice.MSG_ON_STOP_RECORD_BY_APP:
                    dmm_FragController.DMMFragment_OnStopRecordingByApp(getDeviceAddress());
                    break;
                case APPADMMDevice.MSG_ON_DMM_HARMONICS:
                    // THD and the Harmonics float array go to the fragment, which is put back into
                    // reading mode first if it was downloading.
                    dmm_FragController.DMMFragment_SetHarmonics(getDeviceAddress(), data.getFloat("THD"), data.getFloatArray("Harmonics"));
                    break;
            }
        }
    }

    /**
     * Reads the reconnection, refresh speed and record interval preferences.
     * Refresh speed and record interval default to 1.
     */
    private void applyUserSetting() {
        if (mActivity == null) {
            return;
        }
        int refresh_speed;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mActivity);

        // With reconnection on, scanning starts right away, not only when the search list is
        // shown.
        mAutoReconnection = sharedPref.getBoolean("reconnection_preference", false);
        if (mAutoReconnection) {
            fragment_BLE.activateContinuousDeviceScan(APPADMMDevice.UUID_CUSTOM_SERVICE.toString());
        }

        // List preferences store their numbers as strings; Integer.valueOf throws
        // NumberFormatException on a non-numeric value.
        String strRefreshSpeed = sharedPref.getString("refresh_speed_listpref", "1");
        if (strRefreshSpeed != null) {
            refresh_speed = Integer.valueOf(strRefreshSpeed);
        }
        else {
            refresh_speed = 1;
        }
        // Pushes the speed only when it changed. The connected handlers are walked because
        // fragments are tagged by device address, and a handler without a fragment is skipped.
        if (mLineChartRefreshSpeed != refresh_speed) {
            mLineChartRefreshSpeed = refresh_speed;
            FragmentManager fm = mActivity.getSupportFragmentManager();
            DMMFragment frag;
            for (BLEFragment.BLEHandler handler : fragment_BLE.getBTHandlerList()) {
                frag = (DMMFragment)fm.findFragmentByTag(handler.getDeviceAddress());
                if (frag != null) {
                    frag.setLineChartRefreshSpeed(mLineChartRefreshSpeed);
                }
            }
        }

        String record_every = sharedPref.getString("record_every_listpref", "1");
        mRecordInterval = 1;
        if (record_every != null) {
            mRecordInterval = Integer.valueOf(record_every);
        }

    }

    /**
     * Has three outcomes on API 23 and up. Granted clears the location message. Denied with a
     * rationale shows the message, whose click opens the app settings. Denied otherwise asks the
     * system, and the answer arrives in onRequestPermissionsResult.
     */
    private void checkLocationPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {  //check for location permission if android version 6 and up
            return;
        }
        if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                mMessageFragmentController.pushMessage(R.string.no_location_permission);
                mMessageFragmentController.UpdateMessageFragment();
            }
            else {
                ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
            }
        }
        else {
            mMessageFragmentController.popMessage(R.string.no_location_permission);
            mMessageFragmentController.UpdateMessageFragment();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION) {
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                mMessageFragmentController.pushMessage(R.string.no_location_permission);
            }
            else{
                mMessageFragmentController.popMessage(R.string.no_location_permission);
            }
            mMessageFragmentController.UpdateMessageFragment();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState, MainActivity activity, SQLiteDAO sqLiteDAO) {
        mActivity = activity;
        ViewModelProvider provider = new ViewModelProvider(mActivity);
        mInstrumentViewModel = provider.get(InstrumentViewModel.class);
        mControlViewModel = provider.get(InstrumentFragControllerViewModel.class);
        mMessageFragmentController.setActivity(activity);

        mSQLiteDAO = sqLiteDAO;
        FragmentManager fm = mActivity.getSupportFragmentManager();
        // On a fresh start every back stack entry is popped, including the show-search entry that
        // toggleSearchBLEFragment pushes.
        if (savedInstanceState == null) {
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        FloatingActionButton addFab = mActivity.findViewById(R.id.fab);
        addFab.setOnClickListener((View view) -> {
                toggleSearchBLEFragment(SEARCH_BTDEVICE_TOGGLEMODE_TOGGLE);
                if (fragment_SearchBLE != null && !fragment_SearchBLE.isVisible()) {
                    fragment_SearchBLE.removeAllDevice();       // If SearchBLEFragment is not visible, remove all devices in the list
                }
            }
        );
        addFab.show();

        // A fresh start creates both fragments. After recreation the fragment manager brings them
        // back, so they are found by tag and the BLE fragment is given this listener again.
        if (savedInstanceState == null) {
            fragment_BLE = BLEFragment.newInstance(this);
            fragment_SearchBLE = new SearchBLEFragment();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.content_main, fragment_BLE, TAG_BLE_FRAGMENT);
            ft.add(R.id.non_scroll_Layout, fragment_SearchBLE, TAG_SEARCH_BLE_FRAGMENT);
            ft.commit();
        }
        else {
            fragment_BLE = (BLEFragment) fm.findFragmentByTag(TAG_BLE_FRAGMENT);
            fragment_BLE.setInteractionListener(this);
            fragment_SearchBLE = (SearchBLEFragment)fm.findFragmentByTag(TAG_SEARCH_BLE_FRAGMENT);
            // Reapplies the hidden state that onSaveInstanceState stored.
            if (savedInstanceState.getBoolean(HIDE_SEARCH_BLE_FRAGMENT)) {
                toggleSearchBLEFragment(SEARCH_BTDEVICE_TOGGLEMODE_HIDE);
            }
        }

    }

    @Override
    public void onResume(MainActivity mainActivity){
        this.mActivity = mainActivity;
        mStop = false;
        applyUserSetting();
        checkLocationPermission();
        // Before API 23 no runtime location permission is checked, so update the messages here.
        if(Build.VERSION.SDK_INT < 23) {
            mMessageFragmentController.UpdateMessageFragment();
        }
        // A search list that was not hidden is shown again, which also restarts scanning.
        if (fragment_SearchBLE != null && !fragment_SearchBLE.isHidden()) {
            toggleSearchBLEFragment(SEARCH_BTDEVICE_TOGGLEMODE_SHOW);
        }
        // Recordings kept in the view model restart the icon blinker.
        if (mControlViewModel.getRecordByAppCount() != 0) {
            resumeRecording();
        }
    }

    @Override
    public void onStop() {
        if (mControlViewModel.getRecordByAppCount() != 0) {
            pauseRecording();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (mActivity == null) {
            return false;
        }
        if (fragment_BLE != null) {
            MenuInflater inflater = mActivity.getMenuInflater();
            inflater.inflate(R.menu.menu_instrument, menu);
            menu.removeItem(R.id.action_activate_demo);
            menu.removeItem(R.id.action_create_demo_recordings);
            int deviceAmount = fragment_BLE.getBTHandlerList().size();
            if (deviceAmount == 0) {
                menu.removeItem(R.id.action_disconnect_all);
                menu.removeItem(R.id.action_stop_all_recordings);
                menu.removeItem(R.id.action_record_all_instruments);
                return true;
            }
            if (mControlViewModel.getRecordByAppCount() <= 1) {     // at most one recording running
                menu.removeItem(R.id.action_stop_all_recordings);
            }
            if (!(deviceAmount > 1 && mControlViewModel.getRecordByAppCount() == 0)) {   // only one instrument connected or have already started to record
                menu.removeItem(R.id.action_record_all_instruments);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final FragmentManager fm;
        switch (item.getItemId()) {
            case R.id.action_activate_demo:
                // The demo controller is created once and kept, so later selections of this item
                // do nothing.
                if (mDemoController == null) {
                    mDemoController = new DemoFragmentController();
                    mDemoController.activateDemoMode(mActivity, this, mLineChartRefreshSpeed);
                }
                return true;
            case R.id.action_connect_instrument:
                toggleSearchBLEFragment(SEARCH_BTDEVICE_TOGGLEMODE_SHOW);
                if (fragment_SearchBLE != null && !fragment_SearchBLE.isVisible()) {
                    fragment_SearchBLE.removeAllDevice();       // If SearchBLEFragment is not visible, remove all devices in the list
                }
                return true;
            case R.id.action_create_demo_recordings:
                DemoFragmentController.createDemoRecording(mSQLiteDAO, mActivity);
                return true;
            case R.id.action_stop_all_recordings:
                for (BLEFragment.BLEHandler handler : fragment_BLE.getBTHandlerList()) {    // stop recording on every connected device
                    stopRecording(handler.getDeviceAddress());
                }
                return true;
            case R.id.action_disconnect_all:
                fragment_BLE.disconnectAllDevice();
                return true;
            case R.id.action_record_all_instruments:
                if (mActivity == null) {
                    return true;
                }
                fm = mActivity.getSupportFragmentManager();
                for (BLEFragment.BLEHandler handler : fragment_BLE.getBTHandlerList()) {
                    // Each recording is named after the device followed by the recorded-by-app
                    // label, and the fragment is put into recording mode at once.
                    DeviceInformation info = mInstrumentViewModel.findDeviceInformation(handler.getDeviceAddress());
                    startToRecord(info.deviceAddress, info.deviceName+"-"+mActivity.getString(R.string.recorded_by_app));
                    DMMFragment frag = (DMMFragment) fm.findFragmentByTag(info.deviceAddress);
                    if (frag != null) {
                        frag.setRecordingMode(true);
                    }
                }
                return true;
        }
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        mStop = true;
        pauseRecording();
        outState.putBoolean(HIDE_SEARCH_BLE_FRAGMENT, fragment_SearchBLE != null && fragment_SearchBLE.isHidden());
    }


    /**
     * Implement OnSearchBLEFragmentInteractionListener
     * Connects a device of unknown state directly, otherwise shows the actions available for a supported device
     */
    @Override
    public void onBLEDeviceSelected(final DeviceInformation device) {
        if (mActivity == null) {
            return;
        }
        // The two lists are kept parallel: the dialog shows actionListItem, and the clicked index
        // picks the action at the same position in modelActionList.
        ArrayList<String> actionListItem = new ArrayList<>();
        final ArrayList<SEARCH_BLE_MENU_ACTION> modelActionList = new ArrayList<>();
        // An unknown device connects at once, a supported one gets the dialog, and a device in any
        // other state gets no action.
        if (device.mState == DeviceInformation.STATE_UNKNOWN) {
            connectDMM(device, false);
        }
        else if (device.mState == DeviceInformation.STATE_SUPPORTED) {
            actionListItem.add(mActivity.getString(R.string.connect_device));
            modelActionList.add(SEARCH_BLE_MENU_ACTION.CONNECT);
            // Data log download is offered for every supported model except the four below.
            if (device.mModelID != APPAProtocol.MODELID_APPA_AP0031 && device.mModelID != APPAProtocol.MODELID_APPA_AP0032 &&
                    device.mModelID != APPAProtocol.MODELID_APPA_AP004 && device.mModelID != APPAProtocol.MODELID_APPA_AP006) {
                actionListItem.add(mActivity.getString(R.string.download_data_log));
                modelActionList.add(SEARCH_BLE_MENU_ACTION.DOWNLOAD_DATA_LOG);
            }
            // Auto-save download is withheld for those four and the eight models before them.
            if (device.mModelID != APPAProtocol.MODELID_APPA_AP0011 && device.mModelID != APPAProtocol.MODELID_APPA_AP0012 &&
                    device.mModelID != APPAProtocol.MODELID_APPA_AP0013 &&
                    device.mModelID != APPAProtocol.MODELID_APPA_AP0021 && device.mModelID != APPAProtocol.MODELID_APPA_AP0022 &&
                    device.mModelID != APPAProtocol.MODELID_APPA_AP0023 && device.mModelID != APPAProtocol.MODELID_APPA_AP0024 &&
                    device.mModelID != APPAProtocol.MODELID_APPA_AP0025 &&
                    device.mModelID != APPAProtocol.MODELID_APPA_AP0031 && device.mModelID != APPAProtocol.MODELID_APPA_AP0032 &&
                    device.mModelID != APPAProtocol.MODELID_APPA_AP004 && device.mModelID != APPAProtocol.MODELID_APPA_AP006) {
                actionListItem.add(mActivity.getString(R.string.download_auto_save));
                modelActionList.add(SEARCH_BLE_MENU_ACTION.DOWNLOAD_AUTO_SAVE);
            }
            new AlertDialog.Builder(mActivity)
                .setItems(actionListItem.toArray(new String[actionListItem.size()]),
                    (dialog, which) -> {
                        // Example: a model outside both exclusion lists gets connect, data log and
                        // auto-save at indices 0, 1 and 2. A model in only the auto-save list gets
                        // connect at 0 and data log at 1.
                        switch (modelActionList.get(which)) {
                            case CONNECT:
                                connectDMM(device, false);
                                break;
                            case DOWNLOAD_DATA_LOG:
                                downloadDataLog(device.deviceAddress, device.deviceName);
                                break;
                            case DOWNLOAD_AUTO_SAVE:
                                downloadAutoSave(device.deviceAddress, device.deviceName);
                                break;
                        }
                    }
                ).show();
        }
    }

    /**
     * When SearchBLEFragment is hidden, stop BLE scanning
     */
    @Override
    public void onSearchBLEFragmentHidden() {
        if (fragment_BLE != null) {
            fragment_BLE.stopDeviceScanning();
        }
    }

    @Override
    public void Destroy()  {
        if (fragment_BLE != null) {
            fragment_BLE.disconnectAllForegroundDevice();
        }
        if (mActivity == null) {
            return;
        }
        if (mActivity.isDestroyed()) {
            return;
        }
        FragmentManager fm = mActivity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment frag;
        for (BLEFragment.BLEHandler handler : fragment_BLE.getBTHandlerList()) {
            frag = fm.findFragmentByTag(handler.getDeviceAddress());
            if (frag != null) {
                ft.remove(frag);
            }
        }
        if (fragment_BLE != null) {
            ft.remove(fragment_BLE);
        }
        if (fragment_SearchBLE != null) {
            ft.remove(fragment_SearchBLE);
        }
        ft.commit();
        fragment_BLE = null;
        fragment_SearchBLE = null;
    }

    @Override
    public void onActivityResult(int activityRequestCode, int resultCode, Intent data) {
        // Only REQUEST_ENABLE_BT is handled. Enabling removes the Bluetooth message and resumes
        // scanning if the list is showing, and cancelling adds the message back. Any other result
        // code only redraws the messages.
        switch (activityRequestCode) {
            case REQUEST_ENABLE_BT:     // Open Bluetooth Setting from message
                if (resultCode == Activity.RESULT_OK) {
                    mMessageFragmentController.popMessage(R.string.please_turn_on_bluetooth);
                    if (fragment_SearchBLE != null && fragment_SearchBLE.isVisible()) {
                        scanBLEDevice();
                    }
                }
                else if (resultCode == Activity.RESULT_CANCELED) {
                    mMessageFragmentController.pushMessage(R.string.please_turn_on_bluetooth);
                }
                mMessageFragmentController.UpdateMessageFragment();
                return;
        }
    }

    @Override
    public boolean onBackPressed() {
        if (mActivity == null) {
            return true;
        }
        if (fragment_SearchBLE != null && fragment_SearchBLE.isVisible()) {
            return true;
        }
        else if (mControlViewModel.getRecordByAppCount() != 0) {
            // Active recordings block leaving, and resetting the flag makes the double-press
            // window start over once they stop.
            mDoubleBackToExitPressedOnce = false;
            String message = mActivity.getResources().getString(R.string.stop_all_recording_before_closing);
            Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
        }
        else {
            // A child activity closes on the first press; otherwise only a press made while the
            // flag is still set returns true.
            if (mDoubleBackToExitPressedOnce || mActivity.isChildActivity()) {
                return true;
            }
            mDoubleBackToExitPressedOnce = true;
            String message = mActivity.getResources().getString(R.string.click_again_to_close);
            Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(() -> mDoubleBackToExitPressedOnce = false, 2000);
        }
        return false;
    }

    @Override
    public void onBLEServiceBind() {
        // The bind can arrive before the first layout, while a shown list is not yet visible.
        if (fragment_SearchBLE != null && !fragment_SearchBLE.isHidden()) {
            scanBLEDevice();
        }
    }

    @Override
    public void onBLERequiredPermissionDenied() {
    }

    @Override
   public void onFailToConnectDevice(String deviceAddress, String deviceBluetoothName) {
        // With auto reconnection on, a failure shows nothing; otherwise a dialog titled with the
        // device name appears and the menu is refreshed.
        if (!mAutoReconnection && mActivity != null) {
            new AlertDialog.Builder(mActivity)
                    .setTitle(deviceBluetoothName)
                    .setMessage(mActivity.getString(R.string.fail_to_connect_to_device))
                    .setPositiveButton(mActivity.getString(R.string.ok), (dialog, which) -> {    })
                    .show();
            mActivity.invalidateOptionsMenu();
        }
    }

    @Override
    public void onGetConnectedDevice(ArrayList<String> deviceAddressList) {
        SQLiteDAO.Instrument[] items;
        for (String mac : deviceAddressList) {
            items = mSQLiteDAO.getInstruments(mac);
            if (items != null) {
                 connectDMM(new DeviceInformation(items[0].mName, mac, items[0].mModel), true);
            }
        }
    }

    @Override
    public void onRemoteDeviceFound(String deviceAddress, String deviceBluetoothName) {
        DeviceInformation device = mInstrumentViewModel.findDeviceInformation(deviceAddress);
        // On first sight the device goes through one of three paths. Stored as supported, it is
        // marked supported with its stored name and model and put at the front of the list. Stored
        // with any other status, it is marked unsupported. Not stored at all, it keeps its default
        // state.
        if (device == null) {
            device = new DeviceInformation(deviceBluetoothName, deviceAddress);
            SQLiteDAO.Instrument[] instruments = mSQLiteDAO.getInstruments(deviceAddress);
            if (instruments != null) {
                if (instruments[0].mStatus == SQLiteDAO.INSTRUMENT_STATUS_SUPPORTED) {
                    device.deviceName = instruments[0].mName;
                    device.mState = DeviceInformation.STATE_SUPPORTED;
                    device.mModelID = instruments[0].mModel;
                    mInstrumentViewModel.addDeviceInformationAtFirst(device);
                }
                else {
                    device.mState = DeviceInformation.STATE_NO_SUPPORT;
                    mInstrumentViewModel.addDeviceInformation(device);
                }
            }
            else {
                mInstrumentViewModel.addDeviceInformation(device);
            }

        }
        // Unsupported devices are neither listed nor connected.
        if (device.mState == DeviceInformation.STATE_NO_SUPPORT) {
            return;
        }
        if (!mAutoReconnection || device.mState != DeviceInformation.STATE_SUPPORTED) {  // Ask user to select device to connect when not in AutoReconnection or the device is not known as supported
            if (mActivity == null) {
                return;
            }
            if (fragment_SearchBLE != null && this.fragment_SearchBLE != null) {
                fragment_SearchBLE.addDevice(device);
            }
        }
        else {
            // With auto reconnection, a known supported device connects at once and never appears
            // in the list.
            connectDMM(device, false);
        }
    }

    @Override
    public void onRemoteDeviceDisappear(String deviceAddress) {
        // Only a visible list is updated.
        if (fragment_SearchBLE != null && fragment_SearchBLE.isVisible()) {
            fragment_SearchBLE.removeDevice(deviceAddress);
        }
    }

    @Override
    public void onBluetoothEnabled() {
        mMessageFragmentController.popMessage(R.string.please_turn_on_bluetooth);
        mMessageFragmentController.UpdateMessageFragment();
        if (fragment_SearchBLE != null) {
            fragment_SearchBLE.setBluetoothEnabled(true);
        }
        if (fragment_SearchBLE != null && mActivity != null && fragment_SearchBLE.isVisible()) {
            scanBLEDevice();
        }
    }

    @Override
    public void onBluetoothDisabled() {
        mMessageFragmentController.pushMessage(R.string.please_turn_on_bluetooth);
        mMessageFragmentController.UpdateMessageFragment();
        if (fragment_SearchBLE != null) {
            fragment_SearchBLE.setBluetoothEnabled(false);
        }
        toggleSearchBLEFragment(SEARCH_BTDEVICE_TOGGLEMODE_HIDE);
    }

    /**
     * Hiding commits with state loss allowed, so it also runs after the state is saved, and pops
     * the entry added when showing. Showing adds that entry, so a back press hides the list again,
     * and then starts a scan. Example: TOGGLE while visible hides, and TOGGLE while hidden shows
     * and scans.
     */
    private void toggleSearchBLEFragment(int mode) {
        if (fragment_SearchBLE == null || mActivity == null) {
            return;
        }
        FragmentManager fm = mActivity.getSupportFragmentManager();
        if (mode == SEARCH_BTDEVICE_TOGGLEMODE_TOGGLE && fragment_SearchBLE.isVisible() || mode == SEARCH_BTDEVICE_TOGGLEMODE_HIDE) {
            fm.beginTransaction().hide(fragment_SearchBLE).commitAllowingStateLoss();
            fm.popBackStack(BACK_STACK_SHOW_SEARCH_BLE_FRAG,FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        else if (mode == SEARCH_BTDEVICE_TOGGLEMODE_TOGGLE && !fragment_SearchBLE.isVisible() ||  mode == SEARCH_BTDEVICE_TOGGLEMODE_SHOW) {
            fm.beginTransaction().show(fragment_SearchBLE).addToBackStack(BACK_STACK_SHOW_SEARCH_BLE_FRAG).commit();
            scanBLEDevice();
        }
    }

    /**
     * Both scans filter on the device's custom service UUID; auto reconnection selects the
     * continuous scan.
     */
    private void scanBLEDevice() {
        if (mAutoReconnection) {
            fragment_BLE.activateContinuousDeviceScan(APPADMMDevice.UUID_CUSTOM_SERVICE.toString());
        }
        else {
            fragment_BLE.activateDeviceScan(APPADMMDevice.UUID_CUSTOM_SERVICE.toString());
        }
    }

    /**
     * Creates a BTDeviceHandler for the APPADMMDevice and connects it through BLEFragment.
     * The device is removed from the search list and the search fragment is hidden.
     */
    private void connectDMM(final DeviceInformation device, boolean downloadAfterConnection) {
        if (fragment_BLE == null) {
            return;
        }
        final BTDeviceHandler DMMHandler;
        // The handler is tied to APPADMMDevice by class name, and downloadAfterConnection becomes
        // its initial download mode, which decides whether reading starts once the model is
        // reported.
        DMMHandler = new BTDeviceHandler(fragment_BLE, APPADMMDevice.class.getName(), downloadAfterConnection);
        DMMHandler.setDeviceAddress(device.deviceAddress);
        DMMHandler.setDeviceName(device.deviceName);

        fragment_BLE.connectDevice(DMMHandler);
        if (fragment_SearchBLE != null) {
            fragment_SearchBLE.removeDevice(device.deviceAddress);
            toggleSearchBLEFragment(SEARCH_BTDEVICE_TOGGLEMODE_HIDE);
        }
    }

    /**
     * Stop the app recording of the device and call BLEFragment.disconnectDevice to disconnect the remote APPADMM device
     */
    @Override
    public void disconnectDMM(String deviceAddress) {
        // The device leaves the recording set first, even when no handler exists for the address.
        mControlViewModel.removeRecordByApp(deviceAddress);
        BLEFragment.BLEHandler handler;
        handler = fragment_BLE.findBTHandlerByAddress(deviceAddress);
        if (handler != null) {
            fragment_BLE.disconnectDevice(handler);
        }
    }

    /**
     * Enter recording name from AlertDialog
     * Call BTDeviceHandler.downloadDatalog if DMM device connected, otherwise connect first
     */
    private void downloadDataLog(final String deviceAddress, final String deviceName) {
        if (mActivity == null) {
            return;
        }

        final EditText edittext = new EditText(mActivity);
        edittext.setSingleLine();
        edittext.setText(String.format(Locale.getDefault(), "%s-%s", deviceName, mActivity.getString(R.string.data_log)));
        new AlertDialog.Builder(mActivity)
                .setTitle(deviceName)
                .setMessage(mActivity.getString(R.string.enter_recording_name))
                .setView(edittext)
                .setPositiveButton(mActivity.getString(R.string.ok), (dialog, which) -> {
                    if (fragment_SearchBLE != null) {
                        fragment_SearchBLE.removeDevice(deviceAddress);
                    }
                    DMMFragment frag=(DMMFragment)mActivity.getSupportFragmentManager().findFragmentByTag(deviceAddress);
                    if (frag != null) {
                        frag.setDownloadMsg(mActivity.getString(R.string.prepare_to_download));
                    }
                    if (fragment_BLE != null) {
                        BTDeviceHandler handler;
                        handler = (BTDeviceHandler) fragment_BLE.findBTHandlerByAddress(deviceAddress);
                        if (handler == null) {
                            connectDMM(new DeviceInformation(deviceName, deviceAddress), true);
                            handler = (BTDeviceHandler) fragment_BLE.findBTHandlerByAddress(deviceAddress);
                        }
                        handler.downloadDatalog(edittext.getText().toString());
                    }
                })
                .setNegativeButton(mActivity.getString(R.string.cancel), (dialog, which) -> scanBLEDevice())
                .setOnCancelListener(dialog -> scanBLEDevice())
                .show();
    }

    /**
     * Enter recording name from AlertDialog
     * Call BTDeviceHandler.downloadAutoSave if DMM device connected, otherwise connect first
     */
    private void downloadAutoSave(final String deviceAddress, final String deviceName) {
        if (mActivity == null) {
            return;
        }
        final EditText edittext = new EditText(mActivity);
        edittext.setSingleLine();
        edittext.setText(String.format(Locale.getDefault(), "%s-%s", deviceName,mActivity.getString(R.string.auto_save)));
        new AlertDialog.Builder(mActivity)
                .setTitle(deviceName)
                .setMessage(mActivity.getString(R.string.enter_recording_name))
                .setView(edittext)
                .setPositiveButton(mActivity.getString(R.string.ok), (dialog, which) -> {
                    if (fragment_BLE != null) {
                        fragment_SearchBLE.removeDevice(deviceAddress);
                    }
                    DMMFragment frag=(DMMFragment)mActivity.getSupportFragmentManager().findFragmentByTag(deviceAddress);
                    if (frag != null) {
                        frag.setDownloadMsg(mActivity.getString(R.string.prepare_to_download));
                    }
                    if (fragment_BLE != null) {
                        BTDeviceHandler handler;
                        handler = (BTDeviceHandler) fragment_BLE.findBTHandlerByAddress(deviceAddress);
                        if (handler == null) {
                            connectDMM(new DeviceInformation(deviceName, deviceAddress), true);
                            handler = (BTDeviceHandler) fragment_BLE.findBTHandlerByAddress(deviceAddress);
                        }
                        handler.downloadAutoSave(edittext.getText().toString());
                    }
                })
                .setNegativeButton(mActivity.getString(R.string.cancel), (dialog, which) -> scanBLEDevice())
                .setOnCancelListener(dialog -> scanBLEDevice())
                .show();
    }

    /**
     * Adds the fragment with the device address as its tag, the key every other lookup here uses;
     * an existing fragment only gets the new name. The menu is refreshed because its items depend
     * on the device count.
     */
    private void NewDMMFragment(final String deviceAddress, String deviceName, boolean downloading) {
        if (mActivity == null) {
            return;
        }
        FragmentManager fm = mActivity.getSupportFragmentManager();
        DMMFragment frag = (DMMFragment) fm.findFragmentByTag(deviceAddress);
        if (frag == null) {
            frag = DMMFragment.newInstance(deviceAddress, deviceName, this, mLineChartRefreshSpeed, downloading);
            fm.beginTransaction().add(R.id.scroll_Layout, frag, deviceAddress).commit();
        }
        else {
            frag.setDeviceName(deviceName);
        }
        if (mActivity != null)
            mActivity.invalidateOptionsMenu();
    }

    private void RemoveDMMFragment(String deviceAddress) {
        if (mActivity == null || mStop) {   // Don't perform fragment transactions after onSaveInstanceState.
            return;
        }
        FragmentManager fm = mActivity.getSupportFragmentManager();
        Fragment frag = fm.findFragmentByTag(deviceAddress);
        if (frag != null) {
            fm.beginTransaction().remove(frag).commit();
        }
        // Refreshes the menu so its bulk actions follow the new device count.
        if (mActivity != null)
            mActivity.invalidateOptionsMenu();
    }

    @Override
    public void updateInstrumentName(String deviceAddress, String deviceName) {
        mSQLiteDAO.updateInstrumentName(deviceAddress, deviceName);
        DeviceInformation device = mInstrumentViewModel.findDeviceInformation(deviceAddress);
        if (device != null) {
            device.deviceName = deviceName;
        }
    }

    public void removeInstrumentInformation(String deviceAddress) {
        mSQLiteDAO.removeInstrument(deviceAddress);
    }

    @Override
    public void setBluetoothDeviceName(String deviceAddress, String deviceName) {
        BTDeviceHandler handler = (BTDeviceHandler) fragment_BLE.findBTHandlerByAddress(deviceAddress);
        handler.setBluetoothDeviceName(deviceName);
    }

    private void DMMFragment_SetReading(String deviceAddress, ReadingInfo reading) {
        if (mActivity == null) {
            return;
        }
        // Readings for an address without a fragment are dropped.
        DMMFragment frag=(DMMFragment)mActivity.getSupportFragmentManager().findFragmentByTag(deviceAddress);
        if(frag != null) {
            frag.setMainReading(reading);
        }
    }

    // Fragment modes: 1 = downloading, 2 = reading
    private void DMMFragment_SetDownloadProgress(String deviceAddress, final long recordingID, int totalRecordingAmount, int count, boolean downloadMode) {
        if (mActivity == null) {
            return;
        }
        DMMFragment frag = (DMMFragment) mActivity.getSupportFragmentManager().findFragmentByTag(deviceAddress);
        if (frag == null) {
            return;
        }
        // The first progress message switches the fragment into download mode.
        if (!frag.isDownloadMode()) {
            frag.switchFragmentMode(1);
        }
        frag.setDownloadProgress(totalRecordingAmount, count);
        if (totalRecordingAmount == 0) {                                    // no total amount reported yet
            return;
        }
        // Example: a count of 3 out of 10 appends " ...3 / 10" to the data-log or auto-save label.
        String strProgress = " ..." + count + " / " + totalRecordingAmount;
        if (downloadMode) {
            frag.setDownloadMsg(mActivity.getString(R.string.downloading_data_log) + strProgress);
        }
        else {
            frag.setDownloadMsg(mActivity.getString(R.string.downloading_auto_save) + strProgress);
        }
        // The download is complete only when count equals the total. Then the fragment returns to
        // reading mode, live readings restart, and the dialog's OK cancels the notification whose
        // id is the recording id narrowed to int.
        if (totalRecordingAmount != count) {
            return;
        }
        // get recording completely
        frag.switchFragmentMode(2);
        BTDeviceHandler handler = (BTDeviceHandler) fragment_BLE.findBTHandlerByAddress(deviceAddress);
        handler.getReadingContinuously();
        new AlertDialog.Builder(mActivity)
                .setTitle(handler.getDeviceName())
                .setMessage(mActivity.getString(R.string.download_completely))
                .setPositiveButton(mActivity.getString(R.string.ok), (dialog, which) -> {
                    NotificationManager mNotificationManager = (NotificationManager)mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
                    mNotificationManager.cancel((int)recordingID);
                })
                .show();
    }

    private void DMMFragment_OnRecordingByApp(String deviceAddress, final long recordingID) {

        // Only when addRecordByApp returns true is the fragment put into recording mode.
        // resumeRecording runs for every reading but posts a blinker only when none is scheduled.
        if (mControlViewModel.addRecordByApp(deviceAddress)){
            DMMFragment frag = (DMMFragment)mActivity.getSupportFragmentManager().findFragmentByTag(deviceAddress);
            if (frag != null) {
                frag.setRecordingMode(true);
            }
        }
        resumeRecording();
    }

    private void DMMFragment_OnStopRecordingByApp(String deviceAddress) {
        // The device's stop report only updates the fragment; the recording set entry is cleared
        // by stopRecording.
        if (mActivity == null) {
            return;
        }
        DMMFragment frag = (DMMFragment)mActivity.getSupportFragmentManager().findFragmentByTag(deviceAddress);
        if (frag != null) {
            frag.stopRecording();
        }
    }

    /**
     * Posts the blinker at most once and refreshes the menu, whose stop-all and record-all items
     * depend on the recording count.
     */
    private void resumeRecording() {
        if (mRecordingIconRunnable == null) {
            mRecordingIconRunnable = new RecordingIconRunnable();
            mRecordingIconHandler.post(mRecordingIconRunnable);
            if (mActivity != null) {
                mActivity.invalidateOptionsMenu();
            }
        }
    }

    /**
     * Only stops the blinker; the recording set is left as it is.
     */
    private void pauseRecording() {
        if (mRecordingIconRunnable != null) {
            mRecordingIconHandler.removeCallbacks(mRecordingIconRunnable);
            mRecordingIconRunnable = null;
        }
    }

    /**
     * Each run flips the icon of every recording device and reposts itself after 500 ms while any
     * recording remains. With none left, it returns without reposting.
     */
    private class RecordingIconRunnable implements Runnable {
        private int mIconShown = View.INVISIBLE;
        public void run() {
            if (mActivity == null) {
                return;
            }
            if (mControlViewModel.getRecordByAppCount() != 0) {
                FragmentManager fm = mActivity.getSupportFragmentManager();
                DMMFragment frag;
                // The first run turns the icons visible, because the field starts INVISIBLE.
                mIconShown = mIconShown == View.INVISIBLE ? View.VISIBLE:View.INVISIBLE;

                for (Iterator<String> iter = mControlViewModel.getRecordByAppIterator(); iter.hasNext(); ) {
                    frag = (DMMFragment)fm.findFragmentByTag(iter.next());
                    if (frag != null) {
                        frag.setRecordingImageVisibility(mIconShown);
                    }
                }
                mRecordingIconHandler.postDelayed(mRecordingIconRunnable, RECORDING_ICON_FLASH_TIMEBASE);
            }
        }
    }

    private void DMMFragment_SetHarmonics(String deviceAddress, float thd, float []harmonics) {
        if (mActivity == null) {
            return;
        }
        DMMFragment frag = (DMMFragment) mActivity.getSupportFragmentManager().findFragmentByTag(deviceAddress);
        if (frag == null) {
            return;
        }
        // Harmonics switch a fragment still in download mode back to reading mode.
        if (frag.isDownloadMode()) {
            frag.switchFragmentMode(2);
        }
        frag.setHarmonics(thd, harmonics);
    }

    /**
     * Called on each MSG_ON_DMM_INFORMATION after the stored model has been updated.
     */
    private void DMMFragment_SetModelID(String deviceAddress, int modelID) {
        if (mActivity == null) {
            return;
        }
        DMMFragment frag=(DMMFragment)mActivity.getSupportFragmentManager().findFragmentByTag(deviceAddress);
        if (frag != null) {
            frag.setDeviceModel(modelID);
        }
    }

    private void DMMFragment_ShowErrMsg(String deviceAddress, String errorMsg){
        if (mActivity == null) {
            return;
        }
        DMMFragment frag=(DMMFragment)mActivity.getSupportFragmentManager().findFragmentByTag(deviceAddress);
        if (frag != null) {
            frag.setErrorMsg(errorMsg);
        }
    }

    @Override
    public void stopDownloading(String deviceAddress) {
        if (mActivity == null) {
            return;
        }
        DMMFragment frag = (DMMFragment)mActivity.getSupportFragmentManager().findFragmentByTag(deviceAddress);
        if (frag != null) {
            frag.switchFragmentMode(2);
        }
        BTDeviceHandler handler = (BTDeviceHandler) fragment_BLE.findBTHandlerByAddress(deviceAddress);
        if (handler != null) {
            handler.stopDownloadRecording();
        }
    }

    @Override
    public void checkDeviceAvailable(String deviceAddress) {
        if (mDemoController != null && mDemoController.isDemoDMMFragment(deviceAddress)) {
            return;
        }
        if (fragment_BLE.findBTHandlerByAddress(deviceAddress) == null) {
            RemoveDMMFragment(deviceAddress);
        }
    }

    @Override
    public void stopGettingReading(String deviceAddress) {
        // Asks the device to stop continuous reading without changing the handler's download mode.
        BTDeviceHandler handler= (BTDeviceHandler)fragment_BLE.findBTHandlerByAddress(deviceAddress);
        if (handler != null) {
            handler.stopGetReading();
        }
    }

    @Override
    public void startDownloadDataLog(final String deviceAddress, final String deviceName) {
        // Entry point from a DMMFragment; it runs the same name dialog as the search list's
        // action.
        downloadDataLog(deviceAddress, deviceName);
    }

    @Override
    public void startDownloadAutoSave(final String deviceAddress, final String deviceName) {
        downloadAutoSave(deviceAddress, deviceName);
    }

    @Override
    public void startToRecord(String deviceAddress, String recordingName) {
        // Adds the device to the recording set before sending the start, so the blinker and the
        // menu count it even when no handler is found.
        mControlViewModel.addRecordByApp(deviceAddress);

        BTDeviceHandler handler;
        handler = (BTDeviceHandler) fragment_BLE.findBTHandlerByAddress(deviceAddress);
        if (handler != null) {
            handler.startToRecordByApp(recordingName);
        }
        if (mControlViewModel.getRecordByAppCount() != 0){
            resumeRecording();
        }

    }

    @Override
    public void stopRecording(String deviceAddress) {
        BTDeviceHandler handler;
        handler = (BTDeviceHandler) fragment_BLE.findBTHandlerByAddress(deviceAddress);
        if (handler != null) {
            handler.stopRecordingByApp();
        }
        mControlViewModel.removeRecordByApp(deviceAddress);

        if (mControlViewModel.getRecordByAppCount() == 0) {
            mRecordingIconHandler.removeCallbacks(mRecordingIconRunnable);
            mRecordingIconRunnable = null;
        }
        if (mActivity != null) {
            // Refreshes the menu because stop-all and record-all depend on the recording count.
            mActivity.invalidateOptionsMenu();
            DMMFragment dmm_frag = (DMMFragment) mActivity.getSupportFragmentManager().findFragmentByTag(deviceAddress);
            if (dmm_frag != null) {
                dmm_frag.setRecordingMode(false);
                dmm_frag.setRecordingImageVisibility(View.INVISIBLE);
            }
        }
    }

}
