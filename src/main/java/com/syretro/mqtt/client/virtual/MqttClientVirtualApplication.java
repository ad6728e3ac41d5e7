/*
 * Starts the Spring context, then opens one simulated MQTT device connection that uses the first
 * command-line argument as its numeric id; main then blocks until that connection closes.
 */
package com.syretro.mqtt.client.virtual;

import com.syretro.mqtt.client.virtual.netty.NettyClient;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class MqttClientVirtualApplication {

    public static void main(String[] args) {
        SpringApplication.run(MqttClientVirtualApplication.class, args);
        new NettyClient(Integer.valueOf(args[0]));
    }

}
