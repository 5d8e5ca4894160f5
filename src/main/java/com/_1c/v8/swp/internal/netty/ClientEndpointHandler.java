/*
 * Opens endpoints on the server and sends their messages, matching each answer to a pending
 * request through one FIFO queue. openEndpoint and Endpoint.send both go through write, which
 * enqueues a Request and writes the wire message under the handler's lock; messageReceived polls
 * the oldest request for each open ack, endpoint message or failure and completes its future in
 * answer. An open ack fills in the Endpoint's id and compression before its future succeeds, and
 * later sends deflate with that compression. A SASL failure or a channel close fails every request
 * still queued.
 */
package com._1c.v8.swp.internal.netty;

import com._1c.v8.swp.IServiceWireConnection;
import com._1c.v8.swp.IServiceWireFuture;
import com._1c.v8.swp.IServiceWireMessage;
import com._1c.v8.swp.ServiceWireConnectionException;
import com._1c.v8.swp.ServiceWireFuture;
import com._1c.v8.swp.compression.ICompressionSupport;
import com._1c.v8.swp.compression.ICompressionSupportFactory;
import com._1c.v8.swp.endpoints.EndpointId;
import com._1c.v8.swp.endpoints.IServiceWireEndpoint;
import com._1c.v8.swp.endpoints.IServiceWireEndpointFormat;
import com._1c.v8.swp.endpoints.IServiceWireEndpointMessage;
import com._1c.v8.swp.endpoints.ServiceId;
import com._1c.v8.swp.messages.EndpointCloseMessage;
import com._1c.v8.swp.messages.EndpointFailureMessage;
import com._1c.v8.swp.messages.EndpointOpenAckMessage;
import com._1c.v8.swp.messages.EndpointOpenMessage;

import java.nio.channels.ClosedChannelException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelEvent;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.MessageEvent;

/**
 * The client's side of ServerEndpointHandler. The server answers each open and each message in the
 * order they came, with an ack, a reply or a failure, so answers are matched to the pending
 * requests in the order these were written. A close gets no answer.
 */
public class ClientEndpointHandler extends SimpleLifeCycleAwareChannelHandler {
    private static final Logger LOGGER = Logger.getLogger(ClientEndpointHandler.class.getName());

    private final ICompressionSupportFactory compressionFactory;
    /**
     * Pending requests, oldest first; guarded by this handler's monitor, since callers' threads
     * add and the I/O thread polls.
     */
    private final Queue<Request> requests = new ArrayDeque<Request>();

    public ClientEndpointHandler(ICompressionSupportFactory compressionFactory) {
        this.compressionFactory = compressionFactory;
    }

    public IServiceWireFuture openEndpoint(IServiceWireConnection connection, ServiceId serviceId,
            IServiceWireEndpointFormat format, Map<String, ?> parameters) {
        // The Endpoint has no id or compression yet; both come from the open ack, and its future's
        // result is this Endpoint.
        Endpoint endpoint = new Endpoint(connection, format);
        return write(new Request(endpoint), new EndpointOpenMessage(serviceId, parameters));
    }

    @Override
    public void handleUpstream(ChannelHandlerContext ctx, ChannelEvent e) throws Exception {
        // A SASL failure, such as the server's "access denied", fails every pending request.
        if (e instanceof SaslEvent) {
            SaslEvent sasl = (SaslEvent) e;
            // SASL events of other types are neither handled nor passed upstream here.
            if (sasl.getType() == SaslEvent.EventType.FAILURE) {
                failAll(sasl.getCause());
            }
        } else {
            super.handleUpstream(ctx, e);
        }
    }

    @Override
    public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
        // Each future still waiting fails with a ServiceWireConnectionException wrapping
        // ClosedChannelException before the close event moves on.
        failAll(new ServiceWireConnectionException(new ClosedChannelException()));
        super.channelClosed(ctx, e);
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
        // Anything that is not a wire message passes on unchanged.
        if (!(e.getMessage() instanceof IServiceWireMessage)) {
            super.messageReceived(ctx, e);
            return;
        }

