package com.sylavo.lib.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.sylavo.app.appaconnect.APPADMMDevice;
import com.sylavo.app.appaconnect.ProtocolString;
import com.sylavo.stub.AppStart;
import com.sylavo.stub.StandInMeter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Job 14: a firmware file sent through BLEService and APPADMMDevice to the meter. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {
    /**
     * Filled by the client handler and read after runLooper, since replies arrive as main-looper
     * messages.
     */
    private final List<Integer> replies = new ArrayList<>();
    private final Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            replies.add(msg.what);
        }
    });

    /**
     * Every message carries client as replyTo, which is where the service sends its answers.
     */
    private void send(Messenger service, int what, Bundle data) throws Exception {
        Message msg = Message.obtain(null, what);
        msg.setData(data);
        msg.replyTo = client;
        service.send(msg);
    }

    /**
     * Returns true only if MSG_ON_START_UPGRADE arrived within 2 s of the start message; the start
     * bundle copies the device bundle, so it names the same address and class.
     */
    private boolean update(StandInMeter meter, byte[] firmware) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ProtocolString.setReadingInfo();
        Messenger service = new Messenger(AppStart.service.onBind(new Intent(app, BLEService.class)));
        Bundle device = new Bundle();
        device.putString(BLEService.BUNDLE_DEVICE_ADDRESS, meter.address);
        device.putString(BLEService.BUNDLE_BTDEVICE_CLASS_NAME, APPADMMDevice.class.getName());
        send(service, BLEService.MSG_INITIALIZE_BLE, null);
        send(service, BLEService.MSG_CONNECT_DEVICE, device);
        AppStart.runLooper(1000);
        assertTrue(replies.contains(APPADMMDevice.MSG_ON_DMM_INFORMATION));

        File file = new File(app.getCacheDir(), "firmware.bin");
        Files.write(file.toPath(), firmware);
        Bundle start = new Bundle(device);
        start.putString(APPADMMDevice.STR_FIRMWARE_PATH, file.getPath());
        send(service, APPADMMDevice.MSG_START_OTA_PROCEDURE, start);
        AppStart.runLooper(2000);
        return replies.contains(APPADMMDevice.MSG_ON_START_UPGRADE);
    }

    /**
     * Because 7 is odd, i * 7 + 3 gives 256 distinct bytes before repeating, so in a 200-byte file
     * any byte out of place fails the array comparison.
     */
    private static byte[] firmware(int size) {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) (i * 7 + 3);
        }
        return bytes;
    }

    @Test
    public void meterReceivesTheWholeFile() throws Exception {
        StandInMeter meter = AppStart.prepareHost("Meter One");
        byte[] firmware = firmware(200);
        assertTrue(update(meter, firmware));
        assertTrue(meter.upgradeStarted);
        assertArrayEquals(firmware, meter.firmware);
        // After a successful update no reading reply may arrive in the next second.
        replies.clear();
        AppStart.runLooper(1000);
        assertFalse(replies.contains(APPADMMDevice.MSG_ON_DMM_READING));
    }

    @Test
    public void refusedPackageStopsTheUpdate() throws Exception {
        StandInMeter meter = AppStart.prepareHost("Meter One");
        // The meter refuses the step with command code 0xA2; the upgrade then never starts and
        // reading replies resume.
        meter.refusedOtaStep = 0xA2;
        assertFalse(update(meter, firmware(200)));
        assertFalse(meter.upgradeStarted);
        replies.clear();
        AppStart.runLooper(1000);
        assertTrue(replies.contains(APPADMMDevice.MSG_ON_DMM_READING));
    }
}
