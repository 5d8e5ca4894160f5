/*
 * A message with no fields whose only content is its SASL_SUCCESS type.
 */
package com._1c.v8.swp.messages;

import com._1c.v8.swp.IServiceWireMessage;

public class SaslSuccessMessage implements IServiceWireMessage {
    @Override
    public MessageType getType() {
        return MessageType.SASL_SUCCESS;
    }
}
