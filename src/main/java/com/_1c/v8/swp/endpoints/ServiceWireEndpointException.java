/*
 * A ServiceWireException built from message text alone, with no cause.
 */
package com._1c.v8.swp.endpoints;

import com._1c.v8.swp.ServiceWireException;

public class ServiceWireEndpointException extends ServiceWireException {
    private static final long serialVersionUID = 1L;

    public ServiceWireEndpointException(String message) {
        super(message);
    }
}
