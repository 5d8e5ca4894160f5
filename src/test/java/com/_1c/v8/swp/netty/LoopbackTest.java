package com._1c.v8.swp.netty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com._1c.v8.core.security.ISslContextFactory;
import com._1c.v8.core.security.SaslProperties;
import com._1c.v8.swp.IServiceWireConnection;
import com._1c.v8.swp.IServiceWireConnector;
import com._1c.v8.swp.IServiceWireFuture;
import com._1c.v8.swp.IServiceWireMessage;
import com._1c.v8.swp.IServiceWireServer;
import com._1c.v8.swp.ProtocolConstants;
import com._1c.v8.swp.ServiceWireFormat;
import com._1c.v8.swp.codec.ServiceWireCodecFactory;
import com._1c.v8.swp.internal.netty.MessageDecoderHandler;
import com._1c.v8.swp.internal.netty.MessageEncoderHandler;
import com._1c.v8.swp.messages.ConnectAckMessage;
import com._1c.v8.swp.messages.MessageType;
import com._1c.v8.swp.messages.NegotiateMessage;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.handler.codec.embedder.DecoderEmbedder;
import org.jboss.netty.handler.codec.embedder.EncoderEmbedder;
import org.junit.After;

/**
 * Runs a server and a connector on 127.0.0.1 for each test and shuts both down after it; raw
 * sockets speak the wire through the library's own encoder and decoder.
 */
public abstract class LoopbackTest {
    /**
     * A single format at the current codec version backs every encoder and decoder built here.
     */
    static final ServiceWireFormat FORMAT = new ServiceWireFormat(new ServiceWireCodecFactory(),
            ProtocolConstants.CODEC_VERSION, null);

    /**
     * The same services object is given to each server, so tests can inspect what it records, such
     * as closed endpoint ids.
     */
    protected final TestServices services = new TestServices();
    /**
     * Tests set entries here before startServer or createConnector, which pass the object to both
     * factories.
     */
    protected final Properties properties = new Properties();
    protected InetSocketAddress address;
    protected IServiceWireServer server;
    protected IServiceWireConnector connector;

    /**
     * Runs after each test; the null checks cover a test that never started a side or has already
     * shut it down.
     */
    @After
    public void shutdown() {
        if (connector != null) {
            connector.shutdown();
        }
        if (server != null) {
            server.shutdown();
        }
    }

    protected void startServer(Timer timer, SaslProperties saslProperties, ISslContextFactory sslContextFactory)
            throws Exception {
        // A fresh free port is used each time, and tests may later point address elsewhere, such
        // as at a relay, before connecting.
        address = freeAddress();
        server = new ServerFactory(new ServiceWireCodecFactory(), null, services)
                .createServer(Executors.newCachedThreadPool(), timer, saslProperties, sslContextFactory, properties);
        server.bind(address);
    }

    protected IServiceWireConnector createConnector(Timer timer) {
        // The assignment keeps the connector for shutdown and for reuse by connect.
        return connector = new ConnectorFactory(new ServiceWireCodecFactory(), null)
                .createConnector(Executors.newCachedThreadPool(), timer, properties);
    }

    protected IServiceWireConnection connect(Timer timer) throws InterruptedException {
        // An existing connector is reused, so timer matters only when none has been created yet.
        IServiceWireFuture future = await((connector != null ? connector : createConnector(timer)).connect(address));
        assertTrue(String.valueOf(future.getCause()), future.isSuccess());
        return future.getConnection();
    }

    /** Shuts both sides down and waits until no thread started since before is left. */
    protected void assertShutdownLeavesNoThreads(Set<Thread> before) throws InterruptedException {
        // Only the connector's shutdown is awaited; server.shutdown is called without waiting.
        assertTrue(await(connector.shutdown()).isSuccess());
        server.shutdown();
        // Clearing both fields keeps the @After shutdown from running a second time.
        connector = null;
        server = null;
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        Set<Thread> started;
        // Polls every 50 ms for up to ten seconds, because threads may end a little after shutdown
        // completes; whatever remains fails the assertion.
        do {
            Thread.sleep(50);
            started = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
            started.removeAll(before);
        } while (!started.isEmpty() && System.nanoTime() < deadline);
        assertEquals(Collections.emptySet(), started);
    }

