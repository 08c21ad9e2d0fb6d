/*
 * Wraps one Android GATT connection and turns its asynchronous callbacks into Messenger messages
 * and overridable hooks. connectBTDevice starts or reuses a BluetoothGatt whose events arrive in
 * mGattCallback. mGattCallback forwards successes to the protected onGatt* methods and failures to
 * onGattErrorOccurred, which disconnects. Connection state, the service-discovered flag and the
 * characteristic read queue are shared between the public calls and those callbacks. A disconnect
 * resets all of them and closes the GATT. Characteristic reads are serialized: the next queued
 * read starts only after the previous one's read callback.
 */
package com.sylavo.lib.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Locale;
import java.util.Queue;
import java.util.UUID;

public class BTDevice {
    private static final String TAG = BTDevice.class.getSimpleName();

    public static final String STR_DEVICE_NAME = "DeviceName";
    public static final String STR_ERROR = "Error";

    /**
     * Values for Message.what sent to mMessenger. This class itself sends only the connected,
     * disconnected, service-discovered and error codes; the connected message carries
     * STR_DEVICE_NAME and the error message carries STR_ERROR.
     */
    public static final int MSG_ON_DEVICE_CONNECTED = 4097;
    public static final int MSG_ON_DEVICE_DISCONNECTED = 4098;
    public static final int MSG_ON_SERVICE_DISCOVERED = 4099;
    public static final int MSG_ON_CHARACTERISTIC_READ = 4100;
    public static final int MSG_ON_CHARACTERISTIC_WRITE = 4101;
    public static final int MSG_ON_DESCRIPTOR_READ = 4102;
    public static final int MSG_ON_DESCRIPTOR_WRITE = 4103;

    public static final int MSG_ON_ERROR_OCCURRED = 8193;

    /**
     * The standard Bluetooth Client Characteristic Configuration Descriptor (0x2902), written by
     * setCharacteristicNotification to switch notifications on the peer.
     */
    public static final UUID UUID_DESCRIPTOR_CLIENT_CHARACTERISTIC_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    protected static final int STATE_DISCONNECTED = 0;
    protected static final int STATE_CONNECTING = 1;
    protected static final int STATE_CONNECTED = 2;

    /**
     * Becomes QUEUE_READING while the read issued by StartToReadCharacteristic awaits its
     * callback, so at most one queued read is outstanding.
     */
    protected int mReadQueueState = QUEUE_STOP;
    protected static final int QUEUE_STOP = 0;
    protected static final int QUEUE_READING = 1;

    private boolean bServiceDiscovered = false;
    private int mConnectionState = STATE_DISCONNECTED;

    protected BTDeviceCallback mCallback;
    protected Messenger mMessenger;
    protected Context mContext;

    protected BluetoothGatt mBluetoothGatt;

    private Queue<BluetoothGattCharacteristic> readQueue =
            new ArrayDeque<>();

    public BTDevice() {
    }

    /**
     * Returns true when it re-reports an existing connection to the same address or starts a new
     * connectGatt. Returns false for a null device, and also when connected to a different
     * address: that link is then only asked to disconnect, and the caller must try again after the
     * disconnect callback.
     */
    public boolean connectBTDevice(final Context context, final BluetoothDevice device, final Messenger target, final BTDeviceCallback callback) {
        if (device == null) {
            Log.w(TAG, "Device not found.  Unable to connect.");
            return false;
        }
        mContext = context;
        if (mConnectionState == STATE_CONNECTED && mBluetoothGatt != null) {
            // Devices are matched by Bluetooth address, so a different BluetoothDevice object for
            // the same peer still reuses the open GATT.
            if (mBluetoothGatt.getDevice().getAddress().equals(device.getAddress())) {
                mCallback = callback;
                mMessenger = target;
                onDeviceConnected();
                return true;
            } else {
                Log.w(TAG, "The target address is different from the address that has been connected.");
                // mCallback and mMessenger still hold the old values here, so the coming
                // onGattDisconnected reports to the previous caller, not the new one.
                disconnectBTDevice();
                return false;
            }
        }

        mCallback = callback;
        mMessenger = target;
        // A connection attempt still pending is closed before it is replaced.
        if (mBluetoothGatt != null) mBluetoothGatt.close();
        mBluetoothGatt = device.connectGatt(context, false, mGattCallback);
        Log.i(TAG, "Trying to create a new connection.");
        // The state becomes STATE_CONNECTED only in onDeviceConnected, once the link-up callback
        // arrives.
        mConnectionState = STATE_CONNECTING;
        return true;
    }

