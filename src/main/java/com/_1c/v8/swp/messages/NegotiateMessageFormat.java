package com._1c.v8.swp.messages;

import java.nio.ByteBuffer;

/**
 * Big-endian: the magic in 4 bytes, then the protocol and codec versions in 2 unsigned bytes each.
 */
public final class NegotiateMessageFormat {

    public static NegotiateMessage parseMessage(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        int magic = buffer.getInt();
        int protocolVersion = buffer.getShort() & 0xFFFF;
        return new NegotiateMessage(magic, protocolVersion, buffer.getShort() & 0xFFFF);
    }

    public static byte[] formatMessage(NegotiateMessage message) {
        return ByteBuffer.allocate(8).putInt(message.getMagic()).putShort((short) message.getProtocolVersion())
                .putShort((short) message.getCodecVersion()).array();
    }

    private NegotiateMessageFormat() {
    }
}
