/*
 * Defines the primitive encoders that ServiceWireFormat builds message bodies from. Each decode
 * method reads from the buffer's reader index in the order the matching encode method wrote. Sizes
 * are unsigned counts that the format also uses as presence flags.
 */
package com._1c.v8.swp.codec;

import com._1c.v8.swp.endpoints.EndpointId;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Encodes the primitive values of the wire. Strings and byte arrays may be null.
 */
public interface IServiceWireCodec {
    void encodeSize(ChannelBuffer buffer, long size);

    long decodeSize(ChannelBuffer buffer) throws ServiceWireCodecException;

    void encodeShort(ChannelBuffer buffer, short value);

    short decodeShort(ChannelBuffer buffer);

    void encodeEndpointId(ChannelBuffer buffer, EndpointId endpointId);

    EndpointId decodeEndpointId(ChannelBuffer buffer);

    void encodeString(ChannelBuffer buffer, String value);

    String decodeString(ChannelBuffer buffer) throws ServiceWireCodecException;

    void encodeBytes(ChannelBuffer buffer, byte[] value);

    byte[] decodeBytes(ChannelBuffer buffer) throws ServiceWireCodecException;
}
