/*
 * Tests connection setup and teardown. It covers clean shutdown of a real client and server, the
 * bytes and parameters a client sends to a hand-played server, connect and bind failures,
 * rejection of bad headers, a header and CONNECT in one write, and socket properties reaching the
 * bootstraps. A handshake here is an 8-byte negotiate header of magic, protocol version and codec
 * version, then a CONNECT that is answered with CONNECT_ACK. Properties set with the "swp." prefix
 * reach the exchanged parameters without it, as client.name and server.name show.
 */
package com._1c.v8.swp.netty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com._1c.v8.swp.IServiceWireConnection;
import com._1c.v8.swp.IServiceWireFuture;
import com._1c.v8.swp.ProtocolConstants;
import com._1c.v8.swp.ServiceWireBindException;
import com._1c.v8.swp.ServiceWireConnectionException;
import com._1c.v8.swp.messages.ConnectAckMessage;
import com._1c.v8.swp.messages.ConnectMessage;
import com._1c.v8.swp.messages.NegotiateMessage;
import com._1c.v8.swp.messages.NegotiateMessageFormat;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.jboss.netty.bootstrap.Bootstrap;
import org.junit.Test;

public class HandshakeTest extends LoopbackTest {

    @Test
    public void connectsThenShutsDownBothSides() throws Exception {
        // Threads that are alive before the test form the baseline, and any thread beyond them
        // after shutdown counts as left over.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        properties.setProperty("swp.keep_alive.timeout", "30"); // so that the timers start threads
        startServer(null, null, null);
        assertNotNull(connect(null));
        assertShutdownLeavesNoThreads(before);
        // Binding a new socket to the same port succeeds only if the server has released it.
        new ServerSocket(address.getPort(), 50, address.getAddress()).close();
    }

    @Test
    public void clientSendsItsParametersAndWaitsForTheAck() throws Exception {
        properties.setProperty("swp.client.name", "test");
        try (ServerSocket fakeServer = new ServerSocket(0)) {
            // The connect future stays pending until the fake server replies, which lets the test
            // inspect the raw header first.
            IServiceWireFuture future = createConnector(null).connect(
                    new InetSocketAddress("127.0.0.1", fakeServer.getLocalPort()));
            try (Socket socket = fakeServer.accept()) {
                // The header is read raw because it has a fixed size and comes before the framed
                // messages that the decoder handles.
                byte[] header = new byte[8];
                new DataInputStream(socket.getInputStream()).readFully(header);
                NegotiateMessage negotiate = NegotiateMessageFormat.parseMessage(header);
                assertEquals(NegotiateMessage.MAGIC, negotiate.getMagic());
                assertEquals(ProtocolConstants.PROTOCOL_VERSION, negotiate.getProtocolVersion());
                assertEquals(ProtocolConstants.CODEC_VERSION, negotiate.getCodecVersion());
                ConnectMessage connect = (ConnectMessage) read(socket, decoder());
                // The property swp.client.name set above arrives as client.name.
                assertEquals("test", connect.getParameters().get("client.name"));

                // After 200 ms without an ack the client must still be waiting, which shows that
                // only the CONNECT_ACK completes the connect.
                Thread.sleep(200);
                assertFalse(future.isDone());
                socket.getOutputStream().write(encode(new ConnectAckMessage(Collections.emptyMap())));
                assertTrue(await(future).isSuccess());
                assertNotNull(future.getConnection());
            }
        }
    }

