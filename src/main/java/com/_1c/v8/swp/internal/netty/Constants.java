/*
 * Holds the bootstrap option keys and the names under which handlers are registered in a channel
 * pipeline; it has only static constants and cannot be instantiated.
 */
package com._1c.v8.swp.internal.netty;

public final class Constants {
	// bootstrap properties
	public static final String CONNECT_TIMEOUT = "connectTimeoutMillis"; //$NON-NLS-1$
	public static final String TCP_NO_DELAY = "tcpNoDelay"; //$NON-NLS-1$
	public static final String RECEIVE_BUFFER_SIZE = "receiveBufferSize"; //$NON-NLS-1$
	// channel pipeline handlers' names
	public static final String LOGGER_HANDLER = "logger"; //$NON-NLS-1$
	public static final String NEGOTIATOR_HANDLER = "negotiator"; //$NON-NLS-1$
	public static final String SSL_HANDLER = "ssl"; //$NON-NLS-1$
	public static final String DECODER_HANDLER = "decoder"; //$NON-NLS-1$
	public static final String ENCODER_HANDLER = "encoder"; //$NON-NLS-1$
	public static final String IDLE_HANDLER = "idle"; //$NON-NLS-1$
	public static final String PROTOCOL_HANDLER = "protocol"; //$NON-NLS-1$
	public static final String SASL_HANDLER = "sasl"; //$NON-NLS-1$
	public static final String ENDPOINT_HANDLER = "endpoint";

	/**
	 * Private and empty, so the constants are reached only through the class name.
	 */
	private Constants() {
	}

}
