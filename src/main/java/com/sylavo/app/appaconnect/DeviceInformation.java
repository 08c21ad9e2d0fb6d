/*
 * Holds one discovered instrument: its name and address, a support state and a model ID. The
 * constructors set the state by what is known. The name-and-address form leaves it STATE_UNKNOWN,
 * adding a model ID marks it STATE_SUPPORTED, and the copy form carries every field over.
 */
package com.sylavo.app.appaconnect;

public class DeviceInformation {
    public String deviceAddress;
    public String deviceName;

    public int mState;
    public int mModelID;

    public static int STATE_UNKNOWN = 0;
    public static int STATE_SUPPORTED = 1;
    public static int STATE_NO_SUPPORT = 2;

    DeviceInformation() {
        deviceAddress = "";
        deviceName = "";
        mState = STATE_UNKNOWN;
        mModelID = 0;
    }

    DeviceInformation(final String deviceName, final String deviceAddress) {
        this.deviceName = deviceName;
        this.deviceAddress = deviceAddress;
        this.mState = STATE_UNKNOWN;
        mModelID = 0;
    }

    DeviceInformation(final String deviceName, final String deviceAddress, final int modelID) {
        this.deviceName = deviceName;
        this.deviceAddress = deviceAddress;
        this.mState = STATE_SUPPORTED;
        mModelID = modelID;
    }

    DeviceInformation(final DeviceInformation deviceInformation) {
        this.deviceName = deviceInformation.deviceName;
        this.deviceAddress = deviceInformation.deviceAddress;
        this.mState = deviceInformation.mState;
        this.mModelID = deviceInformation.mModelID;
    }

    /**
     * Equality compares only name and address, so two entries with different state or model ID are
     * equal. A null argument, or a null name in this instance, ends in the caught
     * NullPointerException and gives false. An object of another type raises ClassCastException
     * from the cast.
     */
    @Override
    public boolean equals(Object o) {
        boolean equal = false;
        try {
            DeviceInformation d = (DeviceInformation) o;
            equal = deviceName.equals(d.deviceName) && deviceAddress.equals(d.deviceAddress);
        } catch (NullPointerException e) {

        }

        return equal;
    }
}
