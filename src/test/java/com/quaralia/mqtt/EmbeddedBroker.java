package com.quaralia.mqtt;

import io.moquette.broker.Server;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Properties;

/**
 * A real Moquette 0.17 broker on a free loopback port, for tests.
 */
public class EmbeddedBroker {

    private final Server server = new Server();
    public final String uri;

    public EmbeddedBroker() throws IOException {
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        Properties props = new Properties();
        props.setProperty("host", "127.0.0.1");
        props.setProperty("port", "" + port);
        props.setProperty("allow_anonymous", "true");
        props.setProperty("persistence_enabled", "false");
        props.setProperty("telemetry_enabled", "false");
        props.setProperty("netty.epoll", "false");
        server.startServer(props);
        uri = "tcp://127.0.0.1:" + port;
    }

    public void stop() {
        server.stopServer();
    }
}
