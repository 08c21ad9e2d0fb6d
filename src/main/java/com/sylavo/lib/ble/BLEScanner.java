package com.sylavo.lib.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;

/**
 * Base class that only times scan cycles: scan for SCAN_PERIOD, stop, then restart after
 * STOP_SCAN_PERIOD. Subclasses start or stop the radio and then call super.
 */
public class BLEScanner {
  /** Stops scanning after 6 seconds. */
  private static final long SCAN_PERIOD = 6000;
  private static final long STOP_SCAN_PERIOD = 1000;

  // Callback when there is new scanning result
  public interface BLEScannerCallback {
    // Call back when scanner is ready to scan
    void onBLEStartToScan();
    // Call back when scan record is found
    void onBLEScanResult(final BluetoothDevice bleDevice, final int rssi);
    // Call back when scan stops
    void onBLEStopScanning();
    // Call back when a scanning failure occur
    void onBLEFailure(BLEState bleState);
  }

  public enum BLEState {
    BLEState_OK,
    BLEState_Disabled
  }

  protected boolean mScanning = false;
  private Handler mScanningHandler = new Handler();

  protected BluetoothAdapter mBluetoothAdapter;
  protected BLEScannerCallback mCallback;

  public BLEScanner(BluetoothAdapter btAdapter, BLEScannerCallback callback) {
    mBluetoothAdapter = btAdapter;
    mCallback = callback;
  }

  public boolean isScanning() {
    return mScanning;
  }
  /**
   * Scan LE base device from multiple APIs
   *
   */
  public void scanBLEDevice() {
    if (!mScanning) {
      if (mStopScanRunnable == null) { mStopScanRunnable = new StopScanRunnable(); }
      // Stops scanning after a pre-defined scan period.
      mScanningHandler.postDelayed(mStopScanRunnable, SCAN_PERIOD);
      mScanning = true;
    }
  }

  public void stopScanningBLEDevice(boolean continuousScan) {
    // Both runnables are removed, so an explicit stop also cancels a pending timeout or restart.
    mScanningHandler.removeCallbacks(mStartScanRunnable);
    mScanningHandler.removeCallbacks(mStopScanRunnable);
    mScanning = false;

    // true stops for good. false schedules scanBLEDevice again after STOP_SCAN_PERIOD.
    if (!continuousScan) {
      if (mStartScanRunnable == null) { mStartScanRunnable = new StartScanRunnable(); }
      mScanningHandler.postDelayed(mStartScanRunnable, STOP_SCAN_PERIOD);
    }
  }

  private Runnable mStartScanRunnable;
  private class StartScanRunnable implements Runnable {
    @Override
    public void run() {
      scanBLEDevice();
    }
  }
  private Runnable mStopScanRunnable;
  class StopScanRunnable implements Runnable {
    @Override
    public void run() {
      // With no callback, the cycle ends without restarting.
      if (mCallback != null) {
        if ( mBluetoothAdapter != null && mScanning) {
          mCallback.onBLEStopScanning();
        }
        stopScanningBLEDevice(false);
      }else {
        stopScanningBLEDevice(true);
      }
    }
  }
}
