/*
 * Checked protocol exception built from either a message or a cause; it adds no state to its base
 * class.
 */
package com._1c.v8.swp;

public class ServiceWireAccessException extends ServiceWireException {
    private static final long serialVersionUID = 1L;

    public ServiceWireAccessException(String message) {
        super(message);
    }

    public ServiceWireAccessException(Throwable cause) {
        super(cause);
    }
}
