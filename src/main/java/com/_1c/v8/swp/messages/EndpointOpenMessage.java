/*
 * The client's request to open an endpoint on the named service, carrying the caller's parameters
 * as given.
 */
package com._1c.v8.swp.messages;

import com._1c.v8.swp.IServiceWireMessage;
import com._1c.v8.swp.endpoints.ServiceId;

import java.util.Map;

public class EndpointOpenMessage implements IServiceWireMessage {
    private final ServiceId serviceId;
    /**
     * Kept by reference and not checked here, so it may be null.
     */
    private final Map<String, ?> parameters;

    public EndpointOpenMessage(ServiceId serviceId, Map<String, ?> parameters) {
        this.serviceId = serviceId;
        this.parameters = parameters;
    }

    @Override
    public MessageType getType() {
        return MessageType.ENDPOINT_OPEN;
    }

    public ServiceId getServiceId() {
        return serviceId;
    }

    public Map<String, ?> getParameters() {
        return parameters;
    }
}
