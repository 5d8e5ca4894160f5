/*
 * Opens client TCP connections over Netty NIO and keeps every opened channel in a group so that
 * they can be closed together. The constructor checks its arguments, sets bootstrap options from
 * the properties, including a connect timeout, and installs a ClientChannelPipelineFactory built
 * from the timer, the format factory and the connection parameters. connect blocks until the TCP
 * connect ends, then wraps the channel in a Connection and returns its handshake future. shutdown
 * closes all tracked channels, then stops the timer and releases the bootstrap's resources.
 */
package com._1c.v8.swp.internal.netty;

import com._1c.v8.swp.FailedServiceWireFuture;
import com._1c.v8.swp.IServiceWireConnector;
import com._1c.v8.swp.IServiceWireFormatFactory;
import com._1c.v8.swp.IServiceWireFuture;
import com._1c.v8.swp.ProtocolConstants;
import com._1c.v8.swp.ProtocolUtils;
import com._1c.v8.swp.ServiceWireConnectionException;
import com._1c.v8.swp.ServiceWireFuture;
import com._1c.v8.swp.compression.CompressionSupportFactory;

import java.net.SocketAddress;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.logging.Logger;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.group.ChannelGroupFuture;
import org.jboss.netty.channel.group.ChannelGroupFutureListener;
import org.jboss.netty.channel.group.DefaultChannelGroup;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.util.Timer;

public class Connector implements IServiceWireConnector {

	private static final Logger LOGGER = Logger.getLogger(Connector.class
			.getName());

	private final ClientBootstrap bootstrap;
	private final Properties properties;
	/**
	 * A channel is added only after its connect succeeds.
	 */
	private final ChannelGroup channels = new DefaultChannelGroup();
	private final Timer idleTimer;

	public Connector(Executor boss, Timer timer,
			IServiceWireFormatFactory formatFactory,
			Properties properties) {
		if (timer == null) {
			throw new IllegalArgumentException("timer"); //$NON-NLS-1$
		}
		if (boss == null) {
			throw new IllegalArgumentException("executor"); //$NON-NLS-1$
		}
		if (formatFactory == null) {
			throw new IllegalArgumentException("formatFactory"); //$NON-NLS-1$
		}
		if (properties == null) {
			throw new IllegalArgumentException("properties"); //$NON-NLS-1$
		}
		this.idleTimer = timer;
		// The same executor serves as both the boss pool and the worker pool.
		bootstrap = new ClientBootstrap(new NioClientSocketChannelFactory(boss, boss));
		this.properties = properties;
		Utils.setupBootstrapProperties(bootstrap, this.properties);
		// Timeout in milliseconds, 2000 by default; a non-numeric property value makes parseInt
		// throw from the constructor.
		int connectTimeout = Integer.parseInt(properties.getProperty(
				ProtocolConstants.getProtocolParameterName("connect.timeout"), //$NON-NLS-1$
				Integer.toString(2000)));
		bootstrap.setOption(Constants.CONNECT_TIMEOUT, connectTimeout);
		// connection parameters taken from the properties
		Map<String, ?> parameters = ProtocolUtils.getConnectionParameters(properties);
		bootstrap.setPipelineFactory(new ClientChannelPipelineFactory(
				idleTimer, formatFactory, new CompressionSupportFactory(), parameters));
	}

	public IServiceWireFuture connect(SocketAddress remoteAddress) {
		if (remoteAddress == null) {
			throw new IllegalArgumentException("address"); //$NON-NLS-1$
		}
		LOGGER.info("Trying to connect to " + remoteAddress.toString()); //$NON-NLS-1$
		ChannelFuture cf = bootstrap.connect(remoteAddress);
		// Blocks the calling thread until the connect attempt succeeds, fails or reaches the
		// timeout.
		cf.awaitUninterruptibly();
		if (!cf.isSuccess()) {
			// A failed connect returns an already-failed future with no connection instead of
			// throwing.
			return new FailedServiceWireFuture(null, new ServiceWireConnectionException(cf.getCause()));
		} else {
			Channel channel = cf.getChannel();
			Connection connection = new Connection(channel);
			channels.add(channel);
			LOGGER.info("Connection established successfully: " //$NON-NLS-1$
					+ channel.toString());
			// The caller's future tracks the protocol handshake, not the TCP connect that has
			// already finished.
			return connection.handshake();
		}
	}

	public IServiceWireFuture shutdown() {
		LOGGER.info("Shutdown all connections."); //$NON-NLS-1$
		final IServiceWireFuture resultFuture = new ServiceWireFuture();
		ChannelGroupFuture chGrFuture = channels.close();
		// A TLS channel completes its close in an I/O thread, where the bootstrap must not be
		// released, so the caller waits and the listener below runs in its thread.
		chGrFuture.awaitUninterruptibly();
		chGrFuture.addListener(new ChannelGroupFutureListener() {
			public void operationComplete(ChannelGroupFuture future)
					throws Exception {
				if (future.isCompleteSuccess()) {
					resultFuture.setSuccess();
				} else {
					// On partial failure, the cause reported is that of the first failed channel
					// future in iteration order.
					Throwable cause = null;
					Iterator<ChannelFuture> iter = future.iterator();
					while (cause == null && iter.hasNext()) {
						ChannelFuture f = iter.next();
						if (!f.isSuccess()) {
							cause = f.getCause();
						}
					}
					resultFuture.setFailure(cause);
				}
				// The timer is stopped and the bootstrap released whether or not every channel
				// closed successfully.
				idleTimer.stop();
				bootstrap.releaseExternalResources();
			}
		});
		return resultFuture;
	}

}
