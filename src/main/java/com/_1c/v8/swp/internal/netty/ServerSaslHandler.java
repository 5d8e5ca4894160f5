/*
 * Runs the server side of a SASL exchange on a netty channel and holds back other service-wire
 * messages until it succeeds. Negotiate requests are answered with the configured mechanisms, an
 * auth request creates and starts a SaslServer, challenge messages continue it, and an abort
 * disposes of it. The current SaslServer is the only state these steps share: it is set on auth,
 * read on challenge and at the gate, and cleared on abort, failure or disconnect. Success, failure
 * and cleanup are also sent upstream as SaslEvent events.
 */
package com._1c.v8.swp.internal.netty;

import com._1c.v8.core.security.SaslProperties;
import com._1c.v8.swp.IServiceWireMessage;
import com._1c.v8.swp.ServiceWireAccessException;
import com._1c.v8.swp.messages.SaslAuthMessage;
import com._1c.v8.swp.messages.SaslChallengeMessage;
import com._1c.v8.swp.messages.SaslFailureMessage;
import com._1c.v8.swp.messages.SaslNegotiateMessage;
import com._1c.v8.swp.messages.SaslSuccessMessage;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.sasl.Sasl;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;

import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;

public class ServerSaslHandler extends SimpleChannelHandler
{
    private static final Logger LOGGER = Logger.getLogger(ServerSaslHandler.class.getName());

    /**
     * Supplies the mechanism list, the per-mechanism parameters and callback handler, and the
     * server name passed to Sasl.createSaslServer.
     */
    private final SaslProperties properties;

    /**
     * Null until an auth request creates a server, and again after cleanup; each method that reads
     * it copies it into a local first, so a check and the use after it see the same instance.
     */
    private volatile SaslServer saslServer;

    public ServerSaslHandler(SaslProperties properties)
    {
        this.properties = properties;
    }

