package com._1c.v8.swp.netty;

import com._1c.v8.core.security.SaslProperties;

import java.io.InputStream;
import java.security.KeyStore;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.sasl.AuthorizeCallback;
import javax.security.sasl.RealmCallback;
import javax.security.sasl.RealmChoiceCallback;

/**
 * The one user that the tests and the example know, on both sides of a SASL exchange, and the
 * self-signed key store test-keystore.p12 (made once with keytool, CN=localhost) that both sides
 * of TLS use.
 */
public final class TestSecurity {
    public static final String SERVER_NAME = "localhost";
    public static final String USER = "user";
    public static final String PASSWORD = "secret";

    /**
     * Gives the user and password; on the server, authorizes only that user as itself.
     */
    public static CallbackHandler credentials(String user, String password) {
        return callbacks -> {
            for (Callback callback : callbacks) {
                if (callback instanceof NameCallback) {
                    ((NameCallback) callback).setName(user);
                } else if (callback instanceof PasswordCallback) {
                    ((PasswordCallback) callback).setPassword(password.toCharArray());
                } else if (callback instanceof RealmCallback) {
                    ((RealmCallback) callback).setText(((RealmCallback) callback).getDefaultText());
                } else if (callback instanceof RealmChoiceCallback) {
                    ((RealmChoiceCallback) callback).setSelectedIndex(0);
                } else if (callback instanceof AuthorizeCallback) {
                    AuthorizeCallback authorize = (AuthorizeCallback) callback;
                    authorize.setAuthorized(user.equals(authorize.getAuthenticationID())
                            && user.equals(authorize.getAuthorizationID()));
                }
            }
        };
    }

    /** The server offers the mechanisms in this order, each for the one user. */
    public static SaslProperties saslProperties(String... mechanisms) {
        Map<String, SaslProperties.Attributes> attributes = new LinkedHashMap<String, SaslProperties.Attributes>();
        for (String mechanism : mechanisms) {
            attributes.put(mechanism, new SaslProperties.Attributes(Collections.emptyMap(),
                    credentials(USER, PASSWORD)));
        }
        return new SaslProperties(SERVER_NAME, attributes);
    }

    /**
     * Holds the key store's key and trusts its certificate: the server's context and the client's.
     * A client offers TLS 1.2 at most, the newest that netty 3's SslHandler was written for.
     */
    public static SSLContext sslContext() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = TestSecurity.class.getResourceAsStream("/test-keystore.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLSv1.2");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        return context;
    }

    private TestSecurity() {
    }
}
