/*
 * Maps the devices table through ORMLite annotations: the five annotated fields are columns, with
 * deviceUUID as the key, while TCPStatus has no annotation and lives only in memory.
 * ClientOutboundMessageService writes the status from the Netty thread while others read it, which
 * is why that field is volatile.
 */
package com.lanvodex.tcp.commands;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The device's row in the local database. The TCP status is not stored: the client sets it while
 * the agent runs.
 */
@DatabaseTable(tableName = "devices")
public class Device {

    @DatabaseField(id = true)
    private String deviceUUID;
    @DatabaseField
    private String deviceNickName;
    @DatabaseField
    private String motherboardModel;
    @DatabaseField
    private String softwareVersion;
    @DatabaseField
    private String password;

    private volatile String TCPStatus;

    // ORMLite needs a no-argument constructor
    public Device() {
    }

    /**
     * The arguments are taken in a different order from the fields: nickname and board model come
     * before the UUID.
     */
    public Device(String deviceNickName, String motherboardModel, String deviceUUID, String softwareVersion,
                  String password) {
        this.deviceNickName = deviceNickName;
        this.motherboardModel = motherboardModel;
        this.deviceUUID = deviceUUID;
        this.softwareVersion = softwareVersion;
        this.password = password;
    }

    public String getDeviceUUID() {
        return deviceUUID;
    }

    public String getDeviceNickName() {
        return deviceNickName;
    }

    public void setDeviceNickName(String deviceNickName) {
        this.deviceNickName = deviceNickName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getTCPStatus() {
        return TCPStatus;
    }

    public void setTCPStatus(String TCPStatus) {
        this.TCPStatus = TCPStatus;
    }
}
