package com._1c.v8.swp.netty;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com._1c.v8.swp.IServiceWireConnection;
import com._1c.v8.swp.IServiceWireFuture;
import com._1c.v8.swp.ProtocolConstants;
import com._1c.v8.swp.ServiceWireConnectionException;
import com._1c.v8.swp.messages.NegotiateMessage;
import com._1c.v8.swp.messages.SaslNegotiateMessage;

import java.net.Socket;

import org.junit.Test;

public class SaslTest extends LoopbackTest {
    private static final String[] DIGEST = { "DIGEST-MD5" };

    private IServiceWireFuture authenticate(IServiceWireConnection connection, String[] mechanisms, String password) {
        return connection.authenticate(mechanisms, null, TestSecurity.SERVER_NAME, null,
                TestSecurity.credentials(TestSecurity.USER, password));
    }

    private IServiceWireFuture openEndpoint(IServiceWireConnection connection) throws InterruptedException {
        return await(connection.openEndpoint(TestServices.UPPER, TestServices.TEXT_FORMAT, null));
    }

    @Test
    public void authenticatedClientExchanges() throws Exception {
        startServer(null, TestSecurity.saslProperties(DIGEST), null);
        IServiceWireConnection connection = connect(null);
        IServiceWireFuture future = await(authenticate(connection, DIGEST, TestSecurity.PASSWORD));
        assertTrue(String.valueOf(future.getCause()), future.isSuccess());
        assertEquals("ONE", EndpointTest.exchange(EndpointTest.open(connection, null), "one"));
    }

    @Test
    public void wrongPasswordOrMechanismFails() throws Exception {
        startServer(null, TestSecurity.saslProperties(DIGEST), null);
        IServiceWireConnection connection = connect(null);
        assertFalse(await(authenticate(connection, DIGEST, "wrong")).isSuccess());
        Thread.sleep(200); // the client raises its failure event and closes the channel after failing the future
        assertTrue(openEndpoint(connection).getCause() instanceof ServiceWireConnectionException);

        IServiceWireFuture future = await(authenticate(connect(null), new String[] { "CRAM-MD5" }, TestSecurity.PASSWORD));
        assertEquals("unsupported SASL mechanism", future.getCause().getMessage());
    }

    @Test
    public void endpointIsRefusedBeforeAuthenticationAndAfterAbort() throws Exception {
        startServer(null, TestSecurity.saslProperties(DIGEST), null);
        assertEquals("access denied", openEndpoint(connect(null)).getCause().getMessage());

        IServiceWireConnection connection = connect(null);
        IServiceWireFuture future = authenticate(connection, DIGEST, TestSecurity.PASSWORD);
        assertTrue(future.cancel());
        assertEquals("access denied", openEndpoint(connection).getCause().getMessage());
    }

    @Test
    public void saslNegotiateListsTheMechanismsInOrder() throws Exception {
        startServer(null, TestSecurity.saslProperties("DIGEST-MD5", "CRAM-MD5", "PLAIN"), null);
        try (Socket socket = rawSocket(address)) {
            socket.getOutputStream().write(encode(new NegotiateMessage(NegotiateMessage.MAGIC,
                    ProtocolConstants.PROTOCOL_VERSION, ProtocolConstants.CODEC_VERSION),
                    new SaslNegotiateMessage(null)));
            SaslNegotiateMessage reply = (SaslNegotiateMessage) read(socket, decoder());
            assertArrayEquals(new String[] { "DIGEST-MD5", "CRAM-MD5", "PLAIN" }, reply.getMechanisms());
        }
    }
}