    static InetSocketAddress freeAddress() throws IOException {
        // Port 0 lets the system choose a free port, which is released when the socket closes so
        // that the caller can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return new InetSocketAddress("127.0.0.1", socket.getLocalPort());
        }
    }

    static IServiceWireFuture await(IServiceWireFuture future) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // A listener and a latch are used instead of a blocking wait, so that the ten-second limit
        // applies.
        future.addListener(f -> done.countDown());
        assertTrue("the future did not complete in time", done.await(10, TimeUnit.SECONDS));
        return future;
    }

    static Socket rawSocket(SocketAddress remoteAddress) throws IOException {
        Socket socket = new Socket();
        // Ten-second connect and read timeouts make a silent peer fail the test with an exception
        // instead of blocking forever.
        socket.setSoTimeout(10000);
        socket.connect(remoteAddress, 10000);
        return socket;
    }

    static byte[] encode(IServiceWireMessage... messages) throws Exception {
        EncoderEmbedder<ChannelBuffer> encoder = new EncoderEmbedder<ChannelBuffer>(new MessageEncoderHandler(FORMAT));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (IServiceWireMessage message : messages) {
            // Each message is encoded and drained on its own and the pieces are joined, so several
            // messages come out as one array ready for a single write.
            encoder.offer(message);
            ChannelBuffer buffer = encoder.poll();
            buffer.readBytes(bytes, buffer.readableBytes());
        }
        return bytes.toByteArray();
    }

    static NegotiateMessage header() {
        return new NegotiateMessage(NegotiateMessage.MAGIC, ProtocolConstants.PROTOCOL_VERSION,
                ProtocolConstants.CODEC_VERSION);
    }

    /** Plays the server's part of a handshake on the next connection the fake server accepts. */
    static Socket acceptHandshake(ServerSocket fakeServer, DecoderEmbedder<IServiceWireMessage> decoder)
            throws Exception {
        Socket socket = fakeServer.accept();
        socket.setSoTimeout(10000);
        // The 8-byte negotiate header is skipped without checks; HandshakeTest checks its fields.
        new DataInputStream(socket.getInputStream()).readFully(new byte[8]);
        assertEquals(MessageType.CONNECT, read(socket, decoder).getType());
        // An ack with a null parameter map is enough to complete the client's connect.
        socket.getOutputStream().write(encode(new ConnectAckMessage(null)));
        return socket;
    }

    static DecoderEmbedder<IServiceWireMessage> decoder() throws Exception {
        // Each call returns a decoder with its own buffer, and callers keep one decoder per
        // socket.
        return new DecoderEmbedder<IServiceWireMessage>(new MessageDecoderHandler(FORMAT));
    }

    /** Reads from the socket until the decoder has a whole message. */
    static IServiceWireMessage read(Socket socket, DecoderEmbedder<IServiceWireMessage> decoder) throws IOException {
        IServiceWireMessage message;
        // A message left over from an earlier read is returned before the socket is touched; only
        // when none is waiting is the socket read, up to 4096 bytes at a time.
        while ((message = decoder.poll()) == null) {
            byte[] bytes = new byte[4096];
            int n = socket.getInputStream().read(bytes);
            // The end of the stream before a whole message arrives throws EOFException.
            if (n < 0) {
                throw new EOFException();
            }
            decoder.offer(ChannelBuffers.wrappedBuffer(bytes, 0, n));
        }
        return message;
    }

    /**
     * Passes the first connection that the listener accepts on to the target and returns what the
     * client sends through it.
     */
    static ByteArrayOutputStream relay(ServerSocket listener, InetSocketAddress target) {
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        startDaemon(() -> {
            try {
                // Only one connection is accepted; this thread ends once forwarding stops.
                Socket client = listener.accept();
                Socket server = new Socket(target.getAddress(), target.getPort());
                // Bytes from the server to the client go into a throwaway buffer, so only the
                // client's bytes reach sent.
                startDaemon(() -> pump(server, client, new ByteArrayOutputStream()));
                pump(client, server, sent);
            } catch (IOException ignored) {
            }
        });
        // Returned at once and filled while the client talks; callers read its size or contents
        // after awaiting the replies.
        return sent;
    }

    static void startDaemon(Runnable runnable) {
        Thread thread = new Thread(runnable);
        // Daemon threads do not keep the JVM alive after the tests end.
        thread.setDaemon(true);
        thread.start();
    }

    private static void pump(Socket from, Socket to, ByteArrayOutputStream copy) {
        // Closing the destination when the source ends passes the end of the stream on, so the
        // peer sees the close.
        try (Socket closedAtEnd = to) {
            byte[] bytes = new byte[8192];
            // A blocking read returns at least one byte or -1, so the loop stops only at the end
            // of the stream.
            for (int n; (n = from.getInputStream().read(bytes)) > 0;) {
                to.getOutputStream().write(bytes, 0, n);
                copy.write(bytes, 0, n);
            }
        } catch (IOException ignored) {
        }
    }
}
