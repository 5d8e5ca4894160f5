package com._1c.v8.swp.internal.netty;

import com._1c.v8.swp.IServiceWireFormat;
import com._1c.v8.swp.IServiceWireFormatFactory;
import com._1c.v8.swp.ServiceWireException;
import com._1c.v8.swp.messages.NegotiateMessage;
import com._1c.v8.swp.messages.NegotiateMessageFormat;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.handler.codec.frame.FrameDecoder;

/**
 * Reads the 8-byte negotiate header. It then assembles the handlers for the requested protocol and
 * codec versions and removes itself from the pipeline.
 */
public class WireFormatNegotiatorHandler extends FrameDecoder
{
    private static final Logger LOGGER = Logger.getLogger(WireFormatNegotiatorHandler.class.getName());

    private final IChannelPipelineAssembler pipelineAssembler;
    private final IServiceWireFormatFactory wireFormatFactory;

    public WireFormatNegotiatorHandler(IChannelPipelineAssembler pipelineAssembler,
            IServiceWireFormatFactory wireFormatFactory)
    {
        this.pipelineAssembler = pipelineAssembler;
        this.wireFormatFactory = wireFormatFactory;
    }

    @Override
    protected Object decode(ChannelHandlerContext ctx, Channel channel, ChannelBuffer buffer) throws Exception
    {
        // the negotiate message is 8 bytes long
        if (buffer.readableBytes() < 8)
            return null;

        // The mark lets a rejected header be put back as unread before the channel is closed.
        buffer.markReaderIndex();

        byte[] bytes = new byte[8];
        buffer.readBytes(bytes);

        NegotiateMessage message = NegotiateMessageFormat.parseMessage(bytes);
        // Any other magic value closes the connection without an error reply.
        if (message.getMagic() != NegotiateMessage.MAGIC)
        {
            LOGGER.log(Level.SEVERE, "wire format negotiate failed: " + message.toString());
            buffer.resetReaderIndex();
            channel.close();
        }
        else
        {
            try
            {
                IServiceWireFormat wireFormat =
                        wireFormatFactory.createFormat(message.getProtocolVersion(), message.getCodecVersion());

                ChannelPipeline pipeline = ctx.getPipeline();
                pipelineAssembler.assemble(pipeline, wireFormat);
                // Removed after assembly so that later bytes reach the newly assembled handlers
                // instead of this decoder. The bytes already read after the header are returned
                // as a frame, which goes on to those handlers; FrameDecoder would otherwise call
                // decode again on them as if they were another header.
                pipeline.remove(this);
                return buffer.readBytes(buffer.readableBytes());
            } catch (ServiceWireException e)
            {
                LOGGER.log(Level.SEVERE, "wire format negotiate failed: " + message.toString(), e);
                buffer.resetReaderIndex();
                channel.close();
            }
        }

        // A rejected header returns null, so nothing is forwarded upstream; the header itself
        // never is.
        return null;
    }
}
