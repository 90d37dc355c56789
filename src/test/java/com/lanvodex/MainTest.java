/*
 * Runs Main on a daemon thread against a ServerSocket on a free loopback port, pointing the agent
 * at it and at a temporary database through system properties. The two startup reports are read
 * once in startAgent and kept in static fields, so each test checks them without reading the
 * socket again; a test that triggers another message reads it with nextMessage from the same
 * socket.
 */
package com.lanvodex;

import com.lanvodex.device.DeviceService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.SQLException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Starts the agent against a server socket of the test's own and reads what reaches it.
 */
class MainTest {

    private static ServerSocket server;
    private static Socket socket;
    private static JsonObject startInfoDevice;
    private static JsonObject startInfoCamera;

    @BeforeAll
    static void startAgent(@TempDir Path dir) throws IOException {
        // Port 0 lets the system choose a free port and a backlog of 1 serves the one agent; the
        // ten-second timeout makes accept fail rather than hang if the agent never connects.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        server.setSoTimeout(10000);
        // Config reads these properties once, when the class is first initialised, so they take
        // effect only if that has not happened yet in this JVM.
        System.setProperty("lanvodex.database", dir.resolve("device.db").toString());
        System.setProperty("lanvodex.server.port", String.valueOf(server.getLocalPort()));
        Thread agent = new Thread(() -> {
            try {
                Main.main(new String[0]);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Daemon so the agent, blocked on the channel's close, cannot keep the test JVM alive.
        agent.setDaemon(true);
        agent.start();
        socket = server.accept();
        socket.setSoTimeout(10000);
        // Read in the order Main sends them, device report first, then camera.
        startInfoDevice = nextMessage("INFO_DEVICE");
        startInfoCamera = nextMessage("INFO_CAMERA");
    }

    @AfterAll
    static void stopServer() throws IOException {
        socket.close();
        server.close();
    }

    // Reads one varint32-framed message, checks its type and UUID, and returns its body
    private static JsonObject nextMessage(String type) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        int length = 0;
        // Each byte carries seven length bits, lowest group first; for example bytes 0xAC 0x02
        // give 0x2C + (2 << 7) = 300.
        for (int shift = 0; ; shift += 7) {
            byte b = in.readByte();
            length |= (b & 0x7f) << shift;
            // A signed byte is negative exactly when its top bit is set, so b >= 0 marks the last
            // length byte.
            if (b >= 0) {
                break;
            }
        }
        byte[] text = new byte[length];
        in.readFully(text);
        JsonObject message = JsonParser.parseString(new String(text, StandardCharsets.UTF_8)).getAsJsonObject();
        assertEquals(type, message.get("type").getAsString());
        assertEquals(new DeviceService().getDeviceUUID(), message.get("deviceUUID").getAsString());
        return message.getAsJsonObject("body");
    }

    @Test
    void startReportsTheConnectedDevice() {
        assertEquals("c3pdevice", startInfoDevice.get("deviceNickName").getAsString());
        assertEquals("connected", startInfoDevice.get("deviceStatus").getAsString());
        assertEquals(Config.version, startInfoDevice.get("deviceSoftwareVersion").getAsString());
    }

    @Test
    void startReportsTheCamera() {
        assertEquals("video0", startInfoCamera.get("cameraName").getAsString());
        assertEquals("usb", startInfoCamera.get("cameraType").getAsString());
        // Either connected or disconnected is accepted, so the test does not depend on the
        // camera's state.
        assertTrue(startInfoCamera.get("cameraStatus").getAsString().matches("(dis)?connected"));
    }

    @Test
    void nickNameChangeReachesTheServer() throws IOException, SQLException {
        // The test expects the update to send a fresh INFO_DEVICE report over the open channel,
        // with no other message before it.
        assertTrue(new DeviceService().updateDeviceNickName("robot42"));
        assertEquals("robot42", nextMessage("INFO_DEVICE").get("deviceNickName").getAsString());
    }
}
