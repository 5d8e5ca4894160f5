package com._1c.v8.swp.internal.netty;

/**
 * Decoding steps for one frame, in the order they are read.
 */
public enum MessageDecoderState {
    READ_MESSAGE_TYPE, READ_MESSAGE_LENGTH, READ_MESSAGE_BODY,
}
