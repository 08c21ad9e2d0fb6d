/*
 * Drives data log and auto save downloads end to end through the UI, with the readings placed in
 * the meter's memory beforehand. Each test names the recording in a dialog, lets the looper run,
 * then checks what reached the database, the card's download mode and status, the notification,
 * the dialog or toast shown, and whether live readings resume. Besides full downloads it covers a
 * download started while recording by app, Bluetooth turned off before a waiting download, an
 * empty memory, a link that drops mid-download, and stopping from the card menu or from the
 * notification's action.
 */
package com.sylavo.app.appaconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;

import com.sylavo.lib.protocol.ReadingInfo;
import com.sylavo.stub.AppStart;
import com.sylavo.stub.StandInMeter;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** Job 8: downloading the meter's data log and auto save into recordings. */
public class DownloadTest extends AppTestBase {

    /** Fills the 506B data log (amount and rate big-endian at 0, readings from 0x10). */
    private void dataLog(StandInMeter meter, int amount, int rate) {
        // Amount and rate take two bytes each, at 0 and 2, which is the four-byte header
        // DataLogReceiver_506B reads before its readings at 0x10.
        meter.putMemory(0, amount, 2, false);
        meter.putMemory(2, rate, 2, false);
        for (int i = 0; i < amount; i++) {
            // Reading i lies at 0x10 + 5 * i with value 1000 + i; for i = 29 that is address 0xA1
            // and value 1029, the last reading checked below.
            meter.putReading(0x10 + 5 * i, 1000 + i, 1, 3, 2);
        }
    }

    private ArrayList<SQLiteDAO.RecordInfo> records() {
        // An argument of -1 lists every recording; the DAO answers null when there are none, which
        // is turned into an empty list so isEmpty checks work.
        ArrayList<SQLiteDAO.RecordInfo> records = new SQLiteDAO(activity).getRecordLists(-1);
        return records == null ? new ArrayList<>() : records;
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Takes the first notification posted; throws if none is showing.
        return shadowOf(manager).getAllNotifications().get(0);
    }

    @Test
    public void dataLogFromTheCardBecomesARecording() {
        dataLog(meter, 30, 5);
        DMMFragment card = connect(meter);
        cardMenu(card, R.string.download_data_log);
        enterName("Log");
        // After 150 ms the download is under way but not finished, so the card is in download mode
        // and the notification's progress counts out of 30.
        run(150);
        assertTrue(card.isDownloadMode());
        assertTrue(text(card, R.id.textView_DownloadStatus).startsWith(activity.getString(R.string.downloading_data_log)));
        assertTrue(shadowOf(notification()).getContentText().toString().contains(" / 30"));
        run(1000);
        SQLiteDAO.RecordInfo record = records().get(0);
        assertEquals("Log", record.mName);
        assertEquals(1, record.mType);
        // The recording's time offset is the log rate, 5 seconds, and its type is 1.
        assertEquals(5, record.mTimeOffset);
        ArrayList<ReadingInfo> readings = new SQLiteDAO(activity).getListReading(record.mID);
        assertEquals(30, readings.size());
        assertEquals(1029, readings.get(29).getReading());
        assertEquals(activity.getString(R.string.download_completely), shadowOf(latestDialog()).getMessage());
        assertFalse(card.isDownloadMode());
        // Once the download ends, live readings come through again: 4321 is shown as 4.321.
        meter.mainValue = 4321;
        run(500);
        assertEquals("4.321", text(card, R.id.textView_MainReading));
    }

    @Test
    public void autoSaveFromTheKnownDeviceDialog() {
        StandInMeter known = new StandInMeter(activity, "00:11:22:33:44:AA", "Saver", true);
        new SQLiteDAO(activity).addInstrument(known.address, "Saver", 6, 1);
        // Header and readings start at 0x10000, whose top byte is 1, so reaching them needs the
        // index byte of EEPROMReceiver's 24-bit addresses.
        known.putMemory(0x10000, 3, 2, false);
        for (int i = 0; i < 3; i++) {
            known.putReading(0x10010 + 5 * i, 700 + i, 3, 2, 9);
        }
        known.switchOn();
        run(1000);
        // Tapping a device already saved with a model opens a choice dialog instead of connecting
        // straight away.
        tapDevice("Saver");
        chooseItem(activity.getString(R.string.download_auto_save));
        enterName("Saved");
        run(2000);
        SQLiteDAO.RecordInfo record = records().get(0);
        assertEquals(2, record.mType);
        assertEquals(3, new SQLiteDAO(activity).getListReading(record.mID).size());
        assertFalse(card(known.address).isDownloadMode());
    }

