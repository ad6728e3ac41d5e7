/*
 * Connects one simulated device to the configured MQTT broker over Netty NIO and blocks its caller
 * until the connection closes. The constructor does all the work: it builds the bootstrap with the
 * per-device pipeline initializer, connects, and waits on the channel's close future. It shuts the
 * event loop group down in the finally block, whether the wait ends normally or is interrupted.
 */
package com.syretro.mqtt.client.virtual.netty;

import com.syretro.mqtt.client.constant.CommonConst;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

public class NettyClient {

    private Bootstrap bootstrap = null;

    private EventLoopGroup group = null;

    private Object lock = new Object();

    private Integer id;

    public NettyClient(Integer id) {
        this.id = id;
        group = new NioEventLoopGroup();
        bootstrap = new Bootstrap();
        bootstrap.group(group)
                .channel(NioSocketChannel.class);
        bootstrap.handler(new NettyClientInitializer(id));
        bootstrap.option(ChannelOption.SO_KEEPALIVE, true);
        try {
            ChannelFuture channelFuture = bootstrap.connect(CommonConst.HOST, CommonConst.PORT).sync();
            // Blocking here keeps the caller's thread alive for the connection's lifetime, while
            // publishing runs on a separate SendThread.
            channelFuture.channel().closeFuture().sync();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            group.shutdownGracefully();
        }
    }

}
