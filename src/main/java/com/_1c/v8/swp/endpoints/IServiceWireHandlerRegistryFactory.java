package com._1c.v8.swp.endpoints;

/**
 * Handed in by the application; the server creates one registry for each connection.
 */
public interface IServiceWireHandlerRegistryFactory {
    IServiceWireHandlerRegistry createRegistry();
}
