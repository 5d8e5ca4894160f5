/*
 * Runs the client side of a SASL exchange on a Netty channel and tracks it in two shared fields,
 * saslClient and saslFuture. authenticate must come first: it builds a javax.security.sasl client,
 * sends SASL_AUTH with any initial response and returns the future the exchange settles. Incoming
 * challenges are evaluated and answered, and the server's success or failure settles that future;
 * each outcome also goes upstream as a SaslEvent. While a client exists but is not complete, other
 * inbound messages raise an access failure and other outbound writes are failed instead of sent.
 */
package com._1c.v8.swp.internal.netty;

import com._1c.v8.swp.IServiceWireConnection;
import com._1c.v8.swp.IServiceWireFuture;
import com._1c.v8.swp.IServiceWireFutureListener;
import com._1c.v8.swp.IServiceWireMessage;
import com._1c.v8.swp.ServiceWireAccessException;
import com._1c.v8.swp.ServiceWireConnectionException;
import com._1c.v8.swp.ServiceWireFuture;
import com._1c.v8.swp.messages.MessageType;
import com._1c.v8.swp.messages.SaslAbortMessage;
import com._1c.v8.swp.messages.SaslAuthMessage;
import com._1c.v8.swp.messages.SaslChallengeMessage;
import com._1c.v8.swp.messages.SaslFailureMessage;

import java.nio.channels.ClosedChannelException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.callback.CallbackHandler;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslException;

import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.MessageEvent;

public class ClientSaslHandler extends SimpleLifeCycleAwareChannelHandler {

	private static final Logger LOGGER = Logger.getLogger(ClientSaslHandler.class
			.getName());

	/**
	 * Null before authenticate and after cleanup or failure; volatile so a thread calling
	 * authenticate and the I/O thread see the same value.
	 */
	private volatile SaslClient saslClient;
	/**
	 * A non-null value marks a started exchange; failure leaves it set, so authenticate keeps
	 * returning the failed future until cleanup clears it.
	 */
	private volatile IServiceWireFuture saslFuture;

