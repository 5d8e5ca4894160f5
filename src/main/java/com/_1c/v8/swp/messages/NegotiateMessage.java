package com._1c.v8.swp.messages;

import com._1c.v8.swp.IServiceWireMessage;

/**
 * The 8-byte header a client sends first: the magic, then the protocol and codec versions it
 * speaks.
 */
public class NegotiateMessage implements IServiceWireMessage {
    public static final int MAGIC = 475223888;

    private final int magic;
    private final int protocolVersion;
    private final int codecVersion;

    public NegotiateMessage(int magic, int protocolVersion, int codecVersion) {
        this.magic = magic;
        this.protocolVersion = protocolVersion;
        this.codecVersion = codecVersion;
    }

    @Override
    public MessageType getType() {
        return MessageType.NEGOTIATE;
    }

    public int getMagic() {
        return magic;
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }

    public int getCodecVersion() {
        return codecVersion;
    }

    @Override
    public String toString() {
        return MessageType.NEGOTIATE + "[magic=" + magic + ", protocol=" + protocolVersion //$NON-NLS-1$ //$NON-NLS-2$
                + ", codec=" + codecVersion + "]"; //$NON-NLS-1$ //$NON-NLS-2$
    }
}