        IServiceWireMessage msg = (IServiceWireMessage) e.getMessage();
        switch (msg.getType()) {
        case ENDPOINT_OPEN_ACK:
        case ENDPOINT_MESSAGE:
        case ENDPOINT_FAILURE:
            Request request;
            synchronized (this) {
                // Polled under the same lock write holds, so a request is never taken before it is
                // fully queued.
                request = requests.poll();
            }
            if (request == null) {
                // An answer with an empty queue is logged and dropped; no future changes.
                LOGGER.log(Level.WARNING, "unexpected message " + msg); //$NON-NLS-1$
            } else {
                answer(request, msg);
            }
            break;
        // Other wire message types are dropped here, as in ServerEndpointHandler.
        default:
        }
    }

    /**
     * Any exception from inflating or parsing fails only this request's future; the queue has
     * already moved past it.
     */
    private void answer(Request request, IServiceWireMessage msg) {
        Endpoint endpoint = request.endpoint;
        try {
            switch (msg.getType()) {
            case ENDPOINT_OPEN_ACK:
                // Compression is on only when the server accepted the encoding and echoed it back.
                EndpointOpenAckMessage ack = (EndpointOpenAckMessage) msg;
                Object encoding = ack.getParameters() != null ? ack.getParameters().get("endpoint.encoding") : null;
                // A missing parameter, a non-string value or an encoding the factory returns null
                // for all leave compression off.
                endpoint.compression = encoding instanceof String
                        ? compressionFactory.createCompression((String) encoding) : null;
                // Set before setSuccess, so a listener on the open future gets an endpoint it can
                // send on at once.
                endpoint.endpointId = ack.getEndpointId();
                request.future.setSuccess(endpoint);
                break;
            case ENDPOINT_MESSAGE:
                EndpointMessage reply = (EndpointMessage) msg;
                ChannelBuffer body = reply.getPayload();
                // Bit 0 of the format flags marks a deflated payload, as on the server.
                if ((reply.getFormat() & 1) != 0 && endpoint.compression != null) {
                    // With format 3 bit 0 is set and the payload is inflated; with format 2 it
                    // goes to the parser as received. A set bit with compression off also passes
                    // the raw payload on.
                    body = endpoint.compression.getInflater().inflateBuffer(body);
                }
                request.future.setSuccess(endpoint.format.parseMessage(body));
                break;
            default:
                // Only ENDPOINT_FAILURE reaches here, since messageReceived routes no other type
                // to answer.
                request.future.setFailure(((EndpointFailureMessage) msg).getCause());
            }
        } catch (Exception e) {
            request.future.setFailure(e);
        }
    }

    /**
     * The request is queued and written under one lock, so the queue keeps the order of the wire. A
     * write that fails takes its request out again.
     */
    private synchronized IServiceWireFuture write(final Request request, IServiceWireMessage msg) {
        // Queued before the write starts, so the queue order always equals the order on the wire.
        requests.add(request);
        context.getChannel().write(msg).addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture future) throws Exception {
                if (!future.isSuccess()) {
                    synchronized (ClientEndpointHandler.this) {
                        // Request does not override equals, so remove takes out this exact
                        // instance even when several share an endpoint.
                        requests.remove(request);
                    }
                    request.future.setFailure(new ServiceWireConnectionException(future.getCause()));
                }
            }
        });
        return request.future;
    }

    private void failAll(Throwable cause) {
        List<Request> failed;
        synchronized (this) {
            // The queue is copied and cleared under the lock, and the futures fail afterwards,
            // outside it, so their listeners run without the lock held.
            failed = new ArrayList<Request>(requests);
            requests.clear();
        }
        for (Request request : failed) {
            request.future.setFailure(cause);
        }
    }

    private static final class Request {
        final Endpoint endpoint;
        final ServiceWireFuture future;

        Request(Endpoint endpoint) {
            this.endpoint = endpoint;
            // The future is bound to the endpoint's connection, so every request of one endpoint
            // reports the same connection.
            this.future = new ServiceWireFuture(endpoint.connection, false);
        }
    }

    /**
     * Non-static so send and close can write through the handler's context and queue.
     */
    private final class Endpoint implements IServiceWireEndpoint {
        final IServiceWireConnection connection;
        final IServiceWireEndpointFormat format;
        // Set by the open ack before the open future completes.
        volatile EndpointId endpointId;
        volatile ICompressionSupport compression;

        Endpoint(IServiceWireConnection connection, IServiceWireEndpointFormat format) {
            this.connection = connection;
            this.format = format;
        }

        @Override
        public IServiceWireFuture send(IServiceWireEndpointMessage message) {
            Request request = new Request(this);
            try {
                // Flags start at 0, and bit 0 is set only when the body is deflated.
                short flags = 0;
                // Formatting or deflating errors return an already failed future; nothing is
                // queued or written.
                ChannelBuffer body = format.formatMessage(message);
                if (compression != null) {
                    body = compression.getDeflater().deflateBuffer(body);
                    flags |= 1;
                }
                // The id is the one the open ack set; the flags carry the compression bit the
                // server checks.
                return write(request, new EndpointMessage(endpointId, flags, body));
            } catch (Exception e) {
                request.future.setFailure(e);
                return request.future;
            }
        }

        @Override
        public void close() {
            // No Request is queued, so the answers to later requests still line up with the queue.
            context.getChannel().write(new EndpointCloseMessage(endpointId));
        }
    }
}