    @Override
    public void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception
    {
        // Any server is disposed and the cleanup event fired before the disconnect is passed on,
        // so upstream handlers see the cleanup first.
        cleanup(ctx);
        super.channelDisconnected(ctx, e);
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception
    {
        if (!(e.getMessage() instanceof IServiceWireMessage)) {
            super.messageReceived(ctx, e);
            return;
        }

        IServiceWireMessage msg = (IServiceWireMessage)e.getMessage();
        switch (msg.getType())
        {
        case SASL_NEGOTIATE:
            negotiateRequest(ctx, e.getFuture());
            break;
        case SASL_AUTH:
            authenticateRequest(ctx, e.getFuture(), (SaslAuthMessage)msg);
            break;
        case SASL_CHALLENGE:
            challengeRequest(ctx, e.getFuture(), (SaslChallengeMessage)msg);
            break;
        case SASL_ABORT:
            abortRequest(ctx);
            break;
        // Any other service-wire message goes upstream only once a server exists and has
        // completed; otherwise an access-denied failure is written back and the message is
        // dropped, while the channel stays open.
        default:
            SaslServer saslServer = this.saslServer;
            if (saslServer != null && saslServer.isComplete())
                super.messageReceived(ctx, e);
            else
                Channels.write(ctx, e.getFuture(),
                    new SaslFailureMessage(new ServiceWireAccessException("access denied")));
        }
    }

    private void cleanup(ChannelHandlerContext ctx)
    {
        cleanupSasl();
        fireSaslCleanupEvent(ctx);
    }

    /**
     * SaslException from dispose is logged, not thrown, and the field is cleared whether or not
     * dispose succeeded.
     */
    private void cleanupSasl()
    {
        SaslServer saslServer = this.saslServer;
        if (saslServer != null) {
            try
            {
                saslServer.dispose();
            } catch (SaslException e)
            {
                LOGGER.log(Level.SEVERE, "cleanup authentication error", e);
            }
        }
        this.saslServer = null;
    }

    /**
     * The server is dropped first so no later message passes the gate, then the failure reply is
     * written, the failure event goes upstream, and the channel is closed.
     */
    private void authenticationFailure(ChannelHandlerContext ctx, ChannelFuture future, Throwable cause)
    {
        cleanupSasl();
        Channels.write(ctx, future, new SaslFailureMessage(cause));
        fireSaslFailureEvent(ctx, cause);
        ctx.getChannel().close();
    }

    private void negotiateRequest(ChannelHandlerContext ctx, ChannelFuture future)
    {
        Channels.write(ctx, future, new SaslNegotiateMessage(properties.getMechanisms()));
    }

    private void authenticateRequest(ChannelHandlerContext ctx, ChannelFuture future, SaslAuthMessage msg)
    {
        // A null result means the mechanism is not configured, which fails the connection before
        // any SaslServer is made.
        SaslProperties.Attributes attributes = properties.getAttributes(msg.getMechanism());
        if (attributes == null)
        {
            ServiceWireAccessException cause = new ServiceWireAccessException("unsupported SASL mechanism");
            authenticationFailure(ctx, future, cause);
            return;
        }

        try
        {
            // The JDK returns null when no installed provider supports the mechanism, which is
            // handled just below.
            SaslServer saslServer = Sasl.createSaslServer(msg.getMechanism(), "swp", properties.getServerName(),
                    attributes.getParameters(), attributes.getCallbackHandler());
            if (saslServer == null)
            {
                ServiceWireAccessException cause = new ServiceWireAccessException("unsupported SASL mechanism");
                authenticationFailure(ctx, future, cause);
                return;
            }

            // An earlier server is disposed only once the new one exists, so a repeated auth
            // restarts authentication; this also fires the cleanup event.
            cleanup(ctx);
            this.saslServer = saslServer;

            // Single-round mechanisms complete here and get a success reply at once, then the
            // success event goes upstream. Others get the challenge bytes and continue with
            // SASL_CHALLENGE.
            byte[] response = saslServer.evaluateResponse(msg.getInitialResponse());
            if (!saslServer.isComplete())
                Channels.write(ctx, future, new SaslChallengeMessage(response));
            else
            {
                Channels.write(ctx, future, new SaslSuccessMessage());
                fireSaslSuccessEvent(ctx);
            }
        }
        catch (SaslException e)
        {
            authenticationFailure(ctx, future, new ServiceWireAccessException(e));
        }
    }

    private void challengeRequest(ChannelHandlerContext ctx, ChannelFuture future, SaslChallengeMessage msg)
    {
        SaslServer saslServer = this.saslServer;
        // A challenge with no running exchange, or after it has completed, fails and closes the
        // channel.
        if (saslServer == null || saslServer.isComplete())
        {
            ServiceWireAccessException cause = new ServiceWireAccessException("unexpected challenge");
            authenticationFailure(ctx, future, cause);
            return;
        }

        try
        {
            byte[] challenge = saslServer.evaluateResponse(msg.getChallenge());
            if (!saslServer.isComplete())
                Channels.write(ctx, future, new SaslChallengeMessage(challenge));
            else
            {
                // The final bytes, such as DIGEST-MD5's rspauth, go as a challenge that completes
                // the client, then the success reply; both are written before the success event
                // goes upstream.
                if (challenge != null)
                    Channels.write(ctx, Channels.future(ctx.getChannel()), new SaslChallengeMessage(challenge));
                Channels.write(ctx, future, new SaslSuccessMessage());
                fireSaslSuccessEvent(ctx);
            }
        }
        catch (SaslException e)
        {
            authenticationFailure(ctx, future, e);
        }
    }

    /**
     * Writes no reply and leaves the channel open, so a new auth may follow.
     */
    private void abortRequest(ChannelHandlerContext ctx)
    {
        cleanup(ctx);
    }

    /**
     * Events start at this handler's context, so only handlers above it in the pipeline see them.
     */
    private void fireSaslSuccessEvent(ChannelHandlerContext ctx)
    {
        ctx.sendUpstream(SaslEvent.success(ctx.getChannel()));
    }

    private void fireSaslCleanupEvent(ChannelHandlerContext ctx)
    {
        ctx.sendUpstream(SaslEvent.cleanup(ctx.getChannel()));
    }

    private void fireSaslFailureEvent(ChannelHandlerContext ctx, Throwable cause)
    {
        ctx.sendUpstream(SaslEvent.failure(ctx.getChannel(), cause));
    }
}
