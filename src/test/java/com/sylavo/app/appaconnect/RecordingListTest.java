/*
 * Opens the recording list from the drawer and works through it: rows of three recordings, the
 * readings of one with their time offsets, a recreation that keeps that view, sharing as CSV,
 * renaming, deleting one and deleting all. The list, the readings and the CSV are each checked
 * against the DAO. A second test switches on the demo, which adds cards with changing readings and
 * creates demo recordings.
 */
package com.sylavo.app.appaconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.sylavo.lib.protocol.ReadingInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** Job 9: the recording list opened from the drawer. */
public class RecordingListTest extends AppTestBase {

    /**
     * Reading i has the value 1500 + i, so the fourth is 1503.
     */
    private long record(SQLiteDAO dao, String name, int type, int offset, String date, int count) {
        long id = dao.createNewRecord(name, type, offset, date);
        for (int i = 0; i < count; i++) {
            dao.attachRecordReading(id, new ReadingInfo(2, 1500 + i, 1, 3, 0));
        }
        return id;
    }

    private static String row(ListView list, int position, int textId) {
        // Builds a fresh row from the adapter to read its text, without relying on views the list
        // has laid out.
        View view = list.getAdapter().getView(position, null, list);
        return ((TextView) view.findViewById(textId)).getText().toString();
    }

    private void longPress(ListView list, int position, String action) {
        // Calls the long-click listener directly, with a null view, then picks the action from the
        // dialog it opens.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        chooseItem(action);
    }

    @Test
    public void listOpensSharesRenamesAndDeletesRecordings() throws Exception {
        SQLiteDAO dao = new SQLiteDAO(activity);
        record(dao, "By app", 0, 2, "Mon Dec 14 10:00:00 UTC 2026", 3);
        long logId = record(dao, "Log", 1, 5, "Tue Dec 15 10:00:00 UTC 2026", 4);
        record(dao, "Saved", 2, 0, "Wed Dec 16 10:00:00 UTC 2026", 2);

        activity.onNavigationItemSelected(((NavigationView) activity.findViewById(R.id.nav_view)).getMenu()
                .findItem(R.id.nav_recordinglist));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ActivityController<RecordingActivity> controller = Robolectric.buildActivity(RecordingActivity.class, intent).setup();
        RecordingActivity recordings = controller.get();
        run(0);
        ListView list = recordings.findViewById(R.id.recording_listView);
        // The recording created last, which also has the latest start, is row 0, so the log is row
        // 1.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Saved", row(list, 0, android.R.id.text1));
        assertEquals("Log", row(list, 1, android.R.id.text1));

        shadowOf(list).performItemClick(1);
        run(0);
        assertEquals(View.GONE, list.getVisibility());
        ListView readings = recordings.findViewById(R.id.records_listView);
        assertEquals(4, readings.getAdapter().getCount());
        // With offset 5 the fourth reading is 15 seconds in, and 1503 is shown as 1.503 with its
        // unit attached.
        assertEquals(" 0:00:15", row(readings, 3, R.id.records_timeoffset));
        assertEquals("1.503V", row(readings, 3, R.id.records_reading));
        // A recreated activity shows the same readings; back then returns to the recording list.
        recordings = controller.recreate().get();
        run(0);
        list = recordings.findViewById(R.id.recording_listView);
        assertEquals(" 0:00:15", row(recordings.findViewById(R.id.records_listView), 3, R.id.records_timeoffset));
        recordings.onBackPressed();
        run(0);
        assertEquals(View.VISIBLE, list.getVisibility());

        longPress(list, 1, recordings.getString(R.string.share));
        Intent share = shadowOf(recordings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("text/csv", recordings.getContentResolver().getType(uri));
        List<String> lines;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                recordings.getContentResolver().openInputStream(uri), StandardCharsets.ISO_8859_1))) {
            lines = reader.lines().collect(Collectors.toList());
        }
        // The shared CSV holds a header and the log's four readings; the last row has index 4 and
        // time 15.
        assertEquals(5, lines.size());
        assertEquals("\"Index\",\"Time (s)\",\"Function\",\"Reading\",\"Unit\"", lines.get(0));
        assertEquals("\"4\",\"15\",\"DC V\",\"1.503\",\"V\"", lines.get(4));

        longPress(list, 1, recordings.getString(R.string.rename));
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(rename).getView()).setText("Renamed log");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run(0);
        assertEquals("Renamed log", dao.getRecordLists(logId).get(0).mName);
        assertEquals("Renamed log", row(list, 1, android.R.id.text1));

        longPress(list, 1, recordings.getString(R.string.delete));
        assertEquals(2, list.getAdapter().getCount());
        // Deleting the recording also removes its readings, and the DAO answers null for them.
        assertEquals(null, dao.getListReading(logId));

        shadowOf(recordings).clickMenuItem(R.id.action_delete_all_recordings);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run(0);
        assertEquals(0, list.getAdapter().getCount());
        // After delete all, listing every recording answers null rather than an empty list.
        assertEquals(null, dao.getRecordLists(-1));
    }

    @Test
    public void demoHandlersShowMetersAndMakeRecordings() {
        // Demo mode adds cards for the demo devices, whose main reading changes within 500 ms.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_activate_demo));
        run(0);
        DMMFragment demo = card(DemoInstrumentData.DEVICE_ADDRESS[0]);
        String first = text(demo, R.id.textView_MainReading);
        run(500);
        assertTrue(!first.equals(text(demo, R.id.textView_MainReading)));
        assertEquals(DemoInstrumentData.DEVICE_NAME[2], text(card(DemoInstrumentData.DEVICE_ADDRESS[2]), R.id.textView_DmmName));

        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_create_demo_recordings));
        ArrayList<SQLiteDAO.RecordInfo> records = new SQLiteDAO(activity).getRecordLists(-1);
        // The demo creates three recordings, the first with 14 readings.
        assertEquals(3, records.size());
        assertEquals(14, new SQLiteDAO(activity).getListReading(records.get(0).mID).size());
    }
}
