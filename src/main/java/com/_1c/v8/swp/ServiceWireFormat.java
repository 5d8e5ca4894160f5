/*
 * Maps each message type to the order of the fields in its body, reading with parseMessage and
 * writing with formatMessage. The wire carries no field tags, so the two switches must walk each
 * type's fields in the same order. Type codes come from enum ordinals, so reordering or inserting
 * MessageType constants changes the code of every later type on the wire. Helpers for parameters,
 * strings, service ids, endpoint ids and throwables are shared by both directions. Only
 * decodeThrowable needs instance state, the resolver.
 */
package com._1c.v8.swp;

import com._1c.v8.core.IThrowableResolver;
import com._1c.v8.swp.codec.IServiceWireCodec;
import com._1c.v8.swp.codec.IServiceWireCodecFactory;
import com._1c.v8.swp.codec.ServiceWireCodecException;
import com._1c.v8.swp.endpoints.EndpointId;
import com._1c.v8.swp.endpoints.ServiceId;
import com._1c.v8.swp.messages.ConnectAckMessage;
import com._1c.v8.swp.messages.ConnectMessage;
import com._1c.v8.swp.messages.EndpointCloseMessage;
import com._1c.v8.swp.messages.EndpointFailureMessage;
import com._1c.v8.swp.messages.EndpointOpenAckMessage;
import com._1c.v8.swp.messages.EndpointOpenMessage;
import com._1c.v8.swp.messages.KeepAliveMessage;
import com._1c.v8.swp.messages.MessageType;
import com._1c.v8.swp.messages.SaslAbortMessage;
import com._1c.v8.swp.messages.SaslAuthMessage;
import com._1c.v8.swp.messages.SaslChallengeMessage;
import com._1c.v8.swp.messages.SaslFailureMessage;
import com._1c.v8.swp.messages.SaslNegotiateMessage;
import com._1c.v8.swp.messages.SaslSuccessMessage;
import com._1c.v8.swp.messages.StartTlsMessage;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * The bodies of every message but NEGOTIATE and ENDPOINT_MESSAGE, which the netty handlers frame
 * themselves. A type is its ordinal as a short. Maps and arrays are their count plus one, 0 for
 * null, then their items; a map's values travel as strings. A throwable is its class name and
 * message, an endpoint id that may be null is preceded by the size 1, or is the size 0 alone.
 */
public class ServiceWireFormat implements IServiceWireFormat {
    private final IServiceWireCodecFactory codecFactory;
    /**
     * The version is not checked here. An unknown version surfaces as a codec exception from
     * createCodec, on every call.
     */
    private final int codecVersion;
    /**
     * May be null; decodeThrowable then turns every remote throwable into a ServiceWireException.
     */
    private final IThrowableResolver throwableResolver;

    public ServiceWireFormat(IServiceWireCodecFactory codecFactory, int codecVersion,
            IThrowableResolver throwableResolver) {
        this.codecFactory = codecFactory;
        this.codecVersion = codecVersion;
        this.throwableResolver = throwableResolver;
    }

    @Override
    public IServiceWireCodec createCodec() throws ServiceWireCodecException {
        return codecFactory.createCodec(codecVersion);
    }

    @Override
    public MessageType decodeType(ChannelBuffer buffer, IServiceWireCodec codec) throws ServiceWireCodecException {
        short type = codec.decodeShort(buffer);
        MessageType[] types = MessageType.values();
        // The range is checked before indexing, so a corrupt code such as -1 or values().length
        // becomes a codec exception rather than ArrayIndexOutOfBoundsException. Example: the code
        // 2 selects MessageType.values()[2].
        if (type < 0 || type >= types.length) {
            throw new ServiceWireCodecException("unknown message type " + type);
        }
        return types[type];
    }

    @Override
    public void encodeType(ChannelBuffer buffer, IServiceWireCodec codec, MessageType type) {
        // Must mirror decodeType, which reads this short back as an index into
        // MessageType.values().
        codec.encodeShort(buffer, (short) type.ordinal());
    }

