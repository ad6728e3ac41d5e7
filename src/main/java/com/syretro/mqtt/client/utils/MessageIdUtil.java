package com.syretro.mqtt.client.utils;

import java.util.concurrent.atomic.AtomicInteger;

public class MessageIdUtil {

    private static final AtomicInteger MESSAGE_ID = new AtomicInteger();

    /**
     * Next MQTT packet id, cycling through 1 to 65535; 0 is never given.
     */
    public static int messageId() {
        return MESSAGE_ID.updateAndGet(id -> id % 65535 + 1);
    }

}
