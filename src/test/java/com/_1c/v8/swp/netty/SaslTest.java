/*
 * Tests SASL authentication on service wire connections, mostly against a loopback server whose
 * offered mechanisms come from TestSecurity.saslProperties. The authenticate and openEndpoint
 * helpers wrap connection calls with the test user's credentials. Successful cases then prove
 * access by exchanging text with the "upper" endpoint. Failure cases check the error text, that
 * the connection is unusable after a failed exchange, and that an endpoint is refused before
 * authentication. Other cases check that cancelling sends an abort and that negotiation lists
 * mechanisms in order; one drives ClientSaslHandler alone in an encoder embedder with no network.
 */
package com._1c.v8.swp.netty;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com._1c.v8.swp.IServiceWireConnection;
import com._1c.v8.swp.IServiceWireFuture;
import com._1c.v8.swp.IServiceWireMessage;
import com._1c.v8.swp.ServiceWireAccessException;
import com._1c.v8.swp.ServiceWireConnectionException;
import com._1c.v8.swp.internal.netty.ClientSaslHandler;
import com._1c.v8.swp.messages.EndpointOpenMessage;
import com._1c.v8.swp.messages.MessageType;
import com._1c.v8.swp.messages.SaslAbortMessage;
import com._1c.v8.swp.messages.SaslAuthMessage;
import com._1c.v8.swp.messages.SaslChallengeMessage;
import com._1c.v8.swp.messages.SaslFailureMessage;
import com._1c.v8.swp.messages.SaslNegotiateMessage;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.codec.embedder.DecoderEmbedder;
import org.jboss.netty.handler.codec.embedder.EncoderEmbedder;
import org.junit.Test;

public class SaslTest extends LoopbackTest {
    /**
     * Serves both as the mechanism list the client offers and as the server's configuration;
     * DIGEST[0] is also the mechanism name written into a raw SaslAuthMessage.
     */
    private static final String[] DIGEST = { "DIGEST-MD5" };

