package com._1c.v8.swp.messages;

/**
 * The message types of the wire. A type travels as its ordinal, so new types go last.
 */
public enum MessageType {
    NEGOTIATE, CONNECT, CONNECT_ACK, START_TLS, KEEP_ALIVE, SASL_NEGOTIATE, SASL_AUTH, SASL_CHALLENGE,
    SASL_SUCCESS, SASL_FAILURE, SASL_ABORT, ENDPOINT_OPEN, ENDPOINT_OPEN_ACK, ENDPOINT_CLOSE,
    ENDPOINT_MESSAGE, ENDPOINT_FAILURE,
}
