/*
 * Drives one APPA-protocol multimeter over Bluetooth LE. It finds the custom GATT service, turns
 * on notifications, and then runs a one-command-at-a-time exchange: each write sets the protocol's
 * waiting flag and a countdown, and each notification is parsed and answered with the next
 * command. Client requests arrive in handleMessage, and results go back as messages whose Bundles
 * are keyed by the STR_ constants. Besides live readings and harmonics, it downloads stored
 * data-log or auto-save readings block by block into a SQLite record with a progress notification,
 * records live readings on a timer, renames the device through a handshake, and steps through a
 * firmware update with an OTAExecutor. Downloads and app recording share mRecordsListID,
 * mNotificationID and the notification builder.
 */
package com.sylavo.app.appaconnect;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.sylavo.lib.ble.BLEService;
import com.sylavo.lib.ble.BTDevice;
import com.sylavo.lib.ble.BTDeviceCallback;
import com.sylavo.lib.protocol.APPAProtocol;
import com.sylavo.lib.protocol.AutoSaveReceiver;
import com.sylavo.lib.protocol.CommonOTAExecutor;
import com.sylavo.lib.protocol.DataLogReceiver;
import com.sylavo.lib.protocol.OTAExecutor;
import com.sylavo.lib.protocol.ReadingInfo;
import com.sylavo.lib.protocol.ReadingReceiver;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.UUID;

/**
 * Overrides the BTDevice GATT callbacks and uses its sendMessage, setCharacteristicNotification,
 * mBluetoothGatt, mContext and mMessenger.
 */
public class APPADMMDevice extends BTDevice {

    private static final String TAG = APPADMMDevice.class.getSimpleName();

    //***************** Message to Client Table ***********************
    /* Get */
    public static final int MSG_GET_DMM_INFORMATION = 12289;
    /**
     * These request codes, together with MSG_GET_DMM_INFORMATION above, are the msg.what values
     * that handleMessage switches on; it ignores any other value.
     */
    public static final int MSG_GET_READING = 12290;
    public static final int MSG_GET_READING_CONTINUOUSLY = 12291;
    public static final int MSG_STOP_READING_CONTINUOUSLY = 12292;
    public static final int MSG_GET_DATA_LOG = 12293;
    public static final int MSG_GET_AUTO_SAVE = 12294;
    public static final int MSG_STOP_DOWNLOADING_RECORDING = 12295;
    public static final int MSG_SET_BLUETOOTH_NAME = 12296;
    public static final int MSG_START_RECORD_BY_APP = 12297;
    public static final int MSG_STOP_RECORDING_BY_APP = 12298;
    public static final int MSG_START_OTA_PROCEDURE    = 12299;

    /* Response */
    public static final int MSG_ON_DMM_INFORMATION = 16385;
    /**
     * Response codes go to the client through sendMessage. Those for information, readings, data
     * logs and auto-saves carry a Bundle keyed by the STR_ constants, while MSG_ON_WRONG_DEVICE
     * and MSG_ON_START_UPGRADE are sent without one.
     */
    public static final int MSG_ON_DMM_READING = 16386;
    public static final int MSG_ON_DMM_DATA_LOG = 16389;
    public static final int MSG_ON_DATA_LOG_ERROR = 16390;
    public static final int MSG_ON_DMM_AUTO_SAVE = 16391;
    public static final int MSG_ON_AUTO_SAVE_ERROR = 16392;
    public static final int MSG_ON_RECORDING_NEW_READING_BY_APP = 16393;
    public static final int MSG_ON_STOP_RECORD_BY_APP = 16394;
    public static final int MSG_ON_DMM_NAME_CHANGED = 16388;
    public static final int MSG_ON_WRONG_DEVICE = 16387;
    public static final int MSG_ON_DMM_HARMONICS = 16395;
    public static final int MSG_ON_START_UPGRADE = 16396;

    /**
     * sendDownloadErrorMessage puts these under STR_ERROR_CODE: the first when the link drops
     * during a download, the second when the meter reports no stored readings.
     */
    public static final int ERROR_CODE_DISCONNECTED = 36865;
    public static final int ERROR_CODE_NO_DATA = 36866;

    /**
     * Bundle keys shared with the client. STR_RECORDING_NAME, STR_BLUETOOTH_NAME, STR_RECORD_EVERY
     * and STR_FIRMWARE_PATH are read from requests; the others used in this class are written into
     * responses.
     */
    public static final String STR_MODEL_NAME = "ModelName";
    public static final String STR_SERIAL_NUMBER = "Serial";
    public static final String STR_FIRMWARE_REVISION = "FirmwareRevision";
    public static final String STR_MODEL_ID = "ModelID";
    public static final String STR_BYTE_ARRAY = "ByteArray";
    public static final String STR_MAIN_READING = "MainReading";
    public static final String STR_SUB_READING = "SubReading";
    public static final String STR_ERROR_CODE = "ErrorCode";
    public static final String STR_RECORDING_ID = "RecordingID";
    public static final String STR_RECORDING_NAME = "RecordName";
    public static final String STR_DATALOG_RATE = "DataLogRate";
    public static final String STR_RECORDING_COUNT = "RecordingCount";
    public static final String STR_RECORDING_AMOUNT = "RecordingAmount";
    public static final String STR_BLUETOOTH_NAME = "BluetoothName";
    public static final String STR_FUNCTION = "Function";
    public static final String STR_RANGE = "Range";
    public static final String STR_MAIN_UNIT = "MainUnit";
    public static final String STR_SUB_UNIT = "SubUnit";
    public static final String STR_RECORD_EVERY = "RecordEvery";
    public static final String STR_HARMONICS = "Harmonics";
    public static final String STR_THD = "THD";
    public static final String STR_FIRMWARE_PATH = "FirmwarePath";

    //*************************************************************
    public static final UUID UUID_CUSTOM_SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    /**
     * All four UUIDs use the Bluetooth base UUID with 16-bit short ids. Notifications on the read
     * characteristic carry the meter's replies, and commands are written to the write
     * characteristic. The setting characteristic is optional and, when present, carries the rename
     * handshake.
     */
    public static final UUID UUID_CUSTOM_READ_CHARACTERISTIC = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_CUSTOM_WRITE_CHARACTERISTIC = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_CUSTOM_SETTING_CHARACTERISTIC = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");

    /**
     * Two-byte header of the rename command; startWriteBluetoothName appends the name's characters
     * after it.
     */
    private static final byte[] BLE_SET_BLUETOOTH_NAME_CMD = {(byte) 0x87, 0x00};
    /**
     * Written to the setting characteristic before a rename. The device answers on that same
     * characteristic, and processCharacteristic compares the answer byte for byte with
     * BLE_SETTING_PASSWORD_RESPONSE.
     */
    private static final byte[] BLE_SETTING_PASSWORD_CMD = {'p', '0', '0', '0', '0'};
    private static final byte[] BLE_SETTING_PASSWORD_RESPONSE = {'S', 'u', 'c', 'c', 'e', 's', 's', 'f', 'u', 'l', '!', '\r', '\n'};

