/*
 * Offers SASL mechanism names under the SASL_NEGOTIATE type, and returns the array exactly as
 * stored, including null.
 */
package com._1c.v8.swp.messages;

import com._1c.v8.swp.IServiceWireMessage;

public class SaslNegotiateMessage implements IServiceWireMessage {
    private final String[] mechanisms;

    public SaslNegotiateMessage(String[] mechanisms) {
        this.mechanisms = mechanisms;
    }

    @Override
    public MessageType getType() {
        return MessageType.SASL_NEGOTIATE;
    }

    public String[] getMechanisms() {
        return mechanisms;
    }
}
