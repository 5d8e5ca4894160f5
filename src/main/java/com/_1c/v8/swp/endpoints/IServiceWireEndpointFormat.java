package com._1c.v8.swp.endpoints;

import com._1c.v8.swp.ServiceWireException;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Reads and writes the payloads of one service's endpoint messages.
 */
public interface IServiceWireEndpointFormat {
    IServiceWireEndpointMessage parseMessage(ChannelBuffer buffer) throws ServiceWireException;

    ChannelBuffer formatMessage(IServiceWireEndpointMessage message) throws ServiceWireException;
}
