/*
 * The server's answer when an open or an endpoint message fails. ClientEndpointHandler takes its
 * cause as the failure of the oldest pending request's future, whichever that request was.
 */
package com._1c.v8.swp.messages;

import com._1c.v8.swp.IServiceWireMessage;
import com._1c.v8.swp.endpoints.EndpointId;
import com._1c.v8.swp.endpoints.ServiceId;

public class EndpointFailureMessage implements IServiceWireMessage {
    private final ServiceId serviceId;
    /**
     * Null for a failed open, which never received an id.
     */
    private final EndpointId endpointId;
    /**
     * Passed as is to the failed future, so callers see this throwable.
     */
    private final Throwable cause;

    /**
     * The failure of an open, which has no endpoint yet.
     */
    public EndpointFailureMessage(ServiceId serviceId, Throwable cause) {
        this(serviceId, null, cause);
    }

    public EndpointFailureMessage(ServiceId serviceId, EndpointId endpointId, Throwable cause) {
        this.serviceId = serviceId;
        this.endpointId = endpointId;
        this.cause = cause;
    }

    @Override
    public MessageType getType() {
        return MessageType.ENDPOINT_FAILURE;
    }

    public ServiceId getServiceId() {
        return serviceId;
    }

    public EndpointId getEndpointId() {
        return endpointId;
    }

    public Throwable getCause() {
        return cause;
    }
}
