package com._1c.v8.swp.endpoints;

import com._1c.v8.swp.IServiceWireFuture;

/**
 * An endpoint the client opened on a service.
 */
public interface IServiceWireEndpoint {
    /**
     * Returns a future whose result is the service's reply.
     */
    IServiceWireFuture send(IServiceWireEndpointMessage message);

    void close();
}
