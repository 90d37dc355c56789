/*
 * Keeps one device record for the whole process: init creates the table and loads the first row,
 * inserting a new one when the table is empty, with an ID that is an MD5 hex digest of the wlan0
 * MAC text plus the CPU serial read from /sys and /proc. The record, its DAO and the JWT live in
 * static fields, so every DeviceService instance, even a throwaway one, sees the same state. init
 * must run before any getter or update, or they dereference null. A nickname change also sends an
 * INFO_DEVICE message built from the current record.
 */
package com.lanvodex.device;

import com.lanvodex.Config;
import com.lanvodex.Netty.Client.ClientOutboundMessageService;
import com.lanvodex.Netty.Message.Information.InfoDevice;
import com.lanvodex.Netty.Message.MessageBuilder;
import com.lanvodex.tcp.commands.Device;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class DeviceService {

    private static Logger logger = LogManager.getLogger(DeviceService.class);
    /**
     * Shared by all instances and volatile, so a token set on one thread is seen by readers on
     * others; it stays empty until setJWT runs.
     */
    private static volatile String JWT = "";
    private static Dao<Device, String> devicesDao;
    /**
     * The single loaded row; volatile so the value assigned by init is visible to threads that
     * later call the getters.
     */
    private static volatile Device device;
    /**
     * Guards the change-then-write sequence in the two update methods; the getters and
     * getInfoDevice read without it.
     */
    private static final Object deviceLock = new Object();

    /**
     * Creates the table if needed and loads the first row. When the table is empty it inserts a
     * new row and reads it back. If that insert fails, init throws an SQLException.
     */
    public static void init(ConnectionSource connSrc) throws SQLException {
        devicesDao = DaoManager.createDao(connSrc, Device.class);
        TableUtils.createTableIfNotExists(connSrc, Device.class);
        device = getDeviceFromDB();
        if (device == null) {
            createNewDevice();
            // createNewDevice catches its own exceptions, so a failed insert only shows up here as
            // a second null read.
            device = getDeviceFromDB();
            if (device == null) {
                throw new SQLException("Could not create the device row");
            }
        }
    }

    private static Device getDeviceFromDB() throws SQLException {
        // Queries all rows with no filter and returns the first, or null when the table is empty,
        // which is how init decides to insert.
        QueryBuilder<Device, String> queryBuilder = devicesDao.queryBuilder();
        List<Device> rpiDevice = queryBuilder.query();

        if (rpiDevice.size() == 0) {
            return null;
        }

        return rpiDevice.get(0);
    }

    public static String getUUID() {

        // getWlanMacAddress is an instance method, so a throwaway instance is made; it holds no
        // state of its own.
        DeviceService deviceService = new DeviceService();

        //get Wlan mac address
        String MACAddress = deviceService.getWlanMacAddress();
        // The seed is the sysfs MAC text followed directly by the CPU serial, and either part is
        // empty if its file is missing. The hash is recomputed on each call, while the stored row
        // keeps the value computed when it was inserted.
        String seed = MACAddress + getCPUSerial();
        return getMd5(seed);
    }


    private static void createNewDevice() {
        try {
            //Generate the uuid
            String devUUID = getUUID();
            System.out.println(devUUID);

            // Only the UUID and the motherboard model come from the hardware; the other fields are
            // fixed values and Config.version.
            Device newDevice = new Device("c3pdevice", getMotherboardModel(), devUUID, Config.version, "admin");
            devicesDao.create(newDevice);
        } catch (Exception e){
            e.printStackTrace();
        }

    }

    public Device getDevice() {
        return device;
    }

    public String getDeviceUUID() {
        return device.getDeviceUUID();
    }

    public boolean updateDeviceNickName(String nickname) throws SQLException {

        synchronized (deviceLock) {
            // A null nickname throws here; an empty or non-alphanumeric one, such as one
            // containing a space, returns false and leaves the row untouched.
            if (!nickname.isEmpty() && StringUtils.isAlphanumeric(nickname)) {
                device.setDeviceNickName(nickname);
                // The report is sent before the row is written, so it carries the new nickname
                // whatever the update returns.
                reportInfoDevice();
                // ORMLite's update returns the number of rows changed, so true means exactly one
                // row was written.
                return devicesDao.update(device) == 1;
            }
        }
        return false;
    }

    @Deprecated
    public static boolean updateDevicePassword(String newPassword) throws SQLException {
        synchronized (deviceLock) {
            // Same validation as the nickname, but no INFO_DEVICE report is sent.
            if (!newPassword.isEmpty() && StringUtils.isAlphanumeric(newPassword)) {
                device.setPassword(newPassword);
                return devicesDao.update(device) == 1;
            }
        }
        return false;
    }

    public void reportInfoDevice() {
        InfoDevice infoDevice = new DeviceService().getInfoDevice();
        String msg = MessageBuilder.buildTCPMessage(infoDevice.getDeviceUUID(), "INFO_DEVICE",
                MessageBuilder.buildInfoDeviceMessage(infoDevice));
        ClientOutboundMessageService.sendProtobufString(msg);
    }

    public InfoDevice getInfoDevice(){
        InfoDevice infoDevice = new InfoDevice();
        infoDevice.setDeviceUUID(device.getDeviceUUID());
        infoDevice.setDeviceNickName(device.getDeviceNickName());
        infoDevice.setDeviceStatus(device.getTCPStatus());
        // The version comes from the running build, not from the version stored in the row.
        infoDevice.setDeviceSoftwareVersion(Config.version);
        return infoDevice;
    }

    public void setJWT(String token) {
        JWT = token;
        logger.info("JWT token updated");
    }

    public String getJWT() {
        return JWT;
    }

    public String getMacAddress(){
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface ni = networkInterfaces.nextElement();
                logger.info(ni.getName());
                // Takes the first interface, in the platform's enumeration order, whose name
                // starts with w or W and has a hardware address.
                if (ni.getName().startsWith("w") || ni.getName().startsWith("W")) {
                    byte[] hardwareAddress = ni.getHardwareAddress();
                    if (hardwareAddress != null) {
                        String[] hexadecimalFormat = new String[hardwareAddress.length];
                        for (int i = 0; i < hardwareAddress.length; i++) {
                            // Each byte becomes two uppercase hex digits, so a six-byte address
                            // gives 17 characters such as 0A-1B-2C-3D-4E-5F.
                            hexadecimalFormat[i] = String.format("%02X", hardwareAddress[i]);
                        }
                        return String.join("-", hexadecimalFormat);
                    }
                }
            }
        } catch (SocketException ex) {
            System.out.println(ex);
        }
        return "";
    }

    /**
     * Returns null only if the JVM has no MD5 provider; the seed is encoded with the platform
     * default charset.
     */
    private static String getMd5(String seed) {
        try {
            //Create instance of Java MessageDigest class and call getInstance
            //with MD5 string
            MessageDigest md = MessageDigest.getInstance("MD5");
            // Update the message to be digested to the seed
            md.update(seed.getBytes());
            // Perform MD5 hash computation and return an array of bytes
            byte[] digest = md.digest();
            // The mask turns a negative byte such as -1 into 255, printed as ff; the 16-byte
            // digest yields 32 lowercase hex characters.
            StringBuffer sb = new StringBuffer();
            // Add each byte value to the string
            for (byte b : digest) {
                //Convert to hexidecimal and add to the string
                sb.append(String.format("%02x", b & 0xff));
            }
            //Return the string
            return sb.toString();
            // If MD5 algorithm can't be found
        } catch (NoSuchAlgorithmException ex) {
            System.out.println("MD5 Algorithm not found");
        }
        //Return null if error occurs
        return null;
    }

    private static String getSystemInfo(String command) {
        try {
            // exec splits the command on whitespace and runs it without a shell, and only the
            // first line of output is read.
            Process process = Runtime.getRuntime().exec(command);
            InputStream inputStream = process.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String output = reader.readLine();
            reader.close();
            // No output at all (e.g. missing file) counts as empty
            return output == null ? "" : output.trim();
        } catch (IOException e) {
            logger.error("Error to execute command " + command);
            e.printStackTrace();
        }
        return "";
    }

    public static String getCPUSerial() {
        String cpuSerialNumber = getSystemInfo("cat /proc/device-tree/serial-number");
        logger.info("The serial number is " + cpuSerialNumber);
        return cpuSerialNumber;
    }

    public static String getMotherboardModel() {
        String motherboardModel = getSystemInfo("cat /proc/device-tree/model");
        logger.info("The motherboardModel is " + motherboardModel);
        return motherboardModel;
    }

    public String getWlanMacAddress(){
        // This sysfs text, not the hyphenated form from getMacAddress, is what getUUID hashes.
        String wlanMacAddress = getSystemInfo("cat /sys/class/net/wlan0/address");
        logger.info("The Wlan mac address is " + wlanMacAddress);
        return wlanMacAddress;
    }
}
