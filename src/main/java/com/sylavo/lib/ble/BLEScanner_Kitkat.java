/*
 * Scans with the platform's older LE scan call and passes each found device and its RSSI to the
 * callback. The base class times each scan, then stops and restarts it through these overridden
 * methods.
 */
package com.sylavo.lib.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class BLEScanner_Kitkat extends BLEScanner {
  public BLEScanner_Kitkat(BluetoothAdapter btAdapter, BLEScannerCallback callback) {
    super(btAdapter, callback);
  }

  private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
    @Override
    public void onLeScan(final BluetoothDevice device, final int rssi,
                         byte[] scanRecord) {
      if (mCallback != null) { mCallback.onBLEScanResult(device, rssi); }
    }
  };

  @SuppressWarnings("deprecation")
  @Override
  public void scanBLEDevice() {
    if (mBluetoothAdapter != null && !mScanning) {
      if (mBluetoothAdapter.isEnabled()) {
        if (mBluetoothAdapter.startLeScan(mLeScanCallback)) {
        if (mCallback != null) { mCallback.onBLEStartToScan(); }
        }
      } else {
        if (mCallback != null) { mCallback.onBLEFailure(BLEState.BLEState_Disabled); }
      }

      // This runs even when Bluetooth is off or the start call fails, so the base timer still
      // posts its stop runnable, and a new attempt follows after the pause.
      super.scanBLEDevice();
    }
  }

  @SuppressWarnings("deprecation")
  @Override
  public void stopScanningBLEDevice(boolean continuousScan) {
    if (mBluetoothAdapter != null) {
      mBluetoothAdapter.stopLeScan(mLeScanCallback);
    }

    super.stopScanningBLEDevice(continuousScan);
  }
}