    /**
     * Only requests the disconnect; mConnectionState and the GATT object stay as they are until
     * onConnectionStateChange reports STATE_DISCONNECTED. The queue is emptied now so no further
     * queued reads are issued.
     */
    public void disconnectBTDevice() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
        mReadQueueState = QUEUE_STOP;
        readQueue.clear();
    }

    /**
     * Without a Messenger every sendMessage call is dropped, and only the hooks and mCallback see
     * events.
     */
    public boolean isBackgroundDevice() {
        return (mMessenger == null);
    }

    public final BluetoothGatt getBluetoothGatt() {
        return mBluetoothGatt;
    }

    protected boolean isRequiredServiceDiscovered() {
        return bServiceDiscovered;
    }

    protected void setDiscoveredServiceFlag(boolean bDiscovered) {
        bServiceDiscovered = bDiscovered;
    }

    public int getConnectionState() {
        return mConnectionState;
    }

    /**
     * Registers for notifications locally, then writes the CCCD so the peer starts or stops
     * sending. It returns false if either step cannot be started; the write result arrives later
     * in onDescriptorWrite. It needs a connected GATT whose discovered services hold this
     * characteristic and its CCCD, since none of the chained lookups is checked.
     */
    public boolean setCharacteristicNotification(UUID uuidService, UUID uuidCharacteristic, boolean enabled) {
        final BluetoothGattCharacteristic characteristic = mBluetoothGatt.getService(uuidService)
                .getCharacteristic(uuidCharacteristic);
        if (!mBluetoothGatt.setCharacteristicNotification(characteristic, enabled))
            return false;
        final BluetoothGattDescriptor clientConfig = characteristic
                .getDescriptor(UUID_DESCRIPTOR_CLIENT_CHARACTERISTIC_CONFIGURATION);
        clientConfig.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        return mBluetoothGatt.writeDescriptor(clientConfig);
    }

    protected void pushReadCharacteristicQueue(BluetoothGattCharacteristic characteristic) {
        readQueue.add(characteristic);
        // Starts reading right away if no read is outstanding; otherwise the item waits for the
        // current read's callback.
        StartToReadCharacteristic();
    }

    protected void pushReadCharacteristicQueue(Queue<BluetoothGattCharacteristic> characteristic) {
        readQueue.addAll(characteristic);
        StartToReadCharacteristic();
    }

    /**
     * Does nothing while a read is outstanding. Otherwise it polls until readCharacteristic
     * accepts one, and drops each entry that could not be started. Example: queue [A, B, C], A is
     * refused and discarded, B is accepted, the state becomes QUEUE_READING, and C waits for B's
     * callback.
     */
    protected void StartToReadCharacteristic() {
        if (mReadQueueState == QUEUE_STOP) {
            boolean status = false;
            while (readQueue.size() != 0) {
                status = mBluetoothGatt.readCharacteristic(readQueue.poll());
                if (status) {
                    mReadQueueState = QUEUE_READING;
                    return;
                }
            }
        }
    }

    /**
     * A no-op without a Messenger. A RemoteException from a target that is gone is printed and
     * swallowed, so the caller never sees it.
     */
    protected void sendMessage(int what, Bundle data) {
        if (mMessenger != null) {
            Message msg = Message.obtain(null, what, 0, 0);
            try {
                msg.setData(data);
                mMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    protected void sendMessage(int what) {
        sendMessage(what, null);
    }

    /**
     * Sets STATE_CONNECTED, and also re-sends the connected message when connectBTDevice finds the
     * same device already connected.
     */
    protected void onDeviceConnected() {
        Bundle bundle = new Bundle();
        bundle.putString(STR_DEVICE_NAME, mBluetoothGatt.getDevice().getName());
        mConnectionState = STATE_CONNECTED;
        sendMessage(MSG_ON_DEVICE_CONNECTED, bundle);
    }

    /**
     * Reports the link first, then starts discovery; the result comes back through
     * onServicesDiscovered.
     */
    protected void onGattConnected() {
        onDeviceConnected();
        mBluetoothGatt.discoverServices();
    }

    /**
     * The discovered flag and the read queue are reset so the next connection reports discovery
     * again and can read. mCallback runs before close(), while getBluetoothGatt() still returns
     * the old GATT. Nulling it makes the next connectBTDevice open a new GATT.
     */
    protected void onGattDisconnected() {
        setDiscoveredServiceFlag(false);
        mReadQueueState = QUEUE_STOP;
        readQueue.clear();
        mConnectionState = STATE_DISCONNECTED;
        sendMessage(MSG_ON_DEVICE_DISCONNECTED);
        if (mCallback != null) mCallback.onDisconnected(this);
        mBluetoothGatt.close();
        mBluetoothGatt = null;
    }

    /**
     * The flag set here makes mGattCallback ignore further successful discovery callbacks on the
     * same connection.
     */
    protected void onGattServicesDiscovered() {
        setDiscoveredServiceFlag(true);
        sendMessage(MSG_ON_SERVICE_DISCOVERED);
    }

    /**
     * Clears the outstanding-read state before starting the next queued read. A failed read goes
     * through onGattErrorOccurred instead, and the resulting disconnect clears the queue.
     */
    protected void onGattCharacteristicRead(final BluetoothGattCharacteristic characteristic) {
        mReadQueueState = QUEUE_STOP;
        StartToReadCharacteristic();
    }

    /**
     * This and the hooks below are empty here; subclasses override them to handle values.
     */
    protected void onGattCharacteristicWrite(final BluetoothGattCharacteristic characteristic) {

    }

    protected void onGattCharacteristicChanged(final BluetoothGattCharacteristic characteristic) {

    }

    protected void onGattDescriptorRead(final BluetoothGattDescriptor descriptor) {

    }

    protected void onGattDescriptorWrite(final BluetoothGattDescriptor descriptor) {

    }

    /**
     * addr holds the device address for discovery errors but the characteristic or descriptor UUID
     * for the others. Example text: "onDescriptorWrite error: <uuid>, error code: 5." Every GATT
     * error ends the connection through the disconnect that follows.
     */
    protected void onGattErrorOccurred(String addr, int status, String type) {
        Bundle bundle = new Bundle();
        bundle.putString(STR_ERROR, String.format(Locale.getDefault(), "%s: %s, error code: %d.", type, addr, status));
        sendMessage(MSG_ON_ERROR_OCCURRED, bundle);
        mBluetoothGatt.disconnect();
    }

    public void handleMessage(Message msg) {

    }

    /**
     * Always false in this class.
     */
    public boolean isResponseTimeout() {
        return false;
    }

    /**
     * Passed to connectGatt. Each success is routed to its matching onGatt* hook, and each
     * non-success status to onGattErrorOccurred.
     */
    protected final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // The status argument is not checked. The connecting and disconnecting states are
            // ignored, and only a change to connected or disconnected is acted on.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                onGattConnected();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                onGattDisconnected();
                Log.i(TAG, "onConnectionStateChange, State: STATE_DISCONNECTED");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Only the first successful discovery on a connection is reported;
                // onGattDisconnected clears the flag for the next one.
                if (isRequiredServiceDiscovered() == false) {
                    onGattServicesDiscovered();
                }
            } else {
                Log.e(TAG, "onServicesDiscovered received: " + status);
                onGattErrorOccurred(gatt.getDevice().getAddress(), status, "onServicesDiscovered error");
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                onGattCharacteristicRead(characteristic);
            } else {
                Log.e(TAG, "onCharacteristicRead received: " + status);
                onGattErrorOccurred(characteristic.getUuid().toString(), status, "onCharacteristicRead error");
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // There is no status here; values from notifications enabled with
            // setCharacteristicNotification arrive here.
            onGattCharacteristicChanged(characteristic);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                onGattCharacteristicWrite(characteristic);
            } else {
                Log.e(TAG, "onCharacteristicWrite error: " + status);
                onGattErrorOccurred(characteristic.getUuid().toString(), status, "onCharacteristicWrite error");
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                onGattDescriptorRead(descriptor);
            } else {
                Log.e(TAG, "onDescriptorRead error: " + status);
                onGattErrorOccurred(descriptor.getUuid().toString(), status, "onDescriptorRead error");
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                byte[] descriptorValue = descriptor.getValue();
                // Only logs which CCCD value was written; any other value logs nothing, and the
                // hook is called in every success case.
                if (Arrays.equals(descriptorValue, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                    Log.i(TAG, "The notification of Descriptor is enabled.");
                } else if (Arrays.equals(descriptorValue, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)) {
                    Log.i(TAG, "The indication of Descriptor is enabled.");
                } else if (Arrays.equals(descriptorValue, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
                    Log.i(TAG, "The notification and indication are disabled.");
                }
                onGattDescriptorWrite(descriptor);
            } else {
                Log.e(TAG, "onDescriptorWrite error: " + status);
                onGattErrorOccurred(descriptor.getUuid().toString(), status, "onDescriptorWrite error");
            }
        }
    };
}
