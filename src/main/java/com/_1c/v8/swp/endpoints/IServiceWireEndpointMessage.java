package com._1c.v8.swp.endpoints;

/**
 * Marks a message that a service's endpoint format reads and writes.
 */
public interface IServiceWireEndpointMessage {
}
