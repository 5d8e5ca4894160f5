package com._1c.v8.swp;

import com._1c.v8.swp.messages.MessageType;

/**
 * A message of the service wire protocol.
 */
public interface IServiceWireMessage {
    MessageType getType();
}
