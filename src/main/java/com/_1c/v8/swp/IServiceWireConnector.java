package com._1c.v8.swp;

import java.net.SocketAddress;

public interface IServiceWireConnector {
    /**
     * Returns a future that succeeds once the handshake is done; its connection is the new one.
     */
    IServiceWireFuture connect(SocketAddress remoteAddress);

    IServiceWireFuture shutdown();
}
