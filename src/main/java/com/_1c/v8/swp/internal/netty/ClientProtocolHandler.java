package com._1c.v8.swp.internal.netty;

import com._1c.v8.swp.IServiceWireConnection;
import com._1c.v8.swp.IServiceWireFuture;
import com._1c.v8.swp.IServiceWireMessage;
import com._1c.v8.swp.ProtocolConstants;
import com._1c.v8.swp.ServiceWireConnectionException;
import com._1c.v8.swp.ServiceWireFuture;
import com._1c.v8.swp.messages.ConnectMessage;
import com._1c.v8.swp.messages.NegotiateMessage;

import java.nio.channels.ClosedChannelException;
import java.util.Map;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.util.Timer;

/**
 * The client's side of ServerProtocolHandler: the handshake.
 */
public class ClientProtocolHandler extends SimpleLifeCycleAwareChannelHandler {
    private final Timer timer;
    private final Map<String, ?> parameters;
    private volatile ServiceWireFuture handshakeFuture;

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
        channel.write(new ConnectMessage(parameters));
        return future;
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
            handshakeFuture.setSuccess();
            break;
        default:
            super.messageReceived(ctx, e);
            break;
        }
    }

    @Override
    public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
        ServiceWireFuture future = handshakeFuture;
        if (future != null) {
            future.setFailure(new ServiceWireConnectionException(new ClosedChannelException()));
        }
        super.channelClosed(ctx, e);
    }
}
