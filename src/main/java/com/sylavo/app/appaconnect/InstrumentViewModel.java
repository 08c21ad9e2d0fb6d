/*
 * Holds the ordered list of instruments in a ViewModel so it survives configuration changes.
 * Devices are added at the front or the end, read by position, and looked up or removed by
 * address.
 */
package com.sylavo.app.appaconnect;

import androidx.lifecycle.ViewModel;

import java.util.LinkedList;

public class InstrumentViewModel extends ViewModel {
    private LinkedList<DeviceInformation> mLeDevices;

    public InstrumentViewModel() {
        mLeDevices = new LinkedList<>();
    }

    public void addDeviceInformationAtFirst(DeviceInformation deviceInformation) {
        mLeDevices.addFirst(deviceInformation);
    }

    public void addDeviceInformation(DeviceInformation deviceInformation) {
        mLeDevices.add(deviceInformation);
    }

    public void removeDeviceInformation(final String address) {
        // When no device has the address, find returns null and remove(null) removes nothing
        // unless a null element was added.
        mLeDevices.remove(findDeviceInformation(address));
    }

    public void removeAllDeviceInformation() {
        mLeDevices.clear();
    }

    public int getDeviceInformationCount() {
        return mLeDevices.size();
    }

    public DeviceInformation getDeviceInformation(int i) {
        return mLeDevices.get(i);
    }

    DeviceInformation findDeviceInformation(String deviceAddress) {
        for(DeviceInformation d : mLeDevices) {
            // The first match wins; the add methods do not prevent two entries with one address.
            if (d.deviceAddress.equals(deviceAddress)) {
                return d;
            }
        }
        return null;
    }
}
