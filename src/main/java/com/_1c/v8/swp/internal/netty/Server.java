/*
 * Runs the listening side of the protocol on Netty's NIO server transport. The constructor
 * validates its required arguments, applies bootstrap options from the properties and installs a
 * ServerChannelPipelineFactory that receives the timer, format and handler factories, connection
 * parameters and optional SASL and SSL settings. Each bind opens one listening channel and records
 * it in a channel group; shutdown stops the idle timer, closes every recorded channel and releases
 * the bootstrap's resources. Both bind and shutdown are synchronized on the server instance.
 */
package com._1c.v8.swp.internal.netty;

import com._1c.v8.core.security.ISslContextFactory;
import com._1c.v8.core.security.SaslProperties;
import com._1c.v8.swp.IServiceWireFormatFactory;
import com._1c.v8.swp.IServiceWireFuture;
import com._1c.v8.swp.IServiceWireServer;
import com._1c.v8.swp.ProtocolUtils;
import com._1c.v8.swp.ServiceWireBindException;
import com._1c.v8.swp.ServiceWireException;
import com._1c.v8.swp.ServiceWireFuture;
import com._1c.v8.swp.compression.CompressionSupportFactory;
import com._1c.v8.swp.endpoints.IServiceWireHandlerRegistryFactory;

import java.net.SocketAddress;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelException;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.group.DefaultChannelGroup;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.util.Timer;

public class Server implements IServiceWireServer {
    private static final Logger LOGGER = Logger.getLogger(Server.class.getName());

    private final ServerBootstrap bootstrap;
    private final Properties properties;
    /**
     * Holds only the listening channels opened by bind, so that shutdown can close them together.
     */
    private final ChannelGroup channelGroup = new DefaultChannelGroup();
    private final Timer idleTimer;

    public Server(Executor executor, Timer idleTimer, IServiceWireFormatFactory formatFactory,
            IServiceWireHandlerRegistryFactory handlerRegistryFactory, SaslProperties saslProperties,
            ISslContextFactory sslContextFactory, Properties properties) {
        if (executor == null) {
            throw new IllegalArgumentException("executor can`t be null");
        }
        if (idleTimer == null) {
            throw new IllegalArgumentException("idleTimer can`t be null");
        }
        if (formatFactory == null) {
            throw new IllegalArgumentException("formatFactory can`t be null");
        }
        if (handlerRegistryFactory == null) {
            throw new IllegalArgumentException("handlerRegistryFactory can`t be null");
        }
        // saslProperties and sslContextFactory are not checked: either may be null, and the
        // pipeline factory then leaves out the SASL handler or passes a null SSL context.
        if (properties == null) {
            throw new IllegalArgumentException("properties can`t be null");
        }

        // The same executor serves as both the boss and the worker pool of the NIO channel
        // factory.
        bootstrap = new ServerBootstrap(new NioServerSocketChannelFactory(executor, executor));
        this.properties = properties;
        Utils.setupBootstrapProperties(bootstrap, this.properties);
        this.idleTimer = idleTimer;

        Map<String, ?> protocolParameters = ProtocolUtils.getConnectionParameters(properties);
        bootstrap.setPipelineFactory(new ServerChannelPipelineFactory(idleTimer, formatFactory,
                new CompressionSupportFactory(), handlerRegistryFactory, protocolParameters, saslProperties,
                sslContextFactory));
    }

    @Override
    public synchronized IServiceWireFuture bind(final SocketAddress address) throws ServiceWireException {
        LOGGER.info("Trying to bind to " + address);
        // The returned future completes when the bound channel closes, not when binding finishes;
        // binding itself is synchronous and its failures surface as ServiceWireBindException.
        final IServiceWireFuture closeFuture = new ServiceWireFuture();
        try {
            Channel channel = bootstrap.bind(address);
            channel.getCloseFuture().addListener(new ChannelFutureListener() {
                @Override
                public void operationComplete(ChannelFuture future) throws Exception {
                    if (future.isSuccess()) {
                        closeFuture.setSuccess();
                    } else {
                        closeFuture.setFailure(future.getCause());
                    }
                }
            });
            // Recorded only after a successful bind, so shutdown closes it.
            channelGroup.add(channel);
            LOGGER.info("Successeful bind to " + address);
            return closeFuture;
        } catch (ChannelException e) {
            LOGGER.log(Level.WARNING, "server bind failure", e);
            throw new ServiceWireBindException(e);
        }
    }

    @Override
    public synchronized void shutdown() {
        LOGGER.info("Shutdown all server bindings.");
        // This is the timer handed to the pipeline factory and on to each ServerProtocolHandler;
        // it is stopped before the channels close.
        idleTimer.stop();
        // Blocks until every listening channel in the group has closed, ignoring interrupts,
        // before the bootstrap's external resources are released.
        channelGroup.close().awaitUninterruptibly();
        bootstrap.releaseExternalResources();
    }

}
