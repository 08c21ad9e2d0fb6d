/*
 * Plays a Bluetooth LE multimeter on Robolectric's shadows. switchOn posts a repeating
 * advertisement to the active scans. The shadow device's connection interceptor hands each new
 * BluetoothGatt to onNewGattConnection, which builds the fff0 service and wraps the app's callback
 * in Relay. Each frame written to fff2 is decoded by onCommand and answered in 20-byte
 * notifications posted ANSWER_DELAY_MS later on the main looper. mGatt is the one link these paths
 * share: a queued notification is dropped once mGatt changes or is cleared.
 */
package com.sylavo.stub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

/**
 * STAND-IN FOR THE METER (a device, not rebuilt): a Bluetooth LE multimeter on Robolectric's
 * Bluetooth shadows. It advertises its name and service fff0 to the app's filtered scans while no
 * link is up, offers
 * fff1 (notify), fff2 (write) and fff4 (setting, notify), and answers each protocol frame written
 * to fff2 from its own settable state: information, reading, harmonics, memory reads from a memory
 * image, and the firmware-update steps. Every callback reaches the app later, on the main looper,
 * as a real Bluetooth stack does. A meter built with supported false lacks fff1 and fff2.
 */
public class StandInMeter {
    public static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    public static final UUID SETTING = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final long ADVERTISING_INTERVAL_MS = 500;
    /** Time the meter takes to answer a command. */
    public static final long ANSWER_DELAY_MS = 50;
    private static final int NOTIFICATION_SIZE = 20;

    public final String address;
    public final boolean supported;
    public String name;
    public String modelName = "Stand-in DMM";
    public String serialNumber = "SN000001";
    public int modelId = 6;
    public int firmwareRevision = 101;

    /** Reading state, all settable between answers. */
    public int function = 2;
    public int range = 0;
    public int mainValue = 12345;
    public int mainUnit = 1;
    public int mainScale = 3;
    public int mainType = 0;
    public boolean mainOverload;
    public boolean hold;
    public boolean relative;
    public int subValue = 0;
    public int subUnit = 0;
    public int subScale = 0;
    public int subType = 0x1E;
    /** The fundamental first, then orders 2 to 25. */
    public int[] harmonics = new int[25];

    /** Memory image read by 0x1A: index byte << 16 | 16-bit address. */
    public final byte[] memory = new byte[0x20000];

    /** Control code (0xA0 to 0xA3) the meter refuses, or -1. */
    public int refusedOtaStep = -1;
    public byte[] firmware;
    public boolean upgradeStarted;
    private ByteArrayOutputStream mOtaBytes;
    private int mOtaSize;

    /** When false the meter stays silent, as one out of range. */
    public boolean answering = true;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Context mContext;
    private final BluetoothDevice mDevice;
    private BluetoothGatt mGatt;
    private BluetoothGattCallback mAppCallback;
    private boolean mOn;
    private final Runnable mAdvertising = new Runnable() {
        @Override
        public void run() {
            if (mOn) {
                advertise();
                mHandler.postDelayed(this, ADVERTISING_INTERVAL_MS);
            }
        }
    };

    public StandInMeter(Context context, String address, String name, boolean supported) {
        mContext = context;
        this.address = address;
        this.name = name;
        this.supported = supported;
        mDevice = adapter().getRemoteDevice(address);
        shadowOf(mDevice).setName(name);
        shadowOf(mDevice).setGattConnectionInterceptor(this::onNewGattConnection);
    }

