package com._1c.v8.swp;

import java.net.SocketAddress;

public interface IServiceWireServer {
    /**
     * Returns a future that completes when the bound channel closes.
     */
    IServiceWireFuture bind(SocketAddress address) throws ServiceWireException;

    void shutdown();
}
