/*
 * Reports a failed SASL exchange under the SASL_FAILURE type and holds the Throwable that was
 * given at construction.
 */
package com._1c.v8.swp.messages;

import com._1c.v8.swp.IServiceWireMessage;

public class SaslFailureMessage implements IServiceWireMessage {
    private final Throwable cause;

    public SaslFailureMessage(Throwable cause) {
        this.cause = cause;
    }

    @Override
    public MessageType getType() {
        return MessageType.SASL_FAILURE;
    }

    public Throwable getCause() {
        return cause;
    }
}
