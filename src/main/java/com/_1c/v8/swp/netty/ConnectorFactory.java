/*
 * Creates netty-based service-wire connectors. One format factory, built from the codec factory
 * and throwable resolver at construction, is shared by every connector made here, while each
 * connector gets its own netty timer.
 */
package com._1c.v8.swp.netty;

import com._1c.v8.core.IThrowableResolver;
import com._1c.v8.swp.IServiceWireConnector;
import com._1c.v8.swp.IServiceWireConnectorFactory;
import com._1c.v8.swp.IServiceWireFormatFactory;
import com._1c.v8.swp.ServiceWireFormatFactory;
import com._1c.v8.swp.codec.IServiceWireCodecFactory;
import com._1c.v8.swp.internal.netty.Connector;
import com._1c.v8.swp.internal.netty.JavaTimer;

import java.util.Properties;
import java.util.Timer;
import java.util.concurrent.Executor;

import org.jboss.netty.util.HashedWheelTimer;

public class ConnectorFactory
    implements IServiceWireConnectorFactory
{
    private final IServiceWireFormatFactory formatFactory;

    public ConnectorFactory(IServiceWireCodecFactory codecFactory, IThrowableResolver throwableResolver)
    {
        // Only the codec factory is checked; a null throwable resolver is passed on as it is.
        if (codecFactory == null)
            throw new IllegalArgumentException("codecFactory");

        this.formatFactory = new ServiceWireFormatFactory(codecFactory, throwableResolver);
    }

    @SuppressWarnings("resource")
    @Override
    public IServiceWireConnector createConnector(Executor executor,
            Timer timer, Properties properties)
    {
        // A supplied java.util.Timer is wrapped in JavaTimer; with none, a new HashedWheelTimer is
        // made for each connector.
        org.jboss.netty.util.Timer nettyTimer = timer != null
                ? new JavaTimer(timer)
                : new HashedWheelTimer();

        return new Connector(executor, nettyTimer, formatFactory, properties);
    }
}
