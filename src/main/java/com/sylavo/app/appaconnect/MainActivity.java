/*
 * Hosts the main screen: a toolbar, an optional navigation drawer, and one FragmentController that
 * owns the content and receives the activity's lifecycle, menu, back, result and permission
 * callbacks. onCreate reads intent flags that hide the drawer or show an Up button, sets up the
 * notification channel and database access, restores the BLE flag and selected item, then builds
 * the controller for that item. The settings and recording-list items start other activities.
 * Other items swap the controller through switchFragmentController, which stops and destroys the
 * old one first.
 */
package com.sylavo.app.appaconnect;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.PreferenceManager;

import com.google.android.material.navigation.NavigationView;

public class MainActivity extends AppCompatActivity implements  NavigationView.OnNavigationItemSelectedListener {
    private static final String TAG = "MainActivity";

    public static final String STR_NOTIFICATION_DOWNLOAD_CHANNEL_ID = "DownloadID";
    private static final String VAR_BLE_AVAILABLE = "BLE_Available";
    private static final String VAR_SELECTED_NAVIGATION_ITEM_ID = "NavigationItemID";
    public static final String VAR_NAVIGATION_DISABLED = "NavigationDisbled";
    public static final String VAR_CHILD_ACTIVITY = "ChildActivity";
    private boolean mBLEAvailable = false;
    /**
     * The instruments item is the only ID that switchFragmentController turns into a controller.
     */
    private int mSelectedNavigationItemID = R.id.nav_instruments;
    private FragmentController mFragController;
    private SQLiteDAO mSQLiteDAO;
    /**
     * Set on the first onResume; tells switchFragmentController whether a new controller must be
     * resumed at once.
     */
    private boolean mActivityReady = false;

    private boolean mNavigationDisabled = false;
    private boolean mChildActivity = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ProtocolString.setReadingInfo();

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mNavigationDisabled = bundle.getBoolean(VAR_NAVIGATION_DISABLED, false);
            mChildActivity = bundle.getBoolean(VAR_CHILD_ACTIVITY, false);
        }

        createNotificationChannel();

        // With readAgain false, defaults are written only the first time, leaving values the user
        // has changed.
        PreferenceManager.setDefaultValues(this, R.xml.fragment_settings, false);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // getIdentifier returns 0 when no drawable of that name exists, and the plain toolbar
        // title stays shown.
        int resid = getResources().getIdentifier("drawable_logo", "drawable", getPackageName());
        if (resid != 0) {
            Drawable drawable = getResources().getDrawable(resid);
            getSupportActionBar().setBackgroundDrawable(drawable);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        if (mChildActivity) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // With navigation disabled, no toggle or listener is attached, so there is no drawer
        // button and item taps are not handled.
        if (!mNavigationDisabled) {
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawer.addDrawerListener(toggle);
            toggle.syncState();

            NavigationView navigationView = findViewById(R.id.nav_view);
            if (navigationView != null) {
                navigationView.setNavigationItemSelectedListener(this);
            }
        }

        mSQLiteDAO = new SQLiteDAO(getApplicationContext());

        // A fresh start queries the hardware; a recreation restores the saved flag and the last
        // selected item instead.
        if (savedInstanceState == null) {
            mBLEAvailable = getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        } else {
            mBLEAvailable = savedInstanceState.getBoolean(VAR_BLE_AVAILABLE);
            mSelectedNavigationItemID = savedInstanceState.getInt(VAR_SELECTED_NAVIGATION_ITEM_ID);
        }

        // On a new activity instance the field is still null here, so the controller for the
        // selected item is built with the saved state.
        if (mFragController == null) {
            switchFragmentController(mSelectedNavigationItemID, savedInstanceState);
        } else {
            mFragController.onCreate(savedInstanceState, this, mSQLiteDAO);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mActivityReady = true;
        if (mFragController != null) {
            mFragController.onResume(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mFragController != null) {
            mFragController.onStop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mFragController != null) {
            // The controller is destroyed only when the activity is finishing, not when it is torn
            // down for a configuration change.
            if (isFinishing()) {
                mFragController.Destroy();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mFragController != null) {
            // The controller writes its own state into the same bundle before the activity adds
            // its two values.
            mFragController.onSaveInstanceState(outState);
        }
        outState.putBoolean(VAR_BLE_AVAILABLE, mBLEAvailable);
        outState.putInt(VAR_SELECTED_NAVIGATION_ITEM_ID, mSelectedNavigationItemID);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No options menu is shown while there is no controller.
        return mFragController != null && mFragController.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return mFragController != null ? mFragController.onOptionsItemSelected(item) : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an Instrument_FragController gets activity results; otherwise the default handling
        // runs.
        if (mFragController != null &&  mFragController instanceof Instrument_FragController) {
            mFragController.onActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results also go only to an Instrument_FragController.
        if (getDMM_FragController() != null) {
            getDMM_FragController().onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public Instrument_FragController getDMM_FragController() {
        if (mFragController instanceof Instrument_FragController) {
            return (Instrument_FragController)mFragController;
        }
        return null;
    }


    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }
        else {
            if (mFragController != null) {
                // The controller returns true to let the default back action run; false means it
                // has handled the press itself.
                if (mFragController.onBackPressed()) {
                    super.onBackPressed();
                }
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {

        int id = item.getItemId();

        // Settings and the recording list open as separate activities, so the current controller
        // is kept.
        if (id == R.id.nav_settings) {
            Intent intent = new Intent(this, SettingActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_recordinglist) {
            Intent intent = new Intent(this, RecordingActivity.class);
            startActivity(intent);
        } else {
            switchFragmentController(id, null);
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer != null) {
            drawer.closeDrawer(GravityCompat.START);
        }
        return true;
    }

    private void switchFragmentController(int id, final Bundle savedInstanceState) {
        // Selecting the current item keeps its controller; a different item stops and destroys it
        // before replacing it.
        if (mSelectedNavigationItemID != id && mFragController != null) {
            mFragController.onStop();
            mFragController.Destroy();
            mFragController = null;
        }
        mSelectedNavigationItemID = id;

        if (mFragController == null) {

            // Any other ID leaves mFragController null, so the screen has no controller and no
            // menu.
            if (id == R.id.nav_instruments) {
                mFragController = new Instrument_FragController();
                mFragController.onCreate(savedInstanceState, this, mSQLiteDAO);
                // Before the first onResume the activity's own onResume resumes the controller;
                // later switches must resume it here.
                if (mActivityReady) {
                    mFragController.onResume(this);
                }
            }

            // Rebuilds the options menu from the new controller, or leaves it empty when there is
            // none.
            invalidateOptionsMenu();
        }
    }

    public boolean isChildActivity() {
        return mChildActivity;
    }

    private void createNotificationChannel() {
        // Notification channels exist only from API 26; creating one that already exists with this
        // ID adds no duplicate, so this can run on every onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.recording);
            String description = getString(R.string.recording);
            // Low importance shows the notification without sound.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(STR_NOTIFICATION_DOWNLOAD_CHANNEL_ID, name, importance);
            channel.setDescription(description);
            channel.enableVibration(false);
            channel.enableLights(true);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
