/*
 * Turns the inbound byte stream into wire messages, one per frame made of an encoded type, an
 * encoded body size and that many body bytes. Netty's ReplayingDecoder calls decode repeatedly,
 * and each checkpoint records the state and the reader position, so a call that runs short of
 * bytes is rerun from the last checkpoint rather than from the frame start. The type and length
 * from earlier steps stay in fields between calls, so each instance holds per-channel state.
 * Endpoint messages are split here; every other type is parsed by the wire format.
 */
package com._1c.v8.swp.internal.netty;

import com._1c.v8.swp.IServiceWireFormat;
import com._1c.v8.swp.IServiceWireMessage;
import com._1c.v8.swp.codec.IServiceWireCodec;
import com._1c.v8.swp.codec.ServiceWireCodecException;
import com._1c.v8.swp.endpoints.EndpointId;
import com._1c.v8.swp.messages.MessageType;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.frame.CorruptedFrameException;
import org.jboss.netty.handler.codec.frame.TooLongFrameException;
import org.jboss.netty.handler.codec.replay.ReplayingDecoder;

public class MessageDecoderHandler extends ReplayingDecoder<MessageDecoderState> {
    private static final Logger LOGGER = Logger.getLogger(MessageDecoderHandler.class.getName());

    private final IServiceWireFormat wireFormat;
    private final IServiceWireCodec codec;
    /**
     * Type and length of the frame in progress; set in earlier states and reused when a later call
     * resumes at READ_MESSAGE_BODY.
     */
    private MessageType messageType;
    private long length;

    public MessageDecoderHandler(IServiceWireFormat wireFormat) throws ServiceWireCodecException {
        super(MessageDecoderState.READ_MESSAGE_TYPE);
        this.wireFormat = wireFormat;
        this.codec = wireFormat.createCodec();
    }

    @Override
    protected Object decode(ChannelHandlerContext ctx, Channel channel, ChannelBuffer buffer, MessageDecoderState state)
            throws Exception {
        if (buffer.readableBytes() == 0) {
            return null;
        }

        switch (state) {
        case READ_MESSAGE_TYPE:
            messageType = wireFormat.decodeType(buffer, codec);
            checkpoint(MessageDecoderState.READ_MESSAGE_LENGTH);
            // FALL THROUGH

        case READ_MESSAGE_LENGTH:
            length = codec.decodeSize(buffer);
            // The size is checked before it is cast to int for readSlice: for example 3000000000
            // is above 2147483647 and is rejected rather than wrapped into a negative slice
            // length.
            if (length < 0) {
                throw new CorruptedFrameException("Negative message length: " + length);
            }
            if (length > Integer.MAX_VALUE) {
                throw new TooLongFrameException("Message length exceeds " + Integer.MAX_VALUE + ": " + length);
            }
            checkpoint(MessageDecoderState.READ_MESSAGE_BODY);
            // FALL THROUGH

        case READ_MESSAGE_BODY:
            break;

        default:
            throw new Error("Shouldn't reach here.");
        }

        if (buffer.readableBytes() < length) {
            return null;
        }
        ChannelBuffer body = buffer.readSlice((int) length);

        // Reset to the type state before parsing, so the body already consumed is not replayed and
        // the next call starts a new frame even if parsing throws.
        checkpoint(MessageDecoderState.READ_MESSAGE_TYPE);
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.log(Level.FINE, "Trying to parse message " + messageType.toString());
        }
        IServiceWireMessage msg = parseMessage(messageType, body);
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.log(Level.FINE, "Parsed message " + msg.toString());
        }
        return msg;
    }

    private IServiceWireMessage parseMessage(MessageType type, ChannelBuffer buffer) throws Exception {
        if (type == MessageType.ENDPOINT_MESSAGE) {
            EndpointId endpointId = codec.decodeEndpointId(buffer);
            short format = codec.decodeShort(buffer);
            // The payload is whatever bytes of the body remain after the endpoint id and the short
            // format.
            return new EndpointMessage(endpointId, format, buffer.slice());
        } else {
            return wireFormat.parseMessage(buffer, codec, type);
        }
    }
}
