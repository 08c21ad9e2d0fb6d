package com.sylavo.lib.ble;

/**
 * Lets the owner of a BTDevice (BLEService) hear that its link dropped.
 */
public interface BTDeviceCallback {
    void onDisconnected(BTDevice btDevice);
}
