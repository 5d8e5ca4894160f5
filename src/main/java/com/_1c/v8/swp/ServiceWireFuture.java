/*
 * Holds the single outcome of an operation under the object's own monitor. complete records all
 * the state at once, wakes waiting threads and then runs the queued listeners; any later
 * completion attempt returns false and changes nothing. addListener queues a listener while the
 * future is open, or runs it at once in the caller's thread, so each registration runs one time.
 * awaitUninterruptibly blocks on the same monitor until done is set.
 */
package com._1c.v8.swp;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Completes once, by success, failure or, when cancellable, cancel. Listeners run in the thread
 * that completes it.
 */
public class ServiceWireFuture implements IServiceWireFuture {
    private static final Logger LOGGER = Logger.getLogger(ServiceWireFuture.class.getName());

    /**
     * Null when the no-argument constructor is used.
     */
    private final IServiceWireConnection connection;
    /**
     * When false, cancel returns false and leaves the future open.
     */
    private final boolean cancellable;
    private final List<IServiceWireFutureListener> listeners = new ArrayList<IServiceWireFutureListener>();
    /**
     * These five fields are read and written only while holding this object's monitor, apart from
     * the listener loop in complete.
     */
    private boolean done;
    private boolean success;
    private boolean cancelled;
    private Object result;
    private Throwable cause;

    public ServiceWireFuture() {
        this(null, false);
    }

    public ServiceWireFuture(IServiceWireConnection connection, boolean cancellable) {
        this.connection = connection;
        this.cancellable = cancellable;
    }

    @Override
    public IServiceWireConnection getConnection() {
        return connection;
    }

    @Override
    public synchronized boolean isDone() {
        return done;
    }

    @Override
    public synchronized boolean isSuccess() {
        return success;
    }

    @Override
    public synchronized boolean isCancelled() {
        return cancelled;
    }

    @Override
    public synchronized Throwable getCause() {
        return cause;
    }

    @Override
    public synchronized Object getResult() {
        return result;
    }

    @Override
    public boolean setSuccess() {
        // A success with no result; getResult then returns null.
        return setSuccess(null);
    }

    public boolean setSuccess(Object result) {
        return complete(true, false, result, null);
    }

    @Override
    public boolean setFailure(Throwable cause) {
        return complete(false, false, null, cause);
    }

    @Override
    public boolean cancel() {
        // The && operator skips complete for a non-cancellable future. A cancelled future is not
        // successful, and its cause is a new CancellationException.
        return cancellable && complete(false, true, null, new CancellationException());
    }

    @Override
    public void addListener(IServiceWireFutureListener listener) {
        // The check and the add share the lock, so complete cannot set done between them and skip
        // the listener.
        synchronized (this) {
            if (!done) {
                listeners.add(listener);
                return;
            }
        }
        // Runs outside the lock, so a listener that blocks or calls back into this future does not
        // hold the monitor.
        notifyListener(listener);
    }

    @Override
    public IServiceWireFuture awaitUninterruptibly() {
        boolean interrupted = false;
        synchronized (this) {
            // The while loop re-checks done after each wakeup, including spurious ones.
            while (!done) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    // The interrupt is only noted here, and waiting goes on until done.
                    interrupted = true;
                }
            }
        }
        if (interrupted) {
            // Restores the interrupt flag that wait cleared, so callers still see the interrupt.
            Thread.currentThread().interrupt();
        }
        return this;
    }

    private boolean complete(boolean success, boolean cancelled, Object result, Throwable cause) {
        synchronized (this) {
            // The first completion wins, whether by success, failure or cancel.
            if (done) {
                return false;
            }
            this.done = true;
            this.success = success;
            this.cancelled = cancelled;
            this.result = result;
            this.cause = cause;
            // Wakes every thread blocked in awaitUninterruptibly.
            notifyAll();
        }
        // No listener is added once done is set, so the list is read outside the lock.
        for (IServiceWireFutureListener listener : listeners) {
            notifyListener(listener);
        }
        return true;
    }

    private void notifyListener(IServiceWireFutureListener listener) {
        try {
            // An Exception from a listener is logged at WARNING and swallowed, so the remaining
            // listeners still run; an Error propagates.
            listener.operationComplete(this);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "future listener failed", e); //$NON-NLS-1$
        }
    }
}
