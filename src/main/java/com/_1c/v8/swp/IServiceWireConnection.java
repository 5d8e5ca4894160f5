package com._1c.v8.swp;

import com._1c.v8.swp.endpoints.IServiceWireEndpointFormat;
import com._1c.v8.swp.endpoints.ServiceId;

import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.security.auth.callback.CallbackHandler;

/**
 * The client's handle on one connection.
 */
public interface IServiceWireConnection {
    /**
     * Runs a SASL exchange with one of the mechanisms; cancelling the future aborts it.
     */
    IServiceWireFuture authenticate(String[] mechs, String authorization, String serverName, Map<String, ?> props,
            CallbackHandler cbHandler);

    /**
     * Asks the server for START_TLS, then runs the TLS handshake as the client; the future
     * completes with the handshake.
     */
    IServiceWireFuture startTls(SSLContext sslContext);

    /**
     * Returns a future whose result is the opened IServiceWireEndpoint. "endpoint.encoding" in the
     * parameters asks for a compression, such as "deflate".
     */
    IServiceWireFuture openEndpoint(ServiceId serviceId, IServiceWireEndpointFormat format, Map<String, ?> parameters);
}
