/*
 * Tests keep-alive timing and STARTTLS. With a keep-alive timeout of 1, the server drops a raw
 * socket that stays silent, while a real client keeps its connection usable both with no timer
 * given and with a java.util.Timer. Further tests check that JavaTimer.stop cancels pending
 * timeouts, that TLS hides request text from a relay, and that a failed TLS handshake fails later
 * operations.
 */
package com._1c.v8.swp.netty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com._1c.v8.swp.IServiceWireConnection;
import com._1c.v8.swp.IServiceWireFuture;
import com._1c.v8.swp.ServiceWireConnectionException;
import com._1c.v8.swp.internal.netty.JavaTimer;
import com._1c.v8.swp.messages.ConnectAckMessage;
import com._1c.v8.swp.messages.ConnectMessage;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLContext;

import org.jboss.netty.util.Timeout;
import org.junit.Test;

public class KeepAliveTlsTest extends LoopbackTest {

    @Test
    public void serverClosesASilentConnection() throws Exception {
        // The ack echoes "1", and the close comes about a second later, which matches a timeout in
        // seconds.
        properties.setProperty("swp.keep_alive.timeout", "1");
        startServer(null, null, null);
        try (Socket socket = rawSocket(address)) {
            socket.getOutputStream().write(encode(header(), new ConnectMessage(Collections.emptyMap())));
            ConnectAckMessage ack = (ConnectAckMessage) read(socket, decoder());
            assertEquals("1", ack.getParameters().get("keep_alive.timeout"));
            long start = System.nanoTime();
            // This blocks until the server closes; the raw socket sends nothing after the
            // handshake, so only the keep-alive timeout can end it.
            assertEquals(-1, socket.getInputStream().read());
            long elapsed = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
            // The window from 800 to 3000 ms allows a one-second timeout plus scheduling slack,
            // but rejects an immediate close or a much later one.
            assertTrue(elapsed + " ms", elapsed > 800 && elapsed < 3000);
        }
    }

    @Test
    public void clientKeepsItsConnectionAliveOnEitherTimer() throws Exception {
        properties.setProperty("swp.keep_alive.timeout", "1");
        Timer javaTimer = new Timer(true);
        // With null, both sides choose their own timer; in the second pass one daemon
        // java.util.Timer is shared by the server and the connector.
        for (Timer timer : new Timer[] { null, javaTimer }) {
            startServer(timer, null, null);
            IServiceWireConnection connection = connect(timer);
            // Three seconds span three timeout periods, so the connection survives only if the
            // client keeps it alive.
            Thread.sleep(3000);
            assertEquals("STILL", EndpointTest.exchange(EndpointTest.open(connection, null), "still"));
            shutdown();
            // shutdown leaves connector set, and connect would reuse it; clearing it makes the
            // next pass build a connector with the new timer.
            connector = null;
        }
        javaTimer.cancel();
    }

    @Test
    public void javaTimerStopCancelsPendingTimeouts() throws Exception {
        Timer javaTimer = new Timer(true);
        JavaTimer timer = new JavaTimer(javaTimer);
        AtomicBoolean ran = new AtomicBoolean();
        Timeout timeout = timer.newTimeout(t -> ran.set(true), 200, TimeUnit.MILLISECONDS);
        timer.newTimeout(t -> ran.set(true), 200, TimeUnit.MILLISECONDS).cancel(); // leaves the queue
        // stop returns the timeouts that are still pending and cancels them; the one that was
        // already cancelled is not among them.
        assertEquals(Collections.singleton(timeout), timer.stop());
        assertTrue(timeout.isCancelled());
        // Waiting twice the 200 ms delay shows that neither task ran.
        Thread.sleep(400);
        assertFalse(ran.get());
        javaTimer.cancel();
    }

    @Test
    public void startTlsEncryptsTheExchange() throws Exception {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        startServer(null, null, TestSecurity::sslContext);
        try (ServerSocket listener = new ServerSocket(0)) {
            ByteArrayOutputStream sent = relay(listener, address);
            address = new InetSocketAddress("127.0.0.1", listener.getLocalPort());
            IServiceWireConnection connection = connect(null);
            IServiceWireFuture tls = await(connection.startTls(TestSecurity.sslContext()));
            assertTrue(String.valueOf(tls.getCause()), tls.isSuccess());
            assertEquals("PLAIN TEXT", EndpointTest.exchange(EndpointTest.open(connection, null), "plain text"));
            // ISO_8859_1 maps each byte to one char, so a plaintext copy of the request in the
            // captured bytes would appear as this substring.
            assertFalse(sent.toString(StandardCharsets.ISO_8859_1).contains("plain text"));
            assertShutdownLeavesNoThreads(before);
        }
    }

    @Test
    public void untrustedServerCertificateFailsTheHandshake() throws Exception {
        startServer(null, null, TestSecurity::sslContext);
        IServiceWireConnection connection = connect(null);
        // With null arguments init falls back to the default trust managers, which this test
        // expects to reject the server's certificate.
        SSLContext untrusting = SSLContext.getInstance("TLSv1.2");
        untrusting.init(null, null, null);
        assertFalse(await(connection.startTls(untrusting)).isSuccess());
        // After a failed TLS start the connection is unusable, and openEndpoint fails with
        // ServiceWireConnectionException.
        IServiceWireFuture open = await(connection.openEndpoint(TestServices.UPPER, TestServices.TEXT_FORMAT, null));
        assertTrue(open.getCause() instanceof ServiceWireConnectionException);
    }
}