    private BluetoothAdapter adapter() {
        return ((BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** Switches the meter on: it advertises until switched off. */
    public void switchOn() {
        mOn = true;
        mHandler.removeCallbacks(mAdvertising);
        mHandler.post(mAdvertising);
    }

    /** Switches the meter off: it stops advertising and drops its link. */
    public void switchOff() {
        mOn = false;
        mHandler.removeCallbacks(mAdvertising);
        dropLink();
    }

    /** The link drops from the meter's side, as when it goes out of range. */
    public void dropLink() {
        final BluetoothGatt gatt = mGatt;
        if (gatt != null && shadowOf(gatt).isConnected()) {
            mHandler.post(() -> shadowOf(gatt).notifyDisconnection(address));
        }
    }

    public boolean isConnected() {
        return mGatt != null && shadowOf(mGatt).isConnected() && !shadowOf(mGatt).isClosed();
    }

    /** Writes a big-endian (or, with littleEndian, little-endian) number into the memory image. */
    public void putMemory(int address, long value, int length, boolean littleEndian) {
        for (int i = 0; i < length; i++) {
            int shift = 8 * (littleEndian ? i : length - 1 - i);
            memory[address + i] = (byte) (value >> shift);
        }
    }

    /** Stores one five-byte reading in the layout the app reads: value, unit/scale, function. */
    public void putReading(int address, int value, int unit, int scale, int function) {
        putValue(memory, address, value, unit, scale, function);
    }

    /** Like the meter, it does not advertise while its one link is up. */
    private void advertise() {
        if (!adapter().isEnabled() || isConnected()) {
            return;
        }
        ScanResult result = new ScanResult(mDevice, ScanRecord.parseFromBytes(advertisingData()), -60,
                SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = shadowOf(adapter().getBluetoothLeScanner());
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
            ScanCallback callback = scan.scanCallback();
            boolean matches = scan.scanFilters().isEmpty();
            for (ScanFilter filter : scan.scanFilters()) {
                matches |= filter.matches(result);
            }
            if (callback != null && matches) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    private byte[] advertisingData() {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream adv = new ByteArrayOutputStream();
        adv.write(new byte[]{2, 0x01, 0x06, 3, 0x03, (byte) 0xF0, (byte) 0xFF}, 0, 7);
        adv.write(nameBytes.length + 1);
        adv.write(0x09);
        adv.write(nameBytes, 0, nameBytes.length);
        return adv.toByteArray();
    }

    private void onNewGattConnection(BluetoothGatt gatt) {
        mGatt = gatt;
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        if (supported) {
            service.addCharacteristic(notifying(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY));
            service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE));
            service.addCharacteristic(notifying(SETTING,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE));
        } else {
            service.addCharacteristic(notifying(SETTING, BluetoothGattCharacteristic.PROPERTY_NOTIFY));
        }
        shadowOf(gatt).addDiscoverableService(service);
        for (BluetoothGattCharacteristic ch : service.getCharacteristics()) {
            shadowOf(gatt).allowCharacteristicNotification(ch);
        }
        mAppCallback = shadowOf(gatt).getGattCallback();
        // Relay overrides only onConnectionStateChange, onServicesDiscovered, onDescriptorWrite
        // and onCharacteristicWrite. Any other callback the shadow stack raises, such as
        // onCharacteristicRead or onMtuChanged, falls to BluetoothGattCallback's empty default and
        // never reaches the app's callback, whereas Android delivers those to the callback the app
        // passed to connectGatt.
        shadowOf(gatt).setGattCallback(new Relay());
        mHandler.post(() -> shadowOf(gatt).notifyConnection(address));
    }

    private static BluetoothGattCharacteristic notifying(UUID uuid, int properties) {
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        ch.addDescriptor(new BluetoothGattDescriptor(CCC,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        return ch;
    }

    /** Hands each callback of the shadow stack to the app later, on the main looper. */
    private class Relay extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            mHandler.post(() -> mAppCallback.onConnectionStateChange(gatt, status, newState));
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mGatt = null;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mHandler.post(() -> mAppCallback.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            mHandler.post(() -> mAppCallback.onDescriptorWrite(gatt, descriptor, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
            byte[] written = ch.getValue() == null ? new byte[0] : ch.getValue().clone();
            mHandler.post(() -> mAppCallback.onCharacteristicWrite(gatt, ch, status));
            if (ch.getUuid().equals(WRITE)) {
                onCommand(written);
            } else if (ch.getUuid().equals(SETTING)) {
                onSetting(gatt.getService(SERVICE).getCharacteristic(SETTING), written);
            }
        }
    }

    private void onSetting(BluetoothGattCharacteristic setting, byte[] written) {
        if (Arrays.equals(written, "p0000".getBytes(StandardCharsets.US_ASCII))) {
            notifyApp(setting, "Successful!\r\n".getBytes(StandardCharsets.US_ASCII));
        } else if (written.length > 2 && written[0] == (byte) 0x87 && written[1] == 0x00) {
            name = new String(written, 2, written.length - 2, StandardCharsets.US_ASCII);
            shadowOf(mDevice).setName(name);
        }
    }

    /** Decodes one command frame (start codes, control code, length, data, checksum). */
    private void onCommand(byte[] cmd) {
        if (!answering || cmd.length < 5 || cmd[0] != 0x55 || cmd[1] != 0x55) {
            return;
        }
        int length = cmd[3] & 0xFF;
        if (cmd.length < 5 + length || checksum(cmd, 4 + length) != cmd[4 + length]) {
            return;
        }
        byte[] data = Arrays.copyOfRange(cmd, 4, 4 + length);
        int code = cmd[2] & 0xFF;
        switch (code) {
            case 0x00:
                answer(0x00, information());
                break;
            case 0x01:
                answer(0x01, reading());
                break;
            case 0x1B:
                if (function == 57 || function == 59 || function == 61) {
                    answer(0x1B, harmonicsData());
                } else {
                    answer(0x70, new byte[0]);
                }
                break;
            case 0x1A: {
                int address = ((data[0] & 0xFF) << 16) | ((data[2] & 0xFF) << 8) | (data[1] & 0xFF);
                answer(0x1A, Arrays.copyOfRange(memory, address, address + (data[3] & 0xFF)));
                break;
            }
            case 0xA0:
            case 0xA1:
            case 0xA2:
            case 0xA3:
                answer(otaStep(code, data) ? 0x7F : 0x70, new byte[0]);
                break;
            default:
                answer(0x70, new byte[0]);
        }
    }

    private boolean otaStep(int code, byte[] data) {
        if (code == refusedOtaStep) {
            mOtaBytes = null;
            return false;
        }
        if (code == 0xA0) {
            mOtaBytes = new ByteArrayOutputStream();
            upgradeStarted = false;
        } else if (mOtaBytes == null) {
            return false;
        } else if (code == 0xA1) {
            mOtaSize = (int) littleEndian(data, 1, 4);
        } else if (code == 0xA2) {
            if (littleEndian(data, 1, 4) != mOtaBytes.size() / 64 + 1) {
                return false;
            }
            mOtaBytes.write(data, 5, data.length - 5);
        } else {
            firmware = Arrays.copyOf(mOtaBytes.toByteArray(), mOtaSize);
            upgradeStarted = true;
        }
        return true;
    }

    private static long littleEndian(byte[] data, int offset, int length) {
        long value = 0;
        for (int i = length - 1; i >= 0; i--) {
            value = (value << 8) | (data[offset + i] & 0xFF);
        }
        return value;
    }

    private byte[] information() {
        byte[] data = new byte[52];
        byte[] model = modelName.getBytes(StandardCharsets.US_ASCII);
        byte[] serial = serialNumber.getBytes(StandardCharsets.US_ASCII);
        Arrays.fill(data, 0, 48, (byte) ' ');
        System.arraycopy(model, 0, data, 0, Math.min(32, model.length));
        System.arraycopy(serial, 0, data, 32, Math.min(16, serial.length));
        data[48] = (byte) modelId;
        data[49] = (byte) (modelId >> 8);
        data[50] = (byte) firmwareRevision;
        data[51] = (byte) (firmwareRevision >> 8);
        return data;
    }

    private byte[] reading() {
        byte[] data = new byte[12];
        data[0] = (byte) function;
        data[1] = (byte) range;
        putValue(data, 2, mainValue, mainUnit, mainScale,
                mainType | (relative ? 0x20 : 0) | (hold ? 0x40 : 0) | (mainOverload ? 0x80 : 0));
        putValue(data, 7, subValue, subUnit, subScale, subType);
        return data;
    }

    /** Five bytes: 24-bit little-endian value, unit << 3 | scale, then a status or function byte. */
    private static void putValue(byte[] data, int offset, int value, int unit, int scale, int status) {
        data[offset] = (byte) value;
        data[offset + 1] = (byte) (value >> 8);
        data[offset + 2] = (byte) (value >> 16);
        data[offset + 3] = (byte) ((unit << 3) | scale);
        data[offset + 4] = (byte) status;
    }

    private byte[] harmonicsData() {
        byte[] data = new byte[50];
        for (int i = 0; i < 25; i++) {
            data[2 * i] = (byte) harmonics[i];
            data[2 * i + 1] = (byte) (harmonics[i] >> 8);
        }
        return data;
    }

    /** A reply frame: start codes, control code, length, data, checksum, two trailing bytes. */
    public static byte[] frame(int code, byte... data) {
        byte[] frame = new byte[data.length + 7];
        frame[0] = 0x55;
        frame[1] = 0x55;
        frame[2] = (byte) code;
        frame[3] = (byte) data.length;
        System.arraycopy(data, 0, frame, 4, data.length);
        frame[4 + data.length] = checksum(frame, 4 + data.length);
        frame[5 + data.length] = 0x0D;
        frame[6 + data.length] = 0x0A;
        return frame;
    }

    private void answer(int code, byte[] data) {
        BluetoothGatt gatt = mGatt;
        if (gatt != null) {
            notifyApp(gatt.getService(SERVICE).getCharacteristic(NOTIFY), frame(code, data));
        }
    }

    /** Notifies the bytes in 20-byte pieces, each set on the characteristic as it is delivered. */
    private void notifyApp(BluetoothGattCharacteristic ch, byte[] value) {
        final BluetoothGatt gatt = mGatt;
        for (int offset = 0; offset < value.length; offset += NOTIFICATION_SIZE) {
            byte[] piece = Arrays.copyOfRange(value, offset, Math.min(value.length, offset + NOTIFICATION_SIZE));
            mHandler.postDelayed(() -> {
                if (gatt == mGatt && gatt != null) {
                    ch.setValue(piece);
                    mAppCallback.onCharacteristicChanged(gatt, ch, piece);
                }
            }, ANSWER_DELAY_MS);
        }
    }

    private static byte checksum(byte[] bytes, int length) {
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum += bytes[i] & 0xFF;
        }
        return (byte) sum;
    }
}