    /**
     * Counted in calls to isResponseTimeout, not in time units. Each call lowers mWaitingResponse
     * by one, so a reply counts as overdue on the second call after a write.
     */
    private static final int DEFAULT_RESPONSE_TIMEOUT = 2;
    /**
     * Number of resends allowed before a timeout is reported; with 3, a command goes out up to
     * four times in all.
     */
    private static final int DEFAULT_MAX_WAITING_RESPONSE_LOOP = 3;
    /**
     * Countdown set by every write method. It is cleared to 0 when a usable reply is parsed or an
     * OTA response is handled, and 0 means no reply is being timed.
     */
    private int mWaitingResponse = 0;
    /**
     * Resends made so far for the current command. It is reset by a usable reply and again when
     * the limit is reached.
     */
    private int mWaitingResponseLoop = 0;
    /**
     * True only after the read characteristic's notification has been confirmed as enabled. The
     * reading, harmonics, download, OTA and password writers refuse to send until then, and
     * disconnection clears it.
     */
    private boolean mTransmissionAvailable = false;

    /**
     * Holds the receive buffer, the waiting-for-response flag and the last control code. Together
     * these decide how each notification is read and which command is resent on timeout.
     */
    private APPAProtocol mProtocol = new APPAProtocol();

    private BluetoothGattCharacteristic customReadCharacteristic;
    private BluetoothGattCharacteristic customWriteCharacteristic;
    private BluetoothGattCharacteristic customSettingCharacteristic;

    /**
     * Raised while a rename is in flight, so the descriptor and write callbacks know whether to
     * continue or finish it.
     */
    private boolean bIsSettingBluetoothName = false;
    /**
     * When true, each parsed reading reply triggers the next reading or harmonics command, which
     * forms the continuous polling loop.
     */
    private boolean bGetReadingContinuously = false;
    private Notification mDownloadNotification = null;
    private Notification.Builder mNotificationBuilder = null;
    private int mNotificationID = 0;
    /**
     * A download requested before transmission is available stays pending here.
     * startDownloadReading picks it up after the information reply arrives.
     */
    private boolean mDataLogDownloadPending = false;
    private boolean mAutoSaveDownloadPending = false;
    /**
     * Id of the SQLite record being filled by a download or by app recording. -1 means none, and
     * createNewRecord returning -1 is treated as a failure.
     */
    private long mRecordsListID = -1;
    private String mRecordsListName;
    /**
     * Built by startWriteBluetoothName and sent later by writeBluetoothName, once the handshake
     * allows it.
     */
    private byte[] mSettingNameCmd;
    /**
     * Non-null while a data-log or auto-save download is active. isDownloadRecords tests it, so
     * setting it to null is how a download is abandoned.
     */
    private ReadingReceiver mReadingReceiver;
    private SQLiteDAO mSQLiteDAO = null;

    /**
     * Non-null exactly while app recording runs; isRecordingByApp tests it.
     */
    private Runnable mRecordByAppRunnable;
    /**
     * Milliseconds between recorded readings; startToRecord overwrites this value.
     */
    private int mRecordByAppInterval = 1;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this object, so
     * recording ticks run on that thread.
     */
    private Handler mRecordByAppHandler = new Handler();

    /**
     * Non-null while a firmware update runs; writeOTACMD and processOTAProcedure clear it when the
     * procedure ends.
     */
    private OTAExecutor mOTAExecutor;

    @Override
    public boolean connectBTDevice(Context context, BluetoothDevice device, Messenger messenger, BTDeviceCallback callback) {
        // Created before super connects, so it already exists when GATT callbacks started by this
        // connection use it.
        mSQLiteDAO = new SQLiteDAO(context);
        return super.connectBTDevice(context, device, messenger, callback);
    }

    /**
     * Closes out an unfinished download before clearing state. An empty record is deleted, the
     * notification is finalized and the client gets ERROR_CODE_DISCONNECTED. Both of those calls
     * read mReadingReceiver, so they must run before it is set to null.
     */
    protected void onGattDisconnected()
    {
        if(mReadingReceiver != null){
            if(mReadingReceiver.isTransmissionCompleted() == false){
                // Do not keep an empty recording in the database.
                if(mReadingReceiver.getReadingCount() == 0){
                    mSQLiteDAO.removeRecord(mRecordsListID);
                }
                createDownloadNotification(true);
                sendDownloadErrorMessage(ERROR_CODE_DISCONNECTED);
            }

            mReadingReceiver = null;
        }
        // Runs before mRecordsListID is reset, because stopRecording reports the current record id
        // to the client.
        stopRecording();

        mTransmissionAvailable = false;
        bGetReadingContinuously = false;
        mRecordsListID = -1;
        // Resetting the protocol here keeps the next connection from inheriting this link's buffer
        // and waiting state.
        mProtocol.reset();

        super.onGattDisconnected();
    }

    /**
     * Accepts the device only if the custom service has both a read and a write characteristic;
     * otherwise all three references are cleared and MSG_ON_WRONG_DEVICE is sent. When the setting
     * characteristic exists, its notification is enabled first and onGattDescriptorWrite enables
     * the read notification afterwards, so only one descriptor write is outstanding at a time.
     */
    protected void onGattServicesDiscovered()
    {
        final  BluetoothGattService  mBluetoothGattService = getBluetoothGatt().getService(UUID_CUSTOM_SERVICE);
        if (mBluetoothGattService != null) {
            customReadCharacteristic = mBluetoothGattService.getCharacteristic(UUID_CUSTOM_READ_CHARACTERISTIC);
            customWriteCharacteristic = mBluetoothGattService.getCharacteristic(UUID_CUSTOM_WRITE_CHARACTERISTIC);
            customSettingCharacteristic = mBluetoothGattService.getCharacteristic(UUID_CUSTOM_SETTING_CHARACTERISTIC);
            if ((customReadCharacteristic != null) && (customWriteCharacteristic != null)) {
                setDiscoveredServiceFlag(true);
                if (customSettingCharacteristic != null) {
                    if (!setCharacteristicNotification(UUID_CUSTOM_SERVICE, UUID_CUSTOM_SETTING_CHARACTERISTIC, true)) {
                        customReadCharacteristic = null;
                        customWriteCharacteristic = null;
                        customSettingCharacteristic = null;
                        sendMessage(MSG_ON_WRONG_DEVICE);
                    }
                } else {
                    if (!setCharacteristicNotification(UUID_CUSTOM_SERVICE, UUID_CUSTOM_READ_CHARACTERISTIC, true)) {
                        customReadCharacteristic = null;
                        customWriteCharacteristic = null;
                        customSettingCharacteristic = null;
                        sendMessage(MSG_ON_WRONG_DEVICE);
                    }
                }
            } else {
                customReadCharacteristic = null;
                customWriteCharacteristic = null;
                customSettingCharacteristic = null;
                sendMessage(MSG_ON_WRONG_DEVICE);
            }
        } else {
            sendMessage(MSG_ON_WRONG_DEVICE);
        }
    }

    /**
     * Explicit reads and notifications both go through processCharacteristic before the base class
     * sees them.
     */
    protected void onGattCharacteristicRead(final BluetoothGattCharacteristic characteristic)
    {
        processCharacteristic(characteristic);
        super.onGattCharacteristicRead(characteristic);
    }