    @Test
    public void connectAndBindFailures() throws Exception {
        // Nothing listens on a free address, so the test expects the future to be already failed
        // when connect returns.
        IServiceWireFuture future = createConnector(null).connect(freeAddress());
        assertTrue(future.isDone());
        assertFalse(future.isSuccess());
        assertTrue(future.getCause() instanceof ServiceWireConnectionException);

        // A server that closes each connection at once, even before the handshake starts.
        try (ServerSocket closesAtOnce = new ServerSocket(0)) {
            startDaemon(() -> {
                try {
                    while (true) {
                        closesAtOnce.accept().close();
                    }
                } catch (IOException closed) {
                }
            });
            // Twenty attempts exercise the race between the immediate close and the handshake;
            // each must fail within await's ten seconds rather than hang.
            for (int i = 0; i < 20; i++) {
                // This reuses the connector that the first connect created.
                future = connector.connect(new InetSocketAddress("127.0.0.1", closesAtOnce.getLocalPort()));
                assertFalse(await(future).isSuccess());
            }
        }

        startServer(null, null, null);
        try {
            // address is already bound by this server, so a second bind must throw
            // ServiceWireBindException.
            server.bind(address);
            fail("bound twice");
        } catch (ServiceWireBindException expected) {
        }
    }

    @Test
    public void serverClosesABadHeaderWithoutReply() throws Exception {
        startServer(null, null, null);
        // Each header differs from a good one in just one field: the magic, the protocol version
        // or the codec version.
        for (NegotiateMessage header : new NegotiateMessage[] {
                new NegotiateMessage(0x12345678, ProtocolConstants.PROTOCOL_VERSION, ProtocolConstants.CODEC_VERSION),
                new NegotiateMessage(NegotiateMessage.MAGIC, 99, ProtocolConstants.CODEC_VERSION),
                new NegotiateMessage(NegotiateMessage.MAGIC, ProtocolConstants.PROTOCOL_VERSION, 99) }) {
            try (Socket socket = rawSocket(address)) {
                socket.getOutputStream().write(NegotiateMessageFormat.formatMessage(header));
                // -1 means that the server closed the socket without sending a single byte, and
                // the header's toString names the case that failed.
                assertEquals(header.toString(), -1, socket.getInputStream().read());
            }
        }
    }

    @Test
    public void headerAndConnectInOneWriteGetTheAck() throws Exception {
        properties.setProperty("swp.server.name", "loopback");
        startServer(null, null, null);
        try (Socket socket = rawSocket(address)) {
            OutputStream out = socket.getOutputStream();
            // The header and CONNECT are sent back to back in one write, so the server must find
            // the CONNECT in the bytes that follow the header.
            out.write(encode(header(), new ConnectMessage(Collections.emptyMap())));
            ConnectAckMessage ack = (ConnectAckMessage) read(socket, decoder());
            assertEquals("loopback", ack.getParameters().get("server.name"));
        }
    }

    @Test
    public void socketPropertiesReachTheBootstraps() throws Exception {
        properties.setProperty("swp.connect.timeout", "1234");
        properties.setProperty("swp.tcp.no_delay", "true");
        properties.setProperty("swp.tcp.receive_buffer_size", "32768");
        startServer(null, null, null);
        // Server options carry the Netty "child." prefix because they apply to accepted
        // connections, while connect.timeout is checked only on the connector.
        Map<String, Object> server = bootstrapOptions(this.server);
        assertEquals(true, server.get("child.tcpNoDelay"));
        assertEquals(32768, server.get("child.receiveBufferSize"));
        IServiceWireConnection connection = connect(null);
        Map<String, Object> client = bootstrapOptions(connector);
        // The property strings arrive converted, 1234 to an Integer and true to a Boolean, which
        // is why they equal the boxed literals.
        assertEquals(1234, client.get("connectTimeoutMillis"));
        assertEquals(true, client.get("tcpNoDelay"));
        assertEquals(32768, client.get("receiveBufferSize"));
        assertNotNull(connection);
    }

    /**
     * Reads the private field named bootstrap by reflection, so both the server and the connector
     * classes must keep a Netty Bootstrap under that name.
     */
    private static Map<String, Object> bootstrapOptions(Object owner) throws Exception {
        Field field = owner.getClass().getDeclaredField("bootstrap");
        field.setAccessible(true);
        return ((Bootstrap) field.get(owner)).getOptions();
    }
}
