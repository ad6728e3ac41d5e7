/*
 * Broker connection settings; the host can be overridden with the mqtt.host system property.
 */
package com.syretro.mqtt.client.constant;

public class CommonConst {

    public static final String HOST = System.getProperty("mqtt.host", "203.0.113.112");

    public static final int PORT = 16007;

    public static final int ALIVE_TIME = 60;

}