    /**
     * Notifications take the same parsing path as reads.
     */
    protected void onGattCharacteristicChanged(final BluetoothGattCharacteristic characteristic)
    {
        processCharacteristic(characteristic);
        super.onGattCharacteristicRead(characteristic);
    }

    /**
     * A completed write on the write or setting characteristic ends a rename only while
     * bIsSettingBluetoothName is raised. The password write happens before writeBluetoothName
     * raises that flag, so its completion does not end the rename early.
     */
    protected void onGattCharacteristicWrite(BluetoothGattCharacteristic characteristic)
    {
        if(characteristic.getUuid().equals(UUID_CUSTOM_WRITE_CHARACTERISTIC) || characteristic.getUuid().equals(UUID_CUSTOM_SETTING_CHARACTERISTIC)){
            if(bIsSettingBluetoothName)
                endWriteBluetoothName();
        }
        super.onGattCharacteristicWrite(characteristic);
    }

    /**
     * Second half of the notification setup begun in onGattServicesDiscovered: once the setting
     * characteristic's descriptor is written, the read characteristic's notification is enabled.
     * For the read characteristic, the enable value opens transmission and asks for device
     * information. The disable value continues a rename on devices without a setting
     * characteristic.
     */
    protected void onGattDescriptorWrite(final BluetoothGattDescriptor  descriptor){
        if(descriptor.getCharacteristic().getUuid().equals(UUID_CUSTOM_SETTING_CHARACTERISTIC)){
            if(!setCharacteristicNotification(UUID_CUSTOM_SERVICE, UUID_CUSTOM_READ_CHARACTERISTIC, true)) {
                customReadCharacteristic = null;
                customWriteCharacteristic = null;
                customSettingCharacteristic = null;
                sendMessage(MSG_ON_WRONG_DEVICE);
            }
        }
        else if(descriptor.getCharacteristic().getUuid().equals(UUID_CUSTOM_READ_CHARACTERISTIC)){
            byte[] descriptorByte = descriptor.getValue();
            if(descriptorByte.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)){

                mTransmissionAvailable = true;
                // The reply to this information command is what starts a pending download, through
                // the download branch of processCharacteristic.
                writeDmmInformationCMD();
            }else if(descriptorByte.equals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)){
                if(bIsSettingBluetoothName)
                    writeBluetoothName();
            }
        }
    }

    /**
     * Worked example: after a write, mWaitingResponse is 2. The first call lowers it to 1 and
     * returns false. The second lowers it to 0, raises mWaitingResponseLoop to 1 and resends,
     * which sets it back to 2, so false is returned. After the third resend, the next expiry
     * resets the loop count and returns true. If the last control code has no resend case, or the
     * resend is refused, mWaitingResponse stays 0 and true comes back at once.
     */
    public boolean isResponseTimeout() {
        // Override BTDevice method
        if(mWaitingResponse != 0){
            mWaitingResponse--;
            if(mWaitingResponse == 0){
                Log.e(TAG, "Time out: " + mWaitingResponseLoop + ", Last Control Code: " + mProtocol.getLastControlCode());
                // Resend the last command until the retry limit is reached.
                if(mWaitingResponseLoop != DEFAULT_MAX_WAITING_RESPONSE_LOOP){
                    mWaitingResponseLoop++;

                    Log.e(TAG, "Resend command " + mProtocol.getModelName());
                    // The waiting flag and the buffer must be cleared first, because every write
                    // method sends only while the protocol is not waiting.
                    mProtocol.setWaitingForResponse(false);
                    mProtocol.clearReceivingBuffer();
                    switch (mProtocol.getLastControlCode()){
                        case APPAProtocol.APPACMD_CONTROL_CODE_READING:{
                            writeReadingCMD();
                        }
                        break;

                        case APPAProtocol.APPACMD_CONTROL_CODE_HARMONICS:{
                            writeHarmonicsCMD();
                        }
                        break;

                        case APPAProtocol.APPACMD_CONTROL_CODE_READ_EEPROM:{
                            writeReadingReceivingCMD();
                        }
                        break;

                        case APPAProtocol.APPACMD_CONTROL_CODE_INFORMATION:{
                            writeDmmInformationCMD();
                        }
                        break;
                    }

                    return(mWaitingResponse == 0);
                }else{
                    // Retry limit reached: report the timeout.
                    mWaitingResponseLoop = 0;
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Besides the base class's own test, the device counts as background while a download is
     * pending or active or while app recording runs.
     */
    public boolean isBackgroundDevice() {
        return (super.isBackgroundDevice() || isDownloadRecords() || isRecordingByApp());
    }

    private boolean isDownloadRecords() {
        return (mDataLogDownloadPending || mAutoSaveDownloadPending || (mReadingReceiver != null));
    }

    /**
     * Fills the Bundle from the information the protocol holds after parsing the information
     * reply.
     */
    private void sendMessage_OnDMMInformation(Bundle  myBundle) {
        myBundle.putString(STR_MODEL_NAME, mProtocol.getModelName());
        myBundle.putString(STR_SERIAL_NUMBER, mProtocol.getSerialNumber());
        myBundle.putString(STR_FIRMWARE_REVISION, mProtocol.getFirmwareRevision());
        myBundle.putInt(STR_MODEL_ID, mProtocol.getModelID());
        sendMessage(MSG_ON_DMM_INFORMATION, myBundle);
    }

    /**
     * Setting-characteristic notifications matter only for the rename handshake.
     * Read-characteristic notifications are appended to the protocol buffer, and
     * analyzeReceivingBuffer reports the status of what has been gathered so far. Usable replies
     * are dispatched on the protocol's last control code, which the write methods set from the
     * command they sent.
     */
    private void processCharacteristic(final BluetoothGattCharacteristic characteristic) {
        Bundle myBundle = new Bundle();

        if ((customSettingCharacteristic != null) && (characteristic.getUuid().equals(UUID_CUSTOM_SETTING_CHARACTERISTIC))) {
            byte[] writeBYTES = characteristic.getValue();

            // The name write starts only on the exact success answer to the password command, and
            // only if no rename write has started yet.
            if(Arrays.equals(writeBYTES, BLE_SETTING_PASSWORD_RESPONSE) && !bIsSettingBluetoothName)
                writeBluetoothName();
        } else if(characteristic.getUuid().equals(UUID_CUSTOM_READ_CHARACTERISTIC)) {
            byte[] readBytes = characteristic.getValue();
            myBundle.putByteArray(STR_BYTE_ARRAY, characteristic.getValue());
            // Raw notification bytes go to the client under MSG_ON_CHARACTERISTIC_READ before any
            // parsing.
            sendMessage(MSG_ON_CHARACTERISTIC_READ, myBundle);

            mProtocol.pushDataToReceivingBuffer(readBytes);
            // A status matched by none of the branches below changes nothing, so the countdown
            // keeps running and isResponseTimeout may resend.
            int errorCode = mProtocol.analyzeReceivingBuffer();

            // A refused harmonics command falls back like a received reply.
            if((errorCode == APPAProtocol.STATUS_RECEIVED) ||
               (errorCode == APPAProtocol.STATUS_GET_EXTRA_DATA) ||
               (errorCode == APPAProtocol.STATUS_NOT_ACCEPTED && mProtocol.getLastControlCode() == APPAProtocol.APPACMD_CONTROL_CODE_HARMONICS)){
                    // A usable reply ends the timeout and the retry count for that command.
                    mWaitingResponseLoop = 0;
                    mWaitingResponse = 0;

                    // While a download is pending or running, readings are not polled. An
                    // information reply is still reported, and an EEPROM reply goes to
                    // processReadEEPROMCMD and returns before the OTA check. A pending download is
                    // started here, which is how a download requested before the link was ready
                    // gets going.
                    if(isDownloadRecords()){
                        switch (mProtocol.getLastControlCode()){
                            case APPAProtocol.APPACMD_CONTROL_CODE_INFORMATION: {
                                sendMessage_OnDMMInformation(myBundle);
                            }
                            break;

                            case APPAProtocol.APPACMD_CONTROL_CODE_READ_EEPROM: {
                                processReadEEPROMCMD();
                                return;
                            }
                        }
                        if((mDataLogDownloadPending || mAutoSaveDownloadPending)){
                            startDownloadReading();
                        }
                    }else {
                        switch (mProtocol.getLastControlCode()) {
                            case APPAProtocol.APPACMD_CONTROL_CODE_INFORMATION: {
                                sendMessage_OnDMMInformation(myBundle);
                            }
                            break;

                            case APPAProtocol.APPACMD_CONTROL_CODE_READING: {
                                myBundle.putParcelable(STR_MAIN_READING, mProtocol.getMainReadingInfo());
                                myBundle.putParcelable(STR_SUB_READING, mProtocol.getSubReadingInfo());

                                // The next command is written before the reading is reported, so
                                // polling goes on whatever the client does with the message. A
                                // harmonics function switches the loop to harmonics requests.
                                if(bGetReadingContinuously){
                                    if(mProtocol.getMainReadingInfo().isHarmonicsFunc())    writeHarmonicsCMD();
                                    else                                                    writeReadingCMD();
                                }

                                sendMessage(MSG_ON_DMM_READING, myBundle);
                            }
                            break;

                            case APPAProtocol.APPACMD_CONTROL_CODE_HARMONICS: {
                                float THD = mProtocol.getTHD();
                                float[] Harmonics = mProtocol.getHarmonics();

                                // A THD of -1 or a null array counts as no harmonics data, which
                                // drops continuous polling back to plain readings. With valid
                                // data, another harmonics request is written at once.
                                if((THD != -1.0F) && (Harmonics != null)){
                                    myBundle.putFloat(STR_THD, THD);
                                    myBundle.putFloatArray(STR_HARMONICS, Harmonics);
                                    sendMessage(MSG_ON_DMM_HARMONICS, myBundle);
                                    writeHarmonicsCMD();
                                }
                                else{
                                    if(bGetReadingContinuously)     writeReadingCMD();
                                }
                            }
                            break;

                            case APPAProtocol.APPACMD_CONTROL_CODE_READ_EEPROM: {
                                if (bGetReadingContinuously) writeReadingCMD();
                            }
                            break;

                            // Outside a download, any other control code restarts the exchange
                            // with a reading command.
                            default: {
                                writeReadingCMD();
                            }
                        }
                    }
                    // A firmware update asked for while a reply was awaited starts here.
                    if (mOTAExecutor != null) writeOTACMD();
            }else if(errorCode == APPAProtocol.STATUS_ACCEPTED) {  // boot response normal code
                switch (mProtocol.getLastControlCode()) {
                    // boot commands: request upgrade, clean app memory, write firmware block, verify firmware image
                    case APPAProtocol.APPACMD_CONTROL_CODE_ENTER_OTA_MODE:
                    case APPAProtocol.APPACMD_CONTROL_CODE_SEND_OTA_INFO:
                    case APPAProtocol.APPACMD_CONTROL_CODE_SEND_FIRMWARE_PACKAGE:
                    case APPAProtocol.APPACMD_CONTROL_CODE_START_UPGRADE: {
                        processOTAProcedure(true);
                    }
                    break;
                }
            }else if(errorCode == APPAProtocol.STATUS_NOT_ACCEPTED) {  // boot response fail code
                switch (mProtocol.getLastControlCode()) {
                    case APPAProtocol.APPACMD_CONTROL_CODE_ENTER_OTA_MODE:
                    case APPAProtocol.APPACMD_CONTROL_CODE_SEND_OTA_INFO:
                    case APPAProtocol.APPACMD_CONTROL_CODE_SEND_FIRMWARE_PACKAGE:
                    case APPAProtocol.APPACMD_CONTROL_CODE_START_UPGRADE: {
                        processOTAProcedure(false);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Passes the device's verdict on the last OTA command to the executor. mWaitingResponse is
     * cleared first so isResponseTimeout stops timing the OTA command it answered.
     */
    private void processOTAProcedure(boolean status)
    {
        if(mOTAExecutor != null){
            mWaitingResponse = 0;
            mOTAExecutor.processOTAResponse(status);
            // An accepted start-upgrade ends the procedure; otherwise the next step goes out, and
            // after a refusal (which resets the executor) writeOTACMD ends it and readings resume.
            if (status && mProtocol.getLastControlCode() == APPAProtocol.APPACMD_CONTROL_CODE_START_UPGRADE) {
                mOTAExecutor = null;
                sendMessage(MSG_ON_START_UPGRADE);
            } else {
                writeOTACMD();
            }
        }
    }

    /**
     * Handles one EEPROM reply of a download. A reading amount of 0 means nothing is stored: the
     * notification, error message and record are cleaned up, and the link is dropped if no client
     * messenger is attached. Otherwise the block's readings are saved, progress is reported and
     * shown, and the next block is requested until the receiver reports the transfer complete.
     */
    private void processReadEEPROMCMD() {
        if(mReadingReceiver != null) {
            mReadingReceiver.processEEPROMBuffer();

            if(mReadingReceiver.getReadingAmount() == 0){
                createDownloadNotification(true);
                // The error is sent while mReadingReceiver is still set, because
                // sendDownloadErrorMessage returns early without one.
                sendDownloadErrorMessage(ERROR_CODE_NO_DATA);

                mReadingReceiver = null;
                mSQLiteDAO.removeRecord(mRecordsListID);
                mRecordsListID = -1;
                if(mMessenger == null)      disconnectBTDevice();
            }else {
                ArrayList<ReadingInfo> ReadingsArray = mReadingReceiver.getReadings();
                // A reply that yields no readings leaves the stored readings untouched. For a data
                // log, it stores the receiver's rate as the record's time offset instead.
                if(ReadingsArray.size() == 0){
                    // Update record in database.
                    if(mReadingReceiver instanceof DataLogReceiver){
                        DataLogReceiver dataLogReceiver = ((DataLogReceiver) mReadingReceiver);
                        mSQLiteDAO.updateRecordTimeOffset(mRecordsListID, dataLogReceiver.getDataLogRate());
                    }
                }else {
                    // Update record in database.
                    mSQLiteDAO.attachRecordReading(mRecordsListID, ReadingsArray);
                }

                Bundle myBundle = new Bundle();
                myBundle.putLong(STR_RECORDING_ID, mRecordsListID);
                myBundle.putInt(STR_RECORDING_AMOUNT, mReadingReceiver.getReadingAmount());
                myBundle.putInt(STR_RECORDING_COUNT, mReadingReceiver.getReadingCount());
                if(mReadingReceiver instanceof DataLogReceiver){
                    myBundle.putInt(STR_DATALOG_RATE, ((DataLogReceiver) mReadingReceiver).getDataLogRate());
                    sendMessage(MSG_ON_DMM_DATA_LOG, myBundle);
                }
                else if(mReadingReceiver instanceof AutoSaveReceiver){
                    sendMessage(MSG_ON_DMM_AUTO_SAVE, myBundle);
                }
                createDownloadNotification(mReadingReceiver.isTransmissionCompleted());

                // The receiver is cleared before isBackgroundDevice is asked, so the finished
                // download no longer counts toward it. The link is closed only if the base class,
                // a pending download or app recording still marks the device as background.
                if(mReadingReceiver.isTransmissionCompleted()){
                    mReadingReceiver = null;
                    if(isBackgroundDevice() == true){
                        disconnectBTDevice();
                    }
                }else{
                    // Each processed block requests the next, so the download proceeds one reply
                    // at a time under the usual timeout and resend.
                    writeReadingReceivingCMD();
                }
            }
        }
    }

    /**
     * Runs client requests. Only the cases that need the Bundle read it, and a missing key gives
     * null or 0 from the Bundle getters.
     */
    public void handleMessage(Message msg) {
        final Bundle myBundle = msg.getData();

        switch (msg.what)
        {
            case MSG_GET_DMM_INFORMATION:
                writeDmmInformationCMD();
                break;

            case MSG_GET_READING:
                // Dropping the receiver ends any download, so the next reply is handled as a live
                // reading.
                if(mReadingReceiver != null)   mReadingReceiver = null;
                writeReadingCMD();
                break;

            case MSG_GET_READING_CONTINUOUSLY:
                if(mReadingReceiver != null)   mReadingReceiver = null;
                bGetReadingContinuously = true;
                writeReadingCMD();
                break;

            case MSG_STOP_READING_CONTINUOUSLY:
                bGetReadingContinuously = false;
                break;

            case MSG_GET_DATA_LOG:
                startDownloadDataLog(myBundle.getString(STR_RECORDING_NAME));
                break;

            case MSG_GET_AUTO_SAVE:
                startDownloadAutoSave(myBundle.getString(STR_RECORDING_NAME));
                break;

            case MSG_STOP_DOWNLOADING_RECORDING:
                mReadingReceiver = null;
                // Cancelling a download, which the notification's cancel action also requests,
                // turns continuous polling on and restarts it whatever the polling state was
                // before.
                bGetReadingContinuously = true;
                // Cancel Download Notification
                NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(mNotificationID);
                writeReadingCMD();
                break;

            case MSG_SET_BLUETOOTH_NAME:

                bGetReadingContinuously = false;
                stopRecording();
                // The rename starts 100 ms later, on a new Handler bound to the calling thread's
                // Looper. The lambda reads the name from the Bundle when it runs.
                new Handler().postDelayed(() -> startWriteBluetoothName(myBundle.getString(STR_BLUETOOTH_NAME)), 100);
                break;

            case MSG_START_RECORD_BY_APP:
                // A missing STR_RECORD_EVERY reads as 0, which startToRecord turns into a 0 ms
                // interval.
                startToRecord(myBundle.getString(STR_RECORDING_NAME), myBundle.getInt(STR_RECORD_EVERY));
                break;

            case MSG_STOP_RECORDING_BY_APP:
                stopRecording();
                break;

            case MSG_START_OTA_PROCEDURE:
                // Polling is turned off first so a reading reply does not queue another reading
                // ahead of the OTA commands. If a reply is still awaited, writeOTACMD sends
                // nothing now, and the first OTA command goes out from processCharacteristic once
                // a usable reply arrives.
                bGetReadingContinuously = false;
                mOTAExecutor = new CommonOTAExecutor(mProtocol, new File(myBundle.getString(STR_FIRMWARE_PATH)));
                writeOTACMD();
                break;

            default:
                break;
        }

    }

    /**
     * Finalizes an active download's notification before the base class drops the link.
     */
    public void disconnectBTDevice() {
        if(mReadingReceiver != null) {
            createDownloadNotification(true);
        }

        super.disconnectBTDevice();
    }

    /**
     * Unlike the other writers, this one does not check mTransmissionAvailable;
     * onGattDescriptorWrite sends it as soon as that flag becomes true.
     */
    private void writeDmmInformationCMD(){
        if (customWriteCharacteristic == null)      return;

        // Nothing is sent while another reply is awaited, so the request is dropped rather than
        // queued; the same rule holds in every writer below.
        if(mProtocol.isWaitingForResponse() == false){
            final byte[] CMDArray = APPAProtocol.getReadInformationCMD();
            // Byte 2 of a command holds its control code.
            mProtocol.setLastControlCode(CMDArray[2]);

            customWriteCharacteristic.setValue(CMDArray);
            mBluetoothGatt.writeCharacteristic(customWriteCharacteristic);

            // Waiting response
            mProtocol.setWaitingForResponse(true);
            mWaitingResponse = DEFAULT_RESPONSE_TIMEOUT;
        }
    }

    /**
     * Returns true only when the command was written. False covers a missing characteristic,
     * transmission not yet available, or a reply still awaited.
     */
    private boolean writeReadingCMD(){
        if(customWriteCharacteristic == null)                   return false;
        if(mTransmissionAvailable == false)                     return false;

        if(mProtocol.isWaitingForResponse() == false){
            final byte[]    CMDArray = APPAProtocol.getReadReadingCMD();
            mProtocol.setLastControlCode(CMDArray[2]);

            customWriteCharacteristic.setValue(CMDArray);
            mBluetoothGatt.writeCharacteristic(customWriteCharacteristic);

            // Waiting response
            mProtocol.setWaitingForResponse(true);
            mWaitingResponse = DEFAULT_RESPONSE_TIMEOUT;

            return true;
        }

        return false;
    }

    /**
     * Same handshake as writeReadingCMD, but with the harmonics command, whose reply
     * processCharacteristic handles under the harmonics control code.
     */
    private boolean writeHarmonicsCMD(){
        if(customWriteCharacteristic == null)                   return false;
        if(mTransmissionAvailable == false)                     return false;

        if(mProtocol.isWaitingForResponse() == false){
            final byte[]    CMDArray = APPAProtocol.getReadHarmonicsCMD();
            mProtocol.setLastControlCode(CMDArray[2]);

            customWriteCharacteristic.setValue(CMDArray);
            mBluetoothGatt.writeCharacteristic(customWriteCharacteristic);

            // Waiting response
            mProtocol.setWaitingForResponse(true);
            mWaitingResponse = DEFAULT_RESPONSE_TIMEOUT;

            return true;
        }

        return false;
    }

    /**
     * Sends the receiver's next EEPROM request. A null command from getProtocolCMD sends nothing
     * and returns false.
     */
    private boolean writeReadingReceivingCMD(){
        if(customWriteCharacteristic == null)                   return false;
        if(mReadingReceiver == null)                            return false;
        if(mTransmissionAvailable == false)                     return false;

        if(mProtocol.isWaitingForResponse() == false){
            final byte[]    CMDArray = mReadingReceiver.getProtocolCMD();

            if(CMDArray != null){
                mProtocol.setLastControlCode(CMDArray[2]);

                customWriteCharacteristic.setValue(CMDArray);
                mBluetoothGatt.writeCharacteristic(customWriteCharacteristic);

                // Waiting response
                mProtocol.setWaitingForResponse(true);
                mWaitingResponse = DEFAULT_RESPONSE_TIMEOUT;

                return true;
            }
        }

        return false;
    }

    /**
     * Sends the OTA executor's next command. Control codes 0xA0 to 0xA3 are kept unsigned so the
     * OTA cases in processCharacteristic match them.
     */
    private boolean writeOTACMD(){
        if(customWriteCharacteristic == null || mOTAExecutor == null)  return false;
        if(mTransmissionAvailable == false)                     return false;

        if(mProtocol.isWaitingForResponse() == false){
            final byte[]    CMDArray = mOTAExecutor.getProtocolCMD();

            if(CMDArray != null){
                // For example, (byte) 0xA0 is -96 as a Java byte, and & 0xFF turns it back into
                // 160.
                mProtocol.setLastControlCode(CMDArray[2] & 0xFF);

                customWriteCharacteristic.setValue(CMDArray);
                mBluetoothGatt.writeCharacteristic(customWriteCharacteristic);

                // Waiting response
                mProtocol.setWaitingForResponse(true);
                mWaitingResponse = DEFAULT_RESPONSE_TIMEOUT;

                return true;
            }
            // The procedure ended before the start-upgrade was accepted: readings resume.
            mOTAExecutor = null;
            bGetReadingContinuously = true;
            writeReadingCMD();
        }

        return false;
    }

    /**
     * Sends the fixed password command that opens a rename on devices with a setting
     * characteristic. If the characteristic is missing, transmission is off or a reply is awaited,
     * it reposts itself every 100 ms until all three allow the write.
     */
    private boolean writeSettingPasswordCMD() {
        if((customSettingCharacteristic != null) && mTransmissionAvailable && (mProtocol.isWaitingForResponse() == false)){
            customSettingCharacteristic.setValue(BLE_SETTING_PASSWORD_CMD);
            mBluetoothGatt.writeCharacteristic(customSettingCharacteristic);
            return true;
        }

        // Not ready yet: try again later.
        new Handler().postDelayed(() -> writeSettingPasswordCMD(), 100);
        return false;
    }

    /**
     * Each char is cast to one byte, keeping its low 8 bits, so "AB" gives {0x87, 0x00, 0x41,
     * 0x42}. Without a setting characteristic, the read notification is disabled and the
     * descriptor callback then sends the name. With one, the password answer in
     * processCharacteristic triggers the name write.
     */
    private void startWriteBluetoothName(String deviceName) {
        // A null read characteristic means discovery did not accept the device, so the rename is
        // dropped.
        if (customReadCharacteristic == null) return;
        mSettingNameCmd = new byte[BLE_SET_BLUETOOTH_NAME_CMD.length + deviceName.length()];
        mSettingNameCmd[0] = BLE_SET_BLUETOOTH_NAME_CMD[0];
        mSettingNameCmd[1] = BLE_SET_BLUETOOTH_NAME_CMD[1];
        for(int i = 0; i < deviceName.length(); i++)
            mSettingNameCmd[BLE_SET_BLUETOOTH_NAME_CMD.length + i] = (byte) deviceName.charAt(i);

        if (customSettingCharacteristic == null) {
            // Raised before the notification is disabled, so onGattDescriptorWrite treats the
            // disable as a step of the rename.
            bIsSettingBluetoothName = true;
            if (setCharacteristicNotification(UUID_CUSTOM_SERVICE, UUID_CUSTOM_READ_CHARACTERISTIC, false))
                Log.i(TAG, "Set Characteristic Notification disabled successfully.");
        } else {
            writeSettingPasswordCMD();
        }
    }

    /**
     * Writes the prepared name to the setting characteristic when one exists, and to the write
     * characteristic otherwise. Raising the flag here is what lets the following write callback
     * call endWriteBluetoothName.
     */
    private void writeBluetoothName() {
        if(mSettingNameCmd != null) {
            bIsSettingBluetoothName = true;
            if(customSettingCharacteristic == null) {
                customWriteCharacteristic.setValue(mSettingNameCmd);
                mBluetoothGatt.writeCharacteristic(customWriteCharacteristic);
            } else {
                customSettingCharacteristic.setValue(mSettingNameCmd);
                mBluetoothGatt.writeCharacteristic(customSettingCharacteristic);
            }
            Log.i(TAG, "Set Bluetooth Name...");
        }
    }

    /**
     * Clears the rename flag and sends MSG_ON_DMM_NAME_CHANGED with no Bundle.
     */
    private void endWriteBluetoothName() {
        bIsSettingBluetoothName = false;

        sendMessage(MSG_ON_DMM_NAME_CHANGED, null);
    }

    /**
     * A null or empty name becomes "NoName". Polling stops, and the download either starts now or
     * waits for mTransmissionAvailable; in that case the information reply requested by
     * onGattDescriptorWrite starts it.
     */
    private void startDownloadDataLog(String recordingsName) {
        if((recordingsName == null) || (recordingsName.equals("")))
            mRecordsListName = "NoName";
        else
            mRecordsListName = recordingsName;

        bGetReadingContinuously = false;
        mDataLogDownloadPending = true;
        if(mTransmissionAvailable) startDownloadReading();
        else{
            Log.i(TAG, "Data Log download is pending....");
        }
    }

    /**
     * Same flow as startDownloadDataLog, but for the meter's auto-save readings.
     */
    private void startDownloadAutoSave(String recordingsName) {
        if((recordingsName == null) || (recordingsName.equals("")))
            mRecordsListName = "NoName";
        else
            mRecordsListName = recordingsName;

        bGetReadingContinuously = false;
        mAutoSaveDownloadPending = true;
        if(mTransmissionAvailable)  startDownloadReading();
        else{
            Log.i(TAG, "Auto Save download is pending....");
        }
    }

    /**
     * Runs only while a download is pending and no reply is awaited. Otherwise the download stays
     * pending, and processCharacteristic calls this again after the next usable reply while the
     * flag is set.
     */
    private void startDownloadReading(){
        // Check if download flag is set.
        if((mDataLogDownloadPending || mAutoSaveDownloadPending) && (mProtocol.isWaitingForResponse() == false)){
            // Stop recording by APP before the download's record takes over mRecordsListID
            stopRecording();

            // Create recording list in database and notification
            Calendar calendar = Calendar.getInstance();
            DateFormat dateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", SystemReference.SQLITE_DATE_LOCALE);

            // The record type follows whichever pending flag is set, checking the data-log flag
            // first.
            int recordingsType = ((mDataLogDownloadPending)? SQLiteDAO.LIST_TYPE_DMM_DATA_LOG : ((mAutoSaveDownloadPending)? SQLiteDAO.LIST_TYPE_DMM_AUTO_SAVE : SQLiteDAO.LIST_TYPE_APP_RECORDED) );
            mRecordsListID = mSQLiteDAO.createNewRecord(mRecordsListName, recordingsType, 0, dateFormat.format(calendar.getTime()));
            // Check if the record has created successfully.
            if(mRecordsListID == -1){
                // Returning here leaves the pending flags set, so a later reply retries creating
                // the record.
                sendMessage(MSG_ON_DATA_LOG_ERROR);
                return;
            }


            // The record id doubles as the notification id and as the PendingIntent request code,
            // which keeps each record's notification and cancel intent apart.
            mNotificationID = (int) mRecordsListID;
            // Clearing the builder makes createDownloadNotification build a fresh one with its
            // title and cancel action. It is called while the pending flags are still set because,
            // with no receiver yet, the title comes from those flags.
            mNotificationBuilder = null;
            createDownloadNotification(false);
            bGetReadingContinuously = false;

            // Create instance of ReadingReceiver.
            if(mReadingReceiver == null){
                if(mDataLogDownloadPending) mReadingReceiver = DataLogReceiver.newInstance(mProtocol);
                if(mAutoSaveDownloadPending) mReadingReceiver = AutoSaveReceiver.newInstance(mProtocol);
            }
            if(mReadingReceiver != null)  mReadingReceiver.prepareReceiveEEPROM();
            // The flags are cleared only now, after the record, notification and receiver exist.
            mDataLogDownloadPending = false;
            mAutoSaveDownloadPending = false;
            writeReadingReceivingCMD();
            Log.i(TAG, "Start download reading....");
        }
    }

    /**
     * Builds the shared builder only once. On Android O and later it uses the "DownloadID" channel
     * id; earlier versions get default lights instead.
     */
    private void createNotificationBuilder(){
        if(mNotificationBuilder == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mNotificationBuilder = new Notification.Builder(mContext, "DownloadID");
            } else {
                mNotificationBuilder = new Notification.Builder(mContext);
                mNotificationBuilder.setDefaults(Notification.DEFAULT_LIGHTS);
            }
            mNotificationBuilder.setSmallIcon(R.mipmap.app_icon).setAutoCancel(false);
        }
    }

    /**
     * With isCompleted false, the first call builds the title and cancel action and later calls
     * only update the count. With isCompleted true, the title is rebuilt and a final text is
     * chosen. That path reads mReadingReceiver without a null check, and every caller in this
     * class passes true only while a receiver exists.
     */
    private void createDownloadNotification(boolean isCompleted) {
        if((mNotificationBuilder == null) || isCompleted) {
            String notificationTitle = ((mDataLogDownloadPending || (mReadingReceiver instanceof DataLogReceiver))? mContext.getString(R.string.downloading_data_log) : "");
            // Auto-save takes precedence over data log when both could apply; with neither, the
            // title part is empty.
            notificationTitle = ((mAutoSaveDownloadPending || (mReadingReceiver instanceof AutoSaveReceiver))? mContext.getString(R.string.downloading_auto_save) : notificationTitle);

            //create the notifications
            createNotificationBuilder();
            mNotificationBuilder.setContentTitle(notificationTitle + " - " + mRecordsListName);

            if(isCompleted == false){
                // Set up an Intent to send back to apps that request a data update from this Service.
                String myDeviceAddress = mBluetoothGatt.getDevice().getAddress();
                Message msg = Message.obtain(null, MSG_STOP_DOWNLOADING_RECORDING, 0, 0);
                Bundle myBundle = new Bundle();
                myBundle.putString("BLEDeviceAddress", myDeviceAddress);
                msg.setData(myBundle);

                // Construct an Intent tying it to the ACTION (found in intent filter)
                Intent cancel_recording_Intent = new Intent(mContext, BLEService.class);
                cancel_recording_Intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                cancel_recording_Intent.putExtra("ExtraDeviceAddress", myDeviceAddress);
                cancel_recording_Intent.putExtra("ExtraMessage", msg);
                // The cancel action delivers MSG_STOP_DOWNLOADING_RECORDING, wrapped with the
                // device address, to BLEService. FLAG_UPDATE_CURRENT replaces the extras of an
                // earlier intent with the same request code.
                PendingIntent pendingIntent_cancel_recording = PendingIntent.getService(mContext, mNotificationID, cancel_recording_Intent, PendingIntent.FLAG_UPDATE_CURRENT);

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    Notification.Action action = new Notification.Action.Builder(
                                                                    Icon.createWithResource(mContext, android.R.drawable.ic_notification_clear_all),
                                                                    mContext.getString(android.R.string.cancel),
                                                                    pendingIntent_cancel_recording).build();

                    mNotificationBuilder.addAction(action);
                }
                else   mNotificationBuilder.addAction(android.R.drawable.ic_notification_clear_all, mContext.getString(android.R.string.cancel), pendingIntent_cancel_recording);
            }
        }

        // Final text: a finished transfer shows count and amount with the progress bar; an amount
        // of 0 means nothing was stored; anything else is reported as a disconnect.
        if(isCompleted){
            if(mReadingReceiver.isTransmissionCompleted()) {
                mNotificationBuilder.setContentText(mReadingReceiver.getReadingCount() + " / " + mReadingReceiver.getReadingAmount() + "  " + mContext.getString(R.string.download_completely)).setAutoCancel(true);

                // Set up an Intent to send back into the APP
                Intent notificationIntent = new Intent(mContext, MainActivity.class);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent pendingIntent = PendingIntent.getActivity(mContext, mNotificationID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                mNotificationBuilder.setContentIntent(pendingIntent);

                mNotificationBuilder.setProgress(mReadingReceiver.getReadingAmount(), mReadingReceiver.getReadingCount(), false);
            }else if(mReadingReceiver.getReadingAmount() == 0){
                mNotificationBuilder.setProgress(0, 0, true).setContentText(mReadingReceiver.getReadingCount() + " / " + mReadingReceiver.getReadingAmount() + "  " + mContext.getString(R.string.no_recording_download_process_is_terminated)).setAutoCancel(true);

                // Set up an Intent to send back into the APP
                Intent notificationIntent = new Intent(mContext, MainActivity.class);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent pendingIntent = PendingIntent.getActivity(mContext, mNotificationID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                mNotificationBuilder.setContentIntent(pendingIntent);
            }else{
                mNotificationBuilder.setProgress(0, 0, true).setContentText(mReadingReceiver.getReadingCount() + " / " + mReadingReceiver.getReadingAmount() + "  " + mContext.getString(R.string.the_instrument_disconnected)).setAutoCancel(true);

                // Set up an Intent to send back into the APP
                Intent notificationIntent = new Intent(mContext, MainActivity.class);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent pendingIntent = PendingIntent.getActivity(mContext, mNotificationID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                mNotificationBuilder.setContentIntent(pendingIntent);
            }
        }else if(mReadingReceiver != null){
            // While in progress, a count of 40 out of an amount of 100 shows "40 / 100" and a bar
            // at 40 of 100.
            mNotificationBuilder.setContentText(mReadingReceiver.getReadingCount() + " / " + mReadingReceiver.getReadingAmount());
            mNotificationBuilder.setProgress(mReadingReceiver.getReadingAmount(), mReadingReceiver.getReadingCount(), false);
        }

        // Notifying with the same id replaces the previous notification instead of adding another.
        mDownloadNotification = mNotificationBuilder.build();
        ((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).notify(mNotificationID, mDownloadNotification);
    }

    /**
     * Does nothing without a receiver. The message type follows the receiver type, and the Bundle
     * tells the client the record id and how far the download got.
     */
    private void sendDownloadErrorMessage(int errorCode)
    {
        // Send message of stop download EEPROM to main activity.
        int msgWhat;
        if(mReadingReceiver == null)
            return;
        else
            msgWhat = ((mReadingReceiver instanceof DataLogReceiver)? MSG_ON_DATA_LOG_ERROR : MSG_ON_AUTO_SAVE_ERROR);

        Bundle myBundle = new Bundle();
        myBundle.putLong(STR_RECORDING_ID, mRecordsListID);
        myBundle.putInt(STR_RECORDING_AMOUNT, mReadingReceiver.getReadingAmount());
        myBundle.putInt(STR_RECORDING_COUNT, mReadingReceiver.getReadingCount());
        myBundle.putInt(STR_ERROR_CODE, errorCode);

        sendMessage(msgWhat, myBundle);
    }

    private boolean isRecordingByApp() {
        return (mRecordByAppRunnable != null);
    }

    /**
     * Always starts from a new builder, so no download title or action carries over. Tapping opens
     * MainActivity, and the cancel action delivers MSG_STOP_RECORDING_BY_APP to BLEService.
     */
    private void createRecordByAppNotification() {
        //create the notifications
        mNotificationBuilder = null;
        createNotificationBuilder();
        String notificationTitle = mContext.getString(R.string.recording_readings);
        mNotificationBuilder.setContentTitle(notificationTitle + " - " + mRecordsListName)
                            .setSmallIcon(R.mipmap.app_icon)
                            .setDefaults(Notification.DEFAULT_LIGHTS)
                            .setAutoCancel(false);

        // Set up an Intent to send back into the APP
        Intent notificationIntent = new Intent(mContext, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, mNotificationID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mNotificationBuilder.setContentIntent(pendingIntent);

        // To cancel the record by APP
        // Set up an Intent to send back to apps that request a data update from this Service.
        String myDeviceAddress = mBluetoothGatt.getDevice().getAddress();
        Message msg = Message.obtain(null, MSG_STOP_RECORDING_BY_APP, 0, 0);
        Bundle myBundle = new Bundle();
        myBundle.putString("BLEDeviceAddress", myDeviceAddress);
        msg.setData(myBundle);

        // Construct an Intent tying it to the ACTION (found in intent filter)
        Intent cancel_recording_Intent = new Intent(mContext, BLEService.class);
        cancel_recording_Intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        cancel_recording_Intent.putExtra("ExtraDeviceAddress", myDeviceAddress);
        cancel_recording_Intent.putExtra("ExtraMessage", msg);
        PendingIntent pendingIntent_cancel_recording = PendingIntent.getService(mContext, mNotificationID, cancel_recording_Intent, PendingIntent.FLAG_UPDATE_CURRENT);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            Notification.Action action = new Notification.Action.Builder(
                                                    Icon.createWithResource(mContext, android.R.drawable.ic_notification_clear_all),
                                                    mContext.getString(android.R.string.cancel),
                                                    pendingIntent_cancel_recording)
                                                    .build();

            mNotificationBuilder.addAction(action);
        }
        else
            mNotificationBuilder.addAction(android.R.drawable.ic_notification_clear_all, mContext.getString(android.R.string.cancel), pendingIntent_cancel_recording);

        mDownloadNotification = mNotificationBuilder.build();
        ((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).notify(mNotificationID, mDownloadNotification);
    }

    /**
     * Each tick stores whatever main reading the protocol holds at that moment, tells the client,
     * re-posts the existing notification and schedules the next tick. Once mRecordsListID is -1,
     * it stops rescheduling itself.
     */
    private class RecordingRunnable implements Runnable {
        public void run() {
            if(mRecordsListID != -1){
                ReadingInfo readingInfo = mProtocol.getMainReadingInfo();
                mSQLiteDAO.attachRecordReading(mRecordsListID, readingInfo);
                Bundle myBundle = new Bundle();
                myBundle.putLong(STR_RECORDING_ID, mRecordsListID);
                sendMessage(MSG_ON_RECORDING_NEW_READING_BY_APP, myBundle);

                // Update data to notification
                NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(mNotificationID, mDownloadNotification);

                // Re-posting through mRecordByAppRunnable lets stopRecording's removeCallbacks
                // find the pending tick.
                mRecordByAppHandler.postDelayed(mRecordByAppRunnable, mRecordByAppInterval);
            }
        }
    }

    /**
     * Ignored while recording or downloading. recordEvery is in seconds, so 5 gives a 5000 ms
     * interval, and the first reading is taken after one interval rather than at once. A failed
     * record creation reports MSG_ON_STOP_RECORD_BY_APP with id -1 and starts nothing.
     */
    private void startToRecord(final String recordingsName, int recordEvery) {
        if((mRecordByAppRunnable == null) && !isDownloadRecords()) {
            mRecordByAppInterval = recordEvery * 1000;
            mRecordsListName  = recordingsName;

            Calendar calendar = Calendar.getInstance();
            DateFormat dateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", SystemReference.SQLITE_DATE_LOCALE);
            mRecordsListID = mSQLiteDAO.createNewRecord(recordingsName, SQLiteDAO.LIST_TYPE_APP_RECORDED, recordEvery, dateFormat.format(calendar.getTime()));
            // Check if the record has created successfully.
            if(mRecordsListID == -1){
                Bundle myBundle = new Bundle();
                myBundle.putLong(STR_RECORDING_ID, mRecordsListID);
                sendMessage(MSG_ON_STOP_RECORD_BY_APP, myBundle);
                return;
            }

            mNotificationID = (int) mRecordsListID;
            createRecordByAppNotification();

            mRecordByAppRunnable = new RecordingRunnable();
            mRecordByAppHandler.postDelayed(mRecordByAppRunnable, mRecordByAppInterval);
        }

    }

    /**
     * Does nothing unless recording runs. Otherwise it removes the pending tick, sends the record
     * id to the client, cancels the notification and only then resets the id, so the message
     * carries the real id.
     */
    private void stopRecording() {
        if(mRecordByAppRunnable != null) {
            mRecordByAppHandler.removeCallbacks(mRecordByAppRunnable);
            mRecordByAppRunnable = null;

            Bundle myBundle = new Bundle();
            myBundle.putLong(STR_RECORDING_ID, mRecordsListID);
            sendMessage(MSG_ON_STOP_RECORD_BY_APP, myBundle);

            // Cancel Download Notification
            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(mNotificationID);

            mRecordsListID = -1;
        }
    }
}
