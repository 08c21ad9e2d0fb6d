/*
 * Scans through BluetoothLeScanner in balanced mode with immediate reports, filtered to one
 * service UUID when one is given. Only complete results are passed on, as device and RSSI, to the
 * callback. Filters and settings are built on the first scan and reused, and the base class timer
 * drives the overridden stop and restart.
 */
package com.sylavo.lib.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build;
import android.os.ParcelUuid;

import java.util.List;
import java.util.Vector;

public class BLEScanner_Oreo extends BLEScanner {
  private ParcelUuid mFilteredUUID;

  public BLEScanner_Oreo(BluetoothAdapter btAdapter, BLEScannerCallback callback, ParcelUuid filteredUUID) {
    super(btAdapter, callback);
    mFilteredUUID = filteredUUID;
  }

  private ScanCallback mScanCallback = new ScanCallback() {
    @Override
    public void onScanResult(int callbackType, ScanResult result) {
      super.onScanResult(callbackType, result);
      // getDataStatus only exists from Oreo on, so older versions forward every result; newer ones
      // skip results whose advertising data is incomplete.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
          (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && result.getDataStatus() == ScanResult.DATA_COMPLETE)) {
        if (mCallback != null) mCallback.onBLEScanResult(result.getDevice(), result.getRssi());
      }
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {
      super.onBatchScanResults(results);
      // Each batched result gets the same completeness test as a single one.
      for (ScanResult result:results) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && result.getDataStatus() == ScanResult.DATA_COMPLETE)) {
          if (mCallback != null) mCallback.onBLEScanResult(result.getDevice(), result.getRssi());
        }
      }
    }

    @Override
    public void onScanFailed(int errorCode) {
      super.onScanFailed(errorCode);
    }
  };

  private Vector<ScanFilter> mBLEScanFilters;
  private ScanSettings mBLEScanSettings;
  private void buildBLEScan() {
    // Following section build filter
    if (mBLEScanFilters == null) {
      // With no UUID the filter list stays null, which startScan takes as no filtering.
      if (mFilteredUUID != null) {
        ScanFilter.Builder builder = new ScanFilter.Builder();
        builder.setServiceUuid(mFilteredUUID);
        mBLEScanFilters = new Vector<>();
        mBLEScanFilters.add(builder.build());
      }
    }

    if (mBLEScanSettings == null) {
      ScanSettings.Builder builder = new ScanSettings.Builder();
      builder.setScanMode(ScanSettings.SCAN_MODE_BALANCED);
      // A delay of zero asks for each result as it arrives, not in batches.
      builder.setReportDelay(0);
      mBLEScanSettings = builder.build();
    }
  }

  @Override
  public void scanBLEDevice() {
    if (mBluetoothAdapter != null && !mScanning) {
      if (mBluetoothAdapter.isEnabled()) {
        buildBLEScan();
        BluetoothLeScanner bleScanner = mBluetoothAdapter.getBluetoothLeScanner();
        bleScanner.startScan(mBLEScanFilters, mBLEScanSettings, mScanCallback);

        if (mCallback != null) { mCallback.onBLEStartToScan(); }
      } else {
        if (mCallback != null) { mCallback.onBLEFailure(BLEState.BLEState_Disabled); }
      }

      // The timer starts even with Bluetooth off, so a failed attempt is retried after the pause.
      super.scanBLEDevice();
    }
  }

  @Override
  public void stopScanningBLEDevice(boolean continuousScan) {
    if (mBluetoothAdapter != null) {
      BluetoothLeScanner bleScanner = mBluetoothAdapter.getBluetoothLeScanner();

      // This is null while Bluetooth is off, and stopping is then skipped.
      if (bleScanner != null) {
        bleScanner.stopScan(mScanCallback);
      }
    }

    super.stopScanningBLEDevice(continuousScan);
  }
}
