package com._1c.v8.swp;

/**
 * A future that has already failed.
 */
public class FailedServiceWireFuture extends ServiceWireFuture {
    public FailedServiceWireFuture(IServiceWireConnection connection, Throwable cause) {
        super(connection, false);
        setFailure(cause);
    }
}
