/*
 * Walks through the instruments screen as a user would: the toolbar, drawer and search list at
 * launch, scanning, meters appearing and vanishing, connecting, and the card's live readings,
 * harmonics and chart. Saved devices with known models offer a choice dialog on tap, and the card
 * menu hides the chart, shares a screenshot, renames the meter and disconnects it. Every check
 * goes through views, dialogs, the DAO or the meter's own state after the looper has run.
 */
package com.sylavo.app.appaconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;
import com.sylavo.lib.chart.LineChart;
import com.sylavo.stub.StandInMeter;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;

/** Jobs 1 to 6: the instruments screen, search, connect, live readings, harmonics, card menu. */
public class InstrumentsScreenTest extends AppTestBase {

    @Test
    public void instrumentsScreenOpensFromTheLauncher() {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.app_name), toolbar.getTitle().toString());
        assertNotNull(toolbar.getNavigationIcon());
        Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        // The drawer holds three items, one of them opening the recording list.
        assertEquals(3, drawer.size());
        assertEquals(activity.getString(R.string.recording_list), drawer.findItem(R.id.nav_recordinglist).getTitle());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab).getVisibility());
        assertTrue(searchList().isShown());
    }

    @Test
    public void searchListsMetersAndDropsVanishedAndUnsupportedOnes() {
        assertTrue(screenTexts().contains("Meter One"));
        // The floating button hides the search list; the connect-instrument menu item brings
        // scanning back.
        activity.findViewById(R.id.fab).performClick();
        run(0);
        assertFalse(searchList().isShown());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_connect_instrument));
        run(0);
        assertTrue(screenTexts().contains(activity.getString(R.string.scanning)));
        shadowOf(searchList()).performItemClick(0);
        run(1000);
        assertTrue(screenTexts().contains("Meter One"));

        // A device saved with model 0 is never listed, and Meter One, once switched off, drops out
        // of the list within 15 seconds.
        new SQLiteDAO(activity).addInstrument("00:11:22:33:44:66", "Other", 0, 0);
        new StandInMeter(activity, "00:11:22:33:44:66", "Other", true).switchOn();
        meter.switchOff();
        run(15000);
        assertFalse(screenTexts().contains("Meter One"));
        assertFalse(screenTexts().contains("Other"));
    }

    @Test
    public void tappingAnUnknownMeterConnectsAndShowsLiveReadings() {
        meter.modelId = 6;
        DMMFragment card = connect(meter);
        // The model the meter reports on connect is stored for its address.
        assertEquals(6, new SQLiteDAO(activity).getInstruments(meter.address)[0].mModel);
        assertEquals("Meter One", text(card, R.id.textView_DmmName));
        assertEquals("DC V", text(card, R.id.textView_MainFunction));
        assertEquals("12.345", text(card, R.id.textView_MainReading));
        assertEquals("V", text(card, R.id.textView_MainUnit));
        assertFalse(searchList().isShown());

        meter.mainValue = -2000;
        run(500);
        assertEquals("-2.000", text(card, R.id.textView_MainReading));

        // An overload with a negative value shows as -OL.
        meter.mainOverload = true;
        run(500);
        assertEquals("-OL", text(card, R.id.textView_MainReading));

        meter.mainOverload = false;
        // For this raw value the card shows Err in its message field and hides the main reading;
        // text returns null for a view that is not visible.
        meter.mainValue = 7340045;
        run(500);
        assertEquals("Err", text(card, R.id.textView_Message));
        assertNull(text(card, R.id.textView_MainReading));

        // With function 57 and these harmonics the main reading becomes 5.0 in percent and the
        // chart is shown.
        meter.mainValue = 2300;
        meter.function = 57;
        meter.harmonics[0] = 1000;
        meter.harmonics[2] = 30;
        meter.harmonics[4] = 40;
        run(500);
        assertEquals("5.0", text(card, R.id.textView_MainReading));
        assertEquals("%", text(card, R.id.textView_MainUnit));
        assertTrue(((LineChart) card.getView().findViewById(R.id.DMMchart)).isShown());

        meter.function = 1;
        run(500);
        assertEquals("AC V", text(card, R.id.textView_MainFunction));
        assertEquals("2.300", text(card, R.id.textView_MainReading));
        // After switching back to AC V the chart's x values start at 0 again and match the card's
        // y series in count.
        Float[] xs = ReflectionHelpers.getField(card.getView().findViewById(R.id.DMMchart), "mXSeries");
        assertEquals(0f, xs[0], 0f);
        assertEquals(ReflectionHelpers.<java.util.List<Float>>getField(card, "mYSeries").size(), xs.length);
    }

    @Test
    public void chartRangeHoldsTheReadingsAndMovesOnlyWhenTheyLeaveIt() {
        DMMFragment card = connect(meter);
        // With 12.345 shown the range starts at 2 to 24; 13.000 stays inside so nothing moves,
        // while 45.000 leaves it, the top moves to 56 and the bottom stays at 2.
        assertEquals(2f, ReflectionHelpers.<Float>getField(card, "mMinPlotY"), 1e-4f);
        assertEquals(24f, ReflectionHelpers.<Float>getField(card, "mMaxPlotY"), 1e-4f);
        meter.mainValue = 13000;
        run(500);
        assertEquals(24f, ReflectionHelpers.<Float>getField(card, "mMaxPlotY"), 1e-4f);
        meter.mainValue = 45000;
        run(500);
        assertEquals(56f, ReflectionHelpers.<Float>getField(card, "mMaxPlotY"), 1e-4f);
        assertEquals(2f, ReflectionHelpers.<Float>getField(card, "mMinPlotY"), 1e-4f);
    }

    @Test
    public void tappingAKnownMeterOffersItsDownloads() {
        SQLiteDAO dao = new SQLiteDAO(activity);
        // Both devices are saved under names other than the ones they advertise; the list shows
        // the saved names, and Meter One comes third.
        dao.addInstrument("00:11:22:33:44:61", "Known 150B", 2, 1);
        dao.addInstrument("00:11:22:33:44:62", "Known AP", 12, 1);
        new StandInMeter(activity, "00:11:22:33:44:61", "Meter 61", true).switchOn();
        StandInMeter known = new StandInMeter(activity, "00:11:22:33:44:62", "Meter 62", true);
        known.switchOn();
        run(1000);
        assertEquals("Meter One", ((DeviceInformation) searchList().getAdapter().getItem(2)).deviceName);
        tapDevice("Known 150B");
        // Model 2 offers three choices, model 12 only two, with the data log download second.
        assertEquals(3, shadowOf(latestDialog()).getItems().length);

        tapDevice("Known AP");
        CharSequence[] items = shadowOf(latestDialog()).getItems();
        assertEquals(2, items.length);
        assertEquals(activity.getString(R.string.download_data_log), items[1]);
        chooseItem(activity.getString(R.string.connect_device));
        run(1000);
        assertNotNull(card(known.address));
    }

    @Test
    public void cardMenuHidesChartSharesRenamesAndDisconnects() throws Exception {
        DMMFragment card = connect(meter);
        View chart = card.getView().findViewById(R.id.chartlayout);
        cardMenu(card, R.string.hide_line_chart);
        assertEquals(View.GONE, chart.getVisibility());
        cardMenu(card, R.string.show_line_chart);
        assertEquals(View.VISIBLE, chart.getVisibility());

        cardMenu(card, R.string.share_screen_section);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertTrue(new File(activity.getCacheDir(), uri.getLastPathSegment()).isFile());
        assertEquals("image/png", activity.getContentResolver().getType(uri));
        // A PNG stream starts with the byte 0x89.
        try (InputStream png = activity.getContentResolver().openInputStream(uri)) {
            assertEquals(0x89, png.read());
        }

        cardMenu(card, R.string.rename);
        enterName("Bench meter");
        assertEquals("Bench meter", new SQLiteDAO(activity).getInstruments(meter.address)[0].mName);
        assertEquals("Bench meter", text(card, R.id.textView_DmmName));

        cardMenu(card, R.string.rename);
        // The name sent to the meter loses the three exclamation marks and arrives as Module.
        enterName("Module!!!");
        run(1000);
        assertEquals("Module", meter.name);

        // Disconnecting removes the card and closes the meter's link.
        cardMenu(card, R.string.disconnect);
        run(500);
        assertNull(card(meter.address));
        assertFalse(meter.isConnected());
    }

    @Test
    public void disconnectAllRemovesEveryCard() {
        connect(meter);
        shadowOf(activity).clickMenuItem(R.id.action_disconnect_all);
        run(500);
        assertNull(card(meter.address));
        assertFalse(meter.isConnected());
    }
}
