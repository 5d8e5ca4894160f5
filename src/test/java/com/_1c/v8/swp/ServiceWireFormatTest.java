/*
 * Checks that the wire format round-trips a list of messages through one codec, including null
 * maps, empty values, byte arrays and exceptions. For each message the type is encoded and the
 * body formatted into one growing buffer, and then both are parsed back in the same order. The
 * declared fields of the sent and parsed objects are compared one by one by reflection, and the
 * buffer must be fully consumed. The test ends by asking the codec factory for a version one past
 * the current one, which must be rejected.
 */
package com._1c.v8.swp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com._1c.v8.swp.codec.IServiceWireCodec;
import com._1c.v8.swp.codec.ServiceWireCodecException;
import com._1c.v8.swp.codec.ServiceWireCodecFactory;
import com._1c.v8.swp.endpoints.EndpointId;
import com._1c.v8.swp.endpoints.ServiceId;
import com._1c.v8.swp.messages.ConnectAckMessage;
import com._1c.v8.swp.messages.ConnectMessage;
import com._1c.v8.swp.messages.EndpointCloseMessage;
import com._1c.v8.swp.messages.EndpointFailureMessage;
import com._1c.v8.swp.messages.EndpointOpenAckMessage;
import com._1c.v8.swp.messages.EndpointOpenMessage;
import com._1c.v8.swp.messages.KeepAliveMessage;
import com._1c.v8.swp.messages.SaslAbortMessage;
import com._1c.v8.swp.messages.SaslAuthMessage;
import com._1c.v8.swp.messages.SaslChallengeMessage;
import com._1c.v8.swp.messages.SaslFailureMessage;
import com._1c.v8.swp.messages.SaslNegotiateMessage;
import com._1c.v8.swp.messages.SaslSuccessMessage;
import com._1c.v8.swp.messages.StartTlsMessage;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.junit.Test;

public class ServiceWireFormatTest {

    @Test
    public void everyMessageComesBackEqualWithTheOneCodec() throws Exception {
        // The format is built for the current protocol and codec versions, and one codec instance
        // serves every message in the loop.
        IServiceWireFormat format = new ServiceWireFormatFactory(new ServiceWireCodecFactory(), null)
                .createFormat(ProtocolConstants.PROTOCOL_VERSION, ProtocolConstants.CODEC_VERSION);
        IServiceWireCodec codec = format.createCodec();
        // A LinkedHashMap keeps insertion order, and the null value and the non-ASCII key cover
        // cases that a plain ASCII map would not.
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        parameters.put("keep_alive.timeout", "30");
        parameters.put("\u0438\u043c\u044f", null);
        ServiceId service = new ServiceId("upper");
        // A negative id checks that a signed value comes back unchanged.
        EndpointId endpoint = new EndpointId(-7);
        Exception cause = new ServiceWireException("refused");
        // Null and empty variants sit side by side where a constructor allows them,
        // EndpointFailureMessage is used with no service, and the 300-byte challenge is longer
        // than any length one byte can count.
        IServiceWireMessage[] messages = { new ConnectMessage(parameters), new ConnectAckMessage(null),
                new ConnectAckMessage(Collections.emptyMap()), new StartTlsMessage(), new KeepAliveMessage(),
                new SaslNegotiateMessage(new String[] { "DIGEST-MD5", "PLAIN" }), new SaslNegotiateMessage(null),
                new SaslAuthMessage("DIGEST-MD5", new byte[0]), new SaslAuthMessage(null, null),
                new SaslChallengeMessage(new byte[300]), new SaslSuccessMessage(), new SaslFailureMessage(cause),
                new SaslAbortMessage(), new EndpointOpenMessage(service, parameters),
                new EndpointOpenAckMessage(service, endpoint, null), new EndpointCloseMessage(endpoint),
                new EndpointFailureMessage(service, cause), new EndpointFailureMessage(null, endpoint, cause),
                new EndpointFailureMessage(service, endpoint, new IllegalStateException()) };
        for (IServiceWireMessage message : messages) {
            ChannelBuffer buffer = ChannelBuffers.dynamicBuffer();
            // Within the parseMessage call, decodeType is evaluated first, so the type is consumed
            // before the body, in the same order it was written.
            format.encodeType(buffer, codec, message.getType());
            format.formatMessage(buffer, codec, message);
            IServiceWireMessage parsed = format.parseMessage(buffer, codec, format.decodeType(buffer, codec));
            assertEquals(message.getClass(), parsed.getClass());
            // Reflection over declared fields covers every message class without per-class
            // getters, and deepEquals compares arrays and maps by content, with null equal to
            // null.
            for (Field field : message.getClass().getDeclaredFields()) {
                field.setAccessible(true);
                Object sent = field.get(message), received = field.get(parsed);
                // Exceptions have no value equality, so only their messages are compared; the
                // IllegalStateException has no message, so null must come back.
                if (sent instanceof Throwable) {
                    assertEquals(((Throwable) sent).getMessage(), ((Throwable) received).getMessage());
                } else {
                    assertTrue(message.getType() + "." + field.getName(), Objects.deepEquals(sent, received));
                }
            }
            // No readable bytes may remain, which shows that the parser consumed exactly what the
            // formatter wrote.
            assertEquals(message.getType().toString(), 0, buffer.readableBytes());
        }
        try {
            // CODEC_VERSION + 1 must throw ServiceWireCodecException; reaching fail means an
            // unknown version was accepted.
            new ServiceWireCodecFactory().createCodec(ProtocolConstants.CODEC_VERSION + 1);
            fail("an unknown codec version");
        } catch (ServiceWireCodecException expected) {
        }
    }
}
