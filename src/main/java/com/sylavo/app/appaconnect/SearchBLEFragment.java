/*
 * Lists found devices and passes a tapped one to the main activity's instrument controller. The
 * device list lives in a fragment-scoped InstrumentViewModel; the nested adapter reads and writes
 * it and redraws the ListView after each change. Callers feed the list through addDevice,
 * removeDevice and removeAllDevice, and report the Bluetooth state through setBluetoothEnabled.
 * While Bluetooth is off, the list holds a single grey message row in place of devices. That flag
 * is saved across recreation, a scanning text stands in for an empty list, and hiding the fragment
 * is reported to the controller.
 */
package com.sylavo.app.appaconnect;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

public class SearchBLEFragment extends Fragment {
    public final static String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
    public  final static String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";

    /**
     * Bundle key under which onSaveInstanceState stores mBluetoothEnabled and onActivityCreated
     * reads it back.
     */
    public final static String TAG_BLUETOOTH_ENABLED = "BLUETOOTH_ENABLED";


    /**
     * Created in onActivityCreated and kept while the fragment instance lives; every method that
     * touches it checks for null because calls can arrive before that.
     */
    private LeDeviceListAdapter mLeDeviceListAdapter;


    private ListView listView;

    InstrumentViewModel mInstrumentViewModel;

    /**
     * Starts true, so the list shows devices until setBluetoothEnabled(false) or a restored state
     * says otherwise; while false the list holds only the message row.
     */
    private boolean mBluetoothEnabled = true;


