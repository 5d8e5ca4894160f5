/*
 * Builds the handler chain for each client channel. One wire format is made from the library's own
 * protocol and codec versions and shared by the decoder and the encoder, so the client needs no
 * negotiation step to choose one. Upstream events pass decoder, protocol, SASL and endpoint
 * handlers in that order, and downstream writes come back through the encoder. The protocol
 * handler later inserts the idle handler before itself and the SSL handler first, both by name.
 */
package com._1c.v8.swp.internal.netty;

import com._1c.v8.swp.IServiceWireFormat;
import com._1c.v8.swp.IServiceWireFormatFactory;
import com._1c.v8.swp.ProtocolConstants;
import com._1c.v8.swp.compression.ICompressionSupportFactory;

import java.util.Map;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.util.Timer;

/**
 * The client speaks this library's protocol and codec versions, so its pipeline is whole from the
 * start: the negotiate header goes out through the encoder.
 */
public class ClientChannelPipelineFactory implements ChannelPipelineFactory {
    private final Timer timer;
    private final IServiceWireFormatFactory formatFactory;
    private final ICompressionSupportFactory compressionFactory;
    private final Map<String, ?> parameters;

    public ClientChannelPipelineFactory(Timer timer, IServiceWireFormatFactory formatFactory,
            ICompressionSupportFactory compressionFactory, Map<String, ?> parameters) {
        this.timer = timer;
        this.formatFactory = formatFactory;
        this.compressionFactory = compressionFactory;
        this.parameters = parameters;
    }

    @Override
    public ChannelPipeline getPipeline() throws Exception {
        // One format per pipeline, handed to both codec handlers so the two sides of the channel
        // read and write alike.
        IServiceWireFormat wireFormat = formatFactory.createFormat(ProtocolConstants.PROTOCOL_VERSION,
                ProtocolConstants.CODEC_VERSION);
        ChannelPipeline pipeline = Channels.pipeline();
        pipeline.addLast(Constants.DECODER_HANDLER, new MessageDecoderHandler(wireFormat));
        pipeline.addLast(Constants.ENCODER_HANDLER, new MessageEncoderHandler(wireFormat));
        // The name matters: on CONNECT_ACK the idle handler is added before PROTOCOL_HANDLER by
        // this name.
        pipeline.addLast(Constants.PROTOCOL_HANDLER, new ClientProtocolHandler(timer, parameters));
        pipeline.addLast(Constants.SASL_HANDLER, new ClientSaslHandler());
        // Last in line, so it sees only the messages the handlers before it pass on.
        pipeline.addLast(Constants.ENDPOINT_HANDLER, new ClientEndpointHandler(compressionFactory));
        return pipeline;
    }
}
