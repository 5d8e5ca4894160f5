package com._1c.v8.swp;

/**
 * The client's handle on one connection.
 */
public interface IServiceWireConnection {
}
