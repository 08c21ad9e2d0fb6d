/*
 * Shows the readings of one stored record list in a ListView. The fragment keeps a list ID and a
 * time offset, which come from newInstance or setRecordListID and are restored from saved state.
 * On every resume it takes the hosting RecordingActivity as its listener, asks it for the readings
 * of the current list ID and refills the adapter. The order of lifecycle calls matters: onCreate
 * restores the offset, onActivityCreated builds the adapter with that offset and restores the list
 * ID, and onResume loads the rows. Each row shows the reading and unit, labelled either by its
 * 1-based position or by an elapsed time of position times offset in seconds.
 */
package com.sylavo.app.appaconnect;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.sylavo.lib.protocol.ReadingInfo;

import java.util.ArrayList;
import java.util.Locale;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnRecordsFragmentInteractionListener}
 * interface.
 */
public class RecordsFragment extends Fragment {

    // constants
    private static final String VAR_RECORD_LIST_ID = "RecordListID";
    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate and onActivityCreated, so
     * the list and its offset survive the fragment being recreated.
     */
    private static final String VAR_TIME_OFFSET = "TimeOffset";

    /**
     * Stays -1 until newInstance, setRecordListID or saved state supplies an ID.
     */
    private long mRecordListID = -1;
    /**
     * Seconds between consecutive readings, used for the row labels; 0 and 0xFE make rows show
     * their index instead.
     */
    private int mTimeOffset = 0;
    /**
     * Set only in onResume, and addRecords does nothing while it is null, so an ID set before the
     * first resume is loaded when onResume runs.
     */
    private OnRecordsFragmentInteractionListener mListener;
    private ListView listView;
    private RecordsAdapter mRecordsAdapter;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment RecordsFragment.
     */
    public static RecordsFragment newInstance(long listID, int timeOffset) {
        // The fields are set directly instead of through an arguments bundle, so after recreation
        // they come back only through onSaveInstanceState.
        RecordsFragment fragment = new RecordsFragment();

        fragment.mRecordListID = listID;
        fragment.mTimeOffset = timeOffset;

        return fragment;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public RecordsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored before onActivityCreated builds the adapter with it.
        if (savedInstanceState != null) {
            mTimeOffset = savedInstanceState.getInt(VAR_TIME_OFFSET);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_records, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter is built once per fragment instance; when the view is recreated, the same
        // adapter and its rows are attached again.
        if(mRecordsAdapter == null) {
            mRecordsAdapter = new RecordsAdapter((RecordingActivity) getActivity(), mTimeOffset);
        }
        listView = getActivity().findViewById(R.id.records_listView);
        listView.setAdapter(mRecordsAdapter);

        // The list ID is restored after the adapter is built; the onResume that follows reads it
        // in addRecords.
        if (savedInstanceState != null) {
            mRecordListID = savedInstanceState.getLong(VAR_RECORD_LIST_ID);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The host must be a RecordingActivity, since the cast fails otherwise; it also serves as
        // the source of records.
        mListener = (RecordingActivity) getActivity();
        // Reloads on each resume so the list reflects whatever the activity returns now.
        addRecords();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(VAR_RECORD_LIST_ID, mRecordListID);
        outState.putInt(VAR_TIME_OFFSET, mTimeOffset);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnRecordsFragmentInteractionListener {
        /**
         * Returns the readings stored for listID; a null result leaves the adapter empty, because
         * RecordsAdapter.addRecords ignores null.
         */
        ArrayList<ReadingInfo> getRecords(long listID);
    }

    /**
     * Replaces the rows instead of appending: clear empties the adapter, then addRecords adds the
     * listener's readings for mRecordListID. The adapter exists whenever mListener is set, because
     * onResume runs after onActivityCreated.
     */
    public void addRecords() {
        if(mListener != null) {
            mRecordsAdapter.clear();
            mRecordsAdapter.addRecords(mListener.getRecords(mRecordListID));
        }
    }

    /**
     * Acts only when the ID changes, so a call with the same ID and a new offset keeps the old
     * offset. The offset is also pushed into the adapter so that row labels are computed with it.
     */
    public void setRecordListID(long listID, int timeOffset) {
        if(mRecordListID != listID) {
            mRecordListID = listID;
            mTimeOffset = timeOffset;
            if (mRecordsAdapter != null) mRecordsAdapter.mTimeOffset = timeOffset;
            addRecords();
        }
    }

    /**
     * Cached in each row view's tag, so a reused row skips findViewById.
     */
    static class ViewHolder {
        TextView records_timeOffset;
        TextView records_reading;
    }

    /**
     * Holds the ReadingInfo rows in memory and maps each position to a row label and a reading
     * text.
     */
    static class RecordsAdapter extends BaseAdapter {
        private ArrayList<ReadingInfo> mRecordList;
        private LayoutInflater mInflator;
        private RecordingActivity mActivity;
        private SQLiteDAO mSQLiteDAO;
        private int mTimeOffset = 0;

        public RecordsAdapter(RecordingActivity activity, int timeOffset) {
            super();
            mRecordList = new ArrayList<ReadingInfo>();
            mActivity = activity;
            mSQLiteDAO = new SQLiteDAO(activity);
            mTimeOffset = timeOffset;
            mInflator = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Appends to the current rows and refreshes the list; null input changes nothing.
         */
        public void addRecords(ArrayList<ReadingInfo> readingInfo) {
            if(readingInfo != null) {
                mRecordList.addAll(readingInfo);
                notifyDataSetChanged();
            }
        }

        public ReadingInfo getRecord(int pos) {
            return mRecordList.get(pos);
        }

        /**
         * Does not call notifyDataSetChanged; the fragment calls addRecords right after this, and
         * that refreshes the list.
         */
        public void clear() {
            mRecordList.clear();
        }

        @Override
        public int getCount() {
            return mRecordList.size();
        }

        @Override
        public Object getItem(int i) {
            return mRecordList.get(i);
        }

        /**
         * Splits a count of seconds into hours, minutes and seconds. For example, 3725 gives
         * 3725%60=5, (3725%3600)/60=2 and 3725/3600=1, shown as " 1:02:05", with the hour padded
         * by a space to width 2.
         */
        private String secondFormat(int s) {
            int second = s % 60;
            int minute = (s % 3600) / 60;
            int hour = s / 3600;
            return String.format(Locale.getDefault(), "%2d:%02d:%02d", hour, minute, second);
        }

        @Override
        public long getItemId(int i) {
            // The row position doubles as the item ID.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            RecordsFragment.ViewHolder viewHolder;
            // General ListView optimization code.
            if (view == null) {
                // Runs only for a new row, since reused rows already carry their ViewHolder.
                view = mInflator.inflate(R.layout.listitem_records_item, null);
                viewHolder = new RecordsFragment.ViewHolder();
                viewHolder.records_timeOffset = view.findViewById(R.id.records_timeoffset);
                viewHolder.records_reading = view.findViewById(R.id.records_reading);
                view.setTag(viewHolder);
            } else {
                viewHolder = (RecordsFragment.ViewHolder) view.getTag();
            }

            ReadingInfo readingInfo = mRecordList.get(i);
            // The default label is the 1-based position, so row 0 shows "1".
            String timeOffset = Integer.toString((i+1));
            // For example, with an offset of 5 and row 3, the label is secondFormat(15), which is
            // " 0:00:15"; the first row always shows " 0:00:00".
            if(mTimeOffset != 0 && mTimeOffset != 0xFE) {
                timeOffset = secondFormat(i*mTimeOffset);
            }

            viewHolder.records_timeOffset.setText(timeOffset);
            // The unit text is appended directly after the reading text, with no separator.
            viewHolder.records_reading.setText(readingInfo.getReadingString(mActivity) + readingInfo.getUnitString(mActivity));
            return view;
        }
    }
}
