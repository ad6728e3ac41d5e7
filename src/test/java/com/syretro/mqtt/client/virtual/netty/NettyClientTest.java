/*
 * Runs the device client against an MQTT peer on loopback, started for each test on
 * CommonConst.PORT. Each test launches NettyClient(235) on its own thread through a FutureTask. It
 * then reads what the peer decoded from a shared queue, waiting at most ten seconds. The tests
 * check the CONNECT fields, the shape and pacing of the telemetry publishes, and that the client
 * task finishes once the peer closes its accepted channel. When nothing listens, the task must
 * fail with a connect error instead. The peer's event loop is shut down after each test so the
 * port can be bound again.
 */
package com.syretro.mqtt.client.virtual.netty;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.syretro.mqtt.client.constant.CommonConst;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.mqtt.MqttConnAckMessage;
import io.netty.handler.codec.mqtt.MqttConnAckVariableHeader;
import io.netty.handler.codec.mqtt.MqttConnectMessage;
import io.netty.handler.codec.mqtt.MqttConnectReturnCode;
import io.netty.handler.codec.mqtt.MqttDecoder;
import io.netty.handler.codec.mqtt.MqttEncoder;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttQoS;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.ConnectException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NettyClientTest {

    /**
     * Exclusive upper bounds for the DATA entries by position, covering the first 23 of the 26. A
     * position past the end gets bound 1, so its value must be 0. For example, position 16 has
     * bound 2 and accepts 0 or 1.
     */
    private static final int[] DATA_BOUNDS = {1100, 1100, 10000, 10000, 1000, 1000, 100, 1000, 1000, 10, 1000, 1000, 1000,
            1000, 1000, 1000, 2, 2, 1000, 1000, 1000, 1000, 1000};

    /**
     * Filled on the peer's event-loop thread and drained on the test thread, hence a blocking
     * queue.
     */
    private final BlockingQueue<MqttMessage> received = new LinkedBlockingQueue<>();

    /**
     * Holds the server-side channel of each accepted connection; closing it is how a test ends the
     * client's connection.
     */
    private final BlockingQueue<Channel> accepted = new LinkedBlockingQueue<>();

    private EventLoopGroup peerGroup;

    @BeforeAll
    static void pointAtLoopback() {
        // Set before any client is built, so a client that reads the mqtt.host property connects
        // to this machine.
        System.setProperty("mqtt.host", "127.0.0.1");
    }

    @AfterEach
    void stopPeer() {
        if (peerGroup != null) {
            // Waiting for the shutdown to finish releases the bound port before the next test
            // binds it again.
            peerGroup.shutdownGracefully().syncUninterruptibly();
        }
    }

    /** Loopback MQTT peer on PORT: records what it receives and accepts every CONNECT. */
    private void startPeer() {
        peerGroup = new NioEventLoopGroup(1);
        new ServerBootstrap().group(peerGroup).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        accepted.add(ch);
                        // Auto-release is off so that queued messages stay readable on the test
                        // thread. The test releases publish payloads itself after reading them.
                        ch.pipeline().addLast(new MqttDecoder(), MqttEncoder.INSTANCE, new SimpleChannelInboundHandler<MqttMessage>(false) {
                            @Override
                            protected void channelRead0(ChannelHandlerContext ctx, MqttMessage msg) {
                                received.add(msg);
                                // Only CONNECT gets a reply, an accepted CONNACK without a session
                                // present; every other message is just recorded.
                                if (msg.fixedHeader().messageType() == MqttMessageType.CONNECT) {
                                    ctx.writeAndFlush(new MqttConnAckMessage(
                                            new MqttFixedHeader(MqttMessageType.CONNACK, false, MqttQoS.AT_MOST_ONCE, false, 0),
                                            new MqttConnAckVariableHeader(MqttConnectReturnCode.CONNECTION_ACCEPTED, false)));
                                }
                            }
                        });
                    }
                }).bind(CommonConst.PORT).syncUninterruptibly();
    }

    private static FutureTask<Void> startClient() {
        // Any exception thrown while the client is being constructed is kept by the task and comes
        // back from get, wrapped in an ExecutionException.
        FutureTask<Void> client = new FutureTask<>(() -> new NettyClient(235), null);
        new Thread(client).start();
        return client;
    }

    private MqttMessage next() throws InterruptedException {
        // A null result means ten seconds passed with nothing received.
        MqttMessage msg = received.poll(10, TimeUnit.SECONDS);
        assertTrue(msg != null, "nothing received");
        return msg;
    }

    @Test
    void connectsAsDeviceAndReturnsWhenConnectionCloses() throws Exception {
        startPeer();
        FutureTask<Void> client = startClient();
        MqttConnectMessage connect = assertInstanceOf(MqttConnectMessage.class, next());
        assertEquals(MqttQoS.AT_MOST_ONCE, connect.fixedHeader().qosLevel());
        assertEquals("865192040645235", connect.payload().clientIdentifier());
        assertEquals(60, connect.variableHeader().keepAliveTimeSeconds());
        assertTrue(connect.variableHeader().hasUserName() && connect.variableHeader().hasPassword());
        assertTrue(!connect.variableHeader().isCleanSession() && !connect.variableHeader().isWillFlag());

        // Closing the peer's end of the connection should let the client task complete. If it does
        // not within ten seconds, get fails with a timeout.
        accepted.take().close();
        client.get(10, TimeUnit.SECONDS);
    }

    @Test
    void publishesTelemetryAboutEveryFiveSeconds() throws Exception {
        startPeer();
        FutureTask<Void> client = startClient();
        assertInstanceOf(MqttConnectMessage.class, next());
        long first = 0;
        for (int i = 0; i < 2; i++) {
            MqttPublishMessage publish = assertInstanceOf(MqttPublishMessage.class, next());
            if (i == 0) {
                first = System.nanoTime();
            } else {
                // More than four seconds between the first and second publish is accepted as the
                // five-second pacing, leaving room for scheduling delay.
                assertTrue(System.nanoTime() - first > TimeUnit.SECONDS.toNanos(4), "published too soon");
            }
            assertEquals(MqttQoS.AT_MOST_ONCE, publish.fixedHeader().qosLevel());
            assertEquals("/sys/productId/865192040645235/thing/data/post", publish.variableHeader().topicName());
            String json = publish.payload().toString(StandardCharsets.UTF_8);
            // The payload has already been copied into a string, and the peer's handler does not
            // release it, so it is released here.
            publish.release();
            assertTrue(json.startsWith("{\"CMD\":12,\"ID\":\"865192040645235\",\"CSQ\":\"-51\",\"MACHINE\":\"0X05\",\"DATA\":["), json);
            JSONArray data = JSON.parseObject(json).getJSONArray("DATA");
            assertEquals(26, data.size());
            for (int j = 0; j < 26; j++) {
                int value = data.getIntValue(j);
                assertTrue(value >= 0 && value < (j < DATA_BOUNDS.length ? DATA_BOUNDS[j] : 1), json);
            }
        }
        accepted.take().close();
        client.get(10, TimeUnit.SECONDS);
    }

    @Test
    void endsWithConnectErrorWhenNothingListens() {
        FutureTask<Void> client = startClient();
        // No peer was started in this test, so the connection is refused and the failure surfaces
        // as the cause of the ExecutionException.
        ExecutionException e = assertThrows(ExecutionException.class, () -> client.get(10, TimeUnit.SECONDS));
        assertInstanceOf(ConnectException.class, e.getCause());
    }

}
