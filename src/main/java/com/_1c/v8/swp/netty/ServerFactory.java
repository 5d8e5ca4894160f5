/*
 * Creates netty-based service-wire servers from stored codec, throwable-resolver and
 * handler-registry factories. Each call builds a fresh format factory and netty timer and hands
 * them, with the caller's executor, SASL properties, SSL context factory and properties, to a new
 * Server.
 */
package com._1c.v8.swp.netty;

import com._1c.v8.core.IThrowableResolver;
import com._1c.v8.core.security.ISslContextFactory;
import com._1c.v8.core.security.SaslProperties;
import com._1c.v8.swp.IServiceWireServer;
import com._1c.v8.swp.IServiceWireServerFactory;
import com._1c.v8.swp.ServiceWireFormatFactory;
import com._1c.v8.swp.codec.IServiceWireCodecFactory;
import com._1c.v8.swp.endpoints.IServiceWireHandlerRegistryFactory;
import com._1c.v8.swp.internal.netty.JavaTimer;
import com._1c.v8.swp.internal.netty.Server;

import java.util.Properties;
import java.util.Timer;
import java.util.concurrent.Executor;

import org.jboss.netty.util.HashedWheelTimer;

public class ServerFactory
    implements IServiceWireServerFactory
{
    private final IServiceWireCodecFactory codecFactory;
    private final IThrowableResolver throwableResolver;
    private final IServiceWireHandlerRegistryFactory handlerRegistryFactory;

    public ServerFactory(IServiceWireCodecFactory codecFactory, IThrowableResolver throwableResolver, IServiceWireHandlerRegistryFactory handlerRegistryFactory)
    {
        // The codec and handler-registry factories must be non-null; the throwable resolver is not
        // checked.
        if (codecFactory == null)
            throw new IllegalArgumentException("codecFactory");

        if (handlerRegistryFactory == null)
            throw new IllegalArgumentException("handlerRegistryFactory");

        this.codecFactory = codecFactory;
        this.throwableResolver = throwableResolver;
        this.handlerRegistryFactory = handlerRegistryFactory;
    }

    @SuppressWarnings("resource")
    @Override
    public IServiceWireServer createServer(Executor executor, Timer timer,
            SaslProperties saslProperties, ISslContextFactory sslContextFactory, Properties properties)
    {
        // A new format factory is built per server, so servers share only the codec factory and
        // resolver, not the format factory.
        ServiceWireFormatFactory formatFactory = new ServiceWireFormatFactory(codecFactory, throwableResolver);
        // A given java.util.Timer is wrapped in JavaTimer; without one, each server gets its own
        // HashedWheelTimer.
        org.jboss.netty.util.Timer nettyTimer = timer != null
                ? new JavaTimer(timer)
                : new HashedWheelTimer();

        return new Server(executor, nettyTimer, formatFactory, handlerRegistryFactory,
                saslProperties, sslContextFactory, properties);
    }
}
