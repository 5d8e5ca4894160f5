/*
 * Checked protocol exception that only wraps a cause and has no message constructor.
 */
package com._1c.v8.swp;

public class ServiceWireBindException extends ServiceWireException {
    private static final long serialVersionUID = 1L;

    public ServiceWireBindException(Throwable cause) {
        super(cause);
    }
}
