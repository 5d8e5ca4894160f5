/*
 * Drives a full client session against an in-process server one step at a time, waiting for each
 * future through complete. complete turns a failed future into an IllegalStateException named
 * after the step, and that exception is the only one caught. Arguments 0 and 1 are the user and
 * the password, and each further argument is sent as one request. The exit status stays 1 unless
 * every step succeeds, and both sides are shut down either way.
 */
package com._1c.v8.swp.netty;

import com._1c.v8.swp.IServiceWireConnection;
import com._1c.v8.swp.IServiceWireConnector;
import com._1c.v8.swp.IServiceWireFuture;
import com._1c.v8.swp.IServiceWireServer;
import com._1c.v8.swp.codec.ServiceWireCodecFactory;
import com._1c.v8.swp.endpoints.IServiceWireEndpoint;
import com._1c.v8.swp.netty.TestServices.Text;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.Executors;

/**
 * Starts a server on 127.0.0.1 (DIGEST-MD5 for the one test user, TLS from the test key store, a
 * keep-alive timeout), connects a client, starts TLS, authenticates, opens the "upper" service
 * with deflate and prints its reply to each request. Arguments: user password request...
 */
public final class Example {

    public static void main(String[] args) throws Exception {
        Properties properties = new Properties();
        // The same properties go to the server and the connector, so both sides use the same
        // keep-alive timeout.
        properties.setProperty("swp.keep_alive.timeout", "30");
        InetSocketAddress address = LoopbackTest.freeAddress();
        // The server accepts only DIGEST-MD5 and gets its TLS context from TestSecurity; the null
        // is the timer argument, as in LoopbackTest.startServer.
        IServiceWireServer server = new ServerFactory(new ServiceWireCodecFactory(), null, new TestServices())
                .createServer(Executors.newCachedThreadPool(), null, TestSecurity.saslProperties("DIGEST-MD5"),
                        TestSecurity::sslContext, properties);
        server.bind(address);
        IServiceWireConnector connector = new ConnectorFactory(new ServiceWireCodecFactory(), null)
                .createConnector(Executors.newCachedThreadPool(), null, properties);
        int status = 1;
        try {
            IServiceWireConnection connection = complete(connector.connect(address), "connect").getConnection();
            // TLS is started before authenticating, so the authentication exchange runs over the
            // encrypted connection.
            complete(connection.startTls(TestSecurity.sslContext()), "start TLS");
            complete(connection.authenticate(new String[] { "DIGEST-MD5" }, null, TestSecurity.SERVER_NAME, null,
                    TestSecurity.credentials(args[0], args[1])), "authenticate");
            IServiceWireEndpoint endpoint = (IServiceWireEndpoint) complete(connection.openEndpoint(
                    TestServices.UPPER, TestServices.TEXT_FORMAT,
                    Collections.singletonMap("endpoint.encoding", "deflate")), "open").getResult();
            // Requests start at index 2 because the first two arguments are the credentials; with
            // only two arguments the endpoint still opens and closes.
            for (int i = 2; i < args.length; i++) {
                Text reply = (Text) complete(endpoint.send(new Text(args[i])), "send").getResult();
                System.out.println(args[i] + " -> " + reply.text);
            }
            endpoint.close();
            status = 0;
        } catch (IllegalStateException e) {
            // Other exceptions propagate out of main after the finally block and skip System.exit.
            System.out.println(e.getMessage());
        } finally {
            connector.shutdown();
            server.shutdown();
        }
        // System.exit ends the process whatever pool threads are still alive.
        System.exit(status);
    }

    private static IServiceWireFuture complete(IServiceWireFuture future, String step) {
        // awaitUninterruptibly blocks with no time limit, and the message reads, for example,
        // "authenticate failed: " followed by the cause.
        if (!future.awaitUninterruptibly().isSuccess()) {
            throw new IllegalStateException(step + " failed: " + future.getCause());
        }
        return future;
    }
}
