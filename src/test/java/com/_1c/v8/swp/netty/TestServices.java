/*
 * Supplies the loopback server's service registry: one service that answers each text with its
 * upper-case form. Each createRegistry call makes a fresh Registry with its own id counter and
 * endpoint map, so ids start from 1 in every registry. Every registry from one factory adds to the
 * same closed queue. TextFormat turns UTF-8 bytes into Text messages and back, and dispatchMessage
 * upper-cases them.
 */
package com._1c.v8.swp.netty;

import com._1c.v8.swp.ServiceWireException;
import com._1c.v8.swp.codec.IServiceWireCodec;
import com._1c.v8.swp.endpoints.EndpointId;
import com._1c.v8.swp.endpoints.IServiceWireEndpointFormat;
import com._1c.v8.swp.endpoints.IServiceWireEndpointMessage;
import com._1c.v8.swp.endpoints.IServiceWireHandlerRegistry;
import com._1c.v8.swp.endpoints.IServiceWireHandlerRegistryFactory;
import com._1c.v8.swp.endpoints.ServiceId;
import com._1c.v8.swp.endpoints.ServiceWireEndpointException;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

/**
 * The application's services for the tests and the example: one service, "upper", that answers
 * each text with the text in upper case. Endpoint ids are handed out from 1 on each connection.
 */
public class TestServices implements IServiceWireHandlerRegistryFactory {
    /**
     * The only service id that openEndpoint accepts.
     */
    public static final ServiceId UPPER = new ServiceId("upper");
    /**
     * A single stateless format instance that every endpoint of every registry shares.
     */
    public static final IServiceWireEndpointFormat TEXT_FORMAT = new TextFormat();

    /** The endpoints that closeEndpoint closed, on any connection. */
    public final BlockingQueue<EndpointId> closed = new LinkedBlockingQueue<EndpointId>();

    @Override
    public IServiceWireHandlerRegistry createRegistry() {
        // Registry is an inner class, so each new registry records closed endpoints in this
        // factory's closed queue.
        return new Registry();
    }

    public static final class Text implements IServiceWireEndpointMessage {
        public final String text;

        public Text(String text) {
            this.text = text;
        }
    }

    private static final class TextFormat implements IServiceWireEndpointFormat {
        @Override
        public IServiceWireEndpointMessage parseMessage(ChannelBuffer buffer) {
            return new Text(buffer.toString(StandardCharsets.UTF_8));
        }

        @Override
        public ChannelBuffer formatMessage(IServiceWireEndpointMessage message) {
            // Casts to Text, so a message of any other type fails here with ClassCastException.
            return ChannelBuffers.copiedBuffer(((Text) message).text, StandardCharsets.UTF_8);
        }
    }

    private final class Registry implements IServiceWireHandlerRegistry {
        /**
         * Maps each open endpoint id to its service; an entry is removed when its endpoint closes.
         */
        private final Map<EndpointId, ServiceId> endpoints = new ConcurrentHashMap<EndpointId, ServiceId>();
        private final AtomicInteger lastId = new AtomicInteger();

        @Override
        public EndpointId openEndpoint(ServiceId serviceId, IServiceWireCodec codec) throws ServiceWireException {
            // An unknown service is rejected before the counter moves, so ids stay dense: opening
            // upper, then an unknown service, then upper again gives 1 and 2.
            if (!UPPER.equals(serviceId)) {
                throw new ServiceWireEndpointException("unknown service " + serviceId);
            }
            EndpointId endpointId = new EndpointId(lastId.incrementAndGet());
            endpoints.put(endpointId, serviceId);
            return endpointId;
        }

        @Override
        public ServiceId getServiceId(EndpointId endpointId) {
            // Returns null for an id that was never opened or is already closed.
            return endpoints.get(endpointId);
        }

        @Override
        public IServiceWireEndpointFormat getServiceFormat(EndpointId endpointId) {
            // Returns the same format for any id, including one that is unknown or closed.
            return TEXT_FORMAT;
        }

        @Override
        public IServiceWireEndpointMessage dispatchMessage(EndpointId endpointId, IServiceWireEndpointMessage message) {
            // The endpoint id plays no part: "one" comes back as "ONE" on every endpoint.
            return new Text(((Text) message).text.toUpperCase());
        }

        @Override
        public void closeEndpoint(EndpointId endpointId) {
            endpoints.remove(endpointId);
            // Recorded so tests can take the closed ids from the queue; closeAll clears the map
            // without adding anything here.
            closed.add(endpointId);
        }

        @Override
        public void closeAll() {
            endpoints.clear();
        }
    }
}
