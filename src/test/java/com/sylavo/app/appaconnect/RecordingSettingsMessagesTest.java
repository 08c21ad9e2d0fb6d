package com.sylavo.app.appaconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;

import com.sylavo.lib.ble.BLEService;
import com.sylavo.stub.AppStart;
import com.sylavo.stub.StandInMeter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

/** Jobs 7, 10, 11 and 12: record by app, settings, messages, unsupported devices, back key. */
public class RecordingSettingsMessagesTest extends AppTestBase {

    /**
     * Notifications are read through the Robolectric shadow of this manager, so a count reflects
     * what the app has posted and not cancelled.
     */
    private NotificationManager notifications() {
        return (NotificationManager) activity.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
    }

    /**
     * A null list from getListReading counts as 0, so a record with no rows can be asserted
     * without a null check.
     */
    private int storedReadings(long id) {
        ArrayList<?> readings = new SQLiteDAO(activity).getListReading(id);
        return readings == null ? 0 : readings.size();
    }

    /** The options menu as the app builds it. */
    private Menu optionsMenu() {
        // PopupMenu supplies a real, empty Menu, so onCreateOptionsMenu fills it as it would the
        // toolbar's and any item it leaves out comes back null from findItem.
        Menu menu = new PopupMenu(activity, null).getMenu();
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    /**
     * Pausing before resuming makes onResume run again, where changed preferences and permissions
     * get picked up; run(1000) then gives the work it posts time to happen.
     */
    private void resume() {
        controller.pause().resume();
        run(1000);
    }

    @Test
    public void recordByAppStoresReadingsUntilStopped() {
        // commit writes the interval before resume reads it; the value "2" becomes the record's
        // mTimeOffset of 2 seconds.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("record_every_listpref", "2").commit();
        resume();
        DMMFragment card = connect(meter);
        cardMenu(card, R.string.start_to_record);
        enterName("Bench run");
        SQLiteDAO.RecordInfo record = new SQLiteDAO(activity).getRecordLists(-1).get(0);
        assertEquals("Bench run", record.mName);
        assertEquals(0, record.mType);
        assertEquals(2, record.mTimeOffset);
        // 6.1 s at one reading every 2 s must leave exactly 3 rows for this record.
        run(6100);
        assertEquals(3, storedReadings(record.mID));
        // The recording mark blinks, so its visibility must differ after another 500 ms, and
        // exactly one notification is up while recording.
        View mark = card.getView().findViewById(R.id.recordingImage);
        int shown = mark.getVisibility();
        run(500);
        assertTrue(shown != mark.getVisibility());
        assertEquals(1, shadowOf(notifications()).getAllNotifications().size());

        cardMenu(card, R.string.stop_recording);
        // After stopping, 4 s more adds no rows, the mark stays INVISIBLE and the notification is
        // gone.
        run(4000);
        assertEquals(3, storedReadings(record.mID));
        assertEquals(View.INVISIBLE, mark.getVisibility());
        assertEquals(0, shadowOf(notifications()).getAllNotifications().size());

        cardMenu(card, R.string.start_to_record);
        enterName("Second");
        // The recording notification offers one action; its saved intent is handed straight to the
        // service's onStartCommand, as a tap on it would deliver it, and that must end the card's
        // recording.
        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals(1, notification.actions.length);
        Intent cancel = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        AppStart.service.onStartCommand(cancel, 0, 1);
        run(0);
        assertFalse(ReflectionHelpers.<Boolean>getField(card, "mRecording"));

        cardMenu(card, R.string.start_to_record);
        enterName("Third");
        // Changing the meter's function while recording must end the recording within a second.
        meter.function = 3;
        run(1000);
        assertFalse(ReflectionHelpers.<Boolean>getField(card, "mRecording"));
    }

    @Test
    public void optionsMenuRecordsAndStopsAllMeters() {
        connect(meter);
        // With one meter connected the menu offers disconnect-all but neither record-all nor the
        // demo item.
        Menu menu = optionsMenu();
        assertNull(menu.findItem(R.id.action_record_all_instruments));
        assertNotNull(menu.findItem(R.id.action_disconnect_all));
        assertNull(menu.findItem(R.id.action_activate_demo));

        StandInMeter second = new StandInMeter(activity, "00:11:22:33:44:77", "Meter Two", true);
        second.switchOn();
        // The floating button starts a new scan so the second meter can be found and connected.
        activity.findViewById(R.id.fab).performClick();
        run(1000);
        connect(second);
        // Record-all appears once two meters are connected; it opens one record per meter, so two
        // records exist, and the menu then swaps it for stop-all.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_record_all_instruments));
        run(1500);
        assertEquals(2, new SQLiteDAO(activity).getRecordLists(-1).size());
        menu = optionsMenu();
        assertNotNull(menu.findItem(R.id.action_stop_all_recordings));
        assertNull(menu.findItem(R.id.action_record_all_instruments));

        // Stop-all ends recording on every card, checked here on the second meter, and removes its
        // own item from the menu.
        shadowOf(activity).clickMenuItem(R.id.action_stop_all_recordings);
        run(0);
        assertNull(optionsMenu().findItem(R.id.action_stop_all_recordings));
        assertFalse(ReflectionHelpers.<Boolean>getField(card(second.address), "mRecording"));
    }

    @Test
    public void settingsKeepTheirValuesAndChangeTheCards() {
        DMMFragment card = connect(meter);
        // Selecting the settings item starts SettingActivity; the started intent is then used to
        // build that activity for real.
        activity.onNavigationItemSelected(((com.google.android.material.navigation.NavigationView)
                activity.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_settings));
        Intent settingsIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), settingsIntent.getComponent().getClassName());

        ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class, settingsIntent).setup();
        run(0);
        SettingActivity.PrefsFragement prefs = (SettingActivity.PrefsFragement)
                settings.get().getSupportFragmentManager().getFragments().get(0);
        ListPreference refresh = prefs.findPreference("refresh_speed_listpref");
        assertEquals("Normal", refresh.getSummary());
        // callChangeListener runs the fragment's change listener before setValue, the same order a
        // choice in the list follows, so the summary moves from Normal to Fast only if the
        // listener accepts "2".
        if (refresh.callChangeListener("2")) {
            refresh.setValue("2");
        }
        assertEquals("Fast", refresh.getSummary());
        ListPreference recordEvery = prefs.findPreference("record_every_listpref");
        if (recordEvery.callChangeListener("10")) {
            recordEvery.setValue("10");
        }
        // Destroying and rebuilding the settings screen shows the value was persisted rather than
        // held by the preference object: "10" reads back as "10 seconds".
        settings.pause().stop().destroy();
        ActivityController<SettingActivity> again = Robolectric.buildActivity(SettingActivity.class, settingsIntent).setup();
        run(0);
        ListPreference stored = ((SettingActivity.PrefsFragement) again.get().getSupportFragmentManager()
                .getFragments().get(0)).findPreference("record_every_listpref");
        assertEquals("10 seconds", stored.getSummary());

        resume();
        // After resume the card's mXSeries must hold 31 entries with these settings, and a new
        // record takes its interval of 10 from the stored preference.
        assertEquals(31, ReflectionHelpers.<ArrayList<?>>getField(card, "mXSeries").size());
        cardMenu(card, R.string.start_to_record);
        enterName("Slow");
        assertEquals(10, new SQLiteDAO(activity).getRecordLists(-1).get(0).mTimeOffset);
    }

    @Test
    public void autoReconnectionConnectsAKnownMeterWithoutAsking() {
        connect(meter);
        // resume makes the activity read the reconnection preference before the link is dropped.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("reconnection_preference", true).commit();
        resume();
        run(1000);
        // dropLink cuts the link from the meter's side; within 3 s the known meter must be
        // connected again with its card still present, with no tap on the device list.
        meter.dropLink();
        run(100);
        assertFalse(meter.isConnected());
        run(3000);
        assertNotNull(card(meter.address));
        assertTrue(meter.isConnected());
    }

    @Test
    public void bluetoothOffShowsAMessageUntilItIsOn() {
        BluetoothAdapter adapter = AppStart.bluetoothAdapter();
        // The message must appear both on screen and as the first row of the device list.
        shadowOf(adapter).setEnabled(false);
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        run(100);
        String message = activity.getString(R.string.please_turn_on_bluetooth);
        assertTrue(screenTexts().contains(message));
        assertEquals(message, ((DeviceInformation) searchList().getAdapter().getItem(0)).deviceName);

        View messageView = ((android.view.ViewGroup) activity.findViewById(R.id.main_message_Layout)).getChildAt(0);
        // Tapping the message asks the system to enable Bluetooth.
        messageView.performClick();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());

        // Once Bluetooth is on again, the message leaves both the screen and the list.
        shadowOf(adapter).setEnabled(true);
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        run(100);
        assertFalse(screenTexts().contains(message));
        assertEquals(1, searchList().getAdapter().getCount()); // only the scanning row
    }

    @Test
    public void missingLocationPermissionShowsAMessageUntilGranted() {
        // Bluetooth goes off first so both messages are up at once and their order can be checked.
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        run(100);
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        resume();
        // Request code 1000 with a denied result is handed to the activity as if the permission
        // dialog had returned it.
        activity.onRequestPermissionsResult(1000, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        run(0);
        String message = activity.getString(R.string.no_location_permission);
        assertTrue(screenTexts().contains(message));
        // Bluetooth's message came first; once it is on again, the first row shows the permission
        // message and acts on it.
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        run(100);
        ((android.view.ViewGroup) activity.findViewById(R.id.main_message_Layout)).getChildAt(0).performClick();
        // The tap on the first row must have opened the app's details page in system settings,
        // where the permission can be granted.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // After granting, resume checks again and the permission message is gone.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        resume();
        assertFalse(screenTexts().contains(message));
    }

    @Test
    public void unsupportedDeviceIsStoredAndNotListedAgain() {
        // The last argument is false here, unlike the meters the app connects to.
        StandInMeter odd = new StandInMeter(activity, "00:11:22:33:44:99", "Odd device", false);
        odd.switchOn();
        run(1000);
        tapDevice("Odd device");
        run(1000);
        // Connecting it ends in a toast, stores the instrument with mStatus 0 and adds no card; a
        // later scan lists Meter One but skips this device.
        assertEquals(activity.getString(R.string.this_device_is_not_supported), ShadowToast.getTextOfLatestToast());
        assertEquals(0, new SQLiteDAO(activity).getInstruments(odd.address)[0].mStatus);
        assertNull(card(odd.address));
        activity.findViewById(R.id.fab).performClick();
        run(1000);
        assertTrue(screenTexts().contains("Meter One"));
        assertFalse(screenTexts().contains("Odd device"));
    }

    @Test
    public void backKeyClosesDrawerHidesListWarnsAndNeedsTwoPresses() {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // The drawer opens without animation so the first back press starts from a settled, open
        // drawer.
        drawer.openDrawer(GravityCompat.START, false);
        ArrayList<Integer> drawerStates = new ArrayList<>();
        drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
                drawerStates.add(newState);
            }
        });
        // The first press must begin closing the drawer, seen as STATE_SETTLING, and leave the
        // device list showing.
        activity.onBackPressed();
        run(0);
        assertTrue(drawerStates.contains(DrawerLayout.STATE_SETTLING));
        assertTrue(searchList().isShown());
        drawer.closeDrawer(GravityCompat.START, false); // the closing animation, which draws no frames here
        // With the drawer closed, the next press hides the device list instead of leaving.
        activity.onBackPressed();
        run(0);
        assertFalse(searchList().isShown());

        // Leaving then needs two presses close together: the first only shows a toast, after 2.1 s
        // a press counts as a first press again, and only the press right after it finishes the
        // activity.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.click_again_to_close), ShadowToast.getTextOfLatestToast());
        run(2100);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backKeyWarnsWhileRecording() {
        DMMFragment card = connect(meter);
        cardMenu(card, R.string.start_to_record);
        enterName("Run");
        // While a card records, even two quick presses keep the activity open and show a toast
        // asking to stop recording first.
        activity.onBackPressed();
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.stop_all_recording_before_closing), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }
}
