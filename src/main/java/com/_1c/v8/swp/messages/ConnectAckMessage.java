/*
 * The server's reply to CONNECT. Its parameters may be null; ClientProtocolHandler reads
 * "keep_alive.timeout" from them to set its keep-alive interval.
 */
package com._1c.v8.swp.messages;

import com._1c.v8.swp.IServiceWireMessage;

import java.util.Map;

public class ConnectAckMessage implements IServiceWireMessage {
    private final Map<String, ?> parameters;

    public ConnectAckMessage(Map<String, ?> parameters) {
        this.parameters = parameters;
    }

    @Override
    public MessageType getType() {
        return MessageType.CONNECT_ACK;
    }

    public Map<String, ?> getParameters() {
        return parameters;
    }
}
