/*
 * Tests endpoints against the loopback server set up by LoopbackTest, using the UPPER service,
 * whose replies here are the request text in upper case. The two static helpers each await an open
 * or a single request and reply, assert success and return the endpoint or the reply text;
 * KeepAliveTlsTest reuses them. The tests cover replies in send order with close notification,
 * deflate negotiation measured through a byte-counting relay, server-side failures reported
 * through futures, and pending futures failing when a hand-driven server socket closes.
 */
package com._1c.v8.swp.netty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com._1c.v8.swp.IServiceWireConnection;
import com._1c.v8.swp.IServiceWireFuture;
import com._1c.v8.swp.IServiceWireMessage;
import com._1c.v8.swp.ServiceWireConnectionException;
import com._1c.v8.swp.endpoints.EndpointId;
import com._1c.v8.swp.endpoints.IServiceWireEndpoint;
import com._1c.v8.swp.endpoints.ServiceId;
import com._1c.v8.swp.messages.EndpointOpenAckMessage;
import com._1c.v8.swp.messages.MessageType;
import com._1c.v8.swp.netty.TestServices.Text;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jboss.netty.handler.codec.embedder.DecoderEmbedder;
import org.junit.Test;

public class EndpointTest extends LoopbackTest {

    static IServiceWireEndpoint open(IServiceWireConnection connection, Map<String, ?> parameters)
            throws InterruptedException {
        // await gives up after ten seconds and fails the test, and the cause goes into the
        // assertion message so that a failure shows why.
        IServiceWireFuture future = await(connection.openEndpoint(TestServices.UPPER, TestServices.TEXT_FORMAT,
                parameters));
        assertTrue(String.valueOf(future.getCause()), future.isSuccess());
        return (IServiceWireEndpoint) future.getResult();
    }

    static String exchange(IServiceWireEndpoint endpoint, String request) throws InterruptedException {
        IServiceWireFuture future = await(endpoint.send(new Text(request)));
        assertTrue(String.valueOf(future.getCause()), future.isSuccess());
        // The future's result is the decoded Text reply; for example, "abc" comes back as "ABC".
        return ((Text) future.getResult()).text;
    }

    @Test
    public void opensExchangesInOrderAndCloses() throws Exception {
        startServer(null, null, null);
        IServiceWireEndpoint endpoint = open(connect(null), null);
        // Both requests go out before either reply is awaited, so the assertions check that
        // replies are matched to requests in send order.
        IServiceWireFuture first = endpoint.send(new Text("first"));
        IServiceWireFuture second = endpoint.send(new Text("second"));
        assertEquals("FIRST", ((Text) await(first).getResult()).text);
        assertEquals("SECOND", ((Text) await(second).getResult()).text);
        endpoint.close();
        // The server's services queue the ids of closed endpoints; the first endpoint on a fresh
        // connection is expected to have id 1, and poll waits up to ten seconds for it.
        assertEquals(new EndpointId(1), services.closed.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void deflateIsOnOnlyWhenTheServerKnowsTheEncoding() throws Exception {
        startServer(null, null, null);
        // A relay on a second local port forwards to the real server and records every byte the
        // client sends, and repointing address makes connect go through it.
        try (ServerSocket listener = new ServerSocket(0)) {
            ByteArrayOutputStream sent = relay(listener, address);
            address = new InetSocketAddress("127.0.0.1", listener.getLocalPort());
            IServiceWireConnection connection = connect(null);
            // The request is 1000 copies of ten digits, 10000 characters that repeat so much that
            // deflate shrinks them far below 1000 bytes.
            String request = String.join("", Collections.nCopies(1000, "0123456789"));

            int before = sent.size();
            IServiceWireEndpoint deflated = open(connection, Collections.singletonMap("endpoint.encoding", "deflate"));
            assertEquals(request.toUpperCase(), exchange(deflated, request));
            // Only bytes sent since before are counted, which leaves out the handshake; under 1000
            // bytes for a 10000-character request shows that compression is on.
            assertTrue(sent.size() - before + " bytes", sent.size() - before < 1000);

            before = sent.size();
            IServiceWireEndpoint plain = open(connection, Collections.singletonMap("endpoint.encoding", "unknown"));
            assertEquals(request.toUpperCase(), exchange(plain, request));
            // An unknown encoding name is not an error: the endpoint opens uncompressed, so more
            // than 10000 bytes cross the relay.
            assertTrue(sent.size() - before + " bytes", sent.size() - before > 10000);
        }
    }

    @Test
    public void serverFailuresFailTheFutures() throws Exception {
        startServer(null, null, null);
        IServiceWireConnection connection = connect(null);
        // An unknown service completes the future unsuccessfully, with the server's text as the
        // cause message, rather than throwing.
        IServiceWireFuture unknownService = await(connection.openEndpoint(new ServiceId("nothing"),
                TestServices.TEXT_FORMAT, null));
        assertFalse(unknownService.isSuccess());
        assertEquals("unknown service nothing", unknownService.getCause().getMessage());

        IServiceWireEndpoint endpoint = open(connection, null);
        endpoint.close();
        // After close the server no longer knows the endpoint, and that failure comes back through
        // the send future.
        IServiceWireFuture unknownEndpoint = await(endpoint.send(new Text("late")));
        assertFalse(unknownEndpoint.isSuccess());
        assertEquals("unknown endpoint", unknownEndpoint.getCause().getMessage());
    }

    @Test
    public void pendingRequestsFailWhenTheConnectionCloses() throws Exception {
        // A plain ServerSocket plays the server by hand, so the test decides exactly which replies
        // arrive and when.
        try (ServerSocket fakeServer = new ServerSocket(0)) {
            address = new InetSocketAddress("127.0.0.1", fakeServer.getLocalPort());
            // connect returns at once, and its future completes only after acceptHandshake has
            // read the header and CONNECT and sent the ack.
            IServiceWireFuture connected = createConnector(null).connect(address);
            // One decoder serves every read on this socket, so bytes left over from one read stay
            // buffered for the next message.
            DecoderEmbedder<IServiceWireMessage> decoder = decoder();
            try (Socket socket = acceptHandshake(fakeServer, decoder)) {
                IServiceWireConnection connection = await(connected).getConnection();

                IServiceWireFuture opened = connection.openEndpoint(TestServices.UPPER, TestServices.TEXT_FORMAT, null);
                assertEquals(MessageType.ENDPOINT_OPEN, read(socket, decoder).getType());
                // Acknowledging with endpoint id 1 completes the open future with an endpoint
                // bound to that id.
                socket.getOutputStream().write(encode(new EndpointOpenAckMessage(TestServices.UPPER,
                        new EndpointId(1), null)));
                IServiceWireFuture sent = ((IServiceWireEndpoint) await(opened).getResult()).send(new Text("x"));
                IServiceWireFuture pendingOpen = connection.openEndpoint(TestServices.UPPER,
                        TestServices.TEXT_FORMAT, null);
                // The message and the second open arrive in send order; neither gets a reply, so
                // both futures stay pending.
                assertEquals(MessageType.ENDPOINT_MESSAGE, read(socket, decoder).getType());
                assertEquals(MessageType.ENDPOINT_OPEN, read(socket, decoder).getType());
                assertFalse(sent.isDone());
                // Closing the socket without replying must fail both pending futures with
                // ServiceWireConnectionException instead of leaving them open.
                socket.close();
                assertTrue(await(sent).getCause() instanceof ServiceWireConnectionException);
                assertTrue(await(pendingOpen).getCause() instanceof ServiceWireConnectionException);
            }
        }
    }
}
