/*
 * Shows one connected meter's live reading, a scrolling line chart of recent values, and a
 * harmonics view, and also stands in as the progress screen while the meter's stored data is
 * downloaded. The host activity pushes data in through setMainReading, setHarmonics,
 * setDownloadProgress and the message setters, and each of these redraws only when a view is
 * attached. User actions from the overflow menu and its dialogs go back out through
 * OnDMMFragmentInteractionListener, keyed by the Bluetooth address. mFragmentMode picks which
 * views are visible and which menu entries appear. mXSeries and mYSeries keep the chart window,
 * and the chart itself only ever receives array copies of them.
 */
package com.sylavo.app.appaconnect;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.sylavo.lib.chart.LineChart;
import com.sylavo.lib.protocol.APPAProtocol;
import com.sylavo.lib.protocol.ReadingInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class DMMFragment extends Fragment {
    /**
     * Download mode shows progress instead of a reading. The two reading modes differ only in
     * whether the message panel replaces the numeric reading and chart.
     */
    public static final int FRAGMENT_MODE_DOWNLOAD = 1;
    public static final int FRAGMENT_MODE_READING = 2;
    public static final int FRAGMENT_MODE_READING_MESSAGE = 3;

    /**
     * Passed to toggleLineChart. Only TOGGLE flips mLineChartShown, so SHOW and HIDE change the
     * screen without changing the user's saved preference.
     */
    private static final int LINECHART_MODE_TOGGLE = -1;
    private static final int LINECHART_MODE_SHOW = 1;
    private static final int LINECHART_MODE_HIDE = 2;

    private static final int LINE_CHART_X_LABEL_AMOUNT = 20;
    private static final int LINE_CHART_Y_LABEL_AMOUNT = 5;
    /**
     * Chart window lengths, indexed by mLineChartRefreshSpeed, which must stay in 0..2. A window
     * of N holds N + 1 points, x = 0..N, so speed 1 plots 71 values.
     */
    private static final int[] LINE_CHART_REFRESH_AMOUNT = {150, 70, 30};

    /**
     * Index-parallel with NUMBER_SCALE, with seven entries each, and indexed by mPlotScale. Each
     * pattern has a positive;negative pair, so labels gain decimals as the magnitude shrinks.
     */
    private static final String[] SCALE_TO_FORMAT =
            {"0.000;-0.000", "0.00;-0.00", "0.0;-0.0", "0.0;-0.0", "0.0;-0.0", "0;-0", "0;-0"};
    private static final float[] NUMBER_SCALE =
            {0.01F, 0.1F, 1.0F, 10.0F, 100.0F, 1000.0F, 10000.0F};
    private static final String HARMONICS_ORDER_FORMAT = "0;-0";
    private static final String THD_FORMAT = "0.0;-0.0";
    private static final String PNG_FILE_NAME_FORMAT = "%s_%s.png";

    private static final String VAR_MAX_PLOT_Y = "MaxPlotY";
    private static final String VAR_MIN_PLOT_Y = "MinPlotY";
    private static final String VAR_MAX_Y = "MaxY";
    private static final String VAR_MIN_Y = "MinY";
    private static final String VAR_PLOT_SCALE = "PlotScale";
    private static final String VAR_SCALE_INDEX = "ScaleIndex";
    private static final String VAR_MODEL_ID = "ModelID";
    private static final String VAR_RECORDING = "Recording";
    private static final String VAR_Y_SERIES = "YSeries";
    private static final String VAR_X_SERIES = "XSeries";
    private static final String VAR_LINE_CHART_REFRESH_SPEED = "LineChartRefreshSpeed";
    private static final String VAR_ADDRESS = "DeviceAddress";
    private static final String VAR_NAME = "DeviceName";
    private static final String VAR_DOWNLOAD_MODE = "DownloadMode";
    private static final String VAR_LINE_CHART_SHOWN = "LineChartShown";

    /**
     * Set by newInstance and fetched again from MainActivity in onCreateView, so a recreated
     * fragment gets a listener. Cleared in onDetach, which is why most callbacks check it for
     * null.
     */
    private OnDMMFragmentInteractionListener mListener;
    private int mScaleIndex;
    private boolean mLineChartShown;
    private int mFragmentMode;
    private LineChart mLineChart;
    private FrameLayout mChartLayout;
    /**
     * mMaxPlotY and mMinPlotY are the bounds drawn on the Y axis. mMaxY and mMinY are inner
     * thresholds that setSuitableLineChartYRange compares new data against before it rescales.
     */
    private float mMaxPlotY;
    private float mMinPlotY;
    private float mMaxY;
    private float mMinY;
    /**
     * Index into NUMBER_SCALE and SCALE_TO_FORMAT, taken from the magnitude of the plotted values.
     */
    private int mPlotScale;
    private int mLineChartRefreshSpeed;
    /**
     * Parallel X and Y lists of equal length: the live window, or the harmonic orders and their
     * percentages.
     */
    private final ArrayList<Float> mXSeries = new ArrayList<>();
    private final ArrayList<Float> mYSeries = new ArrayList<>();
    /**
     * Function and unit of the last plotted reading. They start at -1 in newInstance, so the first
     * available reading always rebuilds the window.
     */
    private int mFunctionIndex;
    private int mUnitIndex;
    private boolean mRecording;
    private String mDeviceName;
    private String mBTAddress;
    private int mModelID;
    private ReadingInfo mMainReading;

    /**
     * Actions stay in a list index-aligned with the menu labels, so the clicked position maps
     * straight to its action.
     */
    private enum MENU_ACTION {
        STOP_DOWNLOADING, SHOW_LINE_CHART, RENAME_DMM, RENAME_BLE_MODULE, DOWNLOAD_DATA_LOG,
        DOWNLOAD_AUTO_SAVE, START_TO_RECORD, STOP_RECORDING, SHARE, DISCONNECT
    }

    /**
     * mMainReading starts as an empty ReadingInfo, so resetLineChart can read a value before any
     * reading arrives.
     */
    public DMMFragment() {
        mMainReading = new ReadingInfo();
        mLineChartShown = true;
        // Required empty public constructor
        mFragmentMode = FRAGMENT_MODE_READING;
        mRecording = false;
        mLineChartRefreshSpeed = 1;
    }

    /**
     * Fields are set directly on the new instance, not through an arguments Bundle. Outside the
     * retained-instance path, they survive only through onSaveInstanceState. downloadMode chooses
     * the starting mode, and lineChartRefreshSpeed must be a valid LINE_CHART_REFRESH_AMOUNT
     * index.
     */
    public static DMMFragment newInstance(String BTAddress, String deviceName,
                                          OnDMMFragmentInteractionListener listener,
                                          final int lineChartRefreshSpeed, final boolean downloadMode) {
        DMMFragment fragment = new DMMFragment();
        fragment.mBTAddress = BTAddress;
        fragment.mDeviceName = deviceName;
        fragment.mModelID = 0;
        fragment.mMaxPlotY = 1;
        fragment.mMinPlotY = 0;
        fragment.mMaxY = 1;
        fragment.mMinY = 0;
        fragment.mPlotScale = 0;
        fragment.mFunctionIndex = -1;
        fragment.mScaleIndex = 3;
        fragment.mUnitIndex = -1;
        fragment.mListener = listener;
        fragment.mLineChartRefreshSpeed = lineChartRefreshSpeed;

        if (downloadMode) {
            fragment.mFragmentMode = FRAGMENT_MODE_DOWNLOAD;
        } else {
            fragment.mFragmentMode = FRAGMENT_MODE_READING;
        }

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, with its fields and series, across activity recreation on
        // configuration changes.
        setRetainInstance(true);
    }

    // Values saved via onSaveInstanceState are restored here since the
    // onCreateView() call chain needs them; work that depends on the current
    // reading is done in onActivityCreated().
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView;
        MainActivity container_activity = ((MainActivity) getActivity());
        if (container_activity != null) {
            mListener = ((MainActivity) getActivity()).getDMM_FragController();
        }

        // The stored arrays are copied back into the boxed lists. If either array is missing, both
        // lists stay empty, which keeps them the same length.
        if (savedInstanceState != null) {
            // Restore value of members from saved state
            mMaxPlotY = savedInstanceState.getFloat(VAR_MAX_PLOT_Y);
            mMinPlotY = savedInstanceState.getFloat(VAR_MIN_PLOT_Y);
            mMaxY = savedInstanceState.getFloat(VAR_MAX_Y);
            mMinY = savedInstanceState.getFloat(VAR_MIN_Y);
            mPlotScale = savedInstanceState.getInt(VAR_PLOT_SCALE);
            mScaleIndex = savedInstanceState.getInt(VAR_SCALE_INDEX);
            mModelID = savedInstanceState.getInt(VAR_MODEL_ID);
            mRecording = savedInstanceState.getBoolean(VAR_RECORDING);
            mBTAddress = savedInstanceState.getString(VAR_ADDRESS);
            mDeviceName = savedInstanceState.getString(VAR_NAME);
            // Stored under the download-mode key but holds any of the three modes.
            // onActivityCreated treats every value other than download as reading mode.
            mFragmentMode = savedInstanceState.getInt(VAR_DOWNLOAD_MODE);
            mLineChartShown = savedInstanceState.getBoolean(VAR_LINE_CHART_SHOWN);
            mLineChartRefreshSpeed = savedInstanceState.getInt(VAR_LINE_CHART_REFRESH_SPEED);
            final float[] yValues = savedInstanceState.getFloatArray(VAR_Y_SERIES);
            final float[] xValues = savedInstanceState.getFloatArray(VAR_X_SERIES);
            mYSeries.clear();
            mXSeries.clear();
            if (yValues != null && xValues != null) {
                for (float v : yValues) {
                    mYSeries.add(v);
                }
                for (float v : xValues) {
                    mXSeries.add(v);
                }
            }
        }

        // With no inflater there is no view, and mLineChart and mChartLayout stay unset for this
        // pass.
        if (inflater != null) {
            rootView = inflater.inflate(R.layout.fragment_dmm, container, false);
        } else {
            return null;
        }

        // make up button
        ImageView up_button = rootView.findViewById(R.id.moreButton);
        up_button.setOnClickListener(v -> createFragmentMenu());

        // recording mark
        View red_mark = rootView.findViewById(R.id.recordingImage);
        red_mark.setVisibility(mRecording ? View.VISIBLE : View.INVISIBLE);

        mLineChart = rootView.findViewById(R.id.DMMchart);
        mChartLayout = rootView.findViewById(R.id.chartlayout);

        if (container_activity != null) {
            mLineChart.setXTextSize(container_activity.getResources().getDimension(R.dimen.linechart_x_label_size));
            mLineChart.setYTextSize(container_activity.getResources().getDimension(R.dimen.linechart_y_label_size));
        }

        mLineChart.showXLabel(false); // hide x axis labels
        // The X axis is laid out for the live window, 0 to the window length, even when the labels
        // are hidden.
        mLineChart.setXLabel(0, LINE_CHART_REFRESH_AMOUNT[mLineChartRefreshSpeed],
                LINE_CHART_X_LABEL_AMOUNT, new DecimalFormat("0"));

        mLineChart.setYLabel(mMinPlotY, mMaxPlotY, LINE_CHART_Y_LABEL_AMOUNT,
                new DecimalFormat(SCALE_TO_FORMAT[mPlotScale]));

        // On recreation the restored series are pushed to the chart in onActivityCreated instead,
        // so the saved window is not overwritten with a flat line.
        if (savedInstanceState == null) { // only initialize at app start
            resetLineChart();
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Re-applies the name to the newly inflated name view, because setDeviceName may have run
        // while no view existed.
        setDeviceName(mDeviceName);
        if (mFragmentMode == FRAGMENT_MODE_DOWNLOAD) {
            switchFragmentMode(FRAGMENT_MODE_DOWNLOAD);
        } else {
            switchFragmentMode(FRAGMENT_MODE_READING);

            // line chart also should not be reset if not necessary
            if (savedInstanceState == null) { // only initialize at app start
                resetLineChart();
            } else {
                // Pushes the restored window to the chart without recomputing the Y range, which
                // comes from the restored plot fields.
                Float[] Xs = new Float[mXSeries.size()];
                Float[] Ys = new Float[mYSeries.size()];
                mXSeries.toArray(Xs);
                mYSeries.toArray(Ys);
                mLineChart.setDataSeries(Xs, Ys);
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Asks the host to confirm the meter is still reachable whenever the screen returns to the
        // foreground.
        mListener.checkDeviceAvailable(mBTAddress);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putFloat(VAR_MAX_PLOT_Y, mMaxPlotY);
        savedInstanceState.putFloat(VAR_MIN_PLOT_Y, mMinPlotY);
        savedInstanceState.putInt(VAR_SCALE_INDEX, mScaleIndex);
        savedInstanceState.putInt(VAR_MODEL_ID, mModelID);
        savedInstanceState.putBoolean(VAR_RECORDING, mRecording);
        savedInstanceState.putString(VAR_ADDRESS, mBTAddress);
        savedInstanceState.putString(VAR_NAME, mDeviceName);
        savedInstanceState.putInt(VAR_DOWNLOAD_MODE, mFragmentMode);
        savedInstanceState.putBoolean(VAR_LINE_CHART_SHOWN, mLineChartShown);
        savedInstanceState.putInt(VAR_LINE_CHART_REFRESH_SPEED, mLineChartRefreshSpeed);
        savedInstanceState.putInt(VAR_PLOT_SCALE, mPlotScale);
        savedInstanceState.putFloat(VAR_MAX_Y, mMaxY);
        savedInstanceState.putFloat(VAR_MIN_Y, mMinY);
        // Bundle stores primitive float arrays, so the boxed lists are unboxed one element at a
        // time.
        float[] yValues = new float[mYSeries.size()];
        for (int i = 0; i < mYSeries.size(); i++) {
            yValues[i] = mYSeries.get(i);
        }
        savedInstanceState.putFloatArray(VAR_Y_SERIES, yValues);
        float[] xValues = new float[mXSeries.size()];
        for (int i = 0; i < mXSeries.size(); i++) {
            xValues[i] = mXSeries.get(i);
        }
        savedInstanceState.putFloatArray(VAR_X_SERIES, xValues);
    }

    /**
     * Builds the label and action lists in step, and the order of the paired add calls must match.
     * Download mode offers only stop-downloading and disconnect. Reading mode offers recording,
     * the downloads (only while not recording and allowed for the model), share, chart, rename and
     * disconnect. Message mode offers disconnect alone.
     */
    private void createFragmentMenu() {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        ArrayList<String> option_string = new ArrayList<>();
        final ArrayList<MENU_ACTION> option_action = new ArrayList<>();

        if (mFragmentMode == FRAGMENT_MODE_DOWNLOAD) {
            option_string.add(getString(R.string.stop_downloading));
            option_action.add(MENU_ACTION.STOP_DOWNLOADING);
        } else if (mFragmentMode == FRAGMENT_MODE_READING) {
            // Only one of start or stop is offered, chosen by the recording flag.
            if (!mRecording) {
                option_string.add(getString(R.string.start_to_record));
                option_action.add(MENU_ACTION.START_TO_RECORD);
            } else {
                option_string.add(getString(R.string.stop_recording));
                option_action.add(MENU_ACTION.STOP_RECORDING);
            }

            // Downloads are offered only while not recording. Model IDs from the two lists below
            // drop one or both entries, and the first list is a superset of the second.
            if (!mRecording) {
                // models without auto save download
                if (mModelID != APPAProtocol.MODELID_APPA_AP0011 &&
                        mModelID != APPAProtocol.MODELID_APPA_AP0012 &&
                        mModelID != APPAProtocol.MODELID_APPA_AP0013 &&
                        mModelID != APPAProtocol.MODELID_APPA_AP0021 &&
                        mModelID != APPAProtocol.MODELID_APPA_AP0022 &&
                        mModelID != APPAProtocol.MODELID_APPA_AP0023 &&
                        mModelID != APPAProtocol.MODELID_APPA_AP0024 &&
                        mModelID != APPAProtocol.MODELID_APPA_AP0025 &&
                        mModelID != APPAProtocol.MODELID_APPA_AP0031 &&
                        mModelID != APPAProtocol.MODELID_APPA_AP0032 &&
                        mModelID != APPAProtocol.MODELID_APPA_AP004 &&
                        mModelID != APPAProtocol.MODELID_APPA_AP006) {
                    option_string.add(getString(R.string.download_auto_save));
                    option_action.add(MENU_ACTION.DOWNLOAD_AUTO_SAVE);
                }

                // models without data log download
                if (mModelID != APPAProtocol.MODELID_APPA_AP0031 &&
                        mModelID != APPAProtocol.MODELID_APPA_AP0032 &&
                        mModelID != APPAProtocol.MODELID_APPA_AP004 &&
                        mModelID != APPAProtocol.MODELID_APPA_AP006) {
                    option_string.add(getString(R.string.download_data_log));
                    option_action.add(MENU_ACTION.DOWNLOAD_DATA_LOG);
                }
            }

            option_string.add(getString(R.string.share_screen_section));
            option_action.add(MENU_ACTION.SHARE);

            // show linechart option
            if (mLineChart.isShown()) {
                option_string.add(getString(R.string.hide_line_chart));
            } else {
                option_string.add(getString(R.string.show_line_chart));
            }
            option_action.add(MENU_ACTION.SHOW_LINE_CHART);

            option_string.add(getString(R.string.rename));
            option_action.add(MENU_ACTION.RENAME_DMM);
        }

        option_string.add(getString(R.string.disconnect));
        option_action.add(MENU_ACTION.DISCONNECT);

        new AlertDialog.Builder(activity)
                .setItems(option_string.toArray(new String[0]), (dialog, which) -> {
                    // which is the clicked row index, and indexing option_action with it gives the
                    // matching action because both lists were filled in the same order.
                    switch (option_action.get(which)) {
                        case STOP_DOWNLOADING:
                            if (mListener != null) {
                                mListener.stopDownloading(mBTAddress);
                            }
                            break;

                        case SHARE:
                            shareView();
                            break;

                        case DISCONNECT:
                            if (mListener != null) {
                                mListener.disconnectDMM(mBTAddress);
                            }
                            break;

                        case SHOW_LINE_CHART:
                            toggleLineChart(LINECHART_MODE_TOGGLE);
                            break;

                        case START_TO_RECORD:
                            startToRecord();
                            break;

                        case STOP_RECORDING:
                            stopRecording();
                            break;

                        case DOWNLOAD_AUTO_SAVE:
                            if (mListener != null) {
                                mListener.startDownloadAutoSave(mBTAddress, mDeviceName);
                            }
                            break;

                        case DOWNLOAD_DATA_LOG:
                            if (mListener != null) {
                                mListener.startDownloadDataLog(mBTAddress, mDeviceName);
                            }
                            break;

                        case RENAME_BLE_MODULE:
                            changeHardwareBluetoothName();
                            break;

                        case RENAME_DMM:
                            renameDMM();
                            break;
                    }
                })
                .show();
    }

    /**
     * Draws this fragment's view into a PNG in the cache directory and offers it through a send
     * chooser. Does nothing in download mode, when detached, or when there is no view.
     */
    private void shareView() {
        // download mode does not has reading to share
        if (isDownloadMode()) {
            return;
        }

        Activity container_activity = getActivity();
        if (container_activity == null) {
            return;
        }

        // create a bitmap screen capture
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", SystemReference.SQLITE_DATE_LOCALE);
        // Characters not allowed in file names are replaced, so a device named Meter/1 gives
        // Meter_1, an underscore, the yyyy_MM_dd_HH_mm_ss timestamp, and .png.
        String file_name = String.format(PNG_FILE_NAME_FORMAT,
                mDeviceName.replaceAll("[\\\\/:*?\"<>|]", "_"),
                sdf.format(date));
        String full_name = container_activity.getCacheDir() + File.separator + file_name;
        File imageFile = new File(full_name);
        if (imageFile.exists()) {
            // A capture taken in the same second has the same name, so the old file is removed and
            // createNewFile below can succeed.
            imageFile.delete(); // make sure contend in the file is the lastest
        }
        try {
            View target_view = getView();
            if (target_view == null) {
                return;
            }

            int width = target_view.getWidth();
            int height = target_view.getHeight();

            // The bitmap matches the view's current size. A view that is not yet laid out has zero
            // width or height, and createBitmap rejects that with an IllegalArgumentException that
            // this catch does not handle.
            Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            // creation of bitmap will lose default backgound, so back is
            // transparent image, add default backgound color here
            Drawable bg = target_view.getRootView().getBackground();
            // Only a plain color background can be copied with eraseColor. Any other drawable
            // leaves the capture's background transparent.
            if (bg instanceof ColorDrawable){
                ColorDrawable cd = (ColorDrawable) bg;
                b.eraseColor(cd.getColor());
            }

            Canvas c = new Canvas(b);
            target_view.draw(c);

            if (imageFile.createNewFile()) {
                // try-with-resources closes the stream even if compression throws. The PNG quality
                // argument of 100 has no effect on lossless PNG output.
                try (FileOutputStream fileOutStrm = new FileOutputStream(imageFile)) {
                    b.compress(Bitmap.CompressFormat.PNG, 100, fileOutStrm);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        // share using setting from xml
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("image/png");
        // The URI holds only the file name, so the receiving app opens it through the content
        // provider registered under that authority, not by a file path.
        Uri imageUri = Uri.parse("content://" + SystemReference.getProviderAuthority() + "/" + file_name);
        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, file_name);
        shareIntent.putExtra(Intent.EXTRA_TEXT, container_activity.getString(R.string.app_name));
        container_activity.startActivity(Intent.createChooser(shareIntent,
                container_activity.getString(R.string.share)));
    }

    /**
     * Prompts for a new name prefilled with the current one. On OK the displayed name is updated
     * first, then the host is told, so the screen changes even with no listener.
     */
    private void renameDMM() {
        final Activity container_activity = getActivity();
        if (container_activity == null) {
            return;
        }

        final EditText etName = new EditText(container_activity);
        etName.setSingleLine();
        etName.setText(mDeviceName);
        new AlertDialog.Builder(container_activity)
                .setTitle(mDeviceName)
                .setMessage(container_activity.getString(R.string.rename_instrument))
                .setView(etName)
                .setPositiveButton(container_activity.getString(R.string.ok),
                        (dialog, which) -> {
                            setDeviceName(etName.getText().toString());
                            if (mListener != null) {
                                String newname = etName.getText().toString();

                                // a trailing "!!!" renames the Bluetooth module instead
                                if (newname.endsWith("!!!")) {
                                    mListener.setBluetoothDeviceName(mBTAddress, newname.substring(0, newname.length() - 3));
                                } else {
                                    mListener.updateInstrumentName(mBTAddress, newname);}
                            }
                        })
                .show();
    }

    /**
     * Same dialog as renameDMM, but prefilled with a fixed default name and always sent to
     * setBluetoothDeviceName.
     */
    private void changeHardwareBluetoothName(){

        final Activity container_activity = getActivity();
        if (container_activity == null) {
            return;
        }

        final EditText etName = new EditText(container_activity);
        etName.setSingleLine();
        etName.setText("APPA 506B");
        new AlertDialog.Builder(container_activity)
                .setTitle(mDeviceName)
                .setMessage(container_activity.getString(R.string.rename_instrument))
                .setView(etName)
                .setPositiveButton(container_activity.getString(R.string.ok),
                        (dialog, which) -> {
                            setDeviceName(etName.getText().toString());
                            if (mListener != null) {
                                mListener.setBluetoothDeviceName(mBTAddress, etName.getText().toString());
                            }
                        })
                .show();
    }

    /**
     * Shows or hides the chart and its container, and resizes the container to the
     * linechart_height dimension or to WRAP_CONTENT. It is a no-op when the container has no
     * layout params yet. When shown while detached, visibility changes but the height is left as
     * it was.
     */
    void toggleLineChart(int mode) {
        ViewGroup.LayoutParams params = mChartLayout.getLayoutParams();
        if (params == null) {
            return;
        }

        // Hide when told to, or when toggling while shown. Anything else that is TOGGLE or SHOW
        // falls to the show branch, and other mode values do nothing.
        if ((mode == LINECHART_MODE_TOGGLE && mLineChartShown) ||
                mode == LINECHART_MODE_HIDE) { // hide
            mChartLayout.setVisibility(View.GONE);
            mLineChart.setVisibility(View.GONE);
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            mChartLayout.setLayoutParams(params);

            if (mode == LINECHART_MODE_TOGGLE){
                mLineChartShown = false;
            }
        } else if (mode == LINECHART_MODE_TOGGLE ||
                mode == LINECHART_MODE_SHOW) { // show
            mChartLayout.setVisibility(View.VISIBLE);
            mLineChart.setVisibility(View.VISIBLE);
            final Activity container_activity = getActivity();
            if (container_activity != null) {
                params.height = (int) container_activity.getResources().getDimension(R.dimen.linechart_height);
                mChartLayout.setLayoutParams(params);
            }

            if (mode == LINECHART_MODE_TOGGLE){
                mLineChartShown = true;
            }
        }
    }

    /**
     * Prompts for a recording name that defaults to the device name, a dash, and the
     * recorded_by_app string. The flag and red mark are set only after the host has been asked to
     * start, and only if a listener exists.
     */
    private void startToRecord() {
        final Activity container_activity = getActivity();
        if (container_activity == null) {
            return;
        }

        final EditText etName = new EditText(container_activity);
        etName.setSingleLine();
        etName.setText(mDeviceName + "-" + container_activity.getString(R.string.recorded_by_app));
        new AlertDialog.Builder(container_activity)
                .setTitle(mDeviceName)
                .setMessage(container_activity.getString(R.string.enter_recording_name))
                .setView(etName)
                .setPositiveButton(container_activity.getString(R.string.ok),
                        (dialog, which) -> {
                            if (mListener != null) {
                                mListener.startToRecord(mBTAddress, etName.getText().toString());
                                setRecordingMode(true);
                                setRecordingImageVisibility(View.VISIBLE);
                            }
                        })
                .show();
    }

    /**
     * Requires both an active recording and a listener. Without a listener, mRecording stays true
     * and the mark stays visible.
     */
    void stopRecording() {
        if (mRecording) {
            if (mListener != null) {
                mListener.stopRecording(mBTAddress);
                setRecordingMode(false);
                setRecordingImageVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Only stores the flag. Callers update the recording mark separately with
     * setRecordingImageVisibility.
     */
    void setRecordingMode(boolean recording) {
        mRecording = recording;
    }

    /**
     * Silently skipped when detached or before the view exists. onCreateView sets the mark from
     * mRecording on the next inflate.
     */
    void setRecordingImageVisibility(int visib) {
        Activity container_activity = getActivity();
        if (container_activity == null) {
            return;
        }

        View rootView = getView();
        if (rootView == null) {
            return;
        }

        rootView.findViewById(R.id.recordingImage).setVisibility(visib);
    }

    /**
     * Refills the window as a flat line at the current main reading. For example, speed 0 gives x
     * = 0..150, which is 151 copies of that value. The Y axis keeps its last computed bounds
     * rather than fitting this data.
     */
    private void resetLineChart() {
        mLineChart.setXLabel(0, LINE_CHART_REFRESH_AMOUNT[mLineChartRefreshSpeed],
                LINE_CHART_X_LABEL_AMOUNT, new DecimalFormat("0"));
        mLineChart.setYLabel(mMinPlotY, mMaxPlotY, LINE_CHART_Y_LABEL_AMOUNT,
                new DecimalFormat(SCALE_TO_FORMAT[mPlotScale]));

        mXSeries.clear();
        mYSeries.clear();
        for (float x = 0; x < LINE_CHART_REFRESH_AMOUNT[mLineChartRefreshSpeed] + 1; x += 1) {
            mXSeries.add(x);
            mYSeries.add(mMainReading.getFloatReading());
        }
        Float[] Xs = new Float[mXSeries.size()];
        Float[] Ys = new Float[mYSeries.size()];
        mXSeries.toArray(Xs);
        mYSeries.toArray(Ys);
        mLineChart.setDataSeries(Xs, Ys);
    }

    /**
     * The index must be 0..2, since resetLineChart reads LINE_CHART_REFRESH_AMOUNT with it.
     * Changing the speed discards the current window.
     */
    void setLineChartRefreshSpeed(int index) {
        mLineChartRefreshSpeed = index;
        resetLineChart();
    }

    boolean isDownloadMode(){
        return mFragmentMode == FRAGMENT_MODE_DOWNLOAD;
    }

    /**
     * Sets the visibility of every mode-dependent view, and records the new mode only if a view
     * and activity exist. Before the view exists, the call returns early and mFragmentMode keeps
     * its old value.
     */
    void switchFragmentMode(int mode) {
        View rootView = getView();
        if (rootView == null) {
            return;
        }

        final Activity container_activity = getActivity();
        if (container_activity == null) {
            return;
        }

        ProgressBar progress = rootView.findViewById(R.id.downloadProgressBar);
        TextView textViewFunction = rootView.findViewById(R.id.textView_MainFunction);
        TextView textViewMainReading = rootView.findViewById(R.id.textView_MainReading);
        TextView textViewMainUnit = rootView.findViewById(R.id.textView_MainUnit);
        TextView textViewDownload = rootView.findViewById(R.id.textView_DownloadStatus);
        TextView textViewMessage = rootView.findViewById(R.id.textView_Message);
        FrameLayout msgLayout = rootView.findViewById(R.id.messagelayout);

        switch (mode) {
            case FRAGMENT_MODE_READING:
            case FRAGMENT_MODE_READING_MESSAGE: {
                // Restores the chart to the user's last toggle state, which download mode hid
                // without clearing.
                if (mLineChartShown) {
                    toggleLineChart(LINECHART_MODE_SHOW);
                } else {
                    toggleLineChart(LINECHART_MODE_HIDE);
                }

                textViewDownload.setVisibility(View.GONE); // hide download status
                progress.setVisibility(View.GONE);
                setDownloadMsg(""); // clear download status msg
                textViewFunction.setVisibility(View.VISIBLE); // show function name

                if (mode == FRAGMENT_MODE_READING_MESSAGE) {
                    msgLayout.setVisibility(View.VISIBLE);
                    textViewMessage.setVisibility(View.VISIBLE);
                    textViewMainReading.setVisibility(View.INVISIBLE);
                    textViewMainUnit.setVisibility(View.INVISIBLE);
                    // INVISIBLE, not GONE, keeps the reading and chart space reserved, so the
                    // layout does not jump when the message clears.
                    mLineChart.setVisibility(View.INVISIBLE);
                } else {
                    msgLayout.setVisibility(View.GONE);
                    textViewMessage.setVisibility(View.GONE);
                    textViewMainReading.setVisibility(View.VISIBLE);
                    textViewMainUnit.setVisibility(View.VISIBLE);
                }
                break;
            }
            case FRAGMENT_MODE_DOWNLOAD:
                // HIDE leaves mLineChartShown untouched, so the chart comes back on return to
                // reading mode if the user had it shown.
                toggleLineChart(LINECHART_MODE_HIDE);

                textViewDownload.setVisibility(View.VISIBLE); // show download status
                // Progress starts from 0 of 100 until setDownloadProgress supplies the real total.
                progress.setMax(100);
                progress.setProgress(0);
                setDownloadMsg(container_activity.getString(R.string.prepare_to_download));
                progress.setVisibility(View.VISIBLE);

                // hide unused views
                textViewMainReading.setVisibility(View.GONE); // hide
                textViewMainUnit.setVisibility(View.GONE);
                textViewFunction.setVisibility(View.GONE);
                msgLayout.setVisibility(View.GONE);
                textViewMessage.setVisibility(View.GONE);

                break;
        }
        mFragmentMode = mode;
    }

    /**
     * Stores the name even with no view. onActivityCreated applies it once the view exists.
     */
    void setDeviceName(String strDeviceName) {
        mDeviceName = strDeviceName;
        if (getView() != null) {
            TextView textViewDmmName = getView().findViewById(R.id.textView_DmmName);
            textViewDmmName.setText(mDeviceName);
        }
    }

    /**
     * The model ID decides which download entries createFragmentMenu offers.
     */
    void setDeviceModel(int modelID) {
        mModelID = modelID;
    }

    /**
     * max and progress go straight to the ProgressBar, so the caller picks the units, for example
     * bytes or records.
     */
    void setDownloadProgress(int max, int progress) {
        View rootView = getView();
        if (rootView != null) {
            ProgressBar progress_bar = rootView.findViewById(R.id.downloadProgressBar);
            progress_bar.setMax(max);
            progress_bar.setProgress(progress);
        }
    }

    /**
     * Returns the fragment's own stored copy, not a copy of it, so callers see later replacements
     * only by calling again.
     */
    public final ReadingInfo getMainReading() {
        return mMainReading;
    }

    /**
     * Does nothing at all while detached, not even storing the reading. The function check runs
     * before mMainReading is replaced, because it compares the old reading with the new one.
     */
    void setMainReading(ReadingInfo reading) {
        Activity container_activity = getActivity();
        if (container_activity == null) {
            return;
        }

        // stop recording when function of meter is changed
        if (mRecording && mMainReading.getFunctionIndex() != reading.getFunctionIndex()) {
            stopRecording();
        }

        // Keeps a copy made with the copy constructor, so later changes the caller makes to its
        // own object are not plotted here.
        mMainReading = new ReadingInfo(reading);

        View rootView = getView();
        if (rootView == null) {
            return;
        }

        TextView textViewMainReading = rootView.findViewById(R.id.textView_MainReading);
        TextView textViewFunction = rootView.findViewById(R.id.textView_MainFunction);
        TextView textViewMainUnit = rootView.findViewById(R.id.textView_MainUnit);

        // Setup readings show only their type string. Function and unit are cleared.
        if (reading.getReadingType() == ReadingInfo.TYPE_SETUP) {
            textViewMainReading.setText(reading.getTypeString());
            textViewFunction.setText("");
            textViewMainUnit.setText("");
        } else {
            textViewFunction.setText(reading.getFunctionString(container_activity));
            final String r_string = reading.getReadingString(container_activity);
            // An error reading switches to message mode and shows its text in place of the number.
            // A normal reading switches back to plain reading mode if a message or download layout
            // was up.
            if (reading.isReadingErrMsg()) {
                setErrorMsg(r_string);
            } else {
                if (mFragmentMode != FRAGMENT_MODE_READING)
                    switchFragmentMode(FRAGMENT_MODE_READING);
                textViewMainReading.setText(r_string);
                textViewMainUnit.setText(reading.getUnitString(container_activity));
            }
        }

        // only change line chart data when reading is available
        if (reading.isReadingAvailable()) {
            // reset chart when function and unit change
            if (mFunctionIndex != reading.getFunctionIndex() ||
                    mUnitIndex != reading.getUnitIndex()) {
                // A change of function or unit restarts the window. X is refilled too, since
                // harmonics may have replaced it.
                mFunctionIndex = reading.getFunctionIndex();
                mXSeries.clear();
                mYSeries.clear();
                for (float x = 0; x < LINE_CHART_REFRESH_AMOUNT[mLineChartRefreshSpeed] + 1; x += 1) {
                    mXSeries.add(x);
                    mYSeries.add(reading.getFloatReading());
                }
                mLineChart.setXLabel(0, LINE_CHART_REFRESH_AMOUNT[mLineChartRefreshSpeed],
                        LINE_CHART_X_LABEL_AMOUNT, new DecimalFormat("0"));
                mScaleIndex = reading.getScaleIndex();

                final Float[] Xs = new Float[mXSeries.size()];
                final Float[] Ys = new Float[mYSeries.size()];
                mXSeries.toArray(Xs);
                mYSeries.toArray(Ys);
                // update display range
                setSuitableLineChartYRange(true);
                mLineChart.setYLabel(mMinPlotY, mMaxPlotY, LINE_CHART_Y_LABEL_AMOUNT,
                        new DecimalFormat(SCALE_TO_FORMAT[mPlotScale]));
                mLineChart.setDataSeries(Xs, Ys);
            } else { // plot if function and unit keep unchanged
                mYSeries.remove(0);
                mYSeries.add(reading.getFloatReading());
                Float[] Xs = new Float[mXSeries.size()];
                Float[] Ys = new Float[mYSeries.size()];
                mXSeries.toArray(Xs);
                mYSeries.toArray(Ys);

                if (setSuitableLineChartYRange(false)) {
                    mScaleIndex = reading.getScaleIndex();
                    mLineChart.setYLabel(mMinPlotY, mMaxPlotY, LINE_CHART_Y_LABEL_AMOUNT,
                            new DecimalFormat(SCALE_TO_FORMAT[mPlotScale]));
                }
                mLineChart.setDataSeries(Xs, Ys);
            }

            // Updated in both branches, so the next reading compares against the unit just
            // plotted.
            mUnitIndex = reading.getUnitIndex();
        }
    }

    /**
     * Shows total harmonic distortion as a percentage and replaces the chart with one point per
     * harmonic order. Only reading mode is accepted, so download and message layouts are left
     * alone. A recording is stopped first.
     */
    void setHarmonics(float thd, float[] harmonics) {
        // use this value to check if reading is successfully changed to harmonics
        if (mFragmentMode != FRAGMENT_MODE_READING)
            return;

        final Activity container_activity = getActivity();
        if (container_activity == null) {
            return;
        }

        if (mRecording) {
            stopRecording();
        }
        View rootView = getView();
        if (rootView == null) {
            return;
        }

        TextView textViewMainReading = rootView.findViewById(R.id.textView_MainReading);
        TextView textViewFunction = rootView.findViewById(R.id.textView_MainFunction);
        TextView textViewMainUnit = rootView.findViewById(R.id.textView_MainUnit);
        DecimalFormat df = new DecimalFormat(THD_FORMAT);

        // thd is a fraction: 0.052 is shown as 5.2 with the % unit.
        textViewMainReading.setText(df.format(thd * 100));
        textViewFunction.setText("Harmonics");
        textViewMainUnit.setText("%");
        if (textViewMainUnit.getVisibility() != View.VISIBLE) {
            textViewMainUnit.setVisibility(View.VISIBLE);
        }

        // Orders start at 1. Fifty values give x = 1..50, with 25 axis labels below. An empty
        // array leaves the series empty, and setSuitableLineChartYRange then throws on get(0).
        mXSeries.clear();
        mYSeries.clear();
        for (int i = 0; i < harmonics.length; i++) {
            mXSeries.add(1.0F + i);
            mYSeries.add(harmonics[i] * 100.0F);
        }
        setSuitableLineChartYRange(true);
        mLineChart.setXLabel(1, harmonics.length, harmonics.length / 2,
                new DecimalFormat(HARMONICS_ORDER_FORMAT));
        mLineChart.setYLabel(mMinPlotY, mMaxPlotY, LINE_CHART_Y_LABEL_AMOUNT,
                new DecimalFormat(SCALE_TO_FORMAT[mPlotScale]));
        final Float[] Xs = new Float[mXSeries.size()];
        final Float[] Ys = new Float[mYSeries.size()];
        mXSeries.toArray(Xs);
        mYSeries.toArray(Ys);
        mLineChart.setDataSeries(Xs, Ys);
    }

    void setDownloadMsg(String msg) {
        View rootView = getView();
        if (rootView != null) {
            TextView textViewDownload = rootView.findViewById(R.id.textView_DownloadStatus);
            textViewDownload.setText(msg);
        }
    }

    /**
     * Switches to the message layout first, so the text lands in a visible view. Nothing happens
     * while there is no view.
     */
    void setErrorMsg(String msg) {
        View rootView = getView();
        if (rootView != null) {
            if (mFragmentMode != FRAGMENT_MODE_READING_MESSAGE)
                switchFragmentMode(FRAGMENT_MODE_READING_MESSAGE);
            TextView textViewMessage = rootView.findViewById(R.id.textView_Message);
            textViewMessage.setText(msg);
        }
    }

    /**
     * Returns the index just below the first NUMBER_SCALE step that is at least |value|. For
     * example 25 gives 3, since 25 is at most 100 at index 4, and 10 gives 2. 0.05 gives 0, and
     * anything above 10000 gives 6.
     */
    private int findNumberScale(float value) {
        value = Math.abs(value);
        for (int i = 1; i < NUMBER_SCALE.length; i++) {
            if (value <= NUMBER_SCALE[i]) {
                return i - 1;
            }
        }
        return NUMBER_SCALE.length - 1;
    }

    /**
     * Needs at least one Y point, since it reads get(0). Sets mPlotScale from the larger magnitude
     * of the extremes. With init, or when an extreme leaves its threshold band, it moves that
     * side's bounds and returns true, and callers redraw the labels only then.
     */
    private boolean setSuitableLineChartYRange(boolean init) {
        float Y_min;
        float Y_max;
        Y_max = Y_min = mYSeries.get(0);
        for (float y : mYSeries) {
            if (Y_max < y) {
                Y_max = y;
            }
            if (Y_min > y) {
                Y_min = y;
            }
        }

        mPlotScale = Math.max(findNumberScale(Y_max), findNumberScale(Y_min));

        // Bounds are rounded to one NUMBER_SCALE step below the plot scale, except at scale 0,
        // which has no smaller step.
        int scale_index = mPlotScale == 0 ? mPlotScale : mPlotScale - 1;

        boolean bChanged = false;
        // Example after an init with all values 25: scale 3, step 1, so new_max = 26, mMaxY = 31
        // and mMaxPlotY = 36. Later, the top moves only if Y_max drops below 21 or rises above
        // 30.5.
        if (init || Y_max < mMaxY - NUMBER_SCALE[mPlotScale] ||
                Y_max > mMaxY - NUMBER_SCALE[mPlotScale] / 20.0F) {
            bChanged = true;
            final float new_max = (float) (Math.ceil(Y_max / NUMBER_SCALE[scale_index]) + 1) *
                    NUMBER_SCALE[scale_index];
            mMaxY = new_max + NUMBER_SCALE[mPlotScale] / 2.0F;
            mMaxPlotY = new_max + NUMBER_SCALE[mPlotScale];
        }

        // From the same example, new_min = 24, mMinY = 19 and mMinPlotY = 14. The bottom moves
        // only if Y_min rises above 29 or drops below 19.5.
        if (init || Y_min > mMinY + NUMBER_SCALE[mPlotScale] ||
                Y_min < mMinY + NUMBER_SCALE[mPlotScale] / 20.0F) {
            bChanged = true;
            final float new_min = (float) (Math.ceil(Y_min / NUMBER_SCALE[scale_index]) - 1) *
                    NUMBER_SCALE[scale_index];
            mMinY = new_min - NUMBER_SCALE[mPlotScale] / 2.0F;
            mMinPlotY = new_min - NUMBER_SCALE[mPlotScale];
        }
        return bChanged;
    }

    /**
     * Callbacks the host implements. Each one names the meter by its Bluetooth address, and the
     * start-download calls also pass the display name.
     */
    public interface OnDMMFragmentInteractionListener {
        void stopDownloading(String bluetooth_address);

        void disconnectDMM(String bluetooth_address);

        void startToRecord(String bluetooth_address, final String recording_name);

        void startDownloadAutoSave(final String bluetooth_address, final String device_name);

        void startDownloadDataLog(final String bluetooth_address, final String device_name);

        void stopGettingReading(String bluetooth_address);

        void checkDeviceAvailable(String bluetooth_address);

        void stopRecording(String bluetooth_address);

        void updateInstrumentName(String bluetooth_address, String new_name);

        void setBluetoothDeviceName(String bluetooth_address, String new_name);
    }

}