    public interface OnSearchBLEFragmentInteractionListener {
        void onBLEDeviceSelected(final DeviceInformation deviceInformation);
        void onSearchBLEFragmentHidden();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ViewModelProvider(this) scopes the model to this fragment, so the device list outlives
        // configuration changes of the fragment but is not shared with the activity.
        mInstrumentViewModel = new ViewModelProvider(this).get(InstrumentViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_search_btdevice, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // If the view is rebuilt for the same fragment instance, the existing adapter is
        // reattached rather than replaced, so the listed devices stay.
        if (mLeDeviceListAdapter == null) {
            mLeDeviceListAdapter = new LeDeviceListAdapter(getActivity(), mInstrumentViewModel);
        }
        // The lookup goes through the activity's whole view hierarchy, not only this fragment's
        // view.
        listView = getActivity().findViewById(R.id.listView);
        listView.setAdapter(mLeDeviceListAdapter) ;
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
                // The selection goes to the instrument controller. If the activity or the
                // controller is absent, or the row is the scanning text, the click is dropped.
                if (mInstrumentViewModel.getDeviceInformationCount() == 0) {
                    return;
                }
                // The position indexes the view model list directly, since getView draws row n
                // from the same index.
                final DeviceInformation deviceInformation = mLeDeviceListAdapter.getDevice(position);

                //call the instrumentFragController to handle the device select
                MainActivity mainActivity = (MainActivity) getActivity();
                if (mainActivity != null) {
                    Instrument_FragController dmmFragController =
                            mainActivity.getDMM_FragController();
                    if (dmmFragController != null) {
                        dmmFragController.onBLEDeviceSelected(deviceInformation);

                    }
                }
            }
        });

        // Restored here so that onResume, which runs later, redraws the no-Bluetooth row if the
        // flag came back false.
        if (savedInstanceState != null) {
            mBluetoothEnabled = savedInstanceState.getBoolean(TAG_BLUETOOTH_ENABLED);
        }

        String strScanning = getActivity().getResources().getString(R.string.scanning);
        // An empty scanning resource leaves mScanningStr empty, so an empty model shows zero rows
        // instead of a placeholder row.
        if (!strScanning.equals("")) {
            mLeDeviceListAdapter.setShowScanning(strScanning);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(TAG_BLUETOOTH_ENABLED, mBluetoothEnabled);
    }

    @Override
    public void onResume() {
        super.onResume();
        // showNoBluetooth clears the list first, so calling it on every resume does not stack
        // message rows.
        if (!mBluetoothEnabled) {
            showNoBluetooth();
        }

        View v = getView();
        if (v != null) {
            //set the top message
            TextView tvBtBtnMsg = v.findViewById(R.id.btBtnMsg);
            String strInstrumentBluetooth =
                    getActivity().getResources().getString(R.string.instrument_bluetooth);
            // An empty string resource hides the message view rather than showing a blank line.
            if(strInstrumentBluetooth.equals("")) {
                tvBtBtnMsg.setVisibility(View.GONE);
            } else {
                tvBtBtnMsg.setText(strInstrumentBluetooth);
            }
        }
    }

    /**
     * Replaces the whole list with one message row. STATE_NO_SUPPORT makes addDevice append it and
     * getView draw it grey. Before onActivityCreated creates the adapter, onResume shows it later.
     */
    private void showNoBluetooth() {
        Activity activity = getActivity();
        if (activity != null && mLeDeviceListAdapter != null) {
            removeAllDevice();
            String strBluetoothFirst = activity.getString(R.string.please_turn_on_bluetooth);
            // The message text is stored as the device name, so getView draws it like any device
            // row.
            DeviceInformation info = new DeviceInformation(strBluetoothFirst, "0");
            info.mModelID = -1;
            info.mState = DeviceInformation.STATE_NO_SUPPORT;
            mLeDeviceListAdapter.addDevice(info);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Only hiding is reported; becoming visible again triggers no call.
        if (hidden) {

            MainActivity mainActivity = (MainActivity) getActivity();
            if (mainActivity != null) {
                Instrument_FragController dmmFragController =
                        mainActivity.getDMM_FragController();
                if (dmmFragController != null) {
                    dmmFragController.onSearchBLEFragmentHidden();
                }
            }
        }
    }

    /**
     * Acts only on a change of state: turning on clears the message row, and turning off replaces
     * the list with it. Repeated calls with the same value only rewrite the flag. The flag is
     * stored even when the adapter does not exist yet, so onResume can draw the message later.
     */
    public void setBluetoothEnabled(boolean btEnabled) {
        if (btEnabled) {
            if (!mBluetoothEnabled) {
                removeAllDevice();
            }
        } else {
            if (mBluetoothEnabled) {
                showNoBluetooth();
            }
        }
        mBluetoothEnabled = btEnabled;
    }

    public void addDevice(final DeviceInformation info) {
        if (mLeDeviceListAdapter != null) {
            // The flag is switched first because that step clears the list when leaving the
            // no-Bluetooth state; appending before it would wipe the new device together with the
            // message row.
            if (!mBluetoothEnabled) {
                setBluetoothEnabled(true);
            }
            mLeDeviceListAdapter.addDevice(info);
        }
    }

    public void removeDevice(final String strAddress) {
        if (mLeDeviceListAdapter != null) {
            mLeDeviceListAdapter.removeDevice(strAddress);
        }
    }

    public void removeAllDevice() {
        if (mLeDeviceListAdapter != null) {
            mLeDeviceListAdapter.clear();
        }
    }


    /**
     * Attached to each row view with setTag, so recycled rows skip findViewById.
     */
    static class ViewHolder {
        TextView deviceName;
        TextView deviceAddress;
        TextView deviceRSSI;
    }

    /**
     * Holds no list of its own: counts, items and changes all go through the InstrumentViewModel,
     * and each mutation ends in notifyDataSetChanged so the ListView redraws.
     */
    static class LeDeviceListAdapter extends BaseAdapter {

        private SQLiteDAO mSQLiteDAO;
        private LayoutInflater mInflator;

        private String mScanningStr = "";

        private InstrumentViewModel mInstrumentViewModel;

        public LeDeviceListAdapter(Context ctx, InstrumentViewModel instrumentViewModel) {
            super();

            mSQLiteDAO = new SQLiteDAO(ctx);

            mInstrumentViewModel = instrumentViewModel;

            mInflator = (LayoutInflater) ctx.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }

        public void setShowScanning(String str) {
            mScanningStr = str;
        }

        public void addDevice(DeviceInformation info) {
            if (info.mState == DeviceInformation.STATE_SUPPORTED) {
                mInstrumentViewModel.addDeviceInformationAtFirst(info);
            } else {
                mInstrumentViewModel.addDeviceInformation(info);
            }
            notifyDataSetChanged();
        }

        public void removeDevice(final String strAddress) {
            mInstrumentViewModel.removeDeviceInformation(strAddress);
            notifyDataSetChanged();
        }

        public DeviceInformation getDevice(int position) {
            return mInstrumentViewModel.getDeviceInformation(position);
        }

        public void clear() {
            mInstrumentViewModel.removeAllDeviceInformation();
            notifyDataSetChanged();
        }


        private static class DeviceInfo {
            DeviceInfo(DeviceInfo other) {
                this.mDeviceInformation = other.mDeviceInformation;
                this.mFoundByPrevious = other.mFoundByPrevious;
            }
            DeviceInfo(DeviceInformation info) {
                this.mDeviceInformation = info;
                this.mFoundByPrevious = false;

            }
            public DeviceInformation mDeviceInformation;
            public boolean mFoundByPrevious;

            @Override
            public boolean equals(Object rhs) {
                try {
                    DeviceInfo obj = (DeviceInfo) rhs;
                    return this.mDeviceInformation.equals(obj.mDeviceInformation);
                } catch (NullPointerException e) {
                    return false;
                }
            }
        }

        @Override
        public int getCount() {
            // With no stored device and a scanning text set, one extra row is reported so getView
            // can draw that text. For example, an empty model gives count 1 (the text), and after
            // the first device arrives the count is still 1, but for that device.
            if (mInstrumentViewModel.getDeviceInformationCount() == 0 && mScanningStr != "") {
                return 1;
            }
            return mInstrumentViewModel.getDeviceInformationCount();
        }

        @Override
        public Object getItem(int i) {
            return mInstrumentViewModel.getDeviceInformation(i);
        }

        @Override
        public long getItemId(int i) {
            // Row ids are just positions, so they shift whenever an entry is inserted or removed
            // ahead of a row.
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // General ListView optimization code.
            if (view == null) {
                // Uses the platform single-line layout, whose only text view is text1.
                view = mInflator.inflate(android.R.layout.simple_list_item_1, null);
                viewHolder = new ViewHolder();
                viewHolder.deviceName = view.findViewById(android.R.id.text1);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            // Zero stored devices means this is the placeholder row from getCount, so the position
            // is not used as an index.
            if (mInstrumentViewModel.getDeviceInformationCount() == 0) {
                if (!mScanningStr.equals("")) {
                    viewHolder.deviceName.setText(mScanningStr);
                    viewHolder.deviceName.setTextColor(Color.BLACK);
                }

            } else {

                final DeviceInformation deviceInformation =
                        mInstrumentViewModel.getDeviceInformation(position);

                final String deviceName = deviceInformation.deviceName;
                viewHolder.deviceName.setText(deviceName);



                // Anything not STATE_SUPPORTED, such as the STATE_NO_SUPPORT message row, is drawn
                // grey. Both branches set a colour because a recycled row keeps the last one it
                // was given.
                if (deviceInformation.mState == DeviceInformation.STATE_SUPPORTED) {
                    viewHolder.deviceName.setTextColor(Color.BLACK);
                } else {
                    viewHolder.deviceName.setTextColor(Color.GRAY);
                }
            }
            return view;
        }
    }
}
