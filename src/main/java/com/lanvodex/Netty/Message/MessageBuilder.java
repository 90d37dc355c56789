package com.lanvodex.Netty.Message;

import com.lanvodex.Netty.Message.Information.InfoCamera;
import com.lanvodex.Netty.Message.Information.InfoDevice;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Builds the JSON texts sent to the server: a body for each kind of info, and the message that
 * carries a body with the device's UUID and the message type.
 */
public class MessageBuilder {

    private static final Gson gson = new Gson();

    public static String buildTCPMessage(String deviceUUID, String type, String body) {
        JsonObject message = new JsonObject();
        message.addProperty("deviceUUID", deviceUUID);
        message.addProperty("type", type);
        message.add("body", JsonParser.parseString(body));
        return gson.toJson(message);
    }

    public static String buildInfoDeviceMessage(InfoDevice infoDevice) {
        return gson.toJson(infoDevice);
    }

    public static String buildInfoCameraMessage(InfoCamera infoCamera) {
        return gson.toJson(infoCamera);
    }
}
