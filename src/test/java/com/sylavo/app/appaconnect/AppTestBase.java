package com.sylavo.app.appaconnect;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sylavo.stub.AppStart;
import com.sylavo.stub.StandInMeter;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

/**
 * Starts the app as AppStart does, with one stand-in meter nearby, and drives it through its UI.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected StandInMeter meter;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startApp() {
        meter = AppStart.prepareHost("Meter One");
        controller = AppStart.startApp();
        activity = controller.get();
        run(1000);
    }

    /** The app keeps one database handle for its process; each test is a new process. */
    @After
    public void closeDatabase() {
        new SQLiteDAO(activity).close();
    }

    protected static void run(long millis) {
        AppStart.runLooper(millis);
    }

    protected List<String> screenTexts() {
        return AppStart.texts(activity.getWindow().getDecorView());
    }

    protected ListView searchList() {
        return activity.findViewById(R.id.listView);
    }

    /** Taps the search list row showing that text. */
    protected void tapDevice(String name) {
        ListView list = searchList();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((DeviceInformation) list.getAdapter().getItem(i)).deviceName)) {
                shadowOf(list).performItemClick(i);
                run(0);
                return;
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    /** Taps the meter, lets it connect and read for a second, and returns its card. */
    protected DMMFragment connect(StandInMeter meter) {
        tapDevice(meter.name);
        run(1000);
        DMMFragment card = card(meter.address);
        assertNotNull("no card for " + meter.name, card);
        return card;
    }

    protected DMMFragment card(String address) {
        return (DMMFragment) activity.getSupportFragmentManager().findFragmentByTag(address);
    }

    protected static String text(DMMFragment card, int id) {
        TextView view = card.getView().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    protected static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Opens the card's menu and picks the item with that label. */
    protected void cardMenu(DMMFragment card, int labelId) {
        card.getView().findViewById(R.id.moreButton).performClick();
        chooseItem(activity.getString(labelId));
    }

    protected void chooseItem(String label) {
        AlertDialog dialog = latestDialog();
        int index = Arrays.asList(shadowOf(dialog).getItems()).indexOf(label);
        if (index < 0) {
            throw new AssertionError(label + " not in " + Arrays.toString(shadowOf(dialog).getItems()));
        }
        shadowOf(dialog).clickOnItem(index);
        run(0);
    }

    /** Types the name into the latest dialog's text field and presses OK. */
    protected void enterName(String name) {
        AlertDialog dialog = latestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run(0);
    }
}