    @Override
    public IServiceWireMessage parseMessage(ChannelBuffer buffer, IServiceWireCodec codec, MessageType type)
            throws ServiceWireCodecException {
        // Each case reads fields in the order formatMessage writes them for the same type.
        // START_TLS, KEEP_ALIVE, SASL_SUCCESS and SASL_ABORT read nothing beyond the type code.
        // Any type without a case here fails with a codec exception.
        switch (type) {
        case CONNECT:
            return new ConnectMessage(decodeParameters(buffer, codec));
        case CONNECT_ACK:
            return new ConnectAckMessage(decodeParameters(buffer, codec));
        case START_TLS:
            return new StartTlsMessage();
        case KEEP_ALIVE:
            return new KeepAliveMessage();
        case SASL_NEGOTIATE:
            return new SaslNegotiateMessage(decodeStrings(buffer, codec));
        case SASL_AUTH:
            // Java evaluates constructor arguments left to right, so the mechanism is read before
            // the initial response, which matches the write order.
            return new SaslAuthMessage(codec.decodeString(buffer), codec.decodeBytes(buffer));
        case SASL_CHALLENGE:
            return new SaslChallengeMessage(codec.decodeBytes(buffer));
        case SASL_SUCCESS:
            return new SaslSuccessMessage();
        case SASL_FAILURE:
            return new SaslFailureMessage(decodeThrowable(buffer, codec));
        case SASL_ABORT:
            return new SaslAbortMessage();
        case ENDPOINT_OPEN:
            // The service id comes first, then the parameters; a null service id arrives as a null
            // name string.
            return new EndpointOpenMessage(decodeServiceId(buffer, codec), decodeParameters(buffer, codec));
        case ENDPOINT_OPEN_ACK:
            // The left-to-right argument order reads the service id, then the endpoint id with its
            // presence flag, then the parameters.
            return new EndpointOpenAckMessage(decodeServiceId(buffer, codec), decodeEndpointId(buffer, codec),
                    decodeParameters(buffer, codec));
        case ENDPOINT_CLOSE:
            return new EndpointCloseMessage(decodeEndpointId(buffer, codec));
        case ENDPOINT_FAILURE:
            // The same order as formatMessage: service id, then endpoint id, then the class name
            // and message of the cause.
            return new EndpointFailureMessage(decodeServiceId(buffer, codec), decodeEndpointId(buffer, codec),
                    decodeThrowable(buffer, codec));
        default:
            throw new ServiceWireCodecException("no body format for " + type);
        }
    }

    @Override
    public void formatMessage(ChannelBuffer buffer, IServiceWireCodec codec, IServiceWireMessage message)
            throws ServiceWireCodecException {
        // Each case casts to the class that belongs to the type, so getType must agree with the
        // message's actual class.
        switch (message.getType()) {
        case CONNECT:
            encodeParameters(buffer, codec, ((ConnectMessage) message).getParameters());
            break;
        case CONNECT_ACK:
            encodeParameters(buffer, codec, ((ConnectAckMessage) message).getParameters());
            break;
        // These four types have no body; only the type code from encodeType goes out.
        case START_TLS:
        case KEEP_ALIVE:
        case SASL_SUCCESS:
        case SASL_ABORT:
            break;
        case SASL_NEGOTIATE:
            encodeStrings(buffer, codec, ((SaslNegotiateMessage) message).getMechanisms());
            break;
        case SASL_AUTH:
            SaslAuthMessage auth = (SaslAuthMessage) message;
            codec.encodeString(buffer, auth.getMechanism());
            // A null initial response is written as size 0 and decodes back to null, which is
            // distinct from an empty array of size 1.
            codec.encodeBytes(buffer, auth.getInitialResponse());
            break;
        case SASL_CHALLENGE:
            codec.encodeBytes(buffer, ((SaslChallengeMessage) message).getChallenge());
            break;
        case SASL_FAILURE:
            // A null cause writes two null strings, and decodeThrowable turns these back into
            // null.
            encodeThrowable(buffer, codec, ((SaslFailureMessage) message).getCause());
            break;
        case ENDPOINT_OPEN:
            EndpointOpenMessage open = (EndpointOpenMessage) message;
            encodeServiceId(buffer, codec, open.getServiceId());
            encodeParameters(buffer, codec, open.getParameters());
            break;
        case ENDPOINT_OPEN_ACK:
            EndpointOpenAckMessage ack = (EndpointOpenAckMessage) message;
            encodeServiceId(buffer, codec, ack.getServiceId());
            encodeEndpointId(buffer, codec, ack.getEndpointId());
            encodeParameters(buffer, codec, ack.getParameters());
            break;
        case ENDPOINT_CLOSE:
            encodeEndpointId(buffer, codec, ((EndpointCloseMessage) message).getEndpointId());
            break;
        case ENDPOINT_FAILURE:
            EndpointFailureMessage failure = (EndpointFailureMessage) message;
            encodeServiceId(buffer, codec, failure.getServiceId());
            encodeEndpointId(buffer, codec, failure.getEndpointId());
            encodeThrowable(buffer, codec, failure.getCause());
            break;
        default:
            throw new ServiceWireCodecException("no body format for " + message.getType());
        }
    }

