/*
 * Backs the recordings screen with SQLiteDAO: loadRecordings refills one list that the adapter
 * shows, and every change made from the menus (rename, delete, delete all) reloads that list from
 * the database. Opening a recording stacks a RecordsFragment, which calls back through getRecords
 * for its readings, and the list view is hidden while any such fragment is stacked. Sharing writes
 * a CSV into the cache directory and sends a content URI that CacheFileProvider resolves by file
 * name.
 */
package com.sylavo.app.appaconnect;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.sylavo.lib.protocol.ReadingInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Lists the stored recordings, newest first. Tapping one shows its readings in RecordsFragment;
 * a long press offers share as CSV, rename and delete; the options menu deletes them all.
 */
public class RecordingActivity extends AppCompatActivity implements RecordsFragment.OnRecordsFragmentInteractionListener {
    private SQLiteDAO mSQLiteDAO;
    private ListView mListView;
    private ArrayAdapter<SQLiteDAO.RecordInfo> mAdapter;
    /**
     * The adapter keeps this exact list, so loadRecordings must clear and refill it in place
     * rather than replace it.
     */
    private final ArrayList<SQLiteDAO.RecordInfo> mRecords = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installs the display-name tables in ReadingInfo before any recording's readings can be
        // shown.
        ProtocolString.setReadingInfo();
        setContentView(R.layout.activity_recording);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mSQLiteDAO = new SQLiteDAO(getApplicationContext());
        mAdapter = new ArrayAdapter<SQLiteDAO.RecordInfo>(this, android.R.layout.simple_list_item_2, android.R.id.text1, mRecords) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The base adapter fills text1 from toString(); the two lines below then overwrite
                // text1 with the name and text2 with the date.
                View view = super.getView(position, convertView, parent);
                ((TextView) view.findViewById(android.R.id.text1)).setText(getItem(position).mName);
                ((TextView) view.findViewById(android.R.id.text2)).setText(getItem(position).mDate);
                return view;
            }
        };
        mListView = findViewById(R.id.recording_listView);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener((parent, view, position, id) -> showReadings(mRecords.get(position)));
        mListView.setOnItemLongClickListener((parent, view, position, id) -> {
            showRecordingMenu(mRecords.get(position));
            return true;
        });

        FragmentManager fm = getSupportFragmentManager();
        // A back stack count of 0 means no RecordsFragment is on top, so the list shows. The
        // listener hides the list when one is pushed and shows it again when back pops the last
        // one.
        fm.addOnBackStackChangedListener(() -> mListView.setVisibility(fm.getBackStackEntryCount() == 0 ? View.VISIBLE : View.GONE));
        // Sets the first state directly, because after a recreation the restored back stack may
        // already hold a fragment, and the listener only fires on later changes.
        mListView.setVisibility(fm.getBackStackEntryCount() == 0 ? View.VISIBLE : View.GONE);
        loadRecordings();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_recording, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_delete_all_recordings) {
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.delete_all_recordings))
                    .setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                        mSQLiteDAO.removeAllRecord();
                        loadRecordings();
                    })
                    .setNegativeButton(getString(R.string.cancel), null)
                    .show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public ArrayList<ReadingInfo> getRecords(long listID) {
        return mSQLiteDAO.getListReading(listID);
    }

    private void loadRecordings() {
        mRecords.clear();
        ArrayList<SQLiteDAO.RecordInfo> records = mSQLiteDAO.getRecordLists(-1);
        // A null result is treated as no recordings, leaving the list empty.
        if (records != null) {
            mRecords.addAll(records);
        }
        mAdapter.notifyDataSetChanged();
    }

    private void showReadings(SQLiteDAO.RecordInfo info) {
        // The fragment is added over the layout rather than replacing it. It is also put on the
        // back stack, so the back key removes it and the list reappears.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.content_recording, RecordsFragment.newInstance(info.mID, info.mTimeOffset))
                .addToBackStack(null)
                .commit();
    }

    private void showRecordingMenu(SQLiteDAO.RecordInfo info) {
        String[] items = {getString(R.string.share), getString(R.string.rename), getString(R.string.delete)};
        new AlertDialog.Builder(this)
                .setTitle(info.mName)
                .setItems(items, (dialog, which) -> {
                    // which follows the order of items: 0 shares, 1 renames, and anything else
                    // deletes the recording at once, with no confirmation.
                    if (which == 0) {
                        shareRecording(info);
                    } else if (which == 1) {
                        renameRecording(info);
                    } else {
                        mSQLiteDAO.removeRecord(info.mID);
                        loadRecordings();
                    }
                })
                .show();
    }

    private void renameRecording(SQLiteDAO.RecordInfo info) {
        final EditText etName = new EditText(this);
        etName.setSingleLine();
        etName.setText(info.mName);
        // There is no cancel button; dismissing the dialog leaves the name unchanged.
        new AlertDialog.Builder(this)
                .setTitle(info.mName)
                .setMessage(getString(R.string.rename_recording))
                .setView(etName)
                .setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                    mSQLiteDAO.updateRecordName(info.mID, etName.getText().toString());
                    loadRecordings();
                })
                .show();
    }

    /**
     * Writes the recording as CSV into the cache directory, replacing an older file of that name,
     * and shares it through the app's content provider, as DMMFragment shares its PNG.
     */
    private void shareRecording(SQLiteDAO.RecordInfo info) {
        CSVFileContentProvider csv = new CSVFileContentProvider(mSQLiteDAO, info.mID, this);
        String fileName = csv.getFileName();
        File file = new File(getCacheDir(), fileName);
        // Removes any earlier file with this name so CreateFile starts fresh; if no such file
        // exists, delete just returns false.
        file.delete();
        try {
            // If the CSV cannot be written, through either a false result or an IOException,
            // nothing is shared and no message is shown.
            if (!csv.CreateFile(file)) {
                return;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/csv");
        // The URI's last segment is the file name, which CacheFileProvider resolves in the cache
        // directory.
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://" + SystemReference.getProviderAuthority() + "/" + fileName));
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, fileName);
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
    }
}
