/*
 * Serializes outbound wire messages into frames that mirror what MessageDecoderHandler reads:
 * encoded type, encoded body size, then the body. Negotiate messages are the exception and are
 * written as the bytes NegotiateMessageFormat produces, without this framing. Endpoint messages
 * get a header of endpoint id and short format in front of their payload, while other types have
 * their body written by the wire format; both then go through the same type-and-size framing.
 */
package com._1c.v8.swp.internal.netty;

import com._1c.v8.swp.IServiceWireFormat;
import com._1c.v8.swp.IServiceWireMessage;
import com._1c.v8.swp.codec.IServiceWireCodec;
import com._1c.v8.swp.codec.ServiceWireCodecException;
import com._1c.v8.swp.messages.MessageType;
import com._1c.v8.swp.messages.NegotiateMessage;
import com._1c.v8.swp.messages.NegotiateMessageFormat;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelDownstreamHandler;

public class MessageEncoderHandler extends SimpleChannelDownstreamHandler {
    private static final Logger LOGGER = Logger.getLogger(MessageEncoderHandler.class.getName());

    private final IServiceWireFormat wireFormat;
    private final IServiceWireCodec codec;

    public MessageEncoderHandler(IServiceWireFormat wireFormat) throws ServiceWireCodecException {
        this.wireFormat = wireFormat;
        this.codec = wireFormat.createCodec();
    }

    @Override
    public void writeRequested(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
        // Objects that are not wire messages are passed down the pipeline unchanged.
        if (!(e.getMessage() instanceof IServiceWireMessage)) {
            super.writeRequested(ctx, e);
            return;
        }

        ChannelBuffer buffer;
        IServiceWireMessage msg = (IServiceWireMessage) e.getMessage();
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.log(Level.FINE, "Format message " + msg.toString());
        }

        switch (msg.getType()) {
        case NEGOTIATE:
            buffer = formatNegotiateMessage((NegotiateMessage) msg);
            break;
        case ENDPOINT_MESSAGE:
            buffer = formatEndpointMessage((EndpointMessage) msg);
            break;
        default:
            buffer = formatMessage(msg);
            break;
        }
        // The original write future is passed on, so the caller learns whether the framed buffer
        // was actually written.
        Channels.write(ctx, e.getFuture(), buffer);
    }

    private ChannelBuffer formatNegotiateMessage(NegotiateMessage msg) {
        return ChannelBuffers.wrappedBuffer(NegotiateMessageFormat.formatMessage(msg));
    }

    private ChannelBuffer formatEndpointMessage(EndpointMessage msg) throws Exception {
        ChannelBuffer header = ChannelBuffers.dynamicBuffer();
        codec.encodeEndpointId(header, msg.getEndpointId());
        codec.encodeShort(header, msg.getFormat());
        // The header and payload are joined into one composite buffer, which then becomes the body
        // that receives its own type and size prefix.
        return formatMessage(msg.getType(),
                ChannelBuffers.wrappedBuffer(header, msg.getPayload()));
    }

    private ChannelBuffer formatMessage(IServiceWireMessage msg) throws Exception {
        ChannelBuffer body = ChannelBuffers.dynamicBuffer();
        wireFormat.formatMessage(body, codec, msg);
        return formatMessage(msg.getType(), body);
    }

    private ChannelBuffer formatMessage(MessageType type, ChannelBuffer body) throws Exception {
        ChannelBuffer header = ChannelBuffers.dynamicBuffer();
        wireFormat.encodeType(header, codec, type);
        // The size is the body's readable byte count taken now, before header and body are wrapped
        // together, so it covers the body alone.
        codec.encodeSize(header, body.readableBytes());
        return ChannelBuffers.wrappedBuffer(header, body);
    }
}
