/*
 * Asks the server to close one endpoint. Endpoint.close writes it with the id from the open ack,
 * and it gets no answer.
 */
package com._1c.v8.swp.messages;

import com._1c.v8.swp.IServiceWireMessage;
import com._1c.v8.swp.endpoints.EndpointId;

public class EndpointCloseMessage implements IServiceWireMessage {
    private final EndpointId endpointId;

    public EndpointCloseMessage(EndpointId endpointId) {
        this.endpointId = endpointId;
    }

    @Override
    public MessageType getType() {
        return MessageType.ENDPOINT_CLOSE;
    }

    public EndpointId getEndpointId() {
        return endpointId;
    }
}