    /**
     * Example: the map {a=1, b=null} writes size 3, then "a", "1", "b" and a null string of size
     * 0. A null map writes size 0 alone, so decodeParameters can tell null from an empty map,
     * which is size 1.
     */
    private static void encodeParameters(ChannelBuffer buffer, IServiceWireCodec codec, Map<String, ?> parameters) {
        // Adding 1L widens before the addition, so a count of Integer.MAX_VALUE cannot wrap to a
        // negative int.
        codec.encodeSize(buffer, parameters == null ? 0 : parameters.size() + 1L);
        if (parameters != null) {
            for (Map.Entry<String, ?> entry : parameters.entrySet()) {
                codec.encodeString(buffer, entry.getKey());
                // Every value goes out as its toString. An Integer 5 therefore returns from
                // decodeParameters as the String "5".
                codec.encodeString(buffer, entry.getValue() == null ? null : entry.getValue().toString());
            }
        }
    }

    private static Map<String, ?> decodeParameters(ChannelBuffer buffer, IServiceWireCodec codec)
            throws ServiceWireCodecException {
        // A LinkedHashMap keeps the wire order of the keys, and a repeated key keeps its last
        // value. Null keys and values decoded from null strings are stored as null.
        long size = codec.decodeSize(buffer);
        if (size == 0) {
            return null;
        }
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        // Runs size - 1 times, so size 3 reads two key and value pairs.
        for (long i = 1; i < size; i++) {
            parameters.put(codec.decodeString(buffer), codec.decodeString(buffer));
        }
        return parameters;
    }

    private static void encodeStrings(ChannelBuffer buffer, IServiceWireCodec codec, String[] strings) {
        codec.encodeSize(buffer, strings == null ? 0 : strings.length + 1L);
        if (strings != null) {
            for (String string : strings) {
                codec.encodeString(buffer, string);
            }
        }
    }

    private static String[] decodeStrings(ChannelBuffer buffer, IServiceWireCodec codec)
            throws ServiceWireCodecException {
        long size = codec.decodeSize(buffer);
        if (size == 0) {
            return null;
        }
        // Each string needs at least one byte for its size, so a count above the readable bytes
        // cannot be met. Checking first keeps a corrupt count from allocating a huge array.
        // compareUnsigned also rejects sizes that are negative as signed longs. Example: size 4
        // with 2 readable bytes gives 3 > 2 and throws. Past this check, size - 1 fits in an int.
        if (Long.compareUnsigned(size - 1, buffer.readableBytes()) > 0) {
            throw new ServiceWireCodecException("count " + (size - 1) + " exceeds the message");
        }
        String[] strings = new String[(int) (size - 1)];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = codec.decodeString(buffer);
        }
        return strings;
    }

    private static void encodeServiceId(ChannelBuffer buffer, IServiceWireCodec codec, ServiceId serviceId) {
        // A service id travels as its name alone; a null id becomes a null string.
        codec.encodeString(buffer, serviceId == null ? null : serviceId.getName());
    }

    private static ServiceId decodeServiceId(ChannelBuffer buffer, IServiceWireCodec codec)
            throws ServiceWireCodecException {
        String name = codec.decodeString(buffer);
        return name == null ? null : new ServiceId(name);
    }

    private static void encodeEndpointId(ChannelBuffer buffer, IServiceWireCodec codec, EndpointId endpointId) {
        // A size of 0 or 1 serves as a presence flag ahead of the codec's fixed-width id.
        codec.encodeSize(buffer, endpointId == null ? 0 : 1);
        if (endpointId != null) {
            codec.encodeEndpointId(buffer, endpointId);
        }
    }

    private static EndpointId decodeEndpointId(ChannelBuffer buffer, IServiceWireCodec codec)
            throws ServiceWireCodecException {
        // Any nonzero size counts as present, not only 1.
        return codec.decodeSize(buffer) == 0 ? null : codec.decodeEndpointId(buffer);
    }

    private static void encodeThrowable(ChannelBuffer buffer, IServiceWireCodec codec, Throwable throwable) {
        // Only the class name and the message travel; the stack trace and any nested cause are
        // dropped. A throwable with a null message is sent with a null string in its place.
        codec.encodeString(buffer, throwable == null ? null : throwable.getClass().getName());
        codec.encodeString(buffer, throwable == null ? null : throwable.getMessage());
    }

    /**
     * The resolver rebuilds the throwable; when there is none, or it does not know the class, the
     * throwable becomes a ServiceWireException with the same message.
     */
    private Throwable decodeThrowable(ChannelBuffer buffer, IServiceWireCodec codec) throws ServiceWireCodecException {
        String className = codec.decodeString(buffer);
        String message = codec.decodeString(buffer);
        // Both strings are read before this test, so the buffer moves past the pair even when it
        // stands for no throwable. A null class name means null, whatever the message.
        if (className == null) {
            return null;
        }
        Throwable throwable = throwableResolver != null ? throwableResolver.resolve(className, message) : null;
        // Example: the class name "x.Y" with the message "m", when the resolver returns null,
        // yields new ServiceWireException("m").
        return throwable != null ? throwable : new ServiceWireException(message);
    }
}
