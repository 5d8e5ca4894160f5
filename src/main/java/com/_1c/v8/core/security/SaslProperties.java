package com._1c.v8.core.security;

import java.util.Map;

import javax.security.auth.callback.CallbackHandler;

/**
 * The SASL mechanisms a server offers, in the order of the map, each with its parameters and
 * callback handler.
 */
public class SaslProperties {
    private final String serverName;
    private final Map<String, Attributes> attributes;

    public SaslProperties(String serverName, Map<String, Attributes> attributes) {
        this.serverName = serverName;
        this.attributes = attributes;
    }

    public String getServerName() {
        return serverName;
    }

    public String[] getMechanisms() {
        return attributes.keySet().toArray(new String[0]);
    }

    /**
     * Returns null for a mechanism that is not offered.
     */
    public Attributes getAttributes(String mechanism) {
        return attributes.get(mechanism);
    }

    public static class Attributes {
        private final Map<String, ?> parameters;
        private final CallbackHandler callbackHandler;

        public Attributes(Map<String, ?> parameters, CallbackHandler callbackHandler) {
            this.parameters = parameters;
            this.callbackHandler = callbackHandler;
        }

        public Map<String, ?> getParameters() {
            return parameters;
        }

        public CallbackHandler getCallbackHandler() {
            return callbackHandler;
        }
    }
}
