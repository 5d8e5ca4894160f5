package com._1c.v8.swp.internal.netty;

import com._1c.v8.swp.ProtocolConstants;

import java.util.Properties;

import org.jboss.netty.bootstrap.Bootstrap;
import org.jboss.netty.bootstrap.ServerBootstrap;

/**
 * Holds static helpers for configuring a netty bootstrap from properties.
 */
public final class Utils
{
    /**
     * "swp.tcp.no_delay" and "swp.tcp.receive_buffer_size" become socket options; on a server they
     * apply to the accepted channels. A property that is absent leaves netty's default.
     */
    public static void setupBootstrapProperties(Bootstrap bootstrap, Properties properties)
    {
        String prefix = bootstrap instanceof ServerBootstrap ? "child." : ""; //$NON-NLS-1$ //$NON-NLS-2$
        String noDelay = properties.getProperty(ProtocolConstants.getProtocolParameterName("tcp.no_delay")); //$NON-NLS-1$
        if (noDelay != null)
            bootstrap.setOption(prefix + Constants.TCP_NO_DELAY, Boolean.valueOf(noDelay));

        String receiveBufferSize = properties.getProperty(
                ProtocolConstants.getProtocolParameterName("tcp.receive_buffer_size")); //$NON-NLS-1$
        if (receiveBufferSize != null)
            bootstrap.setOption(prefix + Constants.RECEIVE_BUFFER_SIZE, Integer.valueOf(receiveBufferSize));
    }
}
