/*
 * Declares one factory method that builds a connector from an executor, a timer and properties.
 */
package com._1c.v8.swp;

import java.util.Properties;
import java.util.Timer;
import java.util.concurrent.Executor;

public interface IServiceWireConnectorFactory {
    IServiceWireConnector createConnector(Executor executor, Timer timer, Properties properties);
}
