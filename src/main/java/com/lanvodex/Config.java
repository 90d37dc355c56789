package com.lanvodex;

/**
 * The agent's settings. Each default points at this machine; a system property of the same name
 * overrides it, for example -Dlanvodex.server.port=9100.
 */
public class Config {

    public static final String version = "1.0.0";
    public static final String databaseFile = System.getProperty("lanvodex.database", "device.db");
    public static final String serverHost = System.getProperty("lanvodex.server.host", "localhost");
    public static final int serverPort = Integer.getInteger("lanvodex.server.port", 9000);
}
