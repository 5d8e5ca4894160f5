package com._1c.v8.swp.endpoints;

import com._1c.v8.swp.ServiceWireException;
import com._1c.v8.swp.codec.IServiceWireCodec;

/**
 * The application's services on one connection: opens endpoints, answers their messages and
 * closes them.
 */
public interface IServiceWireHandlerRegistry {
    EndpointId openEndpoint(ServiceId serviceId, IServiceWireCodec codec) throws ServiceWireException;

    /**
     * Returns null for an endpoint that is not open.
     */
    ServiceId getServiceId(EndpointId endpointId);

    IServiceWireEndpointFormat getServiceFormat(EndpointId endpointId);

    /**
     * Returns the reply, or null for none.
     */
    IServiceWireEndpointMessage dispatchMessage(EndpointId endpointId, IServiceWireEndpointMessage message)
            throws ServiceWireException;

    void closeEndpoint(EndpointId endpointId) throws ServiceWireException;

    void closeAll();
}