	@Override
	public void channelDisconnected(ChannelHandlerContext ctx,
			ChannelStateEvent e) throws Exception {
		// Cleanup runs before the event passes on, so a pending authentication future is cancelled
		// when the link drops.
		cleanup(ctx);
		super.channelDisconnected(ctx, e);
	}

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e)
			throws Exception {
		if (!(e.getMessage() instanceof IServiceWireMessage)) {
			super.messageReceived(ctx, e);
			return;
		}
		IServiceWireMessage msg = (IServiceWireMessage) e.getMessage();
		switch (msg.getType()) {
		case SASL_CHALLENGE:
			// SASL messages that arrive after the exchange is complete are logged and dropped, not
			// passed on.
			if (!isComplete()) {
				challengeResponse(ctx, e.getFuture(),
						(SaslChallengeMessage) msg);
			} else {
				if (LOGGER.isLoggable(Level.WARNING)) {
					LOGGER.log(Level.WARNING, "unexpected message " + msg); //$NON-NLS-1$
				}
			}
			break;
		case SASL_SUCCESS:
			if (!isComplete()) {
				success(ctx);
			} else {
				if (LOGGER.isLoggable(Level.WARNING)) {
					LOGGER.log(Level.WARNING, "unexpected message " + msg); //$NON-NLS-1$
				}
			}
			break;
		case SASL_FAILURE:
			if (!isComplete()) {
				failureResponse(ctx, (SaslFailureMessage) msg);
			} else {
				if (LOGGER.isLoggable(Level.WARNING)) {
					LOGGER.log(Level.WARNING, "unexpected message " + msg); //$NON-NLS-1$
				}
			}
			break;
		default:
			// Mid-exchange, any other inbound message is dropped and an access failure goes
			// upstream instead; before authenticate or once the client completes, it passes on
			// unchanged.
			if (isInProcess()) {
				fireSaslFailureEvent(ctx, new ServiceWireAccessException(
						"unauthenticated access")); //$NON-NLS-1$
			} else {
				super.messageReceived(ctx, e);
			}
			break;
		}
	}

	@Override
	public void writeRequested(ChannelHandlerContext ctx, MessageEvent e)
			throws Exception {
		if (!(e.getMessage() instanceof IServiceWireMessage)) {
			super.writeRequested(ctx, e);
			return;
		}
		IServiceWireMessage msg = (IServiceWireMessage) e.getMessage();
		switch (msg.getType()) {
		// Handshake, SASL control and keep-alive messages always go out, even while authentication
		// is pending.
		case NEGOTIATE:
		case CONNECT:
		case START_TLS:
		case SASL_AUTH:
		case SASL_NEGOTIATE:
		case SASL_CHALLENGE:
		case SASL_ABORT:
		case KEEP_ALIVE:
			if (msg.getType() == MessageType.SASL_ABORT) {
				// Disposes the client and cancels the future before the abort itself is written.
				cleanup(ctx);
			}
			super.writeRequested(ctx, e);
			break;
		default:
			if (!isInProcess()) {
				super.writeRequested(ctx, e);
			} else {
				ServiceWireAccessException aex = new ServiceWireAccessException(
						"unauthenticated access"); //$NON-NLS-1$
				if (LOGGER.isLoggable(Level.WARNING)) {
					LOGGER.log(Level.WARNING, "unauthenticated access " //$NON-NLS-1$
							+ msg.toString(), aex);
				}
				fireSaslFailureEvent(ctx, aex);
				// The writer's own future fails with the same exception, and the message is never
				// passed downstream.
				e.getFuture().setFailure(aex);
			}
			break;
		}
	}

	public IServiceWireFuture authenticate(final IServiceWireConnection wireConnection,
			String[] mechs, final String authorization,
			String serverName, Map<String, ?> props,
			CallbackHandler cbHandler) {
		// A repeat call while an exchange is pending or has failed returns that same future and
		// ignores its new arguments.
		IServiceWireFuture theFuture = saslFuture;
		if (theFuture != null) {
			// already in process
			return theFuture;
		}
		final ChannelHandlerContext ctx = this.context;
		final IServiceWireFuture authFuture = saslFuture = new ServiceWireFuture(wireConnection, true);
		// A caller cancelling the returned future causes SASL_ABORT to be written while the
		// channel is connected; that write passes through writeRequested, which runs cleanup.
		authFuture.addListener(new IServiceWireFutureListener() {
			@Override
			public void operationComplete(IServiceWireFuture future)
					throws Exception {
				if (future.isCancelled() && ctx.getChannel().isConnected()) {
					ctx.getChannel().write(new SaslAbortMessage());
				}
			}
		});
		try {
			saslClient = Sasl.createSaslClient(mechs, authorization, "swp", //$NON-NLS-1$
					serverName, props, cbHandler);
			// A null client means no installed provider offers any of the mechanisms.
			if (saslClient == null) {
				throw new SaslException("unsupported SASL mechanism"); //$NON-NLS-1$
			}
			// A mechanism with an initial response, such as PLAIN, evaluates an empty challenge;
			// any other mechanism sends an empty byte array.
			byte[] response = saslClient.hasInitialResponse() ? saslClient
					.evaluateChallenge(new byte[0]) : new byte[0];
			// If the channel is not connected, nothing is written and the future fails.
			if (ctx.getChannel().isConnected()) {
				ChannelFuture chFuture = ctx.getChannel().write(
						new SaslAuthMessage(saslClient.getMechanismName(),
								response));
				// A cancelled or failed write cancels or fails the authentication; a successful
				// write leaves it pending until the server answers.
				chFuture.addListener(new ChannelFutureListener() {
					@Override
					public void operationComplete(ChannelFuture future)
							throws Exception {
						if (future.isCancelled()) {
							authFuture.cancel();
						} else if (!future.isSuccess()) {
							authFuture.setFailure(future.getCause());
						}
					}
				});
			} else {
				failure(ctx, new ServiceWireConnectionException(new ClosedChannelException()));
			}
		} catch (SaslException e) {
			// A SaslException from creating the client or from the first evaluation becomes an
			// access failure, which also closes the channel.
			failure(ctx, new ServiceWireAccessException(e));
		}
		return authFuture;
	}

	/**
	 * A client that completed on its own last response, as CRAM-MD5 and PLAIN do, still waits for
	 * the server's success or failure.
	 */
	private boolean isComplete() {
		// A null client, as before authenticate or after cleanup, counts as not complete.
		SaslClient sc = saslClient;
		IServiceWireFuture future = saslFuture;
		if (sc != null && sc.isComplete() && (future == null || future.isDone())) {
			return true;
		}
		return false;
	}

	/**
	 * True from client creation until the client reports completion; after failure or cleanup the
	 * client is null, so this is false.
	 */
	private boolean isInProcess() {
		SaslClient sc = saslClient;
		if (sc != null && !sc.isComplete()) {
			return true;
		}
		return false;
	}

	private void cleanup(ChannelHandlerContext ctx) {
		SaslClient sc = saslClient;
		// The field is cleared before disposal so that no other check sees a client that is being
		// disposed.
		saslClient = null;
		if (sc != null) {
			try {
				// dispose to clean resources
				sc.dispose();
			} catch (SaslException e) {
				if (LOGGER.isLoggable(Level.SEVERE)) {
					LOGGER.log(Level.SEVERE, "cleanup authentication error", e); //$NON-NLS-1$
				}
			}
		}
		IServiceWireFuture future = saslFuture;
		if (future != null) {
			future.cancel();
		}
		saslFuture = null;
		// The cleanup event goes upstream even when no exchange was started.
		fireSaslCleanupEvent(ctx);
	}

	private void failure(ChannelHandlerContext ctx, Throwable cause) {
		SaslClient sc = saslClient;
		saslClient = null;
		if (sc != null) {
			try {
				// dispose to clean resources
				sc.dispose();
			} catch (SaslException e) {
				if (LOGGER.isLoggable(Level.SEVERE)) {
					LOGGER.log(Level.SEVERE, "cleanup authentication error", e); //$NON-NLS-1$
				}
			}
		}
		IServiceWireFuture future = saslFuture;
		if (future != null) {
			future.setFailure(cause);
		}
		// Order: cleanup event, then failure event, then channel close.
		fireSaslCleanupEvent(ctx);
		fireSaslFailureEvent(ctx, cause);
		ctx.getChannel().close();
	}

	private void success(ChannelHandlerContext ctx) {
		SaslClient sc = saslClient;
		// The client stays set, so once it is complete and the future is done, later SASL messages
		// are logged as unexpected.
		if (sc == null) {
			throw new IllegalStateException("SASL client must exist"); //$NON-NLS-1$
		}
		IServiceWireFuture future = saslFuture;
		if (future != null) {
			future.setSuccess();
		}
		fireSaslSuccessEvent(ctx);
	}

	private void challengeResponse(final ChannelHandlerContext ctx,
			ChannelFuture chFuture, SaslChallengeMessage inputMsg) {
		SaslClient sc = saslClient;
		if (sc == null) {
			throw new IllegalStateException("SASL client must exist"); //$NON-NLS-1$
		}
		try {
			byte[] challengeResponse = sc.evaluateChallenge(inputMsg
					.getChallenge());
			// If this challenge completes the client with nothing left to send, as the server's
			// final bytes do in DIGEST-MD5, success is signalled and no response is sent.
			if (!sc.isComplete() || challengeResponse != null) {
				// The reply is written with the inbound event's future.
				Channels.write(ctx, chFuture,
						new SaslChallengeMessage(challengeResponse));
			} else {
				success(ctx);
			}
		} catch (SaslException e) {
			failure(ctx, new ServiceWireAccessException(e));
		}
	}

	private void failureResponse(ChannelHandlerContext ctx,
			SaslFailureMessage inputMsg) {
		// The cause the server sent becomes the future's failure, and the channel is closed.
		failure(ctx, inputMsg.getCause());
	}

	private void fireSaslSuccessEvent(ChannelHandlerContext ctx) {
		ctx.sendUpstream(SaslEvent.success(ctx.getChannel()));
	}

	private void fireSaslCleanupEvent(ChannelHandlerContext ctx) {
		ctx.sendUpstream(SaslEvent.cleanup(ctx.getChannel()));
	}

	private void fireSaslFailureEvent(ChannelHandlerContext ctx, Throwable cause) {
		ctx.sendUpstream(SaslEvent.failure(ctx.getChannel(), cause));
	}

}
