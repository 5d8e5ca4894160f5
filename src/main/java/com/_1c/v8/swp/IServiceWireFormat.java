/*
 * Splits a message into a type code and a body, both written and read through a codec that
 * createCodec supplies. A reader calls decodeType first and hands the resulting type to
 * parseMessage, because the body layout depends on it. A writer calls encodeType before
 * formatMessage on the same buffer.
 */
package com._1c.v8.swp;

import com._1c.v8.swp.codec.IServiceWireCodec;
import com._1c.v8.swp.codec.ServiceWireCodecException;
import com._1c.v8.swp.messages.MessageType;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Reads and writes message types and message bodies with a codec.
 */
public interface IServiceWireFormat {
    IServiceWireCodec createCodec() throws ServiceWireCodecException;

    MessageType decodeType(ChannelBuffer buffer, IServiceWireCodec codec) throws ServiceWireCodecException;

    void encodeType(ChannelBuffer buffer, IServiceWireCodec codec, MessageType type);

    IServiceWireMessage parseMessage(ChannelBuffer buffer, IServiceWireCodec codec, MessageType type)
            throws ServiceWireCodecException;

    void formatMessage(ChannelBuffer buffer, IServiceWireCodec codec, IServiceWireMessage message)
            throws ServiceWireCodecException;
}