    @Test
    public void downloadStartedWhileRecordingByAppKeepsItsReadings() {
        dataLog(meter, 3, 1);
        DMMFragment card = connect(meter);
        cardMenu(card, R.string.start_to_record);
        enterName("Run");
        run(1500);
        // A card rebuilt while recording offers downloads again; it asks the controller as its menu does.
        activity.getDMM_FragController().startDownloadDataLog(meter.address, meter.name);
        enterName("Log");
        run(1000);
        // The recording by app, of another type, is in the list too, so the data log is picked by
        // type 1.
        SQLiteDAO.RecordInfo log = records().stream().filter(r -> r.mType == 1).findFirst().get();
        assertEquals(3, new SQLiteDAO(activity).getListReading(log.mID).size());
        assertEquals(activity.getString(R.string.download_completely), shadowOf(latestDialog()).getMessage());
    }

    @Test
    public void bluetoothOffBeforeAWaitingDownloadStartsEndsQuietly() {
        StandInMeter known = new StandInMeter(activity, "00:11:22:33:44:AB", "Logger", true);
        new SQLiteDAO(activity).addInstrument(known.address, "Logger", 6, 1);
        known.switchOn();
        run(1000);
        tapDevice("Logger");
        chooseItem(activity.getString(R.string.download_data_log));
        enterName("Never");
        // Bluetooth is switched off right after naming, before the waiting download has connected;
        // no link and no recording may follow.
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        run(1000);
        assertFalse(known.isConnected());
        assertTrue(records().isEmpty());
    }

    @Test
    public void emptyMemoryEndsWithNoDataAndNoRecording() {
        // Nothing was put in memory, so the header reports no readings and no block is read; the
        // download ends with a toast and stores no recording.
        DMMFragment card = connect(meter);
        cardMenu(card, R.string.download_data_log);
        enterName("Nothing");
        run(1000);
        assertEquals(activity.getString(R.string.no_recording_download_process_is_terminated), ShadowToast.getTextOfLatestToast());
        assertTrue(records().isEmpty());
        assertFalse(card.isDownloadMode());
    }

    @Test
    public void droppedLinkEndsWithDisconnectedAndNoEmptyRecording() {
        dataLog(meter, 30, 1);
        DMMFragment card = connect(meter);
        cardMenu(card, R.string.download_data_log);
        enterName("Lost");
        // The meter stops answering before its link drops, so the download cannot finish and the
        // disconnect ends it.
        meter.answering = false;
        run(200);
        meter.dropLink();
        run(200);
        assertEquals(activity.getString(R.string.the_instrument_disconnected), ShadowToast.getTextOfLatestToast());
        assertTrue(records().isEmpty());
        assertNull(card(meter.address));
    }

    @Test
    public void stoppingFromTheCardOrTheNotificationResumesReadings() {
        // 600 readings are 3000 bytes, fifty reads of MAX_BLOCK_LENGTH = 60 bytes after the header
        // read, enough that a stop after 300 ms lands mid-download.
        dataLog(meter, 600, 1);
        DMMFragment card = connect(meter);
        cardMenu(card, R.string.download_data_log);
        enterName("Long");
        run(300);
        cardMenu(card, R.string.stop_downloading);
        run(500);
        int stored = new SQLiteDAO(activity).getListReading(records().get(0).mID).size();
        assertTrue(stored > 0 && stored < 600);
        assertFalse(card.isDownloadMode());
        meter.mainValue = 1111;
        run(500);
        assertEquals("1.111", text(card, R.id.textView_MainReading));

        cardMenu(card, R.string.download_data_log);
        enterName("Again");
        run(300);
        assertTrue(shadowOf(notification()).getContentTitle().toString().endsWith(" - Again"));
        // The intent behind the notification's first action is handed straight to the service's
        // onStartCommand, as pressing that button would deliver it.
        Intent cancel = shadowOf(notification().actions[0].actionIntent).getSavedIntent();
        AppStart.service.onStartCommand(cancel, 0, 1);
        run(500);
        assertTrue(new SQLiteDAO(activity).getListReading(records().get(0).mID).size() < 600);
        meter.mainValue = 2222;
        run(500);
        assertEquals("2.222", text(card, R.id.textView_MainReading));
    }
}
