package com._1c.v8.swp.internal.netty;

import com._1c.v8.swp.IServiceWireConnection;
import com._1c.v8.swp.IServiceWireFuture;

import org.jboss.netty.channel.Channel;

/**
 * The client's connection: each call is handed to the handler of its pipeline that does it.
 */
public class Connection implements IServiceWireConnection {
    private final Channel channel;

    public Connection(Channel channel) {
        this.channel = channel;
    }

    public IServiceWireFuture handshake() {
        return channel.getPipeline().get(ClientProtocolHandler.class).handshake(this);
    }
}
