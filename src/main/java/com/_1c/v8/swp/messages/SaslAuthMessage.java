/*
 * A SASL_AUTH message naming a SASL mechanism and carrying the initial response bytes for it.
 */
package com._1c.v8.swp.messages;

import com._1c.v8.swp.IServiceWireMessage;

public class SaslAuthMessage implements IServiceWireMessage {
    private final String mechanism;
    private final byte[] initialResponse;

    public SaslAuthMessage(String mechanism, byte[] initialResponse) {
        this.mechanism = mechanism;
        // The array is kept as given and getInitialResponse returns the same one, so changes by
        // either side show through.
        this.initialResponse = initialResponse;
    }

    @Override
    public MessageType getType() {
        return MessageType.SASL_AUTH;
    }

    public String getMechanism() {
        return mechanism;
    }

    public byte[] getInitialResponse() {
        return initialResponse;
    }
}
