package com._1c.v8.swp;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public final class ProtocolUtils {

    /**
     * Every property named "swp.*", with the prefix cut off and the value as it is.
     */
    public static Map<String, ?> getConnectionParameters(Properties properties) {
        String prefix = ProtocolConstants.getProtocolParameterName("");
        Map<String, String> parameters = new HashMap<String, String>();
        for (String name : properties.stringPropertyNames()) {
            if (name.startsWith(prefix)) {
                parameters.put(name.substring(prefix.length()), properties.getProperty(name));
            }
        }
        return parameters;
    }

    private ProtocolUtils() {
    }
}
