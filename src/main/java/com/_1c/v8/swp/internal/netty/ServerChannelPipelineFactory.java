/*
 * Builds the pipeline for each accepted connection in two stages. At first a channel has only a
 * logging handler and a wire format negotiator. The negotiator is given a PipelineAssembler which,
 * when called with a wire format, appends the decoder, encoder, protocol handler, optional SASL
 * handler and endpoint handler. Every assembled handler is created fresh per call, so per-channel
 * state such as the decoder's partial frame is not shared between connections.
 */
package com._1c.v8.swp.internal.netty;

import com._1c.v8.core.security.ISslContextFactory;
import com._1c.v8.core.security.SaslProperties;
import com._1c.v8.swp.IServiceWireFormat;
import com._1c.v8.swp.IServiceWireFormatFactory;
import com._1c.v8.swp.compression.ICompressionSupportFactory;
import com._1c.v8.swp.endpoints.IServiceWireHandlerRegistryFactory;

import java.util.Map;

import javax.net.ssl.SSLContext;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.logging.LoggingHandler;
import org.jboss.netty.util.Timer;

public class ServerChannelPipelineFactory implements ChannelPipelineFactory {
    /**
     * One logging handler instance is shared by every pipeline.
     */
    private static final LoggingHandler LOGGING_HANDLER = new LoggingHandler(true);

    private final Timer timer;
    private final IServiceWireFormatFactory formatFactory;
    private final ICompressionSupportFactory compressionFactory;
    private final IServiceWireHandlerRegistryFactory handlerRegistryFactory;
    private final Map<String, ?> protocolParameters;
    private final SaslProperties saslProperties;
    private final ISslContextFactory sslContextFactory;

    public ServerChannelPipelineFactory(Timer timer, IServiceWireFormatFactory formatFactory,
            ICompressionSupportFactory compressionFactory, IServiceWireHandlerRegistryFactory handlerRegistryFactory,
            Map<String, ?> protocolParameters, SaslProperties saslProperties, ISslContextFactory sslContextFactory) {
        this.timer = timer;
        this.formatFactory = formatFactory;
        this.compressionFactory = compressionFactory;
        this.handlerRegistryFactory = handlerRegistryFactory;
        this.protocolParameters = protocolParameters;
        this.saslProperties = saslProperties;
        this.sslContextFactory = sslContextFactory;
    }

    @Override
    public ChannelPipeline getPipeline() throws Exception {
        ChannelPipeline pipeline = Channels.pipeline();
        pipeline.addLast(Constants.LOGGER_HANDLER, LOGGING_HANDLER);
        pipeline.addLast(Constants.NEGOTIATOR_HANDLER, new WireFormatNegotiatorHandler(new PipelineAssembler(), formatFactory));
        return pipeline;
    }

    private class PipelineAssembler implements IChannelPipelineAssembler {

        @Override
        public void assemble(ChannelPipeline pipeline, IServiceWireFormat wireFormat) throws Exception {
            // A new SSL context is created for each assembled pipeline; without a factory the
            // protocol handler gets null.
            SSLContext sslContext = sslContextFactory != null ? sslContextFactory.createContext() : null;
            pipeline.addLast(Constants.DECODER_HANDLER, new MessageDecoderHandler(wireFormat));
            pipeline.addLast(Constants.ENCODER_HANDLER, new MessageEncoderHandler(wireFormat));
            pipeline.addLast(Constants.PROTOCOL_HANDLER, new ServerProtocolHandler(timer, sslContext, protocolParameters));
            // The SASL handler sits between the protocol handler and the endpoint handler, and is
            // left out when no SASL properties were given.
            if (saslProperties != null) {
                pipeline.addLast(Constants.SASL_HANDLER, new ServerSaslHandler(saslProperties));
            }
            // Each pipeline gets its own handler registry from the factory.
            pipeline.addLast(Constants.ENDPOINT_HANDLER, new ServerEndpointHandler(wireFormat, compressionFactory,
                    handlerRegistryFactory.createRegistry()));
        }
    }

}
