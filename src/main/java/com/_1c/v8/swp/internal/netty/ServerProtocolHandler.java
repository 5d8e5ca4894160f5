/*
 * Handles connection-level requests on the server side. CONNECT is answered with the server's
 * parameters and may install an idle timer taken from keep_alive.timeout. START_TLS inserts a
 * server-mode SSL handler at the head of the pipeline and then confirms, and KEEP_ALIVE is only
 * logged. Idle events from the installed timer close the channel once it is idle in both
 * directions, any exception closes it too, and other messages pass on to later handlers.
 */
package com._1c.v8.swp.internal.netty;

import com._1c.v8.swp.IServiceWireMessage;
import com._1c.v8.swp.messages.ConnectAckMessage;
import com._1c.v8.swp.messages.ConnectMessage;
import com._1c.v8.swp.messages.StartTlsMessage;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;

import org.jboss.netty.channel.ChannelEvent;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;
import org.jboss.netty.handler.ssl.SslHandler;
import org.jboss.netty.handler.timeout.IdleState;
import org.jboss.netty.handler.timeout.IdleStateEvent;
import org.jboss.netty.handler.timeout.IdleStateHandler;
import org.jboss.netty.util.Timer;

/**
 * <p>
 * Хендлер связи сервера. Предназначен для обработки сообщений соединения и запроса настройки TLS.
 * 
 */
public class ServerProtocolHandler extends SimpleChannelHandler
{
	private static final Logger LOGGER = Logger.getLogger(ServerProtocolHandler.class.getName());
	
	private final Timer timer;
	private final SSLContext sslContext;
	/**
	 * These server parameters are sent back whole on CONNECT and read for keep_alive.timeout;
	 * connectRequest calls get on them without a null check.
	 */
	private final Map<String, ?> parameters;
	

	public ServerProtocolHandler(Timer timer, SSLContext sslContext, Map<String, ?> parameters)
	{
		this.timer = timer;
		this.sslContext = sslContext;
		this.parameters = parameters;
	}


	@Override
	public void handleUpstream(ChannelHandlerContext ctx, ChannelEvent e) throws Exception
	{
		// Idle events stop here. Only ALL_IDLE, raised when neither a read nor a write happened
		// within the timeout, closes the channel; reader or writer idle states are ignored.
		if (e instanceof IdleStateEvent)
		{
			IdleStateEvent idleEvent = (IdleStateEvent)e;
			if (idleEvent.getState() == IdleState.ALL_IDLE)
			{ // закрываем соединение
				ctx.getChannel().close();
			}
		}
		else
		{
			super.handleUpstream(ctx, e);
		}
	}
	
	
	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception
	{
		if (!(e.getMessage() instanceof IServiceWireMessage))
		{
			super.messageReceived(ctx, e);
			return;
		}

		IServiceWireMessage msg = (IServiceWireMessage)e.getMessage();
		switch (msg.getType())
		{
			case CONNECT:
				connectRequest(
						ctx, 
						e.getFuture(), 
						(ConnectMessage)msg);
				break;
			case START_TLS:
				startTlsRequest(ctx, e.getFuture());
				break;
			case KEEP_ALIVE:
				if (LOGGER.isLoggable(Level.FINE))
				{	
					LOGGER.log(Level.FINE, "Accepted " + msg.toString());
				}
				break;
			default: 
				super.messageReceived(ctx, e);
				break;
		}
	}
	

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception 
	{
		// SSL errors close the channel. So do others, such as START_TLS without an SSL context or
		// a repeated CONNECT, so that the client is not left waiting on a broken channel.
		if (e.getCause() instanceof SSLException) 
		{
			LOGGER.log(Level.SEVERE, "SSL error", e.getCause());
			Channels.close(ctx, Channels.succeededFuture(e.getChannel()));
        }
		else
		{
			LOGGER.log(Level.SEVERE, "protocol error", e.getCause());
			Channels.close(ctx, Channels.succeededFuture(e.getChannel()));
		}
    }
	
	
	private void connectRequest(ChannelHandlerContext ctx, ChannelFuture future, ConnectMessage msg)
	{
		// возвращаем все параметры с точки зрения сервера
		Channels.write(ctx, future, new ConnectAckMessage(parameters));
		
		// The ack is written before the timeout is read. A non-numeric string therefore makes
		// parseInt throw after the client already has its ack, and the exception then reaches
		// exceptionCaught.
		Object keepAlive = parameters.get("keep_alive.timeout");
		if (keepAlive != null)
		{
			int keepAliveTimeout = 0;
			
			if (keepAlive instanceof String)
			{
				keepAliveTimeout = Integer.parseInt((String)keepAlive);
			}
			else if (keepAlive instanceof Integer)
			{
				keepAliveTimeout = (Integer)keepAlive;
			}
			
			// Values of other types, zero or negative leave no idle handler. The timeout is in
			// seconds: "30" closes the channel after 30 seconds without traffic in either
			// direction. The idle handler sits before this handler so that its events reach
			// handleUpstream here.
			if (keepAliveTimeout > 0)
			{
				ctx.getPipeline().addBefore(Constants.PROTOCOL_HANDLER, Constants.IDLE_HANDLER,
						new IdleStateHandler(timer, 0, 0, keepAliveTimeout));
			}
		}
	}
	
	
	private void startTlsRequest(ChannelHandlerContext ctx, ChannelFuture future)
	{
		if (sslContext == null)
		{
			throw new IllegalStateException("Security context doesn`t initialized");
		}
		
		SSLEngine sslEngine = sslContext.createSSLEngine();
		// Server mode makes this side answer the client's handshake.
		sslEngine.setUseClientMode(false);
		// The true flag leaves the first write unencrypted, which lets the StartTlsMessage reply
		// below go out in clear before the handshake begins.
		SslHandler sslHandler = new SslHandler(sslEngine, true);
		
		// Adding the handler at the head routes every later inbound and outbound byte through it.
		// It must be in place before the reply is written so that the first-write exemption
		// applies to that reply.
		ctx.getPipeline().addFirst(Constants.SSL_HANDLER, sslHandler);
		Channels.write(ctx, future, new StartTlsMessage());
	}

}
