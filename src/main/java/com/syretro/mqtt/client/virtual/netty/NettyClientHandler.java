/*
 * Drives the MQTT session for one simulated device. When the channel becomes active, it sends a
 * CONNECT whose client id is derived from the numeric id. Every inbound message is printed, and on
 * a CONNACK it starts a SendThread that publishes telemetry through this handler's context.
 */
package com.syretro.mqtt.client.virtual.netty;

import com.syretro.mqtt.client.constant.CommonConst;
import com.syretro.mqtt.client.virtual.thread.SendThread;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.mqtt.MqttConnectMessage;
import io.netty.handler.codec.mqtt.MqttConnectPayload;
import io.netty.handler.codec.mqtt.MqttConnectVariableHeader;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.codec.mqtt.MqttVersion;

public class NettyClientHandler extends SimpleChannelInboundHandler<MqttMessage> {

    public Integer id;

    public String deviceId;

    public String deviceName;

    public NettyClientHandler(Integer id) {
        this.id = id;
        // Identity comes from the id: for id 235, deviceId is the fixed prefix followed by 235,
        // and deviceName is "0X05" because 235 - 230 = 5 is appended after "0X0".
        this.deviceId = "865192040645" + id;
        this.deviceName = "0X0" + (id - 230);
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, MqttMessage mqttMessage) throws Exception {
        System.out.println(mqttMessage);
        if (mqttMessage.fixedHeader().messageType() == MqttMessageType.CONNACK) {
            // A new self-starting SendThread is created for every CONNACK received on this
            // channel.
            new SendThread(ctx, id, deviceId, deviceName);
        }
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        MqttFixedHeader mqttFixedHeader = new MqttFixedHeader(MqttMessageType.CONNECT, false, MqttQoS.AT_MOST_ONCE, false, 0);
        // MQTT 3.1.1 with the user name and password flags set, no will, clean session off, and a
        // keep-alive of ALIVE_TIME seconds.
        MqttConnectVariableHeader mqttConnectVariableHeader = new MqttConnectVariableHeader(MqttVersion.MQTT_3_1_1.protocolName(),
                MqttVersion.MQTT_3_1_1.protocolLevel(), true, true, false, 0, false, false, CommonConst.ALIVE_TIME);
        // The client id is deviceId; the will topic, will message, user name and password are all
        // empty strings.
        MqttConnectPayload mqttConnectPayload = new MqttConnectPayload(deviceId, "", "", "", "");
        MqttConnectMessage mqttConnectMessage = new MqttConnectMessage(mqttFixedHeader, mqttConnectVariableHeader, mqttConnectPayload);
        ctx.writeAndFlush(mqttConnectMessage);
        // The CONNECT is written first, then the event is passed on to later handlers.
        super.channelActive(ctx);
    }

}
