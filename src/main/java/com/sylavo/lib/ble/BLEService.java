/*
 * Runs an Android service that owns Bluetooth LE device connections and scanning, driven entirely
 * by Messenger messages. A client first sends MSG_SERVICE_BOUND with a replyTo Messenger. Later
 * requests go through IncomingHandler to connect, disconnect, startScan or stopScan, and any code
 * it does not handle is passed to the BTDevice whose address is in the bundle. Replies go back
 * through sendServiceMessage to that stored Messenger. A check repeated every second asks for
 * devices that stopped responding to be disconnected, and a broadcast receiver reacts to the
 * adapter turning on or off. The service stops itself once no devices remain and continuous
 * scanning is off.
 */
package com.sylavo.lib.ble;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelUuid;
import android.os.RemoteException;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

public class BLEService extends Service
        implements BLEScanner.BLEScannerCallback
{
    /**
     * onStartCommand forwards the parcelled EXTRA_MESSAGE only when this extra is non-null; the
     * address value itself is not otherwise read.
     */
    public static final String EXTRA_DEVICE_ADDRESS = "ExtraDeviceAddress";
    public static final String EXTRA_MESSAGE = "ExtraMessage";

    /**
     * Bundle keys shared by requests and replies; BUNDLE_DEVICE_ADDRESS holds one address string
     * in most messages but a string list in MSG_DEVICE_CONNECTED_LIST.
     */
    public static final String BUNDLE_DEVICE_ADDRESS = "BLEDeviceAddress";
    public static final String BUNDLE_TARGETED_SERVICE = "BLETargetedService";
    public static final String BUNDLE_DEVICE_NAME = "BLEDeviceName";
    public static final String BUNDLE_BTDEVICE_CLASS_NAME = "BTDeviceClassName";

    /**
     * The codes come in blocks: client requests from 257, replies to the client from 513, scan
     * controls from 769 and scan events from 1025.
     */
    public static final int MSG_SERVICE_BOUND = 257;
    public static final int MSG_INITIALIZE_BLE = 258;
    public static final int MSG_CONNECT_DEVICE = 259;
    public static final int MSG_CONNECT_DEVICE_BACKGROUND = 260;
    public static final int MSG_DISCONNECT_DEVICE = 261;
    public static final int MSG_DISCONNECT_ALL_FOREGROUND_DEVICE = 262;
    public static final int MSG_DISCONNECT_ALL_DEVICE = 263;
    public static final int MSG_GET_DEVICE_CONNECTED = 264;

    public static final int MSG_INITIALIZE_FAILURE = 513;
    public static final int MSG_CONNECT_FAILURE = 514;
    public static final int MSG_DEVICE_CONNECTED_LIST = 515;
    public static final int MSG_BLUETOOTH_ENABLED = 516;
    public static final int MSG_BLUETOOTH_DISABLED = 517;
    public static final int MSG_PERMISSION_DENIED = 518;

    public static final int MSG_ACTIVATE_SCAN = 769;
    public static final int MSG_ACTIVATE_CONTINUOUS_SCAN = 770;
    public static final int MSG_STOP_SCAN = 771;
    public static final int MSG_STOP_CONTINUOUS_SCAN = 772;

    /**
     * Scan events sent to the client: a found event carries name and address, a disappear event
     * carries only the address.
     */
    public static final int MSG_REMOTE_DEVICE_FOUND = 1025;
    public static final int MSG_DEVICE_DISAPPEAR = 1026;

    private static final String TAG = "BLEService";

    /**
     * Milliseconds between runs of ConnectionRunnable, and also the delay before its first run.
     */
    private static final int DEFAULT_CHECK_RESPONSE_INTERVAL = 1000;


    // Message Handler
    final Messenger mMessenger = new Messenger(new IncomingHandler(this));
    /**
     * Set only by MSG_SERVICE_BOUND; while it is null, sendServiceMessage drops every reply
     * without error.
     */
    private Messenger mClientMessenger;

    // BluetoothAdapter
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;

    // Scan Handler
    private BLEScanner mBLEScanner;
    /**
     * When true, the disconnect methods keep the service running, stopScan passes false to the
     * scanner, and Bluetooth turning on restarts scanning.
     */
    private boolean mScanContinuously;
    /**
     * Tracks addresses seen during scanning, so each device is reported as found once and can be
     * reported when it stops appearing.
     */
    private ScannedDeviceList mScannedDeviceList;
    private BluetoothStateListener mBluetoothStateListener;
    /**
     * UUID filter string kept from the last scanner built on the Lollipop-and-later path, and
     * reused when Bluetooth turns back on.
     */
    private String mUUIDString;

    // BT Device List and Connection Handler
    private ArrayList<BTDevice> arrayBTDevice;
    /**
     * Non-null exactly while the periodic check is scheduled; start and stop use it as a guard, so
     * only one check chain runs.
     */
    private Runnable mConnectionRunnable;
    private Handler mConnectionHandler;

    /**
     * The no-argument Handler binds to the looper of the constructing thread, which is the main
     * thread for a service the system creates.
     */
    public BLEService()
    {
        super();

        mScanContinuously = false;
        mScannedDeviceList = new ScannedDeviceList();
        mBluetoothStateListener = new BluetoothStateListener();
        mConnectionHandler = new Handler();
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // The device list is created here and set to null in onDestroy; findBTDeviceByAddress and
        // the disconnect callback check for that null.
        if( arrayBTDevice == null )
        {
            arrayBTDevice = new ArrayList<>();
        }

        // The periodic response check starts as soon as the service exists, even before any device
        // connects.
        startConnectionCheck();

        final IntentFilter btIntentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mBluetoothStateListener, btIntentFilter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        try
        {
            // Lets a start intent carry a Message that goes through the same handler as bound
            // clients. A null intent throws NullPointerException, which is caught and printed.
            if( intent.getStringExtra(EXTRA_DEVICE_ADDRESS) != null )
            {
                Message msg = intent.getParcelableExtra(EXTRA_MESSAGE);
                mMessenger.send(msg);
            }
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // Stops the check first so ConnectionRunnable cannot run against the list that is about to
        // be set to null; then every device is disconnected.
        stopConnectionCheck();
        if( mBLEScanner != null )
        {
            mBLEScanner.stopScanningBLEDevice(true);
        }

        if( arrayBTDevice != null )
        {
            for(BTDevice device : arrayBTDevice)
            {
                device.disconnectBTDevice();
            }

            arrayBTDevice = null;
        }

        // Balances the registration made in onCreate.
        unregisterReceiver(mBluetoothStateListener);

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return mMessenger.getBinder();
    }

    /**
     * Rather than disconnecting directly, this posts MSG_DISCONNECT_DEVICE to the service's own
     * Messenger. The removal then happens later in handleMessage, so the list is not changed while
     * this loop walks it.
     */
    class ConnectionRunnable implements Runnable
    {
        @Override
        public void run()
        {
            Bundle bundle;
            Message disconnectMessage;

            // Request disconnection of every device that stopped responding
            for(BTDevice device : arrayBTDevice)
            {
                if( device.isResponseTimeout() )
                {
                    bundle = new Bundle();
                    disconnectMessage = Message.obtain(null, BLEService.MSG_DISCONNECT_DEVICE, 0, 0);
                    // The literal is the same key as BUNDLE_DEVICE_ADDRESS, which disconnect reads
                    // in handleMessage.
                    bundle.putString("BLEDeviceAddress", device.getBluetoothGatt().getDevice().getAddress());
                    disconnectMessage.setData(bundle);
                    // No reply channel is set, since this message comes from the service itself.
                    disconnectMessage.replyTo = null;
                    try
                    {
                        mMessenger.send(disconnectMessage);
                    }
                    catch (RemoteException e)
                    {
                        e.printStackTrace();
                    }
                }
            }

            // Reschedules itself, so the chain repeats until stopConnectionCheck removes the
            // pending callback.
            mConnectionHandler.postDelayed(mConnectionRunnable, DEFAULT_CHECK_RESPONSE_INTERVAL);
        }
    }

    /**
     * Fetches the manager and adapter on first use and caches them, so repeated calls cost
     * nothing. It returns false when either one is unavailable.
     */
    public boolean initialize()
    {
        // Initializes Bluetooth adapter.
        if( mBluetoothManager == null )
        {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if( mBluetoothManager == null )
            {
                return false;
            }
        }
        if( mBluetoothAdapter == null )
        {
            mBluetoothAdapter = mBluetoothManager.getAdapter();
        }
        if( mBluetoothAdapter == null )
        {
            return false;
        }
        return true;
    }

    /**
     * Checks the adapter, stops scanning, resolves the address, then reuses the tracked BTDevice
     * or builds one by reflection from the class name before connecting. deviceMessenger is null
     * for background connections.
     */
    public void connect(final String deviceAddress, Messenger deviceMessenger, String BTDeviceClassName)
    {
        if ((mBluetoothAdapter == null))
        {
            Log.e(TAG, "BluetoothAdapter not initialized.");
            // A failed initialization is reported to the client as MSG_BLUETOOTH_DISABLED, not
            // MSG_INITIALIZE_FAILURE.
            if( initialize() ==  false )
            {
                sendServiceMessage(MSG_BLUETOOTH_DISABLED, null);
                return;
            }
        }

        if( mBluetoothAdapter.isEnabled() == false )
        {
            sendServiceMessage(MSG_BLUETOOTH_DISABLED, null);
            return;
        }

        stopScan();
        mScannedDeviceList.removeDevice(deviceAddress);

        // Built before the lookup so every failure reply tells the client which address failed.
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_DEVICE_ADDRESS, deviceAddress);

        BluetoothDevice bluetoothDevice;
        try
        {
            // getRemoteDevice throws IllegalArgumentException for a malformed address string.
            bluetoothDevice = mBluetoothAdapter.getRemoteDevice(deviceAddress);
        }
        catch (IllegalArgumentException exception)
        {
            Log.e(TAG, "Address is invalid.");
            sendServiceMessage(MSG_CONNECT_FAILURE, bundle);
            return;
        }

        // A device already tracked under this address is reused, and connectBTDevice is called on
        // it again.
        BTDevice btDevice = findBTDeviceByAddress(deviceAddress);
        if( btDevice == null )
        {
            try
            {
                // Class.newInstance needs an accessible no-argument constructor. The object is
                // added to the list before connecting.
                btDevice = (BTDevice) Class.forName(BTDeviceClassName).newInstance();
                arrayBTDevice.add(btDevice);
            }
            catch (ClassNotFoundException exception1)
            {
                Log.e(TAG, "BTDevice Class is not found. Can't create BTDevice object.");
                sendServiceMessage(MSG_CONNECT_FAILURE, bundle);
                return;
            }
            catch (IllegalAccessException e)
            {
                e.printStackTrace();
                sendServiceMessage(MSG_CONNECT_FAILURE, bundle);
                return;
            }
            catch (InstantiationException e)
            {
                e.printStackTrace();
                sendServiceMessage(MSG_CONNECT_FAILURE, bundle);
                return;
            }
        }

        if( btDevice.connectBTDevice(this, bluetoothDevice, deviceMessenger, mBTDeviceCallback) == false )
        {
            // On failure the device is dropped from the list, whether it was just created or
            // reused.
            arrayBTDevice.remove(btDevice);
            sendServiceMessage(MSG_CONNECT_FAILURE, bundle);
        }

        return;
    }

    /**
     * The stop check runs even when the address is unknown, so with no devices left and no
     * continuous scan the service stops anyway.
     */
    public void disconnect(final String deviceAddress)
    {
        BTDevice btDevice = findBTDeviceByAddress(deviceAddress);
        if( btDevice != null )
        {
            Log.i(TAG, "Disconnecting BT Device.");
            btDevice.disconnectBTDevice();
            arrayBTDevice.remove(btDevice);
        }

        if( arrayBTDevice.size() == 0 && mScanContinuously == false )
        {
            stopSelf();
        }

        return;
    }

    /**
     * Disconnects only devices whose isBackgroundDevice is false. It uses Iterator.remove because
     * the list changes during the walk.
     */
    public void disconnectForeground()
    {
        Iterator<BTDevice> iterator = arrayBTDevice.iterator();
        while(iterator.hasNext())
        {
            BTDevice device = iterator.next();
            if( device.isBackgroundDevice() == false )
            {
                iterator.remove();
                device.disconnectBTDevice();
            }
        }

        if( arrayBTDevice.size() == 0 && mScanContinuously == false )
        {
            stopSelf();
        }
    }

    /**
     * Takes index 0 each time until the list is empty, then stops the service unless continuous
     * scanning is on, even if the list was already empty.
     */
    public void disconnectAll()
    {
        BTDevice btDevice;

        while( arrayBTDevice.size() != 0 )
        {
            btDevice = arrayBTDevice.get(0);
            btDevice.disconnectBTDevice();
            arrayBTDevice.remove(btDevice);
        }

        if( mScanContinuously == false )
        {
            stopSelf();
        }

        return;
    }

    /**
     * Matches on the address of the device behind each BTDevice's GATT object. A null address, or
     * a list already set to null in onDestroy, gives null.
     */
    private BTDevice findBTDeviceByAddress(final String deviceAddress)
    {
        if( deviceAddress == null || arrayBTDevice == null )
        {
            return null;
        }

        for(BTDevice btDevice : arrayBTDevice)
        {
            if(btDevice.getBluetoothGatt().getDevice().getAddress().equals(deviceAddress) == true)
            {
                return btDevice;
            }
        }

        return null;
    }

    /**
     * Does nothing if a check is already scheduled, which prevents duplicate chains.
     */
    private void startConnectionCheck()
    {
        if( mConnectionRunnable == null )
        {
            mConnectionRunnable = new ConnectionRunnable();
            mConnectionHandler.postDelayed(mConnectionRunnable, DEFAULT_CHECK_RESPONSE_INTERVAL);
        }

        return;
    }

    private void stopConnectionCheck()
    {
        if(mConnectionRunnable != null)
        {
            mConnectionHandler.removeCallbacks(mConnectionRunnable);
            mConnectionRunnable = null;
        }

        return;
    }

    /**
     * Builds a fresh Message with arg1 and arg2 set to 0 on each call. A RemoteException, such as
     * when the client process is gone, is printed and the reply is lost.
     */
    protected void sendServiceMessage(int iMsg, Bundle bundle)
    {
        if( mClientMessenger == null )
        {
            return;
        }

        Message msg = Message.obtain(null, iMsg, 0, 0);
        if( bundle != null )
        {
            msg.setData(bundle);
        }

        try
        {
            mClientMessenger.send(msg);
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }

        return;
    }

    /**
     * Returns a new list of the addresses of the currently tracked devices, in list order.
     */
    ArrayList<String> getDeviceAddressList()
    {
        ArrayList<String> deviceAddressList = new ArrayList<>();
        BluetoothDevice device;

        for(BTDevice btDevice : arrayBTDevice)
        {
            device = btDevice.getBluetoothGatt().getDevice();
            deviceAddressList.add(device.getAddress());
        }

        return deviceAddressList;
    }

    /**
     * Needs fine location permission on API 23 and later, and needs an adapter already fetched by
     * initialize. It does not call initialize itself, so MSG_INITIALIZE_BLE or a connect must come
     * first.
     */
    private void startScan(String UUIDString)
    {
        if (Build.VERSION.SDK_INT >= 23)
        {
            if( checkSelfPermission( Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED )
            {
                sendServiceMessage(MSG_PERMISSION_DENIED, null);
                return;
            }
        }

        if( mBluetoothAdapter == null || mBluetoothAdapter.isEnabled() == false )
        {
            sendServiceMessage(MSG_BLUETOOTH_DISABLED, null);
            return;
        }

        // The scanner is built only once, so its UUID filter is fixed at creation; later calls
        // reuse that scanner and ignore a different UUIDString.
        if( mBLEScanner == null )
        {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            {
                // The pre-Lollipop scanner gets no UUID filter, and mUUIDString stays unchanged on
                // this path.
                mBLEScanner = new BLEScanner_Kitkat(mBluetoothAdapter, this);

            }
            else
            {
                ParcelUuid uuid = null;
                mUUIDString = UUIDString;
                if( UUIDString != null )
                {
                    // UUID.fromString throws IllegalArgumentException for a string that is not in
                    // UUID format.
                    uuid = new ParcelUuid(UUID.fromString(UUIDString));
                }

                mBLEScanner = new BLEScanner_Oreo(mBluetoothAdapter, this, uuid);
            }
        }

        mBLEScanner.scanBLEDevice();
        return;
    }

    private void stopScan()
    {
        if( mBLEScanner == null )
        {
            return;
        }

        // Passes the negation of the continuous flag, then forgets every scanned address so the
        // next scan reports each device as new.
        mBLEScanner.stopScanningBLEDevice(!mScanContinuously);
        mScannedDeviceList.removeAll();

        return;
    }

    /**
     * On each stop of the scanner, entries still flagged since the previous stop were not seen
     * again; they are reported as gone and removed, and the survivors are flagged. For example,
     * with A and B seen, both are flagged; next round only A is seen, so A's flag clears and B is
     * reported.
     */
    private void checkIfScannedDeviceExist()
    {
        ArrayList<String> deviceAddressList;

        // Nothing is reported or flagged unless the scanner still reports itself as scanning.
        if( mBLEScanner.isScanning() == false )
        {
            return;
        }

        deviceAddressList = mScannedDeviceList.removeDeviceFoundPreviously();

        Bundle bundle;
        for(String s : deviceAddressList)
        {
            Log.i(TAG, s);

            bundle = new Bundle();
            bundle.putString(BUNDLE_DEVICE_ADDRESS, s);

            sendServiceMessage(MSG_DEVICE_DISAPPEAR, bundle);
        }

        mScannedDeviceList.setFoundPreviouslyFlag();

        return;
    }

    private class ScannedDeviceList
    {
        private class ScannedDeviceInfo
        {
            String mDeviceAddress;
            boolean mFoundPreviously;

            ScannedDeviceInfo(String deviceAddress)
            {
                mDeviceAddress = deviceAddress;
                mFoundPreviously = false;
            }

            /**
             * Two entries are equal when their addresses match; a null argument throws
             * NullPointerException inside the try and yields false.
             */
            @Override
            public boolean equals(Object o)
            {
                try
                {
                    ScannedDeviceInfo other = (ScannedDeviceInfo) o;
                    return this.mDeviceAddress.equals(other.mDeviceAddress);
                }
                catch (NullPointerException e)
                {
                    return false;
                }
            }
        }

        private ArrayList<ScannedDeviceInfo> mScannedDevices;

        ScannedDeviceList()
        {
            mScannedDevices = new ArrayList<>();
        }

        /**
         * For a known address it clears the flag and returns false, so no repeat found event is
         * sent. A new address is stored only while the scanner is scanning, but true is returned
         * either way.
         */
        boolean addScannedDevice(String deviceAddress)
        {
            for(ScannedDeviceInfo deviceInfo : mScannedDevices)
            {
                if( deviceInfo.mDeviceAddress.equals(deviceAddress) == true )
                {
                    deviceInfo.mFoundPreviously = false;
                    return false;
                }
            }

            if( mBLEScanner.isScanning() == true )
            {
                mScannedDevices.add(new ScannedDeviceInfo(deviceAddress));
            }

            return true;
        }

        /**
         * Removes and returns the addresses still flagged, meaning they were not seen since the
         * last setFoundPreviouslyFlag.
         */
        ArrayList<String> removeDeviceFoundPreviously()
        {
            ArrayList<String> deviceAddressList = new ArrayList<>();

            Iterator<ScannedDeviceInfo> scannedDeviceIterator = mScannedDevices.iterator();
            while(scannedDeviceIterator.hasNext() == true)
            {
                ScannedDeviceInfo deviceInfo = scannedDeviceIterator.next();
                if( deviceInfo.mFoundPreviously == true )
                {
                    deviceAddressList.add(deviceInfo.mDeviceAddress);
                    scannedDeviceIterator.remove();
                }
            }

            return deviceAddressList;
        }

        /**
         * Drops every entry with this address, used when the device is about to be connected.
         */
        void removeDevice(String deviceAddress)
        {
            Iterator<ScannedDeviceInfo> scannedDeviceIterator = mScannedDevices.iterator();
            while(scannedDeviceIterator.hasNext() == true)
            {
                ScannedDeviceInfo deviceInfo = scannedDeviceIterator.next();
                if( deviceInfo.mDeviceAddress.equals(deviceAddress) == true )
                {
                    scannedDeviceIterator.remove();
                }
            }
        }

        void removeAll()
        {
            mScannedDevices.clear();
        }

        /**
         * Marks every entry; addScannedDevice clears the mark when the device shows up again
         * before the next sweep.
         */
        void setFoundPreviouslyFlag()
        {
            Iterator<ScannedDeviceInfo> scannedDeviceIterator = mScannedDevices.iterator();
            while(scannedDeviceIterator.hasNext() == true)
            {
                ScannedDeviceInfo deviceInfo = scannedDeviceIterator.next();
                deviceInfo.mFoundPreviously = true;
            }
        }
    }

    @Override
    public void onBLEStartToScan()
    {

    }

    /**
     * Only the Disabled state reaches the client; other failure states are ignored here.
     */
    @Override
    public void onBLEFailure(BLEScanner.BLEState state)
    {
        if( state == BLEScanner.BLEState.BLEState_Disabled )
        {
            sendServiceMessage(MSG_BLUETOOTH_DISABLED, null);
        }
    }

    @Override
    public void onBLEStopScanning()
    {
        checkIfScannedDeviceExist();
    }

    /**
     * Devices with a null or empty name are skipped. A named device is reported once per address
     * until the scanned list is cleared or its entry is swept.
     */
    @Override
    public void onBLEScanResult(final BluetoothDevice device, final int rssi)
    {
        String deviceName = device.getName();

        // Results with an rssi of 127 are ignored.
        if( rssi != 127 )
        {
            if( deviceName != null && deviceName.length() > 0 )
            {
                boolean shouldProcess = mScannedDeviceList.addScannedDevice(device.getAddress());
                if( shouldProcess == true)
                {
                    Bundle bundle = new Bundle();

                    bundle.putString(BUNDLE_DEVICE_NAME, deviceName);
                    bundle.putString(BUNDLE_DEVICE_ADDRESS, device.getAddress());

                    sendServiceMessage(MSG_REMOTE_DEVICE_FOUND, bundle);
                }
            }
        }
    }

    /**
     * Holds the service only weakly, so this handler does not keep a destroyed service alive;
     * messages that arrive after it is collected are dropped.
     */
    static class IncomingHandler extends Handler
    {
        private final WeakReference<BLEService> mBLEServiceRef;

        IncomingHandler(BLEService service)
        {
            mBLEServiceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg)
        {
            Bundle bundle = msg.getData();
            String deviceAddress;

            BLEService service = mBLEServiceRef.get();
            if(service == null)
            {
                return;
            }

            switch (msg.what)
            {
                case MSG_SERVICE_BOUND:
                    // Must arrive before any reply can be delivered, since it sets the only reply
                    // channel.
                    service.mClientMessenger = msg.replyTo;
                    return;

                case MSG_INITIALIZE_BLE:
                    if( service.initialize() == false )
                    {
                        service.sendServiceMessage(MSG_INITIALIZE_FAILURE, null);
                    }
                    return;

                case MSG_CONNECT_DEVICE:
                    service.connect(bundle.getString(BUNDLE_DEVICE_ADDRESS), msg.replyTo, bundle.getString(BUNDLE_BTDEVICE_CLASS_NAME));
                    return;

                case MSG_CONNECT_DEVICE_BACKGROUND:
                    service.connect(bundle.getString(BUNDLE_DEVICE_ADDRESS), null, bundle.getString(BUNDLE_BTDEVICE_CLASS_NAME));
                    return;

                case MSG_DISCONNECT_DEVICE:
                    service.disconnect(bundle.getString(BUNDLE_DEVICE_ADDRESS));
                    return;

                case MSG_DISCONNECT_ALL_DEVICE:
                    service.disconnectAll();
                    return;

                case MSG_DISCONNECT_ALL_FOREGROUND_DEVICE:
                    service.disconnectForeground();
                    return;

                case MSG_GET_DEVICE_CONNECTED:
                    // Reuses the incoming bundle and stores the address list under the
                    // BUNDLE_DEVICE_ADDRESS key.
                    bundle.putStringArrayList(BUNDLE_DEVICE_ADDRESS, service.getDeviceAddressList());
                    service.sendServiceMessage(MSG_DEVICE_CONNECTED_LIST, bundle);
                    return;

                case MSG_ACTIVATE_SCAN:
                case MSG_ACTIVATE_CONTINUOUS_SCAN:
                    // The flag is set before the null check, so a request without a bundle changes
                    // the mode but starts no scan.
                    service.mScanContinuously = (msg.what == BLEService.MSG_ACTIVATE_CONTINUOUS_SCAN);
                    if( bundle != null )
                    {
                        service.startScan(bundle.getString(BUNDLE_TARGETED_SERVICE));
                    }
                    return;

                case MSG_STOP_SCAN:
                case MSG_STOP_CONTINUOUS_SCAN:
                    // A plain stop leaves continuous mode as it is; only the continuous stop
                    // clears it.
                    if( msg.what == BLEService.MSG_STOP_CONTINUOUS_SCAN )
                    {
                        service.mScanContinuously = false;
                    }

                    service.stopScan();
                    return;
            }

            // Every other code goes to the tracked device named in the bundle; a message without a
            // known address is dropped.
            if( bundle != null )
            {
                deviceAddress = bundle.getString(BUNDLE_DEVICE_ADDRESS);
                if( deviceAddress != null )
                {
                    BTDevice btDevice = service.findBTDeviceByAddress(deviceAddress);
                    if( btDevice != null )
                    {
                        btDevice.handleMessage(msg);
                    }
                }
            }
        }
    }

    private final BTDeviceCallback mBTDeviceCallback = new BTDeviceCallback()
    {
        @Override
        public void onDisconnected(BTDevice btDevice)
        {
            // Looks up the tracked entry by the disconnected device's address, so a device already
            // removed by a disconnect method is not removed twice.
            final BTDevice findDevice = findBTDeviceByAddress(btDevice.getBluetoothGatt().getDevice().getAddress());

            if( findDevice != null )
            {
                Log.i(TAG, "Disconnecting BT Device.");
                arrayBTDevice.remove(findDevice);
            }

            // Stops the service once no devices remain; the null check covers a callback that
            // arrives after onDestroy set the list to null.
            if (arrayBTDevice == null || arrayBTDevice.size() == 0)
            {
                stopSelf();
            }
        }
    };

    private class BluetoothStateListener extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A missing extra gives -1, which matches neither case.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);

            switch (state)
            {
                case BluetoothAdapter.STATE_ON:
                    // Restarts continuous scanning with the UUID string stored when the scanner
                    // was built.
                    if( mScanContinuously == true )
                    {
                        startScan(mUUIDString);
                    }
                    sendServiceMessage(MSG_BLUETOOTH_ENABLED, null);
                    break;

                case BluetoothAdapter.STATE_OFF:
                    try
                    {
                        // If no scanner has been created yet, the NullPointerException is caught
                        // and logged.
                        mBLEScanner.stopScanningBLEDevice(true);
                    }
                    catch(NullPointerException e)
                    {
                        Log.i(TAG, e.toString());
                    }
                    // Every connection is dropped when Bluetooth turns off, and disconnectAll may
                    // stop the service.
                    disconnectAll();
                    sendServiceMessage(MSG_BLUETOOTH_DISABLED, null);
                    break;
            }

            return;
        }
    }
}
