package com._1c.v8.swp.internal.netty;

import java.util.Properties;

import org.jboss.netty.bootstrap.Bootstrap;

/**
 * Holds static helpers for configuring a netty bootstrap from properties.
 */
public final class Utils
{
    public static void setupBootstrapProperties(Bootstrap bootstrap, Properties properties)
    {
    }
}
