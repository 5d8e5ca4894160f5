package com._1c.v8.core.security;

import javax.net.ssl.SSLContext;

/**
 * Creates the SSL context a server uses when a client asks for START_TLS.
 */
public interface ISslContextFactory {
    SSLContext createContext() throws Exception;
}
