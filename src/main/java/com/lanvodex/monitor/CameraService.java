/*
 * Sets up the Monitor table, restarts a local systemd service, and reports USB camera presence to
 * the server. reportVideoDevices treats the camera as connected when an lsusb scan or a check of
 * /dev/video0 to /dev/video5 finds one. It then sends one INFO_CAMERA message in which the device
 * UUID from DeviceService fills every ID field, so DeviceService.init must have loaded the record
 * first. Errors while building or sending the report are logged, not thrown.
 */
package com.lanvodex.monitor;

import com.lanvodex.Netty.Client.ClientOutboundMessageService;
import com.lanvodex.Netty.Message.Information.InfoCamera;
import com.lanvodex.Netty.Message.MessageBuilder;
import com.lanvodex.device.DeviceService;
import com.lanvodex.processexecutor.ProcessExecutor;
import com.lanvodex.processexecutor.ProcessExecutorListener;
import com.lanvodex.processexecutor.ProcessManagement;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class CameraService {

    private static final Logger logger = LogManager.getLogger(CameraService.class);
    private static Dao<Monitor, String> monitorsDao;
    private static final String STREAM_ERROR_UUID = "ERROR";

    /**
     * Must run before monitorsDao is used; the Monitor table is created only when it does not
     * exist.
     */
    public static void init(ConnectionSource connSrc) throws SQLException{
        monitorsDao = DaoManager.createDao(connSrc, Monitor.class);
        TableUtils.createTableIfNotExists(connSrc, Monitor.class);
    }

    public static void restartService(){
        String command = "sudo systemctl restart tpcpilocal.service";
        restartServiceListener listener = new restartServiceListener();
        ProcessExecutor executor =  new ProcessExecutor(command, listener);
        ProcessManagement.startProcess(executor);
        // Blocks the calling thread until the restart command has finished.
        executor.waitTillComplete();
    }

    /**
     * Every callback is empty, so the command's output, errors and running status are discarded.
     */
    private static class restartServiceListener implements ProcessExecutorListener {

        @Override
        public void processOutputLines(String lines) {

        }

        @Override
        public void processOutputString(String output) {

        }

        @Override
        public void processErrorLines(String lines) {

        }

        @Override
        public void processErrorString(String error) {

        }

        @Override
        public void processRunning(AtomicBoolean processStatus) {

        }

    }

    public static void reportVideoDevices() {
        try {
            DeviceService deviceService = new DeviceService();
            // Throws if DeviceService.init has not loaded the record; the catch below turns that
            // into a log entry.
            String deviceUUID = deviceService.getDevice().getDeviceUUID();

            InfoCamera info = new InfoCamera();
            boolean isConnected = CameraService.isCameraConnected();
            if (isConnected) {
                info.setCameraStatus("connected");
            }else{
                info.setCameraStatus("disconnected");
            }
            // The device UUID is reused for the printer, camera and stream IDs, and the name and
            // type are fixed, so only the status differs between reports.
            info.setPrinterUUID(deviceUUID);
            info.setDeviceUUID(deviceUUID);
            info.setCameraUUID(deviceUUID);
            info.setCameraName("video0");
            info.setStreamUUID(deviceUUID);
            info.setCameraType("usb");
            info.setRecording(false);
            info.setTimelapse(false);
            String msg = MessageBuilder.buildTCPMessage(deviceUUID, "INFO_CAMERA",
                    MessageBuilder.buildInfoCameraMessage(info));
            ClientOutboundMessageService.sendProtobufString(msg);

        } catch (Exception e) {
            logger.error("Failed to send INFO_CAMERA", e);
        }

    }

    private static boolean isCameraConnected() {

        // Both checks run before the OR, so lsusb is started even when a /dev/video node exists;
        // either one finding a camera is enough.
        boolean isWebcamConnected = CameraService.checkWebcamWithLsusb();
        boolean isVideoDevicesConnected = CameraService.checkVideoDevices();
        return isWebcamConnected || isVideoDevicesConnected;

    }

    private static boolean checkWebcamWithLsusb() {
        try {
            // If lsusb cannot be started, the IOException is caught and this check returns false,
            // leaving checkVideoDevices to decide.
            Process process = new ProcessBuilder("lsusb", "-t").start();
            InputStream inputStream = process.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while ((line = reader.readLine()) != null) {
                // Case-sensitive substring match on each output line; the reader is closed and the
                // process awaited on both the found and not-found paths.
                if (line.contains("Video")) {
                    reader.close();
                    process.waitFor();
                    return true; // Webcam connected
                }
            }
            reader.close();
            process.waitFor();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
        return false; // No media device found
    }

    private static boolean checkVideoDevices() {
        // Check for the existence of /dev/video0, /dev/video1, etc.
        for (int i = 0; i <= 5; i++) { // Check up to /dev/video5 or more if necessary
            // The bound is inclusive, so six paths are tried and the loop stops at the first that
            // exists; a node numbered 6 or above is not seen.
            String devicePath = "/dev/video" + i;
            if (new File(devicePath).exists()) {
                return true; // Video device found
            }
        }
        return false; // No video device found
    }
}
