/*
 * Carries one SASL challenge as raw bytes under the SASL_CHALLENGE type, and returns the array
 * exactly as stored.
 */
package com._1c.v8.swp.messages;

import com._1c.v8.swp.IServiceWireMessage;

public class SaslChallengeMessage implements IServiceWireMessage {
    private final byte[] challenge;

    public SaslChallengeMessage(byte[] challenge) {
        this.challenge = challenge;
    }

    @Override
    public MessageType getType() {
        return MessageType.SASL_CHALLENGE;
    }

    public byte[] getChallenge() {
        return challenge;
    }
}