    /**
     * Returns the pending future without waiting, so most callers wrap it in await, while the
     * cancel test keeps it pending so it can cancel it.
     */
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
        // The failure cause becomes the assertion message, so a failed run shows why
        // authentication failed.
        assertTrue(String.valueOf(future.getCause()), future.isSuccess());
        assertEquals("ONE", EndpointTest.exchange(EndpointTest.open(connection, null), "one"));
    }

    @Test
    public void wrongPasswordOrMechanismFails() throws Exception {
        startServer(null, TestSecurity.saslProperties(DIGEST), null);
        IServiceWireConnection connection = connect(null);
        assertFalse(await(authenticate(connection, DIGEST, "wrong")).isSuccess());
        Thread.sleep(200); // the client raises its failure event and closes the channel after failing the future
        // After a failed exchange, opening an endpoint and authenticating again on the same
        // connection both fail with ServiceWireConnectionException.
        assertTrue(openEndpoint(connection).getCause() instanceof ServiceWireConnectionException);
        assertTrue(await(authenticate(connection, DIGEST, TestSecurity.PASSWORD)).getCause()
                instanceof ServiceWireConnectionException);

        // The server here offers only DIGEST-MD5, so a known mechanism it does not offer fails
        // with the message on the future's own cause.
        IServiceWireFuture future = await(authenticate(connect(null), new String[] { "CRAM-MD5" }, TestSecurity.PASSWORD));
        assertEquals("unsupported SASL mechanism", future.getCause().getMessage());
        // A mechanism name that is not known at all carries the same text one cause deeper.
        future = await(authenticate(connect(null), new String[] { "NO-SUCH-MECHANISM" }, TestSecurity.PASSWORD));
        assertEquals("unsupported SASL mechanism", future.getCause().getCause().getMessage());
    }

    @Test
    public void clientThatCompletesOnItsResponseWaitsForTheServer() throws Exception {
        // CRAM-MD5 lets the client finish as soon as it sends its response; a wrong password must
        // still fail with the server's "Invalid response" instead of succeeding early.
        String[] cram = { "CRAM-MD5" };
        startServer(null, TestSecurity.saslProperties(cram), null);
        assertEquals("Invalid response", await(authenticate(connect(null), cram, "wrong")).getCause().getMessage());
        IServiceWireConnection connection = connect(null);
        assertTrue(await(authenticate(connection, cram, TestSecurity.PASSWORD)).isSuccess());
        assertEquals("ONE", EndpointTest.exchange(EndpointTest.open(connection, null), "one"));
    }

    @Test
    public void writeDuringTheExchangeFailsItsFuture() throws Exception {
        // The handler runs alone in an embedder, so the write below is judged by the handler
        // itself without reaching any server.
        ClientSaslHandler sasl = new ClientSaslHandler();
        EncoderEmbedder<Object> embedder = new EncoderEmbedder<Object>(sasl);
        sasl.authenticate(null, DIGEST, null, TestSecurity.SERVER_NAME, null,
                TestSecurity.credentials(TestSecurity.USER, TestSecurity.PASSWORD));
        ChannelFuture write = Channels.write(embedder.getPipeline().getChannel(),
                new EndpointOpenMessage(TestServices.UPPER, null));
        // A write made while the exchange is still pending fails its own future with
        // ServiceWireAccessException.
        assertTrue(write.getCause() instanceof ServiceWireAccessException);
    }

    @Test
    public void endpointIsRefusedBeforeAuthentication() throws Exception {
        startServer(null, TestSecurity.saslProperties(DIGEST), null);
        // No authenticate call is made, so the server refuses the endpoint with "access denied".
        assertEquals("access denied", openEndpoint(connect(null)).getCause().getMessage());
    }

    @Test
    public void cancelSendsAbortAndTheServerDropsTheExchange() throws Exception {
        // First half: a plain ServerSocket on an ephemeral port plays the server, so the test can
        // read exactly what the client sends before and after the cancel.
        DecoderEmbedder<IServiceWireMessage> decoder = decoder();
        try (ServerSocket fakeServer = new ServerSocket(0)) {
            address = new InetSocketAddress("127.0.0.1", fakeServer.getLocalPort());
            IServiceWireFuture connected = createConnector(null).connect(address);
            try (Socket socket = acceptHandshake(fakeServer, decoder)) {
                IServiceWireFuture future = authenticate(await(connected).getConnection(), DIGEST, "any");
                assertEquals(MessageType.SASL_AUTH, read(socket, decoder).getType());
                // Cancelling the pending exchange must make the client send SASL_ABORT after its
                // SASL_AUTH.
                assertTrue(future.cancel());
                assertEquals(MessageType.SASL_ABORT, read(socket, decoder).getType());
            }
        }

        // Second half: a real server is fed raw bytes, starting with a header and an auth message
        // with an empty initial response, which the server answers with a challenge.
        startServer(null, TestSecurity.saslProperties(DIGEST), null);
        try (Socket socket = rawSocket(address)) {
            socket.getOutputStream().write(encode(header(), new SaslAuthMessage(DIGEST[0], new byte[0])));
            assertEquals(MessageType.SASL_CHALLENGE, read(socket, decoder).getType());
            // The abort, an endpoint open and a stray challenge go out in one write; the open is
            // refused because the aborted exchange left the connection unauthenticated, and the
            // challenge is refused because no exchange is pending any more.
            socket.getOutputStream().write(encode(new SaslAbortMessage(),
                    new EndpointOpenMessage(TestServices.UPPER, null), new SaslChallengeMessage(new byte[1])));
            assertEquals("access denied", ((SaslFailureMessage) read(socket, decoder)).getCause().getMessage());
            assertEquals("unexpected challenge", ((SaslFailureMessage) read(socket, decoder)).getCause().getMessage());
        }
    }

    @Test
    public void saslNegotiateListsTheMechanismsInOrder() throws Exception {
        // saslProperties keeps the mechanisms in a LinkedHashMap, so the server is configured in
        // this order and the negotiate reply must list them the same way.
        startServer(null, TestSecurity.saslProperties("DIGEST-MD5", "CRAM-MD5", "PLAIN"), null);
        try (Socket socket = rawSocket(address)) {
            // A negotiate message with no mechanisms is sent as the query; the reply carries the
            // server's list.
            socket.getOutputStream().write(encode(header(), new SaslNegotiateMessage(null)));
            SaslNegotiateMessage reply = (SaslNegotiateMessage) read(socket, decoder());
            assertArrayEquals(new String[] { "DIGEST-MD5", "CRAM-MD5", "PLAIN" }, reply.getMechanisms());
        }
    }
}
