package com.lanvodex.monitor;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A row of the monitors table that CameraService.init creates.
 */
@DatabaseTable(tableName = "monitors")
public class Monitor {

    @DatabaseField(id = true)
    private String monitorUUID;
}
