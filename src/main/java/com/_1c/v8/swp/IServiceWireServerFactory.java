/*
 * Builds a server from an executor, a timer, the SASL mechanisms it offers, a START_TLS context
 * factory and properties.
 */
package com._1c.v8.swp;

import com._1c.v8.core.security.ISslContextFactory;
import com._1c.v8.core.security.SaslProperties;

import java.util.Properties;
import java.util.Timer;
import java.util.concurrent.Executor;

public interface IServiceWireServerFactory {
    IServiceWireServer createServer(Executor executor, Timer timer, SaslProperties saslProperties,
            ISslContextFactory sslContextFactory, Properties properties);
}
