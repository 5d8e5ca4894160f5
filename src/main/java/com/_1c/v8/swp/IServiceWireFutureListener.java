/*
 * Callback run with a future once it completes; ServiceWireFuture logs and swallows any exception
 * it throws.
 */
package com._1c.v8.swp;

public interface IServiceWireFutureListener {
    void operationComplete(IServiceWireFuture future) throws Exception;
}
