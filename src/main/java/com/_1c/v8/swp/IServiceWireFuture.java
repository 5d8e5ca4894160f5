package com._1c.v8.swp;

/**
 * The result of an asynchronous operation on a connection.
 */
public interface IServiceWireFuture {
    IServiceWireConnection getConnection();

    boolean isDone();

    boolean isSuccess();

    boolean isCancelled();

    Throwable getCause();

    Object getResult();

    boolean setSuccess();

    boolean setFailure(Throwable cause);

    boolean cancel();

    /**
     * A listener added after completion runs at once.
     */
    void addListener(IServiceWireFutureListener listener);

    IServiceWireFuture awaitUninterruptibly();
}
