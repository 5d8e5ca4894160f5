/*
 * The server's answer to an open: the id that later messages and the close must carry, and
 * parameters.
 */
package com._1c.v8.swp.messages;

import com._1c.v8.swp.IServiceWireMessage;
import com._1c.v8.swp.endpoints.EndpointId;
import com._1c.v8.swp.endpoints.ServiceId;

import java.util.Map;

public class EndpointOpenAckMessage implements IServiceWireMessage {
    private final ServiceId serviceId;
    private final EndpointId endpointId;
    /**
     * May be null; when its "endpoint.encoding" value is a string, ClientEndpointHandler asks the
     * compression factory for it and compresses the endpoint's traffic if one comes back.
     */
    private final Map<String, ?> parameters;

    public EndpointOpenAckMessage(ServiceId serviceId, EndpointId endpointId, Map<String, ?> parameters) {
        this.serviceId = serviceId;
        this.endpointId = endpointId;
        this.parameters = parameters;
    }

    @Override
    public MessageType getType() {
        return MessageType.ENDPOINT_OPEN_ACK;
    }

    public ServiceId getServiceId() {
        return serviceId;
    }

    public EndpointId getEndpointId() {
        return endpointId;
    }

    public Map<String, ?> getParameters() {
        return parameters;
    }
}
