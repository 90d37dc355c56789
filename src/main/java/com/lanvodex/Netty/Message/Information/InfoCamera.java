/*
 * Carries one camera's state for MessageBuilder, which hands it to Gson, so each private field
 * becomes a JSON key of the same name even without getters. The two booleans appear as false when
 * unset, while unset strings are left out, since Gson omits nulls by default.
 */
package com.lanvodex.Netty.Message.Information;

/**
 * The body of an INFO_CAMERA message.
 */
public class InfoCamera {

    private String cameraStatus;
    private String printerUUID;
    private String deviceUUID;
    private String cameraUUID;
    private String cameraName;
    private String streamUUID;
    private String cameraType;
    private boolean recording;
    private boolean timelapse;

    public void setCameraStatus(String cameraStatus) {
        this.cameraStatus = cameraStatus;
    }

    public void setPrinterUUID(String printerUUID) {
        this.printerUUID = printerUUID;
    }

    public void setDeviceUUID(String deviceUUID) {
        this.deviceUUID = deviceUUID;
    }

    public void setCameraUUID(String cameraUUID) {
        this.cameraUUID = cameraUUID;
    }

    public void setCameraName(String cameraName) {
        this.cameraName = cameraName;
    }

    public void setStreamUUID(String streamUUID) {
        this.streamUUID = streamUUID;
    }

    public void setCameraType(String cameraType) {
        this.cameraType = cameraType;
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    public void setTimelapse(boolean timelapse) {
        this.timelapse = timelapse;
    }
}
