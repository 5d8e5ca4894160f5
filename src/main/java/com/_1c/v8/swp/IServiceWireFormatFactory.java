package com._1c.v8.swp;

/**
 * Creates the wire format for the versions a peer asks for in its negotiate header.
 */
public interface IServiceWireFormatFactory {
    IServiceWireFormat createFormat(int protocolVersion, int codecVersion) throws ServiceWireException;
}
