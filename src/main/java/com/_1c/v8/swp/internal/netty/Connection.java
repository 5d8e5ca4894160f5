/*
 * Gives callers the client connection by finding, in the channel's pipeline, the handler of each
 * task by its class and handing the call over. Each delegate receives this connection, so the
 * futures it returns are bound to it. Handshake and TLS both go to the one ClientProtocolHandler,
 * SASL to ClientSaslHandler and endpoints to ClientEndpointHandler.
 */
package com._1c.v8.swp.internal.netty;

import com._1c.v8.swp.IServiceWireConnection;
import com._1c.v8.swp.IServiceWireFuture;
import com._1c.v8.swp.endpoints.IServiceWireEndpointFormat;
import com._1c.v8.swp.endpoints.ServiceId;

import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.security.auth.callback.CallbackHandler;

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
        // Sends the negotiate header and CONNECT; its future succeeds on the server's CONNECT_ACK.
        return channel.getPipeline().get(ClientProtocolHandler.class).handshake(this);
    }

    @Override
    public IServiceWireFuture authenticate(String[] mechs, String authorization, String serverName,
            Map<String, ?> props, CallbackHandler cbHandler) {
        return channel.getPipeline().get(ClientSaslHandler.class).authenticate(this, mechs, authorization, serverName,
                props, cbHandler);
    }

    @Override
    public IServiceWireFuture startTls(SSLContext sslContext) {
        // The protocol handler keeps one TLS future, so a second call replaces the one a channel
        // close would fail.
        return channel.getPipeline().get(ClientProtocolHandler.class).startTls(this, sslContext);
    }

    @Override
    public IServiceWireFuture openEndpoint(ServiceId serviceId, IServiceWireEndpointFormat format,
            Map<String, ?> parameters) {
        // The returned future's result is the opened endpoint, ready to send once it succeeds.
        return channel.getPipeline().get(ClientEndpointHandler.class).openEndpoint(this, serviceId, format, parameters);
    }
}
