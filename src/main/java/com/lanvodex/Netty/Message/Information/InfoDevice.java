/*
 * Holds the device fields that Gson turns into the INFO_DEVICE body, using the field names as JSON
 * keys, such as deviceNickName and deviceStatus that MainTest reads back; only the UUID has a
 * getter.
 */
package com.lanvodex.Netty.Message.Information;

/**
 * The body of an INFO_DEVICE message.
 */
public class InfoDevice {

    private String deviceUUID;
    private String deviceNickName;
    private String deviceStatus;
    private String deviceSoftwareVersion;

    public String getDeviceUUID() {
        return deviceUUID;
    }

    public void setDeviceUUID(String deviceUUID) {
        this.deviceUUID = deviceUUID;
    }

    public void setDeviceNickName(String deviceNickName) {
        this.deviceNickName = deviceNickName;
    }

    public void setDeviceStatus(String deviceStatus) {
        this.deviceStatus = deviceStatus;
    }

    public void setDeviceSoftwareVersion(String deviceSoftwareVersion) {
        this.deviceSoftwareVersion = deviceSoftwareVersion;
    }
}
