/*
 * Starts the agent in a fixed order: both services get the SQLite connection source before a
 * DeviceService is asked for the UUID, the channel is opened before the device and camera reports
 * go out, and the main thread then waits on the channel's close.
 */
package com.lanvodex;

import com.lanvodex.Netty.Client.ClientOutboundMessageService;
import com.lanvodex.device.DeviceService;
import com.lanvodex.monitor.CameraService;
import com.j256.ormlite.jdbc.JdbcConnectionSource;
import com.j256.ormlite.support.ConnectionSource;

import io.netty.channel.Channel;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Opens the local database, connects to the server, reports the device and its camera, and runs
 * while the connection is up.
 */
public class Main {

    private static final Logger logger = LogManager.getLogger(Main.class);

    public static void main(String[] args) throws Exception {
        ConnectionSource connSrc = new JdbcConnectionSource("jdbc:sqlite:" + Config.databaseFile);
        DeviceService.init(connSrc);
        CameraService.init(connSrc);
        logger.info("Device UUID " + new DeviceService().getDeviceUUID());

        Channel channel = ClientOutboundMessageService.connect(Config.serverHost, Config.serverPort);
        new DeviceService().reportInfoDevice();
        CameraService.reportVideoDevices();
        // Returns only when the channel closes, which also fires the close listener set in
        // connect.
        channel.closeFuture().sync();
        logger.info("Connection to the server closed");
    }
}
