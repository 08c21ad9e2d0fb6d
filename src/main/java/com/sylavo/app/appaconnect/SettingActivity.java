/*
 * Hosts the settings screen. The activity sets up the toolbar with an optional logo found by
 * resource name. It adds the preference fragment only on first creation; after recreation it picks
 * up the one the fragment manager restored under the same tag. The fragment loads preferences from
 * XML, listens for changes on three of them, and keeps each list preference's summary showing the
 * label of its chosen entry.
 */
package com.sylavo.app.appaconnect;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

public class SettingActivity extends AppCompatActivity {
    /**
     * The same tag is used to add the fragment and to find it again after recreation.
     */
    private static final String TAG_PREFS_FRAGMENT = PrefsFragement.class.getSimpleName();

    private PrefsFragement fragment_prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        // getIdentifier returns 0 when no drawable named drawable_logo exists in this package; the
        // toolbar then keeps its default background and title.
        int resid = getResources().getIdentifier("drawable_logo", "drawable", getPackageName());
        if (resid != 0) {
            Drawable dwBackground = getResources().getDrawable(resid);
            getSupportActionBar().setBackgroundDrawable(dwBackground);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        FragmentManager fragmentManager = getSupportFragmentManager();

        // On recreation the fragment manager restores the fragment itself, so adding a new one
        // here would put a second copy on screen.
        if (savedInstanceState == null) {
            fragment_prefs = new PrefsFragement();

            fragmentManager.beginTransaction()
                    .add(R.id.content_setting, fragment_prefs, TAG_PREFS_FRAGMENT)
                    .commit();
        } else {
            fragment_prefs = (PrefsFragement) fragmentManager.findFragmentByTag(
                    TAG_PREFS_FRAGMENT);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }




    public static class PrefsFragement extends PreferenceFragmentCompat
            implements Preference.OnPreferenceChangeListener {
        SwitchPreference reconnectionPrefs;
        ListPreference recordEveryPrefs;
        ListPreference refreshSpeedPrefs;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.fragment_settings);

            Activity activity = getActivity();
            if (activity != null) {
                // Each key must name a preference of the cast type in R.xml.fragment_settings; a
                // missing key yields null and the listener call on it throws.
                reconnectionPrefs = (SwitchPreference) findPreference(
                        SystemReference.PREF_RECONNECTION);
                reconnectionPrefs.setOnPreferenceChangeListener(this);

                recordEveryPrefs = (ListPreference) findPreference(
                        SystemReference.PREF_RECORD_EVERY);
                recordEveryPrefs.setOnPreferenceChangeListener(this);
                // Shows the label of the stored value at start; onPreferenceChange keeps it
                // current afterwards.
                recordEveryPrefs.setSummary(recordEveryPrefs.getEntry());

                refreshSpeedPrefs = (ListPreference) findPreference(
                        SystemReference.PREF_REFRESH_SPEED);
                refreshSpeedPrefs.setOnPreferenceChangeListener(this);
                refreshSpeedPrefs.setSummary(refreshSpeedPrefs.getEntry());
            }
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                // The new value string is mapped to its index among the entry values, and the same
                // index picks the label. With values {"1","5"} and entries {"1 s","5 s"}, "5"
                // gives index 1 and the summary "5 s". Returning true lets the value be saved.
                preference.setSummary(listPreference.getEntries()[listPreference.findIndexOfValue(
                        (String) newValue)]);
            }
            return true;
        }

        /**
         * Preferences are already loaded in onCreate, so nothing is added here.
         */
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        }
    }
}
