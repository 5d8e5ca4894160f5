package com._1c.v8.swp.internal.netty;

import com._1c.v8.swp.IServiceWireConnection;
import com._1c.v8.swp.IServiceWireFuture;
import com._1c.v8.swp.IServiceWireMessage;
import com._1c.v8.swp.ProtocolConstants;
import com._1c.v8.swp.ServiceWireConnectionException;
import com._1c.v8.swp.ServiceWireFuture;
import com._1c.v8.swp.messages.ConnectAckMessage;
import com._1c.v8.swp.messages.ConnectMessage;
import com._1c.v8.swp.messages.KeepAliveMessage;
import com._1c.v8.swp.messages.NegotiateMessage;
import com._1c.v8.swp.messages.StartTlsMessage;

import java.nio.channels.ClosedChannelException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelEvent;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.handler.ssl.SslHandler;
import org.jboss.netty.handler.timeout.IdleStateEvent;
import org.jboss.netty.handler.timeout.IdleStateHandler;
import org.jboss.netty.util.Timer;

/**
 * The client's side of ServerProtocolHandler: the handshake, keep-alive and START_TLS.
 */
public class ClientProtocolHandler extends SimpleLifeCycleAwareChannelHandler {
    private final Timer timer;
    private final Map<String, ?> parameters;
    private volatile ServiceWireFuture handshakeFuture;
    private volatile ServiceWireFuture tlsFuture;
    private volatile SSLContext sslContext;

    public ClientProtocolHandler(Timer timer, Map<String, ?> parameters) {
        this.timer = timer;
        this.parameters = parameters;
    }

    /**
     * Sends the negotiate header, then CONNECT with the client's parameters. The future succeeds
     * on CONNECT_ACK and fails if the channel closes first.
     */
    public IServiceWireFuture handshake(IServiceWireConnection connection) {
        ServiceWireFuture future = handshakeFuture = new ServiceWireFuture(connection, false);
        Channel channel = context.getChannel();
        channel.write(new NegotiateMessage(NegotiateMessage.MAGIC, ProtocolConstants.PROTOCOL_VERSION,
                ProtocolConstants.CODEC_VERSION));
        channel.write(new ConnectMessage(parameters)).addListener(failOnWriteError(future));
        return future;
    }

    /**
     * Writes START_TLS; the server's reply starts the TLS handshake.
     */
    public IServiceWireFuture startTls(IServiceWireConnection connection, SSLContext sslContext) {
        this.sslContext = sslContext;
        ServiceWireFuture future = tlsFuture = new ServiceWireFuture(connection, false);
        context.getChannel().write(new StartTlsMessage()).addListener(failOnWriteError(future));
        return future;
    }

    /**
     * A channel that closed before the future was set fails the write instead.
     */
    private static ChannelFutureListener failOnWriteError(final ServiceWireFuture future) {
        return new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture write) throws Exception {
                if (!write.isSuccess()) {
                    future.setFailure(new ServiceWireConnectionException(write.getCause()));
                }
            }
        };
    }

    @Override
    public void handleUpstream(ChannelHandlerContext ctx, ChannelEvent e) throws Exception {
        // The idle handler added on CONNECT_ACK raises only WRITER_IDLE; each one sends a
        // keep-alive, which restarts the server's idle countdown.
        if (e instanceof IdleStateEvent) {
            Channels.write(ctx, Channels.future(ctx.getChannel()), new KeepAliveMessage());
        } else {
            super.handleUpstream(ctx, e);
        }
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
        if (!(e.getMessage() instanceof IServiceWireMessage)) {
            super.messageReceived(ctx, e);
            return;
        }

        IServiceWireMessage msg = (IServiceWireMessage) e.getMessage();
        switch (msg.getType()) {
        case CONNECT_ACK:
            connectAck(ctx, (ConnectAckMessage) msg);
            break;
        case START_TLS:
            startTlsReply(ctx);
            break;
        default:
            super.messageReceived(ctx, e);
            break;
        }
    }

    @Override
    public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
        for (ServiceWireFuture future : new ServiceWireFuture[] { handshakeFuture, tlsFuture }) {
            if (future != null) {
                future.setFailure(new ServiceWireConnectionException(new ClosedChannelException()));
            }
        }
        super.channelClosed(ctx, e);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
        // As on the server, an SSL error closes the channel. The close goes through the SslHandler,
        // which sends the server its pending alert, so the server closes too.
        if (e.getCause() instanceof SSLException) {
            Channels.close(ctx, Channels.future(ctx.getChannel()));
        } else {
            super.exceptionCaught(ctx, e);
        }
    }

    /**
     * The server closes a connection idle for its "keep_alive.timeout" seconds, so a keep-alive
     * goes out after half that time without a write.
     */
    private void connectAck(ChannelHandlerContext ctx, ConnectAckMessage msg) {
        Object keepAlive = msg.getParameters() != null ? msg.getParameters().get("keep_alive.timeout") : null;
        if (keepAlive != null) {
            long keepAliveTimeout = Long.parseLong(keepAlive.toString());
            if (keepAliveTimeout > 0) {
                ctx.getPipeline().addBefore(Constants.PROTOCOL_HANDLER, Constants.IDLE_HANDLER,
                        new IdleStateHandler(timer, 0, keepAliveTimeout * 500, 0, TimeUnit.MILLISECONDS));
            }
        }
        handshakeFuture.setSuccess();
    }

    /**
     * The server has put its SslHandler first and sent its reply in clear; the client's goes first
     * too and starts the handshake.
     */
    private void startTlsReply(ChannelHandlerContext ctx) {
        SSLEngine sslEngine = sslContext.createSSLEngine();
        sslEngine.setUseClientMode(true);
        SslHandler sslHandler = new SslHandler(sslEngine);
        ctx.getPipeline().addFirst(Constants.SSL_HANDLER, sslHandler);
        final ServiceWireFuture future = tlsFuture;
        sslHandler.handshake().addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture handshake) throws Exception {
                if (handshake.isSuccess()) {
                    future.setSuccess();
                } else {
                    future.setFailure(handshake.getCause());
                }
            }
        });
    }
}
