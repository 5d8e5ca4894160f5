/*
 * Base checked exception of the protocol, built from a message or a cause, and extended by the
 * other protocol exceptions.
 */
package com._1c.v8.swp;

public class ServiceWireException extends Exception {
    private static final long serialVersionUID = 1L;

    public ServiceWireException(String message) {
        super(message);
    }

    public ServiceWireException(Throwable cause) {
        super(cause);
    }
}
