/*
 * Builds a random telemetry report in each cycle, wraps it as a QoS 0 PUBLISH on the device's
 * topic, and writes it through the handler's context. The thread starts itself in the constructor,
 * so callers only construct it.
 */
package com.syretro.mqtt.client.virtual.thread;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syretro.mqtt.client.utils.MessageIdUtil;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttPublishVariableHeader;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.util.Random;

/**
 * Publishes one telemetry JSON message for this device about every five seconds, on its own
 * thread, until the connection closes.
 */
public class SendThread extends Thread {

    /**
     * Private monitor used only to pause with wait(timeout); nothing in this class notifies it, so
     * each wait normally lasts the full timeout.
     */
    private Object lock = new Object();

    /**
     * Pause between reports, in milliseconds.
     */
    private final long timeout = 5000;

    private ChannelHandlerContext ctx;

    private Integer id;

    private String deviceId;

    private String deviceName;

    public SendThread(ChannelHandlerContext ctx, Integer id, String deviceId, String deviceName) {
        this.ctx = ctx;
        this.id = id;
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        // All fields are assigned before start, so run sees them set.
        this.start();
    }

    @Override
    public void run() {
        // The channel is checked before each report, so the loop stops within about one wait
        // period after the connection closes.
        while (ctx.channel().isActive()) {
            synchronized (lock) {
                try {
                    String topicName = "/sys/productId/"+deviceId+"/thing/data/post";
                    Random random = new Random();
                    // Passing true keeps insertion order, so the keys serialize as CMD, ID, CSQ,
                    // MACHINE, DATA.
                    JSONObject content = new JSONObject(true);
                    content.put("CMD", 12);
                    content.put("ID", deviceId);
                    content.put("CSQ", "-51");
                    content.put("MACHINE", deviceName);
                    // DATA holds 26 values: 23 random values, each below its own exclusive bound
                    // (for example, nextInt(2) yields 0 or 1), followed by three fixed zeros.
                    JSONArray data = new JSONArray();
                    data.add(random.nextInt(1100));
                    data.add(random.nextInt(1100));
                    data.add(random.nextInt(10000));
                    data.add(random.nextInt(10000));
                    data.add(random.nextInt(1000));
                    data.add(random.nextInt(1000));
                    data.add(random.nextInt(100));
                    data.add(random.nextInt(1000));
                    data.add(random.nextInt(1000));
                    data.add(random.nextInt(10));
                    data.add(random.nextInt(1000));
                    data.add(random.nextInt(1000));
                    data.add(random.nextInt(1000));
                    data.add(random.nextInt(1000));
                    data.add(random.nextInt(1000));
                    data.add(random.nextInt(1000));
                    data.add(random.nextInt(2));
                    data.add(random.nextInt(2));
                    data.add(random.nextInt(1000));
                    data.add(random.nextInt(1000));
                    data.add(random.nextInt(1000));
                    data.add(random.nextInt(1000));
                    data.add(random.nextInt(1000));
                    data.add(0);
                    data.add(0);
                    data.add(0);
                    content.put("DATA", data);
                    String send = content.toString();
                    MqttFixedHeader mqttFixedHeader = new MqttFixedHeader(MqttMessageType.PUBLISH, false, MqttQoS.AT_MOST_ONCE, false, 0);
                    MqttPublishVariableHeader mqttPublishVariableHeader = new MqttPublishVariableHeader(topicName, MessageIdUtil.messageId());
                    // The payload is the JSON string encoded in the platform default charset.
                    MqttPublishMessage mqttPublishMessage = new MqttPublishMessage(mqttFixedHeader, mqttPublishVariableHeader, Unpooled.wrappedBuffer(send.getBytes()));
                    System.out.println(mqttPublishMessage);
                    // Calling this from a non-event-loop thread makes Netty hand the write to the
                    // channel's event loop.
                    ctx.writeAndFlush(mqttPublishMessage);
                    // wait releases the monitor while pausing, then reacquires it before the loop
                    // checks the channel again.
                    lock.wait(timeout);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
