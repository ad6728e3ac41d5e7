/*
 * Sets up the pipeline of each new client socket. Incoming bytes are decoded into MQTT messages
 * before they reach a NettyClientHandler built with this initializer's id. The handler's writes go
 * back out through the shared MqttEncoder.
 */
package com.syretro.mqtt.client.virtual.netty;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.mqtt.MqttDecoder;
import io.netty.handler.codec.mqtt.MqttEncoder;

public class NettyClientInitializer extends ChannelInitializer<SocketChannel> {

    private Integer id;

    public NettyClientInitializer(Integer id) {
        this.id = id;
    }

    @Override
    protected void initChannel(SocketChannel socketChannel) throws Exception {
        socketChannel.pipeline()
                .addLast(new MqttDecoder())
                .addLast(MqttEncoder.INSTANCE)
                .addLast(new NettyClientHandler(id));
    }

}
