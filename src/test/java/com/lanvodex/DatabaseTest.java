/*
 * Checks DeviceService and CameraService against a fresh SQLite file per test: the temporary
 * directory and connection source are new each time, so rows from one test never reach the next.
 * Assertions read the devices table with raw SQL rather than through DeviceService, so they see
 * what was stored rather than what the service reports.
 */
package com.lanvodex;

import com.lanvodex.device.DeviceService;
import com.lanvodex.monitor.CameraService;
import com.lanvodex.monitor.Monitor;
import com.lanvodex.tcp.commands.Device;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.jdbc.JdbcConnectionSource;
import com.j256.ormlite.support.ConnectionSource;

import java.nio.file.Path;
import java.sql.SQLException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class DatabaseTest {

    @TempDir
    Path dir;
    private ConnectionSource connSrc;
    private Dao<Device, String> devicesDao;

    @BeforeEach
    void initDevice() throws SQLException {
        // DeviceService.init runs before each test, so every test starts with the seeded device
        // row.
        connSrc = new JdbcConnectionSource("jdbc:sqlite:" + dir.resolve("device.db"));
        DeviceService.init(connSrc);
        devicesDao = DaoManager.createDao(connSrc, Device.class);
    }

    @AfterEach
    void close() throws Exception {
        connSrc.close();
    }

    // nickname, password, softwareVersion, deviceUUID as stored
    private String[] storedDevice() throws SQLException {
        // getFirstResult takes only the first row; the seeded row is expected to be the only one,
        // as the first test checks.
        return devicesDao.queryRaw("SELECT deviceNickName, password, softwareVersion, deviceUUID FROM devices")
                .getFirstResult();
    }

    @Test
    void initCreatesOneDeviceRowAndKeepsIt() throws SQLException {
        String uuid = DeviceService.getUUID();
        // The UUID must be 32 lowercase hex digits; it is passed as the failure message so a
        // mismatch shows the value.
        assertTrue(uuid.matches("[0-9a-f]{32}"), uuid);
        assertArrayEquals(new String[] {"c3pdevice", "admin", Config.version, uuid}, storedDevice());

        // A second init on the same file must neither add a row nor change the UUID.
        DeviceService.init(connSrc);
        assertEquals(1, devicesDao.countOf());
        assertEquals(uuid, new DeviceService().getDeviceUUID());
    }

    // No connection is open here: the report is dropped and the update still goes through
    @Test
    void updateDeviceNickNameStoresOnlyAlphanumericNames() throws SQLException {
        DeviceService deviceService = new DeviceService();
        assertTrue(deviceService.updateDeviceNickName("robot42"));
        assertEquals("robot42", storedDevice()[0]);
        // The space makes the name more than letters and digits, so it is refused, like the empty
        // name below, and the stored value stays robot42.
        assertFalse(deviceService.updateDeviceNickName("bad name"));
        assertFalse(deviceService.updateDeviceNickName(""));
        assertEquals("robot42", storedDevice()[0]);
    }

    @Test
    void updateDevicePasswordStoresOnlyAlphanumericPasswords() throws SQLException {
        assertTrue(DeviceService.updateDevicePassword("robot42"));
        assertEquals("robot42", storedDevice()[1]);
        assertFalse(DeviceService.updateDevicePassword("bad name"));
        assertFalse(DeviceService.updateDevicePassword(""));
        assertEquals("robot42", storedDevice()[1]);
    }

    @Test
    void cameraServiceInitCreatesMonitorsTable() throws SQLException {
        // Setup ran only DeviceService.init, so this checks that CameraService.init creates the
        // monitors table itself.
        CameraService.init(connSrc);
        assertTrue(DaoManager.createDao(connSrc, Monitor.class).isTableExists());
    }
}
