/*
 * Stand-in for the Connect IQ SDK's IQDevice (see ConnectIQ): a paired watch and its status values.
 */
package com.garmin.android.connectiq;

public class IQDevice {

    public enum IQDeviceStatus { NOT_PAIRED, NOT_CONNECTED, CONNECTED }

    private final long deviceIdentifier;
    private final String friendlyName;

    public IQDevice(long deviceIdentifier, String friendlyName) {
        this.deviceIdentifier = deviceIdentifier;
        this.friendlyName = friendlyName;
    }

    public long getDeviceIdentifier() {
        return deviceIdentifier;
    }

    public String getFriendlyName() {
        return friendlyName;
    }
}
