package com._1c.v8.swp;

public final class ProtocolConstants {
    public static final int PROTOCOL_VERSION = 1;
    public static final int CODEC_VERSION = 1;

    private static final String PARAMETER_PREFIX = "swp."; //$NON-NLS-1$

    /**
     * The name of a property that carries a connection parameter, for example
     * "keep_alive.timeout" is read from "swp.keep_alive.timeout".
     */
    public static String getProtocolParameterName(String name) {
        return PARAMETER_PREFIX + name;
    }

    private ProtocolConstants() {
    }
}
